/*
 * Shows the first image of a chat message's image list as one card. setModel parses the message
 * data, sizes the card from the stored width and height, and starts a Glide load whose callbacks
 * resize the card from the decoded image and can reveal a "show all" bar for cropped tall images.
 * The inner content view holds the image, a count badge and that bar. It measures itself to
 * mSingleBitmapWidth by mSingleBitmapHeight, which the resize helpers change before scheduling a
 * re-layout. Tapping the image opens it through ShareManager, but only for one specific item id.
 */
package cn.fenbedex.talkmoment.chat.list;

import unnamed.StringUtils;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import cn.fenbedex.corelib.core.INoProGuard;
import cn.fenbedex.corelib.core.ResultCallback;
import cn.fenbedex.corelib.core.ui.ViewUtil;
import cn.fenbedex.talkmoment.chat.data.ChatImageListModel;
import cn.fenbedex.talkmoment.chat.data.ChatItemModel;

import org.json.JSONException;
import org.json.JSONObject;

import unnamed.ClickGuard;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import unnamed.CircleBorderTransformation;
import com.bumptech.glide.load.resource.gif.GifDrawable;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.MultiTransformation;
import unnamed.ImageSizeCalculator;
import unnamed.LimitedBitmapTransformation;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;
import unnamed.ShareManager;
import unnamed.StatisticsCenter;
import com.bumptech.glide.request.target.Target;
import unnamed.UiUtils;

import zmcn.fenbedex.zm.R;

public class WaImagesCard extends WaChatBasicCard implements INoProGuard {
    private static final int MIN_BITMAP_WIDTH = 60;
    private static final int MAX_BITMAP_HEIGHT = 160;
    private static final int MIN_BITMAP_HEIGHT = 60;
    private static final int SINGLE_BITMAP_HEIGHT = 140;

    /**
     * Parsed image list for the current message; only item 0 is loaded and shown, while getTotal
     * drives the count badge.
     */
    private ChatImageListModel mFireworksImgModel;

    private String mUrl = "";
    protected boolean mIsRequest = false;

    /**
     * Created in the constructor; its own constructor also creates mImageView, mNum and
     * mShowAllBtn, so those exist before any setModel call.
     */
    protected ImagesContentView mContentView;

    private ChatImageView mImageView;

    /**
     * Field initializers run after the base constructor, so this takes whatever mMaxContentWidth
     * the base class set there; it is the fallback width when a computed size has a zero side.
     */
    private int mMaxBitmapWidth = mMaxContentWidth;
    private int mMinBitmapWidth = UiUtils.dpToPx(MIN_BITMAP_WIDTH);
    private int mMaxBitmapHeight = UiUtils.dpToPx(MAX_BITMAP_HEIGHT);
    private int mMinBitmapHeight = UiUtils.dpToPx(MIN_BITMAP_HEIGHT);

    /**
     * Current display size of the image; the content view's onMeasure reads these, and the resize
     * helpers and the show-all click change them.
     */
    private int mSingleBitmapWidth = mMaxContentWidth;
    private int mSingleBitmapHeight = UiUtils.dpToPx(SINGLE_BITMAP_HEIGHT);
    private int mMinArea = UiUtils.dpToPx(100) * UiUtils.dpToPx(100);
    private ImageSizeCalculator mBitmapCalculator;

    private int mNumPadding;

    /**
     * Size result for the decoded image; null until a load succeeds and cleared again for each new
     * URL. The show-all bar checks it before expanding.
     */
    private ImageSizeCalculator.TargetSize mTransformParam;
    /**
     * Kept so loadUrl can restart the same request, for example after falling back from the small
     * variant.
     */
    private RequestBuilder mRequestBuilder;

    private LongImageButton mShowAllBtn;

    private TextView mNum;
    private int mBorder;
    private int mRoundSize;

    public WaImagesCard(Context context) {
        super(context, "image");
        mBitmapCalculator = new ImageSizeCalculator(context);
        mContentView = new ImagesContentView(context);

        mNumPadding = UiUtils.dpToPx(4);
        mLeftPadding = 0;
        mBorder = UiUtils.dpToPx(10);
        mRoundSize = UiUtils.dpToPx(4);
    }

    @Override
    public ViewGroup getContent() {
        return mContentView;
    }

    @Override
    public void release() {
        super.release();
        mContentView.recycle();
    }

    @Override
    public void setModel(final ChatListModel model) {
        super.setModel(model);


        // Set on every call, before the same-model check, so the image type follows the current
        // lab state even when the data is unchanged.
        if (isInLab()) {
            mImageView.imageType = 1;
        } else {
            mImageView.imageType = 2;
        }

        // A repeated model keeps the existing image, size, request and badge; nothing below runs.
        if (mIsSameModel) return;

        mFireworksImgModel = new ChatImageListModel(model.getData());

        int width = mFireworksImgModel.getWidth(0);
        int height = mFireworksImgModel.getHeight(0);
        String webUrl = mFireworksImgModel.getSrc(0);

        mBitmapCalculator = new ImageSizeCalculator(getContext());

        // With an empty URL no request is built and the image and size stay as they were; only the
        // badge below is updated.
        if (!StringUtils.isEmpty(webUrl)) {
            mTransformParam = null;
            mShowAllBtn.setVisibility(GONE);
            // The first sizing uses the width and height stored in the data, so the card has a
            // size before the image arrives; onResourceReady recomputes it from the decoded image.
            ImageSizeCalculator.TargetSize param = mBitmapCalculator.calculate(width, height);
            resetWidthAndHeight(param.getWidth(), param.getHeight());

            mUrl = webUrl;

            RequestOptions requestOptions = new RequestOptions()
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .transform(new MultiTransformation<Bitmap>(
                            new LimitedBitmapTransformation(getContext()),
                            new CircleBorderTransformation(getContext(), mBitmapCalculator)));

            // With a destroyed context the method returns before loading and before the badge
            // count is updated.
            if (ClickGuard.isContextDestroyed(getContext())) return;
            mRequestBuilder = Glide.with(getContext())
                    .load(webUrl)
                    .apply(requestOptions)
                    .listener(new RequestListener<Drawable>() {
                        @Override
                        public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                            try {
                                // Fall back to the full-size image when the small variant fails
                                if (e != null && model != null && model.toString().endsWith("_small")) {
                                    // Both the model flag and the item's "small" key are cleared
                                    // before loadUrl, so the retry runs with the item marked as
                                    // not small.
                                    if (mFireworksImgModel.isSmall(0)) {
                                        mFireworksImgModel.setUseSmall(false);
                                        mFireworksImgModel.getItem(0).put("small", false);
                                        loadUrl();
                                    }
                                }
                            } catch (IllegalStateException ignored) {
                            }

                            // Returning false lets Glide go on with its normal failure handling,
                            // such as showing the error drawable.
                            return false;
                        }

                        @Override
                        public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, com.bumptech.glide.load.DataSource dataSource, boolean isFirstResource) {
                            final int height = resource.getIntrinsicHeight();
                            final int width = resource.getIntrinsicWidth();
                            if (width < 280 && height < 280) {
                                mBitmapCalculator = new ImageSizeCalculator(getContext());
                            }
                            // Recomputed from the drawable's intrinsic size, which can differ from
                            // the size stored in the message data.
                            mTransformParam = mBitmapCalculator.calculate(width, height);

                            // An animated GIF is never shown cropped: its height becomes the full
                            // height and the cropped flag is cleared, so the show-all bar below
                            // stays hidden.
                            if (mTransformParam.isCropped && resource instanceof GifDrawable) {
                                mTransformParam.height = mTransformParam.fullHeight;
                                mTransformParam.isCropped = false;
                            }

                            // The bar is shown only outside the lab; it was hidden when the load
                            // started.
                            if (mTransformParam.isCropped && !isInLab()) {
                                mShowAllBtn.setVisibility(VISIBLE);
                            }

                            resetWidthAndHeight(mTransformParam.getWidth(), mTransformParam.getHeight());
                            // Returning false lets Glide put the drawable on the target itself.
                            return false;
                        }
                    });

            // When both conditions hold, the later apply wins, so multiimage_placeholder replaces
            // placeholder as the error drawable.
            if (mModel.getExtraData() == null) {
                mRequestBuilder = mRequestBuilder.apply(RequestOptions.errorOf(R.drawable.placeholder));
            }

            if (!isInLab()) {
                mRequestBuilder = mRequestBuilder.apply(RequestOptions.errorOf(R.drawable.multiimage_placeholder));
            }
            loadUrl();
        }

        // For example a total of 3 shows "共3张", while 1 or 0 hides the badge.
        int count = mFireworksImgModel.getTotal();
        if (count > 1) {
            mContentView.setImageCount(count);
        } else {
            mContentView.setImageCount(0);
        }
    }

    /**
     * Clears the old image and shows the lab-specific placeholder before starting the stored
     * request for item 0. It serves the first load, the small-variant fallback and the viewer's
     * callback. An IllegalStateException from clearing or loading is swallowed, leaving the
     * placeholder in place.
     */
    private void loadUrl() {
        try {
            mImageView.clearImage();
            if (isInLab()) {
                mImageView.setPlaceHolder(R.drawable.placeholder);
            } else {
                mImageView.setPlaceHolder(R.drawable.multiimage_placeholder);
            }
            // Null until a model with a non-empty URL has built a request.
            if (mRequestBuilder != null) {
                mImageView.loadFromParams(mFireworksImgModel.getItem(0), mRequestBuilder);
            }
        } catch (IllegalStateException ignored) {
        }
    }

    private void resetWidthAndHeight(int bitmapWidth, int bitmapHeight) {
        // Skips when the size is unchanged and the card is already measured to it, so repeated
        // callbacks do not queue needless layouts.
        if (bitmapHeight == mSingleBitmapHeight && bitmapHeight == getMeasuredHeight() &&
                bitmapWidth == mSingleBitmapWidth && bitmapWidth == getMeasuredWidth()) return;

        mSingleBitmapHeight = bitmapHeight;
        mSingleBitmapWidth = bitmapWidth;
        // A zero side, such as missing size data, falls back to the maximum width by the maximum
        // height.
        if (mSingleBitmapHeight == 0 || mSingleBitmapWidth == 0) {
            mSingleBitmapWidth = mMaxBitmapWidth;
            mSingleBitmapHeight = mMaxBitmapHeight;
        }
        // Posted rather than called directly, so the layout request runs after the current
        // callback or layout pass has returned.
        post(new Runnable() {
            @Override
            public void run() {
                mContentView.requestLayout();
            }
        });
    }

    /**
     * Writes the given width and height back into the list model's data.
     */
    private void saveWidthAndHeight(int width, int height) {
        // When withSize returns null, nothing is written and the model state is not updated.
        String newData = mFireworksImgModel.withSize(width, height);
        if (newData == null) return;
        mModel.setData(newData);
        mModel.updateState();
    }

    /**
     * Unlike resetWidthAndHeight, it compares only the stored size, keeps zero sizes as given and
     * re-lays out the card itself instead of the content view.
     */
    private void resetImageLayout(int width, int height) {
        if (mSingleBitmapWidth == width && mSingleBitmapHeight == height) return;
        mSingleBitmapWidth = width;
        mSingleBitmapHeight = height;
        post(new Runnable() {
            @Override
            public void run() {
                requestLayout();
            }
        });
    }

    /**
     * Card body that places the image at the top-left, the count badge at the bottom-left and the
     * show-all bar along the bottom. It sizes itself to the image, whatever the parent's specs.
     */
    class ImagesContentView extends FrameLayout implements View.OnLongClickListener {

        public boolean showAllClicked = false;
        public View numBackground;

        public ImagesContentView(Context context) {
            super(context);

            // The outer card's mImageView, mNum and mShowAllBtn are created here, which is why the
            // card constructor must build this view before setModel runs.
            mImageView = new ChatImageView(getContext());
            mImageView.setIsBigImg(true);
            mImageView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    // A tap opens the viewer only for a model with a non-empty first source and id
                    // 999; other taps do nothing.
                    if (mFireworksImgModel != null &&
                            !TextUtils.isEmpty(mFireworksImgModel.getSrc(0)) &&
                            mFireworksImgModel.id == 999) {

                        extractText(mModel.getData());

                        StatisticsCenter.getInstance().onEvent(getContext(), "comment_pic");

                        // When the viewer reports a result, the first image is reloaded through
                        // loadUrl.
                        mFireworksImgModel.setCallback(new ResultCallback<Integer>() {
                            @Override
                            public void onResult(Integer integer) {
                                loadUrl();
                            }
                        });
                        if (mModel.getModel() instanceof ChatItemModel) {
                            mFireworksImgModel.lastUpdate = ((ChatItemModel) mModel.getModel()).id;
                        }

                        // Both 0 and -1 count as unset, so the state model's lego id is used
                        // instead.
                        if (mFireworksImgModel.lastUpdate == 0 || mFireworksImgModel.lastUpdate == -1) {
                            mFireworksImgModel.lastUpdate = mModel.getStateModel().getLegoId();
                        }
                        ShareManager.getInstance().showImage(mFireworksImgModel);
                    }
                }
            });
            // Children are added in draw order (image, badge background, count text, then the
            // bar), so later ones appear on top.
            addView(mImageView);

            numBackground = new View(context);
            numBackground.setBackgroundDrawable(getResources().getDrawable(R.drawable.num_bg));
            addView(numBackground);

            mNum = new TextView(context);
            mNum.setTextSize(14);
            mNum.setTextColor(0x99F9F9F9);
            addView(mNum);

            mShowAllBtn = new LongImageButton(context);
            mShowAllBtn.setVisibility(GONE);
            mShowAllBtn.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    showAllClicked = true;
                    // Expands only once: if nothing is cropped or the height no longer equals the
                    // cropped height, the click only sets showAllClicked.
                    if (mTransformParam == null ||
                            !mTransformParam.isCropped ||
                            mSingleBitmapHeight != mTransformParam.getHeight()) return;

                    // For example, a crop showing 400 of a fullHeight of 1200 grows the card to
                    // 1200 and hides the bar.
                    mSingleBitmapHeight = mTransformParam.fullHeight;
                    resetWidthAndHeight(mSingleBitmapWidth, mSingleBitmapHeight);
                    mShowAllBtn.setVisibility(GONE);
                }
            });

            addView(mShowAllBtn);
        }

        /**
         * Returns the "text" field of the JSON data, or "" when the field is missing or the data
         * is not valid JSON.
         */
        private String extractText(String data) {
            try {
                JSONObject object = new JSONObject(data);
                if (object.has("text")) {
                    return object.getString("text");
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return "";
        }

        /**
         * Zero hides the badge; any other value shows it, so 5 becomes "共5张".
         */
        public void setImageCount(int num) {
            if (num == 0) {
                mNum.setVisibility(GONE);
                numBackground.setVisibility(GONE);
                return;
            }

            mNum.setVisibility(VISIBLE);
            numBackground.setVisibility(VISIBLE);

            mNum.setPadding(mNumPadding, 0, mNumPadding, 0);
            String numString = "共" + num + "张";
            mNum.setText(numString);


            requestLayout();
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            // Darkens the image slightly while pressed and removes the tint on release or cancel;
            // the event still goes on to FrameLayout's own handling.
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    mImageView.setColorFilter(0x08000000);
                    break;

                case MotionEvent.ACTION_UP:
                    mImageView.setColorFilter(Color.TRANSPARENT);
                    break;
                case MotionEvent.ACTION_CANCEL:
                    mImageView.setColorFilter(Color.TRANSPARENT);
                    break;
            }

            return super.onTouchEvent(event);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            // The card's own size is exactly the image size held in mSingleBitmapWidth and
            // mSingleBitmapHeight.
            UiUtils.measureExact(mImageView, mSingleBitmapWidth, mSingleBitmapHeight);
            setMeasuredDimension(mImageView.getMeasuredWidth(), mImageView.getMeasuredHeight());

            int widthSize = MeasureSpec.getSize(widthMeasureSpec);
            int widthMode = MeasureSpec.AT_MOST;
            int wMeasureSpec = MeasureSpec.makeMeasureSpec(widthSize, widthMode);

            // The count text may be at most as wide as the parent allows; a height spec of 0 is
            // UNSPECIFIED, so it takes its natural height.
            mNum.measure(wMeasureSpec, 0);

            // The badge background matches the text box exactly.
            UiUtils.measureExact(numBackground, mNum.getMeasuredWidth(), mNum.getMeasuredHeight());

            // The bar spans the card's width, and its own onMeasure fixes its height.
            mShowAllBtn.measure(MeasureSpec.makeMeasureSpec(getMeasuredWidth(), MeasureSpec.EXACTLY), 0);
        }

        @Override
        protected void onLayout(boolean changed, int l, int t, int r, int b) {
            UiUtils.layoutAt(mImageView, 0, 0);

            // Count text and background share the same corner, inset by mNumPadding from the left
            // and bottom edges.
            UiUtils.layoutAt(mNum, mNumPadding, getMeasuredHeight() - mNumPadding - mNum.getMeasuredHeight());
            UiUtils.layoutAt(numBackground, mNumPadding, getMeasuredHeight() - mNumPadding - mNum.getMeasuredHeight());
            // The bar sits flush with the card's bottom edge, over the lower part of the image.
            UiUtils.layoutAt(mShowAllBtn, 0, getMeasuredHeight() - mShowAllBtn.getMeasuredHeight());
        }

        /**
         * Releases the image when the card is released; the stored size is kept.
         */
        public void recycle() {
            mImageView.clearImage();
        }

        @Override
        public boolean onLongClick(View v) {
            return true;
        }
    }

    /**
     * Dark translucent bar with a white hint, 40 dp high and as wide as it is measured.
     */
    class LongImageButton extends FrameLayout {
        private TextView hintView;

        private int padding = UiUtils.dpToPx(8);

        public LongImageButton(@NonNull Context context) {
            super(context);
            hintView = new TextView(context);
            hintView.setTextColor(Color.WHITE);
            hintView.setText("点击查看长图");
            hintView.setTextSize(14);
            hintView.setGravity(Gravity.CENTER);
            hintView.setPadding(padding, padding, padding, padding);
            addView(hintView);

            // 0x99 << 24 is black with alpha 0x99, about 60% opaque.
            setBackgroundColor(0x99 << 24);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            int width = MeasureSpec.getSize(widthMeasureSpec);
            hintView.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), 0);
            // The height is fixed at 40 dp, whatever the height spec says.
            setMeasuredDimension(width, ViewUtil.dpToPx(getContext(), 40));
        }

        @Override
        protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
            // Centers the hint vertically; its width already equals the bar's width.
            UiUtils.layoutAt(hintView, 0, (getMeasuredHeight() - hintView.getMeasuredHeight()) / 2);
        }
    }

}
