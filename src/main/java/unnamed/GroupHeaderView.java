/*
 * A header bar over a group page whose look follows a transition value from 0 to 1 that callers
 * pass to setTransition. The background alpha and the avatar alpha both scale with that value, and
 * the icon tint is recomputed from white and the tint color. The join button can only appear at 1.
 * setTransition is the one place this state is applied; setBgColor and setGroupInfo supply the
 * colors and group data it reads. Layout puts the back button and avatar on the left and stacks
 * the other buttons inward from the right edge, skipping hidden ones.
 */
package unnamed;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.support.annotation.NonNull;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import cn.fenbedex.talkmoment.TalkUiManager;
import cn.fenbedex.talkmoment.home.user.fansgroup.AvatarView;
import cn.fenbedex.talkmoment.home.user.fansgroup.FansGroup;
import cn.fenbedex.talkmoment.home.user.fansgroup.FansGroupView2;

import zmcn.fenbedex.zm.R;

public class GroupHeaderView extends FrameLayout {
    public AvatarView avatarView;
    public ImageOverlayView backButton;
    public ImageOverlayView shareButton;
    public ImageOverlayView searchButton;
    public ImageOverlayView miniProgramButton;
    public ImageOverlayView colorPickerButton;
    public ImageOverlayView detailButton;
    private TextView joinButton;

    private int topInset;
    private int bgColor;
    private int tintColor = 0xff424242;
    private int gap;
    private int iconSize;
    private float progress;

    private FansGroup groupInfo;

    public GroupHeaderView(@NonNull Context context, FansGroup groupInfo) {
        super(context);
        setBackgroundColor(0x00000000);

        this.topInset = UiUtils.getStatusBarHeight();
        // A negative gap makes the 48dp icon boxes overlap by 4dp, and the avatar starts 4dp
        // inside the back button's box.
        this.gap = UiUtils.dpToPx(-4);
        this.iconSize = UiUtils.dpToPx(48);

        backButton = new ImageOverlayView(context);
        backButton.setImageResource(R.drawable.fansgroup_back_white);
        backButton.setIconSize(24);
        addView(backButton);

        avatarView = new AvatarView(getContext());
        avatarView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        addView(avatarView);

        colorPickerButton = new ImageOverlayView(context);
        colorPickerButton.setImageResource(R.drawable.fansgroup_colorpicker);
        colorPickerButton.setIconSize(24);
        addView(colorPickerButton);

        miniProgramButton = new ImageOverlayView(context);
        miniProgramButton.setImageResource(R.drawable.xianyu);
        miniProgramButton.setIconSize(24);
        miniProgramButton.setVisibility(GONE);
        // This button only shows a toast; it opens nothing.
        miniProgramButton.setOnClickListener(new DebouncedClickListener() {
            @Override
            public void onSafeClick(View view) {
                TalkUiManager.getInstance().showResultToast("app还未通过审核，无法接入小程序");
            }
        });
        addView(miniProgramButton);

        searchButton = new ImageOverlayView(context);
        searchButton.setImageResource(R.drawable.fansgroup_search_white);
        searchButton.setIconSize(24);
        addView(searchButton);

        shareButton = new ImageOverlayView(context);
        shareButton.setIconSize(24);
        shareButton.setImageResource(R.drawable.fansgroup_share_white);
        addView(shareButton);

        joinButton = new TextView(context);
        joinButton.setTextColor(0xffffffff);
        joinButton.setTextSize(14);
        joinButton.setText("加入");
        joinButton.setGravity(Gravity.CENTER);
        addView(joinButton);

        detailButton = new ImageOverlayView(context);
        detailButton.setIconSize(24);
        detailButton.setImageResource(R.drawable.fansgroup_detail_white);
        addView(detailButton);

        // Applies the initial group data. Since progress is still 0 here, the join button starts
        // hidden.
        setGroupInfo(groupInfo);
    }

    /**
     * Only restyles the join button: a pill with 14dp corners filled with the highlight color,
     * with text in that color's contrast color.
     */
    public void applyThemeColor(int bgColor, int hLightColor){
        UiUtils.setRoundedBackground(joinButton, hLightColor, UiUtils.dpToPxRounded(14));
        joinButton.setTextColor(cn.fenbedex.corelib.core.utils.ColorUtils.getContrastColor(hLightColor));
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        super.onTouchEvent(event);
        // Touches are consumed only when the bar is mostly opaque. Below 0.8 this returns false,
        // so touches fall through to the content underneath.
        return this.progress > 0.8;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);

        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);

            // Only visible icon buttons are measured, each as a fixed 48dp square.
            if (child instanceof ImageOverlayView
                    && child.getVisibility() == View.VISIBLE) {
                UiUtils.measureExact(child, iconSize, iconSize);
            }
        }

        UiUtils.measureExact(joinButton, UiUtils.dpToPxRounded(56), UiUtils.dpToPxRounded(28));
        UiUtils.measureSquare(avatarView, UiUtils.dpToPxRounded(24));

        // Height is the action bar plus the status bar inset, so the bar extends under the status
        // bar.
        setMeasuredDimension(width, UiUtils.getActionBarHeight() + topInset);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // Icon boxes are centered vertically within the action bar area below the status bar
        // inset.
        int paddingTop = topInset + (UiUtils.getActionBarHeight() - iconSize) / 2;

        UiUtils.layoutAt(backButton, 0, paddingTop);
        UiUtils.alignVertically(avatarView, backButton, backButton.getRight() + gap);
        // Right-side buttons are placed from the right edge inward. For example, with a width of
        // 1080px, 144px icons and a gap of -12px, detail goes at 936, share at 804 and search at
        // 672.
        int right = getMeasuredWidth() - iconSize;
        UiUtils.alignVertically(detailButton, backButton, right);

        right -= gap + iconSize;
        UiUtils.alignVertically(shareButton, backButton, right);
        right -= gap + iconSize;
        UiUtils.alignVertically(searchButton, backButton, right);

        if (colorPickerButton.getVisibility() == View.VISIBLE) {
            right -= gap + iconSize;
            UiUtils.alignVertically(colorPickerButton, backButton, right);
        }

        if (joinButton.getVisibility() == View.VISIBLE) {
            // The join button steps by a 12dp margin plus its own width instead of the icon step.
            right -= UiUtils.dpToPxRounded(12) + joinButton.getMeasuredWidth();
            UiUtils.alignVertically(joinButton, backButton, right);
        }

        if (miniProgramButton.getVisibility() == View.VISIBLE) {
            right -= gap + iconSize;
            UiUtils.alignVertically(miniProgramButton, backButton, right);
        }
    }

    public void setOnJoinClicked(View.OnClickListener clickListener) {
        joinButton.setOnClickListener(clickListener);
    }

    public void setGroupInfo(FansGroup groupInfo) {
        if (groupInfo == null) return;
        // Same rule as in setTransition: show the join button only when the bar is fully
        // transitioned and the group is not verified.
        if (progress == 1.0f && !groupInfo.verified) {
            joinButton.setVisibility(VISIBLE);
        } else {
            joinButton.setVisibility(GONE);
        }
        // The mini program button is shown only for this one fixed group id.
        if (groupInfo.groupId.equals("cebbcbe81b22018b25b049ea7852e7fe")) {
            miniProgramButton.setVisibility(VISIBLE);
        } else {
            miniProgramButton.setVisibility(GONE);
        }

        // The avatar, and its border colors from the group theme, are reloaded only the first time
        // or when the avatar string changes, so repeated updates with the same avatar do not
        // reload it.
        if (this.groupInfo == null || !this.groupInfo.avatar.equals(groupInfo.avatar)) {
            setAvatar(groupInfo.avatar);
            avatarView.setBorderColor(groupInfo.themeModel.getBgColor(), groupInfo.themeModel.getHighlightColor());
        }
        this.groupInfo = groupInfo;
    }

    public void setAvatar(String avatar) {
        avatarView.loadAvatar(avatar, UiUtils.dpToPxRounded(24));
    }

    public void setTransition(float progress) {
        // Clamps to the range [0, 1]; for example, 1.3 becomes 1.
        if (progress < 0.0f) progress = 0.0f;
        else if (progress > 1.0f) progress = 1.0f;

        this.progress = progress;

        // A tint equal to the app theme color resource is replaced with black.
        if (tintColor == getResources().getColor(R.color.theme_color)) {
            tintColor = 0xff000000;
        }

        // The group's highlight color overrides any tint set earlier, including the contrast color
        // set by setBgColor.
        if (groupInfo != null && groupInfo.themeModel != null) {
            tintColor = groupInfo.themeModel.getHighlightColor();
        }

        // The icon filter color is recomputed from white and the tint using progress on every
        // call.
        int tint = ColorUtils.blendColors(0xffffffff, tintColor, progress);
        colorPickerButton.setFilterColor(tint);
        backButton.setFilterColor(tint);
        miniProgramButton.setFilterColor(tint);
        searchButton.setFilterColor(tint);
        shareButton.setFilterColor(tint);
        detailButton.setFilterColor(tint);

        this.avatarView.setAlpha(progress);

        int color = ColorUtils.withAlpha(bgColor, progress);
        setBackgroundColor(color);

        // The status bar is recolored only while a FansGroupView2 is the top feature view, and in
        // that case the context must be an Activity. It stays black below the halfway point and
        // then follows the bar's own color.
        if (TalkUiManager.getInstance().getTopFeatureView() instanceof FansGroupView2) {
            if (progress < 0.5) {
                StatusBarUtil.setStatusBarColor((Activity) getContext(), Color.BLACK);
            } else {
                StatusBarUtil.setStatusBarColor((Activity) getContext(), color);
            }
        }

        // Re-evaluated on every call, so the join button appears exactly when progress reaches 1
        // and disappears as soon as it drops.
        if (this.progress == 1.0f && groupInfo != null && !groupInfo.verified) {
            joinButton.setVisibility(VISIBLE);
        } else {
            joinButton.setVisibility(GONE);
        }
    }

    public void setBgColor(int bgColor) {
        this.bgColor = bgColor;
        // Sets the tint to the contrast color of the new background, then reruns setTransition to
        // apply both at the current progress.
        this.tintColor = cn.fenbedex.corelib.core.utils.ColorUtils.getContrastColor(bgColor);
        setTransition(this.progress);
    }
}
