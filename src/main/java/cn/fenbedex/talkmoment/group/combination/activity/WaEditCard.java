/*
 * Base card for an activity in edit form: a background image, a cover, a title view, a description
 * line and an action button. onModelChanged lets the superclass handle the model and then calls
 * updateView, an empty hook that subclasses fill. loadCoverImg loads a cover with rounded top
 * corners and turns on the title shadow only once an image arrives. Measuring scales a reference
 * size to the available width, and layout stacks description, title and button from the bottom,
 * with cover and background at the top.
 */
package cn.fenbedex.talkmoment.group.combination.activity;

import unnamed.StringUtils;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.load.DataSource;

import cn.fenbedex.talkmoment.WaApplication;
import cn.fenbedex.talkmoment.chat.list.ChatListModel;
import cn.fenbedex.talkmoment.group.combination.WaBasicCombinationCard;

import com.bumptech.glide.load.engine.DiskCacheStrategy;
import unnamed.ClickGuard;
import com.bumptech.glide.Glide;
import unnamed.ImageLoadHelper;
import com.bumptech.glide.request.target.Target;
import com.bumptech.glide.load.engine.GlideException;
import unnamed.RoundedCornerTransformation;
import unnamed.UiUtils;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;

class WaEditCard extends WaBasicCombinationCard {
    protected ImageView mBgView;
    protected ImageView mCoverImageView;
    protected ActivityTitleView mActivityTitleView;
    protected TextView mDescView;
    protected TextView mActionBtn;

    //区域
    private int mWidth = UiUtils.dpToPx(352 - 24);
    private int mHeight = UiUtils.dpToPx(233);
    private int mPadding = UiUtils.getDefaultPadding();
    /**
     * Horizontal offset that centres the content; set in onMeasure and read by onLayout.
     */
    private int mContentPaddingX;
    private int mContentPaddingTop = UiUtils.dpToPx(8);

    //圆角
    protected RoundedCornerTransformation.RoundedCornerOptions mRoundConfig = new RoundedCornerTransformation.RoundedCornerOptions();

    public WaEditCard(@NonNull Context context) {
        super(context);
        mRoundConfig.radius = UiUtils.dpToPx(4);
        mRoundConfig.bottomLeft = false;
        mRoundConfig.bottomRight = false;

        // Added first, so the background is drawn beneath the cover and the other children.
        mBgView = new ImageView(context);
        addView(mBgView);

        mCoverImageView = new ImageView(context);
        mCoverImageView.setScaleType(ImageView.ScaleType.FIT_XY);
        addView(mCoverImageView);

        mActivityTitleView = new ActivityTitleView(context);
        addView(mActivityTitleView);

        mDescView = new TextView(context);
        mDescView.setTextColor(0xffffffff);
        mDescView.setTextSize(13);
        mDescView.setText("还没有人参加，快去参加吧～");
        addView(mDescView);

        mActionBtn = new TextView(context);
        mActionBtn.setTextSize(17);
        mActionBtn.setText("编辑");
        mActionBtn.setGravity(Gravity.CENTER);
        addView(mActionBtn);
    }

    @Override
    protected void onModelChanged(ChatListModel model) {
        super.onModelChanged(model);
        updateView();
    }

    @Override
    public void release() {
        super.release();
        ImageLoadHelper.clearImage(mCoverImageView);
        // Cancels any pending cover request and drops the drawable so the card holds no image
        // after release.
        mCoverImageView.setImageDrawable(null);
    }

    /**
     * Empty hook; subclasses fill the views from their model here, after onModelChanged.
     */
    protected void updateView(){

    }

    protected void loadCoverImg(String coverImgUrl){
        // The shadow stays off when the URL is empty or the load fails; only onResourceReady turns
        // it back on.
        mActivityTitleView.setShadowEnabled(false);
        // Clears the previous request first, so a reused card never shows an earlier cover while
        // the new one loads.
        ImageLoadHelper.clearImage(mCoverImageView);
        mCoverImageView.setImageDrawable(null);

        if(!StringUtils.isEmpty(coverImgUrl)) {
            RequestOptions options = new RequestOptions()
                    .diskCacheStrategy(DiskCacheStrategy.DATA)
                    .dontAnimate()
                    .transform(new RoundedCornerTransformation(WaApplication.appContext, mRoundConfig));

            Glide.with(getContext())
                    .load(coverImgUrl)
                    .apply(options)
                    .listener(new RequestListener<Drawable>() {
                        @Override
                        public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                            // Returning false in both callbacks lets Glide continue its default
                            // handling of the error or result.
                            return false;
                        }

                        @Override
                        public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                            mActivityTitleView.setShadowEnabled(true);
                            return false;
                        }
                    })
                    .into(mCoverImageView);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int containerWidth = MeasureSpec.getSize(widthMeasureSpec);
        //区域
        int contentWidth = containerWidth - UiUtils.getDefaultPadding() * 2;
        // Scales height by contentWidth / mWidth. With the reference of 328dp by 233dp and a
        // content width of 300dp, height becomes round(233 × 300 / 328) = 213dp. A later pass at
        // the same width keeps it, because mWidth is then already 300dp.
        mHeight = Math.round(mHeight * 1.0f * contentWidth / mWidth);
        mWidth = contentWidth;
        // Equals the default padding, since mWidth was just set to the container width minus twice
        // that padding.
        mContentPaddingX = (containerWidth - mWidth) / 2;

        //封面
        UiUtils.measureExact(mCoverImageView, mWidth, mHeight - mDescView.getMeasuredHeight() - mPadding * 2);

        // The round config size is captured only on the first measure. The cover height there
        // subtracts mDescView's height from the previous pass, because the description is measured
        // after the cover; on the very first pass that term is 0.
        if(mRoundConfig.width == 0){
            mRoundConfig.width = mCoverImageView.getMeasuredWidth();
            mRoundConfig.height = mCoverImageView.getMeasuredHeight();
        }

        //描述文字
        mDescView.measure(0, 0);

        //活动名 和描述文字
        UiUtils.measureExact(mActivityTitleView, mWidth, 0);

        //行动按钮
        UiUtils.measureExact(mActionBtn, UiUtils.dpToPx(50), UiUtils.dpToPx(28));

        //背景
        UiUtils.measureExact(mBgView, mWidth, mHeight);

        // Card height is the scaled content height plus the 8dp top space above the cover.
        int containerHeight = mHeight + mContentPaddingTop;
        setMeasuredDimension(containerWidth, containerHeight);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // The description sits mPadding above the card bottom and is inset by mPadding plus the
        // centring offset.
        int descTop = getMeasuredHeight() - mPadding - mDescView.getMeasuredHeight();

        //描述文字
        UiUtils.layoutAt(mDescView, mPadding + mContentPaddingX, descTop);

        //行动按钮
        UiUtils.alignVertically(mActionBtn, mDescView, getMeasuredWidth() - mActionBtn.getMeasuredWidth() - mPadding - mContentPaddingX);

        //活动描述
        int activityTop = descTop - (mPadding + mActivityTitleView.getMeasuredHeight());
        // The title is flush with the content's left edge and sits mPadding above the description.
        UiUtils.layoutAt(mActivityTitleView, mContentPaddingX, activityTop);

        //封面
        UiUtils.layoutAt(mCoverImageView, mContentPaddingX, mContentPaddingTop);
        // The background uses the same origin as the cover but spans the full scaled height.
        UiUtils.layoutAt(mBgView, mContentPaddingX, mContentPaddingTop);
    }

}
