/*
 * Serves as the base card for published activities, laying out an outlined background, a cover
 * image with rounded top corners and a title overlay, a description line, a corner tag and an
 * action button inside a fixed 310dp height. Subclasses fill the views in updateView, which runs
 * after each model change. They call loadImage, which either loads a remote cover and turns on the
 * title shadow once it arrives, or falls back to the resource from setBgResId and shows the icon.
 */
package cn.fenbedex.talkmoment.group.combination.activity;

import unnamed.StringUtils;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.load.DataSource;

import cn.fenbedex.talkmoment.WaApplication;
import cn.fenbedex.talkmoment.chat.list.ChatListModel;
import cn.fenbedex.talkmoment.group.combination.WaBasicCombinationCard;

import com.bumptech.glide.load.engine.DiskCacheStrategy;
import unnamed.ClickGuard;
import com.bumptech.glide.load.engine.GlideException;
import unnamed.ImageLoadHelper;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;
import unnamed.RoundedCornerTransformation;
import com.bumptech.glide.request.target.Target;
import unnamed.UiUtils;

class WaPublishedCard extends WaBasicCombinationCard {
    protected ImageView mBgView, mCoverImageView, mIconView;

    protected ActivityTitleView mActivityTitleView;
    protected TextView mDescView;

    protected View mTag;

    protected ActionButton mActionBtn;

    /**
     * The cover height, 180dp before the 1dp trim applied in onMeasure.
     */
    private int mImageHeight;

    /**
     * The fallback cover resource that loadImage uses when the URL is empty.
     */
    private int bgResId;
    protected RoundedCornerTransformation.RoundedCornerOptions mRoundConfig;

    public WaPublishedCard(@NonNull Context context) {
        super(context);
        setBackgroundColor(Color.WHITE);

        mImageHeight = UiUtils.dpToPxRounded(180);
        // Only the top two corners are rounded, so the cover's square bottom edge meets the rest
        // of the card.
        mRoundConfig = new RoundedCornerTransformation.RoundedCornerOptions();
        mRoundConfig.radius = UiUtils.dpToPx(4);
        mRoundConfig.bottomLeft = false;
        mRoundConfig.bottomRight = false;

        mBgView = new ImageView(context);
        addView(mBgView);

        mCoverImageView = new ImageView(context);
        mCoverImageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        addView(mCoverImageView);

        mIconView = new ImageView(context);
        addView(mIconView);

        mActivityTitleView = new ActivityTitleView(context);
        addView(mActivityTitleView);

        mDescView = new TextView(context);
        mDescView.setTextColor(0xFF424242);
        mDescView.setTextSize(12);
        addView(mDescView);

        mTag = new View(context);
        addView(mTag);

        mActionBtn = new ActionButton(context);
        addView(mActionBtn);
    }

    public void setBgResId(int bgResId) {
        this.bgResId = bgResId;
    }

    @Override
    protected void onModelChanged(ChatListModel model) {
        super.onModelChanged(model);
        // updateView runs only after the base class has handled the model.
        updateView();
    }

    @Override
    public void release() {
        super.release();
        ImageLoadHelper.clearImage(mCoverImageView);
        // Clearing on release keeps a recycled card from holding or showing the old cover.
        mCoverImageView.setImageDrawable(null);
    }

    protected void updateView() {

    }

    protected void loadImage(String imageUrl) {
        // Resets the cover, icon and shadow first, so a rebound card never keeps the previous
        // activity's image state.
        ImageLoadHelper.clearImage(mCoverImageView);
        mCoverImageView.setImageDrawable(null);
        mIconView.setVisibility(View.GONE);
        mActivityTitleView.setShadowEnabled(false);
        if (ClickGuard.isContextDestroyed(getContext())) {
            return;
        }
        if (!StringUtils.isEmpty(imageUrl)) {
            Glide
                    .with(getContext())
                    .load(imageUrl)
                    .apply(
                            new RequestOptions()
                                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                                    .centerCrop()
                                    .transform(
                                            new RoundedCornerTransformation(
                                                    WaApplication.appContext, mRoundConfig))
                    )
                    .listener(new RequestListener<Drawable>() {

                        @Override
                        public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                            // The shadow turns on only once a real picture is in place; returning
                            // false lets Glide still set the drawable into the view.
                            mActivityTitleView.setShadowEnabled(true);
                            return false;
                        }

                        @Override
                        public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                            return false;
                        }

                    })
                    .into(mCoverImageView);
        } else {
            Glide
                    .with(getContext())
                    .load(bgResId)
                    .apply(
                            new RequestOptions()
                                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                                    .centerCrop()
                                    .transform(
                                            new RoundedCornerTransformation(
                                                    WaApplication.appContext, mRoundConfig))
                    )
                    .into(mCoverImageView);
            // With no URL, the placeholder and the icon are shown together.
            mIconView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        // The height is fixed whatever the parent allows. For example, a width of 360px at density
        // 1 gives a 344x294 container, a 342x179 cover and a 312x58 button.
        int height = UiUtils.dpToPxRounded(310);
        int containerWidth = width - UiUtils.dpToPxRounded(16);
        int containerHeight = height - UiUtils.dpToPxRounded(16);
        UiUtils.measureExact(mCoverImageView, containerWidth - UiUtils.dpToPxRounded(2), mImageHeight - UiUtils.dpToPxRounded(1));
        UiUtils.measureSquare(mIconView, UiUtils.dpToPxRounded(90));
        // The size is captured once from the first measure, so the rounded-corner transformation
        // keeps those dimensions after any later size change.
        if(mRoundConfig.width == 0) {
            mRoundConfig.width = mCoverImageView.getMeasuredWidth();
            mRoundConfig.height = mCoverImageView.getMeasuredHeight();
        }
        mDescView.measure(0, 0);
        UiUtils.measureExact(mTag, UiUtils.dpToPx(74), UiUtils.dpToPx(28));
        UiUtils.measureExact(mActivityTitleView, containerWidth, 0);
        UiUtils.measureExact(mActionBtn, containerWidth - UiUtils.dpToPxRounded(16) * 2, UiUtils.dpToPx(58));
        UiUtils.measureExact(mBgView, containerWidth, containerHeight);
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int margin = UiUtils.dpToPxRounded(8);
        // The cover sits 1dp inside the background on each side, within the border that a subclass
        // can draw.
        UiUtils.layoutAt(mCoverImageView, margin + UiUtils.dpToPxRounded(1), margin + UiUtils.dpToPxRounded(1));
        UiUtils.layoutAt(mBgView, margin, margin);
        UiUtils.layoutAt(mIconView, margin + UiUtils.dpToPxRounded(16), margin + UiUtils.dpToPxRounded(16));
        // The title view overlaps the cover's bottom edge, so its text and shadow sit over the
        // picture.
        int titleTop = mCoverImageView.getBottom() - mActivityTitleView.getMeasuredHeight();
        UiUtils.layoutAt(mActivityTitleView, margin, titleTop);
        int descTop = mCoverImageView.getBottom() + UiUtils.dpToPx(8);
        UiUtils.layoutAt(mDescView, margin + UiUtils.dpToPxRounded(16), descTop);
        int btnTop = descTop + mDescView.getMeasuredHeight() + UiUtils.dpToPxRounded(16);
        UiUtils.layoutAt(mActionBtn, margin + UiUtils.dpToPxRounded(16), btnTop);
        // The tag sits 16dp in from the background's top-right corner.
        UiUtils.layoutAt(mTag, mBgView.getRight() - mTag.getMeasuredWidth() - UiUtils.dpToPxRounded(16), mBgView.getTop() + UiUtils.dpToPxRounded(16));
    }
}
