/*
 * Builds a confirm-style dialog that shows a fans group's avatar, name and description, and asks
 * for a passphrase when the group is not public. The constructor puts every view into one vertical
 * LinearLayout and installs it as the content view. Only after that does it apply the group's
 * theme colors to the dialog background, title, description and button, so the fixed grey text
 * colors set earlier are replaced. Tapping the join button passes the entered text to the caller,
 * or an empty string for public groups; the dialog makes no join request of its own.
 */
package cn.fenbedex.talkmoment.home.user;

import android.content.Context;
import android.text.InputType;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.fenbedex.corelib.core.ErrorCallback;
import cn.fenbedex.corelib.core.ResultCallback;
import cn.fenbedex.corelib.core.utils.ColorUtils;
import cn.fenbedex.talkmoment.TalkUiManager;
import cn.fenbedex.talkmoment.home.user.fansgroup.AvatarView;
import cn.fenbedex.talkmoment.home.user.fansgroup.FansGroup;

import unnamed.ConfirmDialog;
import unnamed.DebouncedClickListener;
import unnamed.UiUtils;

import zmcn.fenbedex.zm.R;

public class JoinFansGroupDialog extends ConfirmDialog {
    private ErrorCallback joinedCallback;
    private TextView descView;
    private EditText passwordField;

    public JoinFansGroupDialog(Context context, FansGroup fansGroup, String description, ResultCallback<String> callback) {
        super(context);
        // Hides the base dialog's buttons, so the join button added below is the dialog's only
        // action.
        hideButtons();
        LinearLayout container = new LinearLayout(getContext());
        container.setOrientation(LinearLayout.VERTICAL);
        AvatarView avatarView = new AvatarView(getContext());
        LinearLayout.LayoutParams avatarParams = new LinearLayout.LayoutParams(UiUtils.dpToPxRounded(96), UiUtils.dpToPxRounded(96));
        avatarParams.gravity = Gravity.CENTER_HORIZONTAL;
        container.addView(avatarView, avatarParams);
        UiUtils.loadImage(avatarView, fansGroup.avatar, UiUtils.dpToPxRounded(96), UiUtils.dpToPxRounded(96), UiUtils.dpToPxRounded(48));
        TextView titleView = new TextView(getContext());
        titleView.setText(fansGroup.name);
        titleView.setGravity(Gravity.CENTER_HORIZONTAL);
        titleView.setTextSize(18);
        titleView.setTextColor(0xff424242);
        titleView.getPaint().setFakeBoldText(true);
        titleView.setEllipsize(TextUtils.TruncateAt.END);
        // Title and description share a fixed 232dp width, so both columns line up under the 96dp
        // avatar whatever the text length.
        LinearLayout.LayoutParams titleParams = new LinearLayout.LayoutParams(UiUtils.dpToPxRounded(232), LinearLayout.LayoutParams.WRAP_CONTENT);
        titleParams.gravity = Gravity.CENTER_HORIZONTAL;
        titleParams.topMargin = UiUtils.dpToPxRounded(8);
        container.addView(titleView, titleParams);
        descView = new TextView(getContext());
        descView.setTextColor(0xff424242);
        descView.setTextSize(14);
        descView.setGravity(Gravity.CENTER_HORIZONTAL);
        descView.setMaxLines(6);
        descView.setEllipsize(TextUtils.TruncateAt.END);
        LinearLayout.LayoutParams descParams = new LinearLayout.LayoutParams(UiUtils.dpToPxRounded(232), LinearLayout.LayoutParams.WRAP_CONTENT);
        descParams.gravity = Gravity.CENTER_HORIZONTAL;
        descParams.topMargin = UiUtils.dpToPxRounded(16);
        container.addView(descView, descParams);
        // An explicit description argument takes priority over the group's own. If it is null and
        // the group's description is empty, the view gets an empty string. fansGroup.description
        // must be non-null here, because isEmpty() is called on it.
        if (description != null) {
            descView.setText(description);
        } else if (fansGroup.description.isEmpty()) {
            descView.setText("");
        } else {
            descView.setText(fansGroup.description);
        }

        // Only non-public groups get a passphrase field. For public groups passwordField stays
        // null, and the click handler uses that null to tell the two cases apart.
        if (!fansGroup.isPublic()) {
            passwordField = new EditText(getContext());
            passwordField.setHint("请输入圈子暗号");
            passwordField.setHintTextColor(0xffa6a6a6);
            passwordField.setGravity(Gravity.CENTER);
            passwordField.setBackgroundResource(R.drawable.radius_f1f3f5_22);
            passwordField.setTextSize(16);
            passwordField.setTextColor(0xff424242);
            // The text-password variation masks the typed characters.
            passwordField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
            passwordField.setFocusable(true);
            passwordField.setFocusableInTouchMode(true);
            LinearLayout.LayoutParams passwordParams = new LinearLayout.LayoutParams(UiUtils.dpToPxRounded(200), UiUtils.dpToPxRounded(42));
            passwordParams.gravity = Gravity.CENTER_HORIZONTAL;
            passwordParams.topMargin = UiUtils.dpToPxRounded(16);
            container.addView(passwordField, passwordParams);
        }

        TextView joinButton = new TextView(getContext());
        joinButton.setText("欢迎加入");
        joinButton.setTextColor(0xFFFFFFFF);
        joinButton.setOnClickListener(new DebouncedClickListener() {
            @Override
            public void onSafeClick(View v) {
                // hideFeature is requested before the callback runs, so the result is reported
                // after the current feature has been asked to close.
                TalkUiManager.getInstance().hideFeature();
                if (passwordField == null) {
                    callback.onResult("");
                } else {
                    callback.onResult(passwordField.getText().toString());
                }
            }
        });
        joinButton.setBackgroundColor(0x0fffffff);
        joinButton.setTextSize(16);
        joinButton.setGravity(Gravity.CENTER);
        // Non-public groups get a different button label and a 16dp top gap instead of 24dp,
        // because the passphrase field above already adds its own 16dp margin.
        if (!fansGroup.isPublic()) {
            joinButton.setText("立即加入");
        }
        LinearLayout.LayoutParams buttonParam = new LinearLayout.LayoutParams(UiUtils.dpToPxRounded(200), UiUtils.dpToPxRounded(42));
        buttonParam.topMargin = UiUtils.dpToPxRounded(24);
        if (!fansGroup.isPublic()) {
            buttonParam.topMargin = UiUtils.dpToPxRounded(16);
        }
        buttonParam.gravity = Gravity.CENTER_HORIZONTAL;

        container.addView(joinButton, buttonParam);

        // Theme colors are applied last, so the calls below replace the fixed 0xff424242 text
        // colors set while the views were built.
        setContentView(container);
        UiUtils.setRoundedBackground(background, fansGroup.themeModel.getBgColor(), UiUtils.dpToPxRounded(12));
        // Title and description take the primary and secondary text colors derived from the theme
        // background, so text contrast follows the group's color.
        titleView.setTextColor(ColorUtils.primaryTextColor(fansGroup.themeModel.getBgColor()));
        descView.setTextColor(ColorUtils.secondaryTextColor(fansGroup.themeModel.getBgColor()));
        // A 21dp radius on a 42dp-high button is half its height, which gives fully rounded ends.
        UiUtils.setRoundedBackground(joinButton, fansGroup.themeModel.getHighlightColor(), UiUtils.dpToPxRounded(21));
        joinButton.setTextColor(ColorUtils.primaryTextColor(fansGroup.themeModel.getHighlightColor()));
    }

    public void setJoinedCallback(ErrorCallback joinedCallback) {
        this.joinedCallback = joinedCallback;
    }
}
