/*
 * Builds a screen where the user picks one of three visibility levels for a fans group and submits
 * it. The three PrivacyOption rows share one listener that unchecks the other two whenever one
 * becomes checked, so one row stays selected. The constructor preselects the row that matches the
 * group's current state. The title-bar action saves the public level directly and routes the other
 * two levels through a join-code dialog first. saveVisibility writes the new state onto the group
 * and notifies before the request is sent, then restores the state captured at construction if the
 * server reports failure.
 */
package cn.fenbedex.talkmoment.home.user.fans.detail;

import unnamed.StringUtils;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.text.InputType;
import android.view.View;
import android.widget.Checkable;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.net.URLEncoder;

import unnamed.ApiClient;
import unnamed.ClickGuard;
import unnamed.DebouncedClickListener;
import unnamed.InputDialog;
import unnamed.UiUtils;

import cn.fenbedex.corelib.core.BaseTask;
import cn.fenbedex.talkmoment.AppSettings;
import cn.fenbedex.talkmoment.TalkUiManager;
import cn.fenbedex.talkmoment.home.user.fansgroup.FansGroup;
import cn.fenbedex.talkmoment.widget.TitleBar2;

import zmcn.fenbedex.zm.R;

public class PrivacySettingsView extends LinearLayout {

    private FansGroup group;
    private TitleBar2 titleBar;

    private PrivacyOption publicOption;
    private PrivacyOption memberOption;
    private PrivacyOption privateOption;

    /**
     * Captured once in the constructor and never updated, so a failed save always reverts to the
     * state the screen opened with.
     */
    private String originalVisibility;

    /**
     * Used only as the initial text of the join-code dialog.
     */
    private String passwordValue;

    public PrivacySettingsView(Context context, FansGroup group) {
        super(context);
        this.group = group;
        this.originalVisibility = this.group.visibleState;

        setBackgroundColor(Color.WHITE);
        setOrientation(VERTICAL);

        titleBar = new TitleBar2(getContext());
        titleBar.setTitle("隐私设置");
        titleBar.setActionText("完成");
        // Only the public row skips the dialog; both the member row and the private row need a
        // code, and the dialog's confirm button is what calls saveVisibility with it.
        titleBar.setAction(new BaseTask() {
            @Override
            public void execute() {
                if (publicOption.isChecked()) {
                    saveVisibility(null);
                }
                else {
                    showPasswordDialog();
                }
            }
        });

        addView(titleBar, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        publicOption = new PrivacyOption(getContext(), "公开", "大家都可以加入进来");

        memberOption = new PrivacyOption(getContext(), "可见", "仅圈内的帖子可见，但是加入需要暗号。");

        privateOption = new PrivacyOption(getContext(), "私密", "加入需要暗号，帖子不可见，不会被推荐。");

        addView(publicOption);
        addView(memberOption);
        addView(privateOption, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        // 单选：选中一项时取消其他项
        OnOptionCheckedListener onOptionCheckedListener = new OnOptionCheckedListener() {

            // Unchecking the other rows fires this listener again with checked false, which does
            // nothing. Because setChecked also returns early when nothing changes, the chain stops
            // after one level.
            @Override
            public void onOptionChecked(PrivacyOption option, boolean checked) {
                if (checked) {
                    if (publicOption != option) {
                        publicOption.setChecked(false);
                    }

                    if (memberOption != option) {
                        memberOption.setChecked(false);
                    }

                    if (privateOption != option) {
                        privateOption.setChecked(false);
                    }
                }
            }
        };

        // The listener has to be attached before the preselection below, so that every later check
        // goes through the single-choice rule.
        publicOption.setCheckedListener(onOptionCheckedListener);
        memberOption.setCheckedListener(onOptionCheckedListener);
        privateOption.setCheckedListener(onOptionCheckedListener);

        // INVISIBLE maps to the row labelled 私密 and PRIVATE maps to the row labelled 可见. Invisible
        // is tested first, so a group that reports both states selects the 私密 row.
        if (this.group.isInvisible()) {
            privateOption.setChecked(true);
        }
        else if (this.group.isPrivate()) {
            memberOption.setChecked(true);
        }
        else {
            publicOption.setChecked(true);
        }
    }


    /**
     * vcode is null for the public level. The state comes from whichever row is checked: public
     * gives "PUBLIC", the 私密 row gives "INVISIBLE", and anything else, meaning the 可见 row, gives
     * "PRIVATE".
     */
    private void saveVisibility(String vcode) {
        if (publicOption.isChecked()) {
            group.visibleState = "PUBLIC";
        }
        else if (privateOption.isChecked()) {
            group.visibleState = "INVISIBLE";
        }
        else {
            group.visibleState = "PRIVATE";
        }

        // Notifying before the request lets other views show the new state at once; the callback
        // reverts it if the save fails.
        group.notifyChanged();

        // Only the join code is URL-encoded; the uid, group id and state are appended as they are.
        ApiClient.get("https://chatbot.api.appservice.example/group/visibility/put?uid=" + AppSettings.getUid() +
                "&group=" + group.groupId +
                "&visibility=" + group.visibleState +
                "&visibility_code=" + (vcode != null ? URLEncoder.encode(vcode) : vcode), new ApiClient.ResultCallback() {
            @Override
            public void onResult(Exception error, String data) {
                // Success is judged from the response body through ClickGuard.isSuccess; the error
                // argument is not checked separately.
                if (ClickGuard.isSuccess(data)) {
                    TalkUiManager.getInstance().showDarkToast("设置成功");
                }
                else {
                    // 失败时恢复原来的可见性
                    group.visibleState = originalVisibility;
                    group.notifyChanged();
                }

                // The screen is dismissed on both success and failure, so each visit makes at most
                // one save attempt from this path.
                TalkUiManager.getInstance().dismissCurrent();
            }
        });
    }

    private void showPasswordDialog() {
        final InputDialog input = TalkUiManager.getInstance().showDialogWithTitle(getContext(),
                passwordValue,
                "设置暗号",
                null
        );

        // The caps-characters flag only asks the keyboard for capitals; it does not change what
        // the user actually types.
        input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS);

        input.getActionButton().setOnClickListener(new DebouncedClickListener() {
            @Override
            public void onSafeClick(View view) {
                String text = input.getText();
                // An empty code shows a toast and keeps the dialog open. A non-empty code starts
                // the save and closes the dialog at once, before the server replies.
                if (StringUtils.isEmpty(text)) {
                    TalkUiManager.getInstance().showResultToast("暗号不能为空");
                }
                else {
                    saveVisibility(text);
                    input.dismiss();
                }
            }
        });
    }

    public interface OnOptionCheckedListener {
        void onOptionChecked(PrivacyOption option, boolean checked);
    }

    /**
     * A fixed-height row with a title, a description and a check icon. Its checked flag controls
     * whether the icon is shown and is reported to the shared listener.
     */
    class PrivacyOption extends FrameLayout implements Checkable {

        private boolean checked = false;
        private TextView titleText;
        private TextView descText;
        private ImageView checkIcon;
        private Paint dividerPaint;
        private OnOptionCheckedListener checkedListener;

        public PrivacyOption(Context context, String title, String desc) {
            super(context);
            setBackgroundColor(Color.TRANSPARENT);

            titleText = new TextView(getContext());
            titleText.setTextSize(16);
            titleText.setTextColor(0xff424242);
            addView(titleText);

            descText = new TextView(getContext());
            descText.setTextSize(14);
            descText.setTextColor(0xff808080);
            addView(descText);

            checkIcon = new ImageView(getContext());
            checkIcon.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            checkIcon.setImageResource(R.drawable.icon_check_blue);
            checkIcon.setVisibility(View.GONE);
            addView(checkIcon);

            titleText.setText(title);
            descText.setText(desc);

            // A tap can only check a row, never uncheck it, so the user cannot leave the screen
            // with no row selected.
            setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    setChecked(true);
                }
            });

            dividerPaint = new Paint();
            dividerPaint.setColor(0xffeff1f4);
        }

        public void setCheckedListener(OnOptionCheckedListener checkedListener) {
            this.checkedListener = checkedListener;
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            // The height is fixed at 69dp whatever the spec says. measure(0, 0) passes UNSPECIFIED
            // specs, so each text view takes its natural size.
            int w = MeasureSpec.getSize(widthMeasureSpec);
            int h = UiUtils.dpToPxRounded(69);

            titleText.measure(0, 0);
            descText.measure(0, 0);
            UiUtils.measureSquare(checkIcon, UiUtils.dpToPxRounded(20));

            setMeasuredDimension(w, h);
        }

        @Override
        protected void onLayout(boolean changed, int l, int t, int r, int b) {
            UiUtils.layoutAt(titleText, UiUtils.dpToPxRounded(16), UiUtils.dpToPxRounded(15));
            // The description is placed 4dp below the title's bottom edge, so the title must be
            // laid out first.
            UiUtils.layoutAt(descText, UiUtils.dpToPxRounded(16), titleText.getBottom() + UiUtils.dpToPxRounded(4));
            // The icon sits 16dp from the right edge and is centred vertically; for example, a
            // 69dp row with a 20dp icon puts its top about 24dp down.
            UiUtils.layoutAt(checkIcon,
                    this.getMeasuredWidth() - checkIcon.getMeasuredWidth() - UiUtils.dpToPxRounded(16),
                    (this.getMeasuredHeight() - checkIcon.getMeasuredHeight()) / 2);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            // Draws a 1dp divider along the bottom edge, inset 16dp on each side.
            canvas.drawRect(UiUtils.dpToPxRounded(16),
                    this.getMeasuredHeight() - UiUtils.dpToPxRounded(1),
                    this.getMeasuredWidth() - UiUtils.dpToPxRounded(16),
                    this.getMeasuredHeight(),
                    dividerPaint
            );
        }

        @Override
        public void setChecked(boolean checked) {
            // This early return keeps the listener from firing when nothing changed, which is what
            // stops the mutual unchecking from looping.
            if (checked == this.checked) {
                return;
            }

            this.checked = checked;
            if (this.checked) {
                checkIcon.setVisibility(VISIBLE);
            }
            else {
                checkIcon.setVisibility(GONE);
            }

            if (checkedListener != null) {
                checkedListener.onOptionChecked(this, this.checked);
            }
        }

        @Override
        public boolean isChecked() {
            return this.checked;
        }

        @Override
        public void toggle() {
            // Unlike a tap, toggle can uncheck the row; the listener ignores unchecks, so no other
            // row becomes checked.
            setChecked(!this.checked);
        }
    }
}
