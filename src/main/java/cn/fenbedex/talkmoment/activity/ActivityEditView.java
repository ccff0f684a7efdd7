/*
 * Builds a scrolling form for creating or re-editing an activity of type theme or game, and keeps
 * a WaActivityModel in step with it. Each input's listener writes its value straight into the
 * model as the user edits, so the model stays current without a separate read step. getModel then
 * only adds the type, the cleared deadline for themes and the cover URL. Choosing a type relabels
 * the fields and rebuilds the time pickers. The submit button checks nothing itself; it only
 * reports through the finish callback, leaving validate and getModel to whoever receives it.
 */
package cn.fenbedex.talkmoment.activity;

import unnamed.StringUtils;
import android.content.Context;
import android.graphics.Color;
import android.support.annotation.NonNull;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import cn.fenbedex.corelib.core.ArgErrorCallback;
import cn.fenbedex.corelib.core.ErrorCallback;
import cn.fenbedex.corelib.core.ResultCallback;
import cn.fenbedex.talkmoment.TalkUiManager;
import cn.fenbedex.talkmoment.activity.theme_select.ThemeSelectView;
import cn.fenbedex.talkmoment.activity.theme_select.ThemeTemplate;

import unnamed.ClickGuard;
import unnamed.DebouncedClickListener;
import unnamed.MediaUploader;
import unnamed.TaggedContext;
import unnamed.UiUtils;

public class ActivityEditView extends ScrollView implements ActivityTypeSwitchView.SelectListener {
    /**
     * Wraps the view context with a per-form key from MediaUploader. The cover input is built with
     * this context, and the same key cancels pending uploads on detach.
     */
    private final TaggedContext uploader;
    private ImageTextInput coverInput;
    private InputView titleInput;
    private HintArrowView templateEntry;
    private TimeRangePicker timeRange;
    private SwitchRowView visibilitySwitch;
    private ActivityTypeSwitchView typeSelector;
    /**
     * Starts as a blank model and is replaced by setModel; every listener writes into whichever
     * instance this field holds at that moment.
     */
    private WaActivityModel model = new WaActivityModel();
    private ErrorCallback finishCallback;
    private String ownerId;
    private LinearLayout contentLayout;
    private HelpImageView contestInfoRow;
    /**
     * The hints are kept as fields so onSelectChanged can reword them for the chosen type.
     */
    private TextView imageHint, durationHint, publicHint, submitButton;
    /**
     * Told "theme" or "game" on each selector change, passed through onError with a null first
     * argument.
     */
    private ArgErrorCallback<String> typeSelectCallback;

    public ActivityEditView(@NonNull Context context, String ownerId, boolean isReSubmit) {
        super(context);
        uploader = new TaggedContext(context);
        uploader.setTag(MediaUploader.getInstance().generateKey());
        this.ownerId = ownerId;

        contentLayout = new LinearLayout(context);
        contentLayout.setOrientation(LinearLayout.VERTICAL);
        addView(contentLayout);

        // Children are stacked vertically in call order, so the order of these calls and of the
        // hint creations between them is the on-screen order. Each hint sits under the widget
        // added just before it.
        addTypeSelector();
        addTemplateEntry();
        addCoverInput();

        imageHint = createHintText("可上传一张与活动相关的图片");

        addTimeRange();

        durationHint = createHintText("活动至少要持续1天");

        addTitleInput();
        addVisibilitySwitch();

        publicHint = createHintText("公开活动后，其他圈子的人也可参加", false);

        addContestRow();

        submitButton = new TextView(getContext());
        // A re-submit shows an edit-complete label; a new activity shows a launch label.
        if (isReSubmit) {
            submitButton.setText("完成编辑");
        } else {
            submitButton.setText("发起");
        }
        submitButton.setTextColor(Color.WHITE);
        submitButton.setGravity(Gravity.CENTER);
        submitButton.setTextSize(16);
        // The debounced listener guards against repeated taps. Finishing is signalled as
        // onError(null), and a tap does nothing when no callback is set.
        submitButton.setOnClickListener(new DebouncedClickListener() {
            @Override
            public void onSafeClick(View v) {
                if (finishCallback != null) {
                    finishCallback.onError(null);
                }
            }
        });
        // A corner radius of 21dp is half the 42dp button height, so the ends are fully round.
        submitButton.setBackground(UiUtils.createGradientDrawable(UiUtils.dpToPxRounded(21),
                0xff18a5ff,
                0xff117bfd));

        LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(UiUtils.dpToPxRounded(296), UiUtils.dpToPxRounded(42));
        llp.gravity = Gravity.CENTER_HORIZONTAL;
        int m = UiUtils.dpToPxRounded(16);
        llp.setMargins(m, m, m, m);
        contentLayout.addView(submitButton, llp);
    }


    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        // Cancels uploads started under this form's key, so they stop once the form leaves the
        // window.
        MediaUploader.getInstance().cancelByKey(uploader.getTag());
    }

    private void addContestRow() {
        contestInfoRow = new HelpImageView(getContext());
        // Hidden until the game type is selected in onSelectChanged.
        contestInfoRow.setVisibility(GONE);
        contentLayout.addView(contestInfoRow);
    }

    public void setFinishCallback(ErrorCallback finishCallback) {
        this.finishCallback = finishCallback;
    }

    public void setTypeSelectCallback(ArgErrorCallback<String> typeSelectCallback) {
        this.typeSelectCallback = typeSelectCallback;
    }

    private void addTypeSelector() {
        typeSelector = new ActivityTypeSwitchView(getContext());
        typeSelector.setSelectChangedListener(this);
        contentLayout.addView(typeSelector);
    }

    private void addTemplateEntry() {
        templateEntry = new HintArrowView(getContext(), "不知道发起什么活动？试试这些模板吧");
        templateEntry.setOnClickListener(new DebouncedClickListener() {
            @Override
            public void onSafeClick(View v) {
                // A chosen template fills the theme text, cover image and introduction. Setting
                // the text fires the text watchers, so the model's content and description follow.
                // A null result leaves the form unchanged, and a template with an empty cover
                // keeps the current image because setImage ignores empty URLs.
                ThemeSelectView tp = new ThemeSelectView(getContext(), ownerId, new ResultCallback<ThemeTemplate>() {
                    @Override
                    public void onResult(ThemeTemplate data) {
                        if (data == null)
                            return;

                        coverInput.setText(data.name);
                        coverInput.setImage(data.coverImage);
                        titleInput.setText(data.description);
                    }
                });
                TalkUiManager.getInstance().showView(tp);
            }
        });

        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        lp.bottomMargin = UiUtils.dpToPx(10);
        contentLayout.addView(templateEntry, lp);
    }

    private void addCoverInput() {
        coverInput = new ImageTextInput(uploader, "输入活动主题，2-80字");
        coverInput.addTextWatcher(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Keeps model.mContent equal to the theme text on every edit; validate rejects it
                // when empty.
                model.mContent = s.toString();
            }
        });

        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        lp.bottomMargin = UiUtils.dpToPx(8);
        contentLayout.addView(coverInput, lp);
    }

    private void addTimeRange() {
        timeRange = new TimeRangePicker(getContext(), true);
        timeRange.setOnTimeChangedListener(new TimeRangePicker.TimeChangeListener() {
            @Override
            public void onTimeChanged(long start, long middle, long end) {
                // In theme mode the middle value arrives as 0, so the model's deadline is 0 there.
                model.mStartTime = start;
                model.mDeadLine = middle;
                model.mEndTime = end;
            }
        });
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        lp.bottomMargin = UiUtils.dpToPx(8);
        contentLayout.addView(timeRange, lp);
    }

    private void addTitleInput() {
        titleInput = new InputView(getContext(), "输入活动介绍");
        titleInput.addTextWatcher(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                model.mDesc = s.toString();
            }
        });

        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        lp.bottomMargin = UiUtils.dpToPx(8);
        contentLayout.addView(titleInput, lp);
    }

    private void addVisibilitySwitch() {
        visibilitySwitch = new SwitchRowView(getContext());
        visibilitySwitch.setDesc("公开活动");
        visibilitySwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean b) {
                model.mIsVisible = b;
            }
        });
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        lp.bottomMargin = UiUtils.dpToPx(8);
        contentLayout.addView(visibilitySwitch, lp);
    }

    private TextView createHintText(String hint) {
        return createHintText(hint, true);
    }

    private TextView createHintText(String hint, boolean marginBottom) {
        TextView hintView = new TextView(getContext());
        hintView.setTextColor(0xffcccccc);
        hintView.setText(hint);
        hintView.setTextSize(12);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        lp.leftMargin = UiUtils.dpToPx(16);
        if (marginBottom)
            lp.bottomMargin = UiUtils.dpToPx(16);
        contentLayout.addView(hintView, lp);
        return hintView;
    }

    @Override
    public void onSelectChanged(int index) {
        // Index 0 means theme and any other index means game. The pickers are rebuilt first, so
        // the time rows match the new type.
        boolean isTheme = (index == 0);
        timeRange.switchMode(isTheme);
        if (isTheme) {
            model.mActivityType = "theme";

            visibilitySwitch.setDesc("公开活动");

            publicHint.setText("公开活动后，其他圈子的人也可参加");

            coverInput.setHint("输入活动主题，2-80字");
            titleInput.setHint("输入活动介绍");

            imageHint.setText("可上传一张与活动相关的图片");
            publicHint.setText("公开活动后，其他圈子的人也可参加");
            durationHint.setText("活动至少要持续1天");
            if (typeSelectCallback != null) {
                typeSelectCallback.onError(null, "theme");
            }

            contestInfoRow.setVisibility(GONE);
        } else {
            model.mActivityType = "game";

            visibilitySwitch.setDesc("公开比赛");

            publicHint.setText("公开比赛后，其他圈子的人也可参加");

            coverInput.setHint("输入比赛主题，2-80字");
            titleInput.setHint("输入比赛介绍");

            imageHint.setText("可上传一张与比赛相关的图片");
            publicHint.setText("公开比赛后，其他圈子的人也可参加");
            durationHint.setText("比赛至少要持续1天");

            if (typeSelectCallback != null) {
                typeSelectCallback.onError(null, "game");
            }

            contestInfoRow.setVisibility(VISIBLE);
        }
    }

    public void setModel(WaActivityModel model) {
        // Only the game type needs action here because the form starts in theme mode. The selector
        // and pickers are switched before any time is set; otherwise setMiddleTime would find no
        // middle row and drop the deadline.
        if ("game".equals(model.mActivityType)) {
            typeSelector.setSelectIndex(1);
            timeRange.switchMode(false);
        }

        coverInput.setText(model.mContent);
        coverInput.setImage(model.mCoverImg);

        // A zero start means none was saved, so the current time is used. Setting the start runs
        // the linker, which may push later times forward; the saved middle and end set afterwards
        // replace that push.
        if (model.mStartTime != 0) {
            timeRange.setStartTime(model.mStartTime);
            timeRange.setStartInitTime(model.mStartTime);
        } else {
            long now = System.currentTimeMillis();
            timeRange.setStartTime(now);
            timeRange.setStartInitTime(now);
        }
        if (model.mDeadLine != 0) {
            timeRange.setMiddleTime(model.mDeadLine);
        }

        if (model.mEndTime != 0) {
            timeRange.setEndTime(model.mEndTime);
        }

        titleInput.setText(model.mDesc);
        visibilitySwitch.setChecked(model.mIsVisible);

        // Until this line the pickers' listeners wrote into the previous model. The three times
        // are therefore copied from the pickers into the new model, which picks up any value the
        // linker moved, e.g. an end left within a minute of the start that became start plus 30
        // days in theme mode.
        this.model = model;
        this.model.mStartTime = timeRange.getStartTime();
        this.model.mDeadLine = timeRange.getMiddleTime();
        this.model.mEndTime = timeRange.getEndTime();
    }

    public WaActivityModel getModel() {
        // The type is taken from the selector index, not the model, and a theme carries no
        // deadline, so it is zeroed. The cover URL has no listener, so it is read from the image
        // picker here.
        if (typeSelector.getSelectIndex() == 0) {
            model.mActivityType = "theme";
            model.mDeadLine = 0;
        } else {
            model.mActivityType = "game";
        }

        model.mCoverImg = coverInput.getCoverImgUrl();
        return model;
    }

    /**
     * Checks the model as the listeners last left it and shows a toast for the first rule that
     * fails. 86400000 ms is one day, and each gap must be at least that long. A start at 0 with an
     * end at 86,399,999 fails; an end at exactly 86,400,000 passes.
     */
    public boolean validate() {
        if (StringUtils.isEmpty(model.mContent)) {
            TalkUiManager.getInstance().showResultToast("请输入活动主题");
            return false;
        }

        if (model.mStartTime + 86400000L > model.mEndTime) {
            TalkUiManager.getInstance().showResultToast("结束时间距离开始时间必须大于1天");
            return false;
        }

        // Game mode adds the deadline between start and end, with the same one-day minimum on each
        // side, so a game spans at least two days.
        if (isGameMode()) {
            if (model.mStartTime + 86400000L > model.mDeadLine) {
                TalkUiManager.getInstance().showResultToast("开始时间距离征集结束时间必须大于1天");
                return false;
            }

            if (model.mDeadLine + 86400000L > model.mEndTime) {
                TalkUiManager.getInstance().showResultToast("征集结束时间距离结束时间必须大于1天");
                return false;
            }
        }

        return true;
    }

    private boolean isGameMode() {
        // Reads the type stored in the model, which onSelectChanged, getModel or the model given
        // to setModel provides.
        return "game".equals(model.mActivityType);
    }
}
