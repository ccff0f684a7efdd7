/*
 * Lays out a fixed-height member row by hand, with no layout XML. onModelChanged binds the
 * nickname, avatar and optional title badge, then requests layout. onMeasure sizes each child and
 * gives the name whatever width is left. onLayout places the children left to right, each centred
 * vertically. release clears the avatar image after the base release.
 */
package cn.fenbedex.talkmoment.home.user.fans.detail.member;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import cn.fenbedex.talkmoment.chat.list.WaSortableUserInfoModel;
import cn.fenbedex.talkmoment.framework.yang.recycleview.WaBaseRecycleItem;
import cn.fenbedex.talkmoment.home.user.fans.detail.WaEditMemberTitleView;

import unnamed.ImageLoadHelper;
import unnamed.UiUtils;

import zmcn.fenbedex.zm.R;

/**
 * Member row of a group's title list: round avatar, title badge (only when the member has a
 * title), nickname and, unless hidden, an arrow at the right end that invites a tap to edit.
 */
public class WaFansGroupMemberTitleItemView extends WaBaseRecycleItem<WaSortableUserInfoModel> {
    private ImageView mAvatarView;
    private TextView mTitleView;
    private TextView mNameView;
    private View mArrowView;
    /**
     * The row height is fixed: onMeasure ignores the height spec, and onLayout centres every child
     * within this value.
     */
    private int mItemHeight = UiUtils.dpToPx(61);
    private int mAvatarSize = UiUtils.dpToPx(40);
    private int mArrowSize = UiUtils.dpToPx(16);

    public WaFansGroupMemberTitleItemView(@NonNull Context context) {
        super(context);
        setBackgroundColor(0xffffffff);
        mAvatarView = new ImageView(context);
        addView(mAvatarView);

        mTitleView = new TextView(context);
        mTitleView.setTextSize(13f);
        mTitleView.setTextColor(0xffffffff);
        mTitleView.setSingleLine();
        mTitleView.setEllipsize(TextUtils.TruncateAt.END);
        mTitleView.setPadding(UiUtils.dpToPx(4), 0, UiUtils.dpToPx(4), 0);
        // The badge stays hidden until a model with non-empty title text is bound.
        mTitleView.setVisibility(GONE);
        addView(mTitleView);

        mNameView = new TextView(context);
        mNameView.setTextSize(16f);
        mNameView.setTextColor(0xff424242);
        mNameView.setSingleLine();
        mNameView.setEllipsize(TextUtils.TruncateAt.END);
        mNameView.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
        addView(mNameView);

        mArrowView = new View(context);
        mArrowView.setBackgroundResource(R.drawable.arrow_right_tint_gray);
        addView(mArrowView);
    }

    /**
     * This works apart from model binding. onMeasure still reserves the arrow's width for the name
     * when the arrow is GONE.
     */
    public void setHasArrow(boolean hasArrow) {
        mArrowView.setVisibility(hasArrow ? VISIBLE : GONE);
    }

    @Override
    protected void onModelChanged(WaSortableUserInfoModel model) {
        mNameView.setText(model.getNickName());
        // Passes half the avatar size as the rounding radius. For the 40 dp square, that is 20 dp.
        ImageLoadHelper.loadRoundedImage(mAvatarView, model.getAvatar(), mAvatarSize / 2);

        // A null title object and empty title text both hide the badge. The badge colour is looked
        // up from the title text itself.
        if (model.getTitle() != null && !TextUtils.isEmpty(model.getTitle().mTitle)) {
            GradientDrawable background = new GradientDrawable();
            background.setColor(WaEditMemberTitleView.getTitleColor(getContext(), model.getTitle().mTitle));
            background.setCornerRadius(UiUtils.dpToPx(4));
            mTitleView.setBackground(background);
            mTitleView.setText(model.getTitle().mTitle);
            mTitleView.setVisibility(VISIBLE);
        } else {
            mTitleView.setVisibility(GONE);
        }
        // Showing or hiding the badge changes the name's available width, so measure and layout
        // must run again.
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        UiUtils.measureExact(mAvatarView, mAvatarSize, mAvatarSize);
        UiUtils.measureExact(mArrowView, mArrowSize, mArrowSize);
        // The title badge is capped at 85 dp and the name takes what is left before the arrow.
        mTitleView.measure(MeasureSpec.makeMeasureSpec(UiUtils.dpToPx(85), MeasureSpec.AT_MOST), 0);
        // Example at 3 px per dp with a 48 px default padding: a 1080 px row gives 1080 - 96 - 120
        // - 24 - (150 + 24) - 48 - 24 = 594 px for the name.
        int titleWidth = mTitleView.getVisibility() == VISIBLE ? mTitleView.getMeasuredWidth() + UiUtils.dpToPx(8) : 0;
        int nameWidth = width - UiUtils.getDefaultPadding() * 2 - mAvatarSize - UiUtils.dpToPx(8) - titleWidth - mArrowSize - UiUtils.dpToPx(8);
        // Clamped at 0 so a narrow row never builds a negative spec. AT_MOST lets a short name
        // stay narrower than the space. A height spec of 0 is UNSPECIFIED.
        mNameView.measure(MeasureSpec.makeMeasureSpec(Math.max(nameWidth, 0), MeasureSpec.AT_MOST), 0);
        setMeasuredDimension(width, mItemHeight);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        int padding = UiUtils.getDefaultPadding();
        // Centred vertically: (61 - 40) / 2 gives a top of about 10 dp.
        UiUtils.layoutAt(mAvatarView, padding, (mItemHeight - mAvatarSize) / 2);
        int x = mAvatarView.getRight() + UiUtils.dpToPx(8);
        if (mTitleView.getVisibility() == VISIBLE) {
            UiUtils.layoutAt(mTitleView, x, (mItemHeight - mTitleView.getMeasuredHeight()) / 2);
            // Without a badge, the name starts 8 dp after the avatar.
            x = mTitleView.getRight() + UiUtils.dpToPx(8);
        }
        UiUtils.layoutAt(mNameView, x, (mItemHeight - mNameView.getMeasuredHeight()) / 2);
        // The arrow is placed from the measured width, so it sits at the right edge wherever the
        // name ends.
        UiUtils.layoutAt(mArrowView, getMeasuredWidth() - padding - mArrowSize, (mItemHeight - mArrowSize) / 2);
    }

    @Override
    public void release() {
        super.release();
        // Clears the avatar after the base release so a recycled row doesn't keep the old image.
        ImageLoadHelper.clearImage(mAvatarView);
    }
}
