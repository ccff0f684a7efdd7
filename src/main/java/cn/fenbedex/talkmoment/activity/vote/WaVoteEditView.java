/*
 * Scrollable vote editor that stacks a topic input with a cover image, the option list, a settings
 * block and a submit button in one vertical LinearLayout. setModel must be called first: it stores
 * the model that the topic watcher writes into and fills every child from it. Tapping submit only
 * fires the finish callback. The caller then runs validateInput and getModel, which pull the
 * current values back from the children into that same model. The options view passes its count to
 * the settings view as it changes.
 */
package cn.fenbedex.talkmoment.activity.vote;

import unnamed.StringUtils;
import android.content.Context;
import android.support.annotation.NonNull;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import cn.fenbedex.corelib.core.ErrorCallback;
import cn.fenbedex.talkmoment.TalkUiManager;
import cn.fenbedex.talkmoment.activity.ImageTextInput;

import unnamed.ClickGuard;
import unnamed.DebouncedClickListener;
import unnamed.MediaUploader;
import unnamed.TaggedContext;
import unnamed.UiUtils;

public class WaVoteEditView extends ScrollView {

    private LinearLayout container;
    private TextView submitButton;
    private ImageTextInput contentInput;
    private VoteOptionsView optionsView;
    private VoteSettingView endTimeView;
    private WaVoteModel model;
    private ErrorCallback finishCallback;
    private TaggedContext coverImageView;
    private String groupId;

    public WaVoteEditView(@NonNull Context context, String groupID, boolean isEdit) {
        super(context);
        groupId = groupID;
        container = new LinearLayout(context);
        // Upload key, used to cancel pending uploads on detach
        coverImageView = new TaggedContext(context);
        String key = MediaUploader.getInstance().generateKey();
        coverImageView.setTag(key);

        container.setOrientation(LinearLayout.VERTICAL);
        addView(container);

        // Children are added in this order, so from top to bottom they show the topic, a hint, the
        // options, a hint, the settings and then the button.
        addContentInput();
        addHintText("可上传一张与投票主题相关的图片");
        addOptionsInput();
        addHintText("支持图文投票");
        addEndTimeInput();

        submitButton = new TextView(getContext());
        if (isEdit) {
            submitButton.setText("完成编辑");
        } else {
            submitButton.setText("发起");
        }
        submitButton.setTextColor(0xFFFFFFFF);
        submitButton.setGravity(Gravity.CENTER);
        submitButton.setTextSize(16);
        submitButton.setOnClickListener(new DebouncedClickListener() {
            @Override
            public void onSafeClick(View v) {
                // With no finish callback set, taps are ignored. The callback's argument is always
                // null here and serves only as a submit signal.
                if (finishCallback == null) {
                    return;
                }
                finishCallback.onError(null);
            }
        });

        submitButton.setBackground(UiUtils.createGradientDrawable(UiUtils.dpToPxRounded(21), 0xFF18A5FF, 0xFF117BFD));

        // The button is 296dp by 42dp, centred horizontally, with a 16dp margin on every side.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(UiUtils.dpToPxRounded(296), UiUtils.dpToPxRounded(42));
        params.gravity = Gravity.CENTER_HORIZONTAL;
        int padding = UiUtils.dpToPxRounded(16);
        params.setMargins(padding, padding, padding, padding);
        container.addView(submitButton, params);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        MediaUploader.getInstance().cancelByKey(coverImageView.getTag());
    }

    public void setFinishCallback(ErrorCallback callback) {
        finishCallback = callback;
    }

    private void addContentInput() {
        contentInput = new ImageTextInput(coverImageView, "输入投票主题，2-80字");
        contentInput.addTextWatcher(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // This writes straight into the model, so setModel must run before any text
                // change. setModel assigns the field before calling setText, so the text it sets
                // is written here as well.
                model.mContent = editable.toString();
            }
        });
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.bottomMargin = UiUtils.dpToPx(8);
        container.addView(contentInput, params);
    }

    private void addOptionsInput() {
        optionsView = new VoteOptionsView(coverImageView);
        optionsView.setOnVoteNumChangedListener(new OnVoteNumChangedListener() {
            @Override
            public void onVoteNumChanged(int optionNum) {
                // endTimeView is only created in addEndTimeInput, which the constructor calls
                // after this one, so count changes must not arrive before construction ends.
                endTimeView.setOptionNum(optionNum);
            }
        });

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        params.bottomMargin = UiUtils.dpToPx(8);
        container.addView(optionsView, params);
    }

    private void addEndTimeInput() {
        endTimeView = new VoteSettingView(getContext());

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        params.bottomMargin = UiUtils.dpToPx(8);
        container.addView(endTimeView, params);
    }

    private void addHintText(String hint) {
        TextView hintView = new TextView(getContext());
        hintView.setTextColor(0xffb3b3b3);
        hintView.setText(hint);
        hintView.setTextSize(12);

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        params.leftMargin = UiUtils.dpToPx(16);
        params.bottomMargin = UiUtils.dpToPx(16);
        container.addView(hintView, params);
    }

    /**
     * Fills each child from the model and keeps this same instance, which getModel later updates
     * and returns.
     */
    public void setModel(WaVoteModel func_model) {
        model = func_model;
        contentInput.setText(func_model.mContent);
        contentInput.setImage(func_model.mCoverImg);
        optionsView.setOptions(func_model.mOptions);
        endTimeView.setModel(func_model);
    }

    public WaVoteModel getModel() {
        // Content is not copied here because the topic watcher already keeps mContent current.
        model.mCoverImg = contentInput.getCoverImgUrl();
        model.mIsSingle = endTimeView.isSingle();
        model.mEndTime = endTimeView.getEndTime();
        model.mIsAnonymous = endTimeView.isAnonymous();
        model.mOptions = optionsView.getOptionsJsonArray();

        // Max choice cannot exceed the number of options
        if (model.mMaxChoice != -1 && model.mMaxChoice > model.mOptions.length()) {
            model.mMaxChoice = model.mOptions.length();
        }

        return model;
    }

    /**
     * Stops at the first failing check and shows a toast for it. The checks run in this order:
     * topic, option count, end time.
     */
    public boolean validateInput() {

        if (StringUtils.isEmpty(model.mContent)) {
            TalkUiManager.getInstance().showResultToast("请输入投票主题");
            return false;
        }

        // Rebuilds the options array from the view, so the check counts what is on screen now
        // rather than the model's last copy.
        if (optionsView.getOptionsJsonArray().length() < 2) {
            TalkUiManager.getInstance().showResultToast("投票选项不足两个");
            return false;
        }

        // The end time is in epoch milliseconds, the same unit as currentTimeMillis, and an end
        // time equal to now still passes.
        if (System.currentTimeMillis() > endTimeView.getEndTime()) {
            TalkUiManager.getInstance().showResultToast("投票结束时间必须大于当前时间");
            return false;
        }

        return true;
    }
}
