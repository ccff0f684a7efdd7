/*
 * Shows a fans group as a recycler banner with a fixed height of 168dp. It has a full-width
 * background image, a centred title and description, and a 48dp avatar near the top-left below the
 * status bar. Tapping the background opens the group through FansGroupManager, throttled by
 * ClickGuard. Images load in setModel when the item is attached, and otherwise in
 * onAttachedToWindow.
 */
package cn.fenbedex.talkmoment;

import android.content.Context;
import android.support.annotation.NonNull;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import cn.fenbedex.corelib.core.Logger2;
import cn.fenbedex.talkmoment.framework.yang.recycleview.WaBaseRecycleItem;
import cn.fenbedex.talkmoment.home.user.fansgroup.AvatarView;
import cn.fenbedex.talkmoment.home.user.fansgroup.FansGroup;
import cn.fenbedex.talkmoment.home.user.fansgroup.FansGroupManager;

import com.bumptech.glide.load.engine.DiskCacheStrategy;
import unnamed.ClickGuard;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import unnamed.UiUtils;

public class WaShellBannerItem extends WaBaseRecycleItem<FansGroup> {
    private AvatarView mAvatarView;
    private ImageView mImageView;
    private TextView mTitleView;
    private TextView mDescView;
    /**
     * The item's height is always this value; onMeasure ignores the height spec it is given.
     */
    private int mHeight = UiUtils.dpToPx(168);

    public WaShellBannerItem(@NonNull Context context) {
        super(context);

        mImageView = new ImageView(context);
        mImageView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Taps that ClickGuard reports as too fast are dropped, so the group is not opened
                // twice.
                if (ClickGuard.isFastClick()) {
                    return;
                }

                FansGroupManager.getInstance().openGroup(getContext(), mModel);
            }
        });
        addView(mImageView);

        mAvatarView = new AvatarView(getContext());
        addView(mAvatarView);

        mTitleView = new TextView(context);
        mTitleView.setTextSize(28);
        mTitleView.setTextColor(0xFFffffff);
        mTitleView.getPaint().setFakeBoldText(true);
        mTitleView.setMaxLines(1);
        // A 4dp blur shadow offset 2dp downward keeps the white text readable over light
        // backgrounds.
        mTitleView.setShadowLayer(UiUtils.dpToPxRounded(4), 0, UiUtils.dpToPxRounded(2), 0x33000000);
        addView(mTitleView);

        mDescView = new TextView(getContext());
        mDescView.setTextSize(15);
        mDescView.setTextColor(0xccffffff);
        mDescView.setMaxLines(1);
        mDescView.setShadowLayer(UiUtils.dpToPxRounded(4), 0, UiUtils.dpToPxRounded(2), 0x33000000);
        mDescView.setClickable(false);
        addView(mDescView);
    }

    @Override
    protected void onModelChanged(FansGroup model) {

    }

    @Override
    public void setModel(FansGroup model) {
        super.setModel(model);

        mTitleView.setText(model.name);
        mDescView.setText(model.description);

        // The border colours come from the group's theme, so model.themeModel must not be null.
        mAvatarView.setBorderColor(model.themeModel.getBgColor(), model.themeModel.getHighlightColor());
        Logger2.debug("gyy:ddd:" + model);

        if (getWindowToken() != null) {
            Glide.with(getContext()).load(model.background)
                    .apply(new RequestOptions().diskCacheStrategy(DiskCacheStrategy.ALL))
                    .into(mImageView);
            UiUtils.loadImage(mAvatarView, model.avatar, UiUtils.dpToPxRounded(48),
                    UiUtils.dpToPxRounded(48), UiUtils.dpToPxRounded(24));
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        // Images load when the item is attached, and in setModel if already attached. An item attached before any
        // model loads them when its model is set.
        if (mModel == null) {
            return;
        }

        Logger2.debug("gyy : onAttachedToWindow:" + mModel.background);

        Glide.with(getContext()).load(mModel.background)
                .apply(new RequestOptions().diskCacheStrategy(DiskCacheStrategy.ALL))
                .into(mImageView);

        UiUtils.loadImage(mAvatarView, mModel.avatar, UiUtils.dpToPxRounded(48),
                UiUtils.dpToPxRounded(48), UiUtils.dpToPxRounded(24));
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        UiUtils.measureExact(mImageView, width, mHeight);

        // A spec of 0 means UNSPECIFIED, so each text view measures to its natural width.
        mTitleView.measure(0, 0);
        mDescView.measure(0, 0);
        // Only the description is clamped, to the width minus 16dp on each side. For example, on a
        // 360dp-wide item, a description wider than 328dp is measured at exactly 328dp and, being
        // one line, is cut off.
        if (mDescView.getMeasuredWidth() > width - UiUtils.dpToPxRounded(32)) {
            mDescView.measure(MeasureSpec.makeMeasureSpec(width - UiUtils.dpToPxRounded(32), MeasureSpec.EXACTLY), 0);
        }

        UiUtils.measureSquare(mAvatarView, UiUtils.dpToPxRounded(48));

        setMeasuredDimension(width, mHeight);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        UiUtils.layoutAt(mImageView, 0, 0);
        // Centred horizontally; for example, width 1080 with a 400px title gives x = 340. The
        // title must be laid out first, because the next line reads its bottom.
        UiUtils.layoutAt(mTitleView, (getMeasuredWidth() - mTitleView.getMeasuredWidth()) / 2, UiUtils.dpToPxRounded(64));
        UiUtils.layoutAt(mDescView, (getMeasuredWidth() - mDescView.getMeasuredWidth()) / 2, mTitleView.getBottom() + UiUtils.dpToPxRounded(8));

        // Placing the avatar at the status bar height plus 8dp keeps it below the translucent
        // status bar.
        UiUtils.layoutAt(mAvatarView, UiUtils.dpToPxRounded(16), UiUtils.getStatusBarHeight() + UiUtils.dpToPxRounded(8));
    }
}
