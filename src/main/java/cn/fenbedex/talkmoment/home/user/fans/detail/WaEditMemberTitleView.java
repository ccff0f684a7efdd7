/*
 * Lets the user set the title of one group member. The screen has a title bar with a done action,
 * a single-line input prefilled with the member's current title, a hint row, and a list of three
 * preset titles, each with an award button. The done action, the keyboard's done or Enter key, and
 * every award button all call submitTitle. On a successful reply, submitTitle writes the title
 * into the targetUser object and dismisses the screen. The static getTitleColor maps the same
 * three preset titles to the colors used by the preset rows, and the badges on the display screen
 * use it.
 */
package cn.fenbedex.talkmoment.home.user.fans.detail;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.support.annotation.NonNull;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import cn.fenbedex.corelib.core.BaseTask;
import cn.fenbedex.corelib.core.ui.ViewUtil;
import cn.fenbedex.talkmoment.AppSettings;
import cn.fenbedex.talkmoment.TalkUiManager;
import cn.fenbedex.talkmoment.chat.list.WaSortableUserInfoModel;
import cn.fenbedex.talkmoment.framework.yang.recycleview.WaBaseRecycleItem;
import cn.fenbedex.talkmoment.framework.yang.recycleview.WaRecycleView;
import cn.fenbedex.talkmoment.home.user.fans.detail.member.WaMemberTitleModel;
import cn.fenbedex.talkmoment.widget.TitleBar2;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

import unnamed.ApiClient;
import unnamed.ClickGuard;
import unnamed.UiUtils;

import zmcn.fenbedex.zm.R;

public class WaEditMemberTitleView extends FrameLayout{
    private TitleBar2     titleBar;
    private TitleInputView inputView;
    private TextView      hintView;
    private WaRecycleView<DetailInfo> titleList;
    private String groupId;
    private WaSortableUserInfoModel targetUser;
    /**
     * targetUser and groupId are stored before TitleInputView is built, because that view's
     * constructor reads targetUser.getTitle(). targetUser must be non-null here and in
     * submitTitle.
     */
    public WaEditMemberTitleView(@NonNull Context context, WaSortableUserInfoModel targetUser, String groupId) {
        super(context);
        setBackgroundColor(0xfff1f3f5);
        this.targetUser = targetUser;
        this.groupId = groupId;

        titleBar = new TitleBar2(context);
        titleBar.setTitle("编辑专属头衔");
        titleBar.setActionText("完成");
        // The done action sends the trimmed input, and an empty field is sent as the empty string.
        titleBar.setAction(new BaseTask() {
            @Override
            public void execute() {
                submitTitle(inputView.getInputText());
            }
        });

        addView(titleBar);

        inputView = new TitleInputView(context);
        inputView.setBackgroundResource(R.drawable.line_top_bottom_bg);
        addView(inputView);
        hintView = new TextView(context);
        hintView.setText("特殊专属头衔授予");
        hintView.setTextSize(14f);
        hintView.setTextColor(0xff424242);
        hintView.setGravity(Gravity.CENTER_VERTICAL);
        hintView.setPadding(UiUtils.dpToPxRounded(16), 0, 0, 0);
        hintView.setBackgroundColor(0xffffffff);
        addView(hintView);

        titleList = new WaRecycleView<DetailInfo>(context) {
            @Override
            protected WaBaseRecycleItem<DetailInfo> getItemView(ViewGroup parent, int viewType) {
                return new ItemView(getContext());
            }
        };
        titleList.setBackgroundColor(0xffffffff);
        addView(titleList);

        // Each preset row keeps its badge color, read from resources, in the count field, and
        // ItemView uses that value as the badge fill.
        List<DetailInfo> list = new ArrayList<>();
        DetailInfo info = new DetailInfo();
        info.title = "审帖员";
        info.subtitle = "可以“Pick”或“Diss”圈内成员发布的帖子";
        info.count = getResources().getColor(R.color.title_color_auditor);
        list.add(info);

        info = new DetailInfo();
        info.title = "积极分子";
        info.subtitle = "发布帖子有免审特权";
        info.count = getResources().getColor(R.color.title_color_active);
        list.add(info);

        info = new DetailInfo();
        info.title = "宣传委员";
        info.subtitle = "可以配置头像背景主题色等";
        info.count = getResources().getColor(R.color.title_color_advertiser);
        list.add(info);
        titleList.getAdapter().addAll(list);
    }

    /**
     * The match is exact on the three preset names, so a null or unknown title falls through to
     * the fixed fallback color.
     */
    public static int getTitleColor(Context context, String title) {
        if("审帖员".equals(title)) {
            return context.getResources().getColor(R.color.title_color_auditor);
        }
        if("积极分子".equals(title)) {
            return context.getResources().getColor(R.color.title_color_active);
        }
        if("宣传委员".equals(title)) {
            return context.getResources().getColor(R.color.title_color_advertiser);
        }
        return 0xffb395ef;
    }

    /**
     * The hint is only visible while the input is empty, so after a prefill with an existing title
     * it shows only once that text is cleared.
     */
    public void setUserName(String name) {
        inputView.setHintText("自定义「 " + name + "」的专属头衔");
    }

    /**
     * Posts uid, member_uid, group and title as JSON. On a reply that parses as a success, the
     * member's title is updated in place and the screen is dismissed. On failure nothing
     * changes and the screen stays. Exceptions while building or posting are swallowed.
     */
    public void submitTitle(final String title) {
        try {
            JSONObject root = new JSONObject();
            root.put("uid", AppSettings.getUid());
            root.put("member_uid", targetUser.getUserId());
            root.put("group", groupId);
            root.put("title", title);
            // The request has no retry. Success here requires no exception, a non-null reply, and
            // a reply that ClickGuard.parseObject does not reject.
            ApiClient.postNoRetry("https://chatbot.api.service.example/group/user/title/post", root.toString(), new ApiClient.ResultCallback() {
                @Override
                public void onResult(Exception e, String resp) {
                    if(e == null && resp != null) {
                        if(ClickGuard.parseObject(resp) == null) {
                            return;
                        }
                        WaMemberTitleModel model;
                        // When the member has no title object yet, a new one is attached, so the
                        // title is always written into targetUser itself and any view that holds
                        // that same object sees the change.
                        if(targetUser.getTitle() == null) {
                            model = new WaMemberTitleModel();
                            targetUser.setTitle(model);
                        } else {
                            model = targetUser.getTitle();
                        }

                        model.mTitle = title;
                        TalkUiManager.getInstance().dismissCurrent();
                    }
                }
            });
        } catch (Exception e) {

        }
    }



    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width  = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        ViewUtil.measureExact(titleBar, width, 0);
        ViewUtil.measureExact(inputView, width, ViewUtil.dpToPx(getContext(), 44));
        UiUtils.measureExact(hintView, width, UiUtils.dpToPxRounded(52));
        // The list takes what remains after the bar, the 44 dp input, the 52 dp hint and the 8 dp
        // gap. For example, at density 2 with height 1920 and a 144 px bar, 1920 − 144 − 88 − 104
        // − 16 = 1568 px.
        int listHeight = height - titleBar.getMeasuredHeight() - inputView.getMeasuredHeight() - hintView.getMeasuredHeight() - UiUtils.dpToPxRounded(8);
        UiUtils.measureExact(titleList, width, listHeight);
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        ViewUtil.layoutAt(titleBar, 0, 0);
        ViewUtil.layoutAt(inputView, 0, titleBar.getMeasuredHeight());
        // This is the same 8 dp gap subtracted in onMeasure, so the screen background shows
        // between the input and the hint.
        UiUtils.layoutAt(hintView, 0, inputView.getBottom() + UiUtils.dpToPxRounded(8));
        UiUtils.layoutAt(titleList, 0, hintView.getBottom());
    }

    /**
     * Each row shows a colored title badge, a one-line description and an award button, with a
     * divider along the bottom.
     */
    class ItemView extends WaBaseRecycleItem<DetailInfo> {
        private TextView mTitle;
        private TextView mTip;
        private TextView mAwardBtn;
        private View     mLine;
        private final int mHeight = UiUtils.dpToPxRounded(60);

        public ItemView(@NonNull Context context) {
            super(context);
            mTitle = new TextView(context);
            mTitle.setTextSize(13f);
            mTitle.setTextColor(0xffffffff);
            mTitle.setGravity(Gravity.CENTER);
            mTitle.setPadding(UiUtils.dpToPxRounded(4), 0, UiUtils.dpToPxRounded(4), 0);
            addView(mTitle);

            mTip   = new TextView(context);
            mTip.setTextSize(12f);
            mTip.setTextColor(0xffA6A6A6);
            mTip.setSingleLine();
            mTip.setEllipsize(TextUtils.TruncateAt.END);
            addView(mTip);

            mAwardBtn = new TextView(context);
            mAwardBtn.setGravity(Gravity.CENTER);
            mAwardBtn.setText("授予");
            mAwardBtn.setTextSize(12f);
            mAwardBtn.setTextColor(0xffffffff);
            mAwardBtn.setBackgroundResource(R.drawable.radius_theme_16);
            addView(mAwardBtn);

            mAwardBtn.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The button submits the preset title of the bound row and ignores whatever is
                    // typed in the input.
                    submitTitle(mModel.title);
                }
            });


            mLine = new View(context);
            mLine.setBackgroundColor(0xfff1f3f5);
            addView(mLine);
        }

        @Override
        protected void onModelChanged(DetailInfo model) {
            mTitle.setText(model.title);
            GradientDrawable drawable = new GradientDrawable();
            drawable.setColor(model.count);
            drawable.setCornerRadius(UiUtils.dpToPxRounded(4));
            mTitle.setBackground(drawable);
            mTip.setText(model.subtitle);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            int width  = MeasureSpec.getSize(widthMeasureSpec);
            int height = mHeight;
            // Width spec 0 is UNSPECIFIED, so the badge is as wide as its text plus 4 dp padding
            // on each side, and exactly 18 dp tall.
            mTitle.measure(0, MeasureSpec.makeMeasureSpec(
                    UiUtils.dpToPxRounded(18), MeasureSpec.EXACTLY));
            UiUtils.measureExact(mAwardBtn, UiUtils.dpToPxRounded(56),UiUtils.dpToPxRounded(25));
            // The description gets the full width minus 32 dp, a 16 dp gap and the button; for
            // example, at density 2 on a 1080 px row, 1080 − 64 − 32 − 112 = 872 px.
            mTip.measure(MeasureSpec.makeMeasureSpec(width - UiUtils.dpToPxRounded(32) - UiUtils.dpToPxRounded(16) - mAwardBtn.getMeasuredWidth(),
                    MeasureSpec.EXACTLY), 0);
            setMeasuredDimension(width, height);
            // The divider starts 16 dp in from the left, so a width of width − 16 dp makes it end
            // at the right edge.
            UiUtils.measureExact(mLine, width - UiUtils.dpToPxRounded(16), UiUtils.dpToPxRounded(1));
        }

        @Override
        protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
            // The badge sits 10 dp from the top, the description 10 dp from the bottom, the button
            // is centered vertically with a 16 dp right margin, and the divider runs along the
            // bottom 1 dp.
            UiUtils.layoutAt(mTitle, UiUtils.dpToPxRounded(16), UiUtils.dpToPxRounded(10));
            UiUtils.layoutAt(mTip, UiUtils.dpToPxRounded(16), getMeasuredHeight() - mTip.getMeasuredHeight() - UiUtils.dpToPxRounded(10));
            UiUtils.alignVertically(mAwardBtn, this, getMeasuredWidth() - UiUtils.dpToPxRounded(16) - mAwardBtn.getMeasuredWidth());
            UiUtils.layoutAt(mLine, UiUtils.dpToPxRounded(16), getMeasuredHeight() - UiUtils.dpToPxRounded(1));
        }
    }

    class TitleInputView extends ViewGroup{
        /**
         * The initializer runs after super(context), so getContext() already returns this view's
         * context.
         */
        private EditText editText = new EditText(getContext());
        private ImageView clearButton;

        public TitleInputView(Context context) {
            super(context);
            editText.setBackgroundDrawable(null);
            editText.setTextSize(16f);
            editText.setEllipsize(TextUtils.TruncateAt.END);
            editText.setMaxLines(1);
            // The length filter caps typed input at 16 characters, and it also applies to the
            // prefill below, so a longer existing title appears cut to 16.
            editText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(16)});
            editText.setPadding(0,0,0,0);
            editText.setHint("请输入专属头衔");
            // A member without a title object starts with an empty field.
            editText.setText(targetUser.getTitle() == null ? "" : targetUser.getTitle().mTitle);
            editText.setTextColor(Color.parseColor("#ff383838"));
            editText.setImeOptions(EditorInfo.IME_ACTION_DONE);
            editText.setSingleLine();
            editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    // With a key event, only ACTION_DOWN submits, so one Enter press does not send
                    // twice; both the down and up events are still consumed by returning true.
                    if (actionId == EditorInfo.IME_ACTION_DONE || (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
                        if (event == null || event.getAction() == KeyEvent.ACTION_DOWN) {
                            submitTitle(getInputText());
                        }
                        return true;
                    }
                    return false;
                }
            });
            // The watcher is added after the prefill, which would otherwise call onTextChanged
            // while clearButton is still null.
            editText.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    if(s == null || "".equals(s.toString())) {
                        clearButton.setVisibility(GONE);
                    } else {
                        clearButton.setVisibility(VISIBLE);
                    }
                }

                @Override
                public void afterTextChanged(Editable s) {

                }
            });
            addView(editText);

            clearButton = new ImageView(getContext());
            clearButton.setImageResource(R.drawable.group_close);
            // The clear button starts hidden, even when the field is prefilled, until an edit
            // makes the text non-empty.
            clearButton.setVisibility(GONE);
            clearButton.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            clearButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    editText.setText("");
                }
            });
            addView(clearButton);
        }

        public void setHintText(CharSequence hint) {
            editText.setHint(hint);
        }

        public String getInputText() {
            // Empty text returns the empty string, and other text is trimmed, so input made only
            // of spaces also comes back empty.
            if(TextUtils.isEmpty(editText.getText())) {
                return "";
            }
            return editText.getText().toString().trim();
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            int height = MeasureSpec.getSize(heightMeasureSpec);
            int width  = MeasureSpec.getSize(widthMeasureSpec);
            // The edit field is always 260 × 24 dp, whatever width this view gets.
            ViewUtil.measureExact(editText, ViewUtil.dpToPx(getContext(), 260), ViewUtil.dpToPx(getContext(), 24));
            ViewUtil.measureExact(clearButton, ViewUtil.dpToPx(getContext(), 16), ViewUtil.dpToPx(getContext(), 16));
            setMeasuredDimension(width, height);
        }

        @Override
        protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
            ViewUtil.layoutAt(editText, ViewUtil.dpToPx(getContext(), 16), (getMeasuredHeight() - editText.getMeasuredHeight()) / 2);
            // The clear button is right-aligned with a 16 dp margin and, like the edit field,
            // centered vertically.
            ViewUtil.layoutAt(clearButton, getMeasuredWidth() - ViewUtil.dpToPx(getContext(), 16) - clearButton.getMeasuredWidth(), (getMeasuredHeight() - clearButton.getMeasuredHeight()) / 2);
        }
    }

}
