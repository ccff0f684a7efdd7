/*
 * Shows the first image of a message in a ChatImageView, sized by CardSizeCalculator and loaded
 * through Glide. setModel parses a ChatImageListModel from the model data and works out the
 * display size from the stated width and height, or keeps a default when they are missing. It then
 * builds a RequestBuilder with a listener and decode options, and loadUrl passes it to the view.
 * The listener later fills in the size from the decoded drawable or retries with the full image.
 * onMeasure recomputes the size whenever mImageWidth and mImageHeight are both known. A tap on a
 * qualifying image hands the image model to ShareManager.
 */
package cn.fenbedex.talkmoment.group.combination;

import unnamed.StringUtils;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;

import cn.fenbedex.corelib.core.Logger2;
import cn.fenbedex.corelib.core.ResultCallback;
import cn.fenbedex.talkmoment.chat.data.ChatImageListModel;
import cn.fenbedex.talkmoment.chat.data.ChatItemModel;
import cn.fenbedex.talkmoment.chat.list.ChatImageView;
import cn.fenbedex.talkmoment.chat.list.ChatListModel;

import com.bumptech.glide.load.DataSource;

import org.json.JSONException;
import org.json.JSONObject;

import unnamed.ClickGuard;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;
import unnamed.ShareManager;
import com.bumptech.glide.request.target.Target;
import unnamed.UiUtils;

import zmcn.fenbedex.zm.R;

public class WaGroupSteamCombinationImageCard extends WaGroupStreamCombinationBasicCard {
    private ChatImageListModel mFireworksImgModel;
    /**
     * Kept so loadUrl can start the same request again after a small-image failure or a model
     * callback.
     */
    private RequestBuilder builder;
    private static final int BITMAP_HEIGHT = 300;

    /**
     * -1 means the image takes the card's full measured width in onMeasure.
     */
    private int mBitmapWidth;
    private int mBitmapHeight;
    private int mMaxBitmapHeight;



    private ChatImageView mContentView;
    /**
     * Source image size in pixels. 0 means unknown, and onMeasure only recomputes the display size
     * when both values are nonzero.
     */
    private int mImageWidth = 0;
    private int mImageHeight = 0;


    public WaGroupSteamCombinationImageCard(@NonNull Context context) {
        super(context);
        setBackgroundColor(Color.WHITE);
        mBitmapWidth = -1;
        mBitmapHeight = UiUtils.dpToPx(BITMAP_HEIGHT);
        mMaxBitmapHeight = UiUtils.dpToPx(BITMAP_HEIGHT);
        mContentView = new ChatImageView(context);
        mContentView.setIsBigImg(true);
        mContentView.setImageScaleType(ImageView.ScaleType.FIT_XY);
        mContentView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                imageClick();
            }
        });
        addView(mContentView);
    }

    /**
     * Returns without action when there is no first image source or when the model id is not 999.
     */
    private void imageClick() {
        if(mFireworksImgModel == null  ||TextUtils.isEmpty(mFireworksImgModel.getSrc(0)))
            return;
        if (mFireworksImgModel.id != 999) {
            return;
        }
        getTitle(mModel.getData());

        // When the image model reports a result, the image is loaded again with the current
        // builder.
        mFireworksImgModel.setCallback(new ResultCallback<Integer>() {
            @Override
            public void onResult(Integer item) {
                loadUrl();
            }
        });

        if (mModel.getModel() instanceof ChatItemModel) {
            mFireworksImgModel.lastUpdate = ((ChatItemModel)mModel.getModel()).id;
        }

        // The id taken from a wrapped ChatItemModel wins. The state model's lego id is used only
        // when lastUpdate is still 0 or -1.
        if (mFireworksImgModel.lastUpdate == 0 || mFireworksImgModel.lastUpdate == -1) {
            if (mModel.getStateModel() != null)
            mFireworksImgModel.lastUpdate = mModel.getStateModel().getLegoId();
        }
        mFireworksImgModel.recommend = getRecommendModel();

        ShareManager.getInstance().showImage(mFireworksImgModel);

    }

    /**
     * Returns the "text" field of the JSON, or "" when the field is absent or the string does not
     * parse.
     */
    private String getTitle(String data) {
        String result = "";

        try {
            JSONObject object = new JSONObject(data);
            if (object.has("text")) {
                result = object.getString("text");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return result;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = View.MeasureSpec.getSize(widthMeasureSpec);
        int height = 0;

        if (mImageWidth != 0 && mImageHeight != 0) {
            // Setting a provisional size first makes getMeasuredWidth return the current width for
            // computeSize.
            setMeasuredDimension(width, 0);
            CardSizeCalculator.SizeResult result = CardSizeCalculator.computeSize(mImageWidth, mImageHeight, getMeasuredWidth());
            mContentView.setLongPicVisible(result.cropped);
            mBitmapWidth = result.width;
            mBitmapHeight = result.height;

        }

        // A -1 width becomes the full width, and any larger width is clamped to it. For example,
        // 1200 on a 1000-px card becomes 1000, while the height stays as computed.
        if (mBitmapWidth == -1) {
            mBitmapWidth = width;
        } else if (mBitmapWidth > width) {
            mBitmapWidth = width;
        }
        UiUtils.measureExact(mContentView, mBitmapWidth, mBitmapHeight);
        height += mBitmapHeight;
        setMeasuredDimension(width, height + mGap);

    }


    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // Images narrower than 200 dp sit 16 dp from the left; wider ones are centered, so 800 px
        // on a 1080-px card starts at 140.
        if (mContentView.getMeasuredWidth() < UiUtils.dpToPx(200)) {
            UiUtils.layoutAt(mContentView, UiUtils.dpToPx(16), 0);
        } else {
            UiUtils.layoutAt(mContentView, (getMeasuredWidth() - mContentView.getMeasuredWidth()) / 2, 0);
        }
    }


    @Override
    public View getContent() {
        return mContentView;
    }

    @Override
    public void setModel(ChatListModel model) {
        super.setModel(model);
        // The image model is rebuilt from the raw data on every bind.
        mFireworksImgModel = new ChatImageListModel(model.getData());
        String url = mFireworksImgModel.getSrc(0);

        int width = mFireworksImgModel.getWidth(0);
        int height = mFireworksImgModel.getHeight(0);

        // Clears the long-picture marker left from a previous bind; the known-size branch sets it
        // again.
        mContentView.setLongPicVisible(false);

        if (StringUtils.isEmpty(url)) return;

        if (ClickGuard.isContextDestroyed(getContext())) return;

        RequestOptions options = new RequestOptions().diskCacheStrategy(DiskCacheStrategy.ALL);
        // Without a stated size, the card uses the full width and a height of BITMAP_HEIGHT dp. It
        // decodes at 0.7 of the source size and waits for onResourceReady to supply the real size.
        if (width == 0 || height == 0) {
            Logger2.debug("gyy: single image no width and height");
            mImageWidth = 0;
            mImageHeight = 0;
            mBitmapWidth = -1;
            mBitmapHeight = UiUtils.dpToPx(BITMAP_HEIGHT);
            options.sizeMultiplier(0.7f);
        } else {
            Logger2.debug("gyy: single image has width and height:" + width + " | " + height);
            mImageWidth = width;
            mImageHeight = height;
            int cardWidth = getMeasuredWidth();
            // Before the first measure the card width is 0, so the screen width stands in.
            if (cardWidth == 0) {
                cardWidth = UiUtils.getScreenWidth();
            }
            CardSizeCalculator.SizeResult result = CardSizeCalculator.computeSize(mImageWidth, mImageHeight, cardWidth);
            mContentView.setLongPicVisible(result.cropped);
            mBitmapWidth = result.width;
            mBitmapHeight = result.height;
            // The view is asked to lay out again on a later message-loop pass, so the new size
            // takes effect.
            post(new Runnable() {
                @Override
                public void run() {
                    mContentView.requestLayout();
                }
            });

            float resizeFactor = 1.0F;
            int screenWidth = UiUtils.getScreenWidth();
            int newWidth;
            int newHeight;
            newWidth = Math.min(width, screenWidth);
            // Decode size is the image width capped at the screen width, with height kept in
            // proportion. It is then halved at full screen width and scaled by 0.7 otherwise. So
            // 2000x1000 on a 1080-px screen gives 1080x540, then 540x270, and 600x900 gives
            // 420x630.
            newHeight = newWidth * height / width;
            if (newWidth >= screenWidth) {
                resizeFactor = 0.5F;
            } else {
                resizeFactor = 0.7F;
            }

            newWidth = (int)(resizeFactor * newWidth);
            newHeight = (int)(resizeFactor * newHeight);
            options.override(newWidth, newHeight);
        }

        if (ClickGuard.isContextDestroyed(getContext())) {
            return;
        }
        builder = Glide.with(getContext()).load(url)
            .listener(new RequestListener<Drawable>() {
                @Override
                public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                    try {
                        // fall back to the full image when the small one fails
                        if (e != null && model != null && model.toString().endsWith("_small") && mFireworksImgModel.isSmall(0)) {
                            // Turns off the small variant in both the model and its item, so the
                            // reload in loadUrl asks for the full image.
                            mFireworksImgModel.setUseSmall(false);
                            mFireworksImgModel.getItem(0).put("small", false);
                            loadUrl();
                        }
                    } catch (IllegalStateException ignored) {
                    }
                    // Returning false lets Glide go on with its normal failure handling.
                    return false;
                }

                @Override
                public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                    Logger2.debug("gyy: single image resource ready:" + mImageWidth + " | " + mImageHeight);
                    // width and height are the values read in setModel, so the drawable's
                    // intrinsic size is used only when the data gave no size.
                    if (width == 0 || height == 0) {
                        mImageHeight = resource.getIntrinsicHeight();
                        mImageWidth = resource.getIntrinsicWidth();
                        int cardWidth = getMeasuredWidth();
                        if (cardWidth == 0) {
                            cardWidth = UiUtils.getScreenWidth();
                        }
                        CardSizeCalculator.SizeResult result = CardSizeCalculator.computeSize(mImageWidth, mImageHeight, cardWidth);
                        mContentView.setLongPicVisible(result.cropped);
                        mBitmapWidth = result.width;
                        mBitmapHeight = result.height;
                        post(new Runnable() {
                            @Override
                            public void run() {
                                mContentView.requestLayout();
                            }
                        });
                    }
                    // Returning false lets Glide deliver the drawable to the target as usual.
                    return false;
                }
            });

        // The request placeholder depends on whether the model has extra data.
        if (mModel.getExtraData() == null)   {
            options.placeholder(R.drawable.placeholder);
        }   else   {
            options.placeholder(R.drawable.multiimage_placeholder);
        }

        builder.apply(options);
        loadUrl();


    }



    @Override
    public void release() {
        super.release();
        if (mContentView != null) {
            mContentView.clearImage();
        }
    }

    /**
     * Clears the current image and sets a placeholder before loading item 0 with the builder.
     * Nothing loads while builder is null, and an IllegalStateException from these calls is caught
     * and dropped.
     */
    private void loadUrl() {
        try {
            mContentView.clearImage();
            mContentView.setPlaceHolder(R.drawable.multiimage_placeholder);
            if (builder != null) {
                mContentView.loadFromParams(mFireworksImgModel.getItem(0), builder);
            }
        } catch (IllegalStateException e) {
        }
    }



}
