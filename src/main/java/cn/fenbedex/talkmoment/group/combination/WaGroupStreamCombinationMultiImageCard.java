/*
 * Shows a post's images as a card: in the feed they sit in a three-column grid of square tiles
 * (two columns for exactly two images, natural size for a single one), and in the detail view they
 * stack vertically at a width-driven size. onModelChanged wraps the model data in a
 * ChatImageListModel, and MultiImageGridLayout.bindModel builds one MultiImageItemView per image,
 * each of which starts its own Glide load in its constructor. In the detail view a finished load
 * stores viewWidth/viewHeight on the item and posts requestLayout, so the grid re-measures with
 * real sizes. Tapping an item hands the shared list model to ShareManager.
 */
package cn.fenbedex.talkmoment.group.combination;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import cn.fenbedex.corelib.core.Logger2;
import cn.fenbedex.corelib.core.ResultCallback;
import cn.fenbedex.talkmoment.chat.data.ChatImageListModel;
import cn.fenbedex.talkmoment.chat.data.ChatItemModel;
import cn.fenbedex.talkmoment.chat.list.ChatImageView;
import cn.fenbedex.talkmoment.chat.list.ChatListModel;

import com.bumptech.glide.load.DataSource;

import java.util.Map;

import com.bumptech.glide.load.engine.DiskCacheStrategy;
import unnamed.ClickGuard;
import com.bumptech.glide.load.resource.gif.GifDrawable;
import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.request.target.Target;
import com.bumptech.glide.request.transition.Transition;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;
import unnamed.ShareManager;
import com.bumptech.glide.request.target.SimpleTarget;
import unnamed.UiUtils;

import zmcn.fenbedex.zm.R;

public class WaGroupStreamCombinationMultiImageCard extends WaGroupStreamCombinationBasicCard {

    // rhythm: 每个item之间的紧凑程度
    private int mMoreImagePadding;

    /**
     * The card's only child; it holds every image tile and is also what getContent returns.
     */
    private MultiImageGridLayout mContentView;

    // 是否是详情页的图
    private boolean mIfDetailView;

    // 烟花图模型
    private ChatImageListModel mFireworksImgModel;

    /**
     * ifDetailView selects, for every item built later, between the vertical detail stack and the
     * feed grid; the grid is created once here and reused across model changes.
     */
    public WaGroupStreamCombinationMultiImageCard(@NonNull Context context, boolean ifDetailView){
        super(context);
        mIfDetailView = ifDetailView;
        mMoreImagePadding = UiUtils.dpToPx( 1);

        mContentView = new MultiImageGridLayout(context);
        addView(mContentView);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);

        // Exact width and a zero height spec, which is UNSPECIFIED with size 0, so the grid works
        // out its own height from its children.
        mContentView.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), 0);
        int contentHeight = mContentView.getMeasuredHeight();

        // 加上间隔
        contentHeight += mGap;

        setMeasuredDimension(width, contentHeight);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        UiUtils.layoutAt(mContentView, 0, 0);
    }

    @Override
    protected void onModelChanged(ChatListModel model) {
        super.onModelChanged(model);

        // A fresh list model per bind; openImage and each item's load read this field, so it must
        // be assigned before bindModel creates the items.
        mFireworksImgModel = new ChatImageListModel(model.getData());

        mContentView.bindModel(mFireworksImgModel);
    }

    @Override
    public void release() {
        super.release();
        // After the base release, each tile's image is cleared before the tiles are removed.
        mContentView.clear();
    }



    /**
     * Picks one of three modes on each measure pass (detail stack, a single image at its own size,
     * or a grid of equal squares), and onLayout follows the same choice.
     */
    class MultiImageGridLayout extends FrameLayout {

        public MultiImageGridLayout(Context context) {
            super(context);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            int self_width = MeasureSpec.getSize(widthMeasureSpec);
            // The parent passes a zero height spec, so this starts at 0 and the branches below add
            // up the content height.
            int self_height = MeasureSpec.getSize(heightMeasureSpec);

            if (mIfDetailView) {

                for (int i = 0; i < getChildCount(); i++) {
                    MultiImageItemView child =  ((MultiImageItemView) getChildAt(i));

                    // Both zero means this item's image has not finished loading, so it gets a
                    // full-width 300dp slot; once the load callback fills viewWidth/viewHeight,
                    // the posted requestLayout lands in the other branch.
                    if (child.viewWidth == 0 && child.viewHeight == 0) {

                        UiUtils.measureExact(child, self_width, UiUtils.dpToPxRounded( 300));
                        // Every item, including the last, adds an 8dp gap below it, which matches
                        // the offsets onLayout uses.
                        self_height += UiUtils.dpToPxRounded(300) + UiUtils.dpToPxRounded(8);

                    } else {
                        UiUtils.measureExact(child, child.viewWidth, child.viewHeight);
                        self_height += child.viewHeight + UiUtils.dpToPxRounded(8);

                    }

                }


            } else if (   getChildCount() == 1) {

                // A zero spec in both directions is UNSPECIFIED, so the lone image takes its
                // natural size and the grid's height follows it.
                getChildAt(0).measure(0, 0);

                self_height = getChildAt(0).getMeasuredHeight();
            } else if (getChildCount() > 1) {
                // Three columns share the width minus two gaps: a width of 1080 with a 3px gap
                // gives (1080 - 6) / 3 = 358 per tile. Exactly two images use two columns instead,
                // giving (1080 - 3) / 2 = 538.
                int w = (self_width - (mMoreImagePadding * 2)) / 3;
                if (getChildCount() == 2) {
                    w = (self_width - (mMoreImagePadding)) / 2;
                }
                // Rows = ceil(count / 3). For 4 images that is (3 / 3 + 1) = 2 rows, so the height
                // grows by 2 * w plus one gap between the rows.
                self_height += ((getChildCount() - 1) / 3 + 1) * w + ((getChildCount() - 1) / 3) * mMoreImagePadding;

                // Every tile is measured as a w-by-w square; with 7 images and w = 358, the height
                // above is 3 * 358 + 2 * 3 = 1080.
                for (int i = 0; i < getChildCount(); i++) {
                    UiUtils.measureExact(((MultiImageItemView) getChildAt(i)), w, w);
                }
            }


            setMeasuredDimension(self_width, self_height);
        }

        @Override
        protected void onLayout(boolean changed, int l, int t, int r, int b) {

            if (mIfDetailView) {

                // Top of the next item; it advances by each item's measured height plus the same
                // 8dp gap onMeasure added.
                int current_offset = 0;
                for (int i = 0; i < getChildCount(); i++) {
                    MultiImageItemView child = ((MultiImageItemView) getChildAt(i));
                    UiUtils.layoutAt( child, 0, current_offset);

                    current_offset +=  child.getMeasuredHeight() + UiUtils.dpToPxRounded(8);
                }


            } else {

                for (int i = 0; i < getChildCount(); i++) {
                    MultiImageItemView child = ((MultiImageItemView) getChildAt(i));
                    // The column is i % 3 and the row is i / 3, each step being one tile plus the
                    // gap, so i = 4 lands at column 1, row 1. With two images only columns 0 and 1
                    // are used, which fits their half-width tiles.
                    UiUtils.layoutAt(child, (child.getMeasuredWidth() + mMoreImagePadding) * (i % 3), (child.getMeasuredHeight() + mMoreImagePadding) * (i / 3));
                }

            }
        }

        public void bindModel(ChatImageListModel model) {
            // Dropping the old tiles and their images keeps repeated binds, including the one
            // fired from openImage's callback, from stacking duplicates.
            clear();
            removeAllViews();

            int total = model.getTotal();
            for (int i = 0; i < total; i++) {
                // The item's position is passed so a tap opens the viewer at that image; the
                // constructor also starts loading it.
                MultiImageItemView imageView = new MultiImageItemView(getContext(), model.getItem(i), i);
                imageView.setIsBigImg(true);

                imageView.setImageScaleType(ImageView.ScaleType.FIT_XY);

                addView(imageView);

            }
        }

        /**
         * Only ChatImageView children get clearImage, but every child is then removed.
         */
        public void clear() {

            for (int i = 0; i < getChildCount(); i++) {
                if (getChildAt(i) instanceof ChatImageView) {
                    ((ChatImageView) getChildAt(i)).clearImage();
                }
            }
            removeAllViews();
        }

    }

    @Override
    public View getContent() {
        return mContentView;
    }


    // 单张图的布局
    class MultiImageItemView extends ChatImageView{
        /**
         * Source URL read from the item map's "src" entry; this string is what Glide loads.
         */
        private String imageUrl2 = "";
        private RequestBuilder imageRequest;
        /**
         * Intrinsic size of the last drawable delivered in the detail view, used as input to
         * CardSizeCalculator.
         */
        public int imageWidth;
        public int imageHeight;


        /**
         * Display size computed after a detail-view load; both stay 0 until then, which
         * MultiImageGridLayout.onMeasure treats as not loaded yet.
         */
        public int viewWidth = 0;
        public int viewHeight = 0;

        public MultiImageItemView(Context context, Map params, int index) {
            super(context);


            // Sets the placeholder, builds the size-limited Glide request and starts the load for
            // params.
            isStaleRequest(params);

            setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {

                    openImage(index);
                }
            });

            // Detail tiles get a faint translucent black background behind the image.
            if (mIfDetailView) {
                setBackgroundColor(0x1A000000);
            }

            mainImage.setScaleType(ImageView.ScaleType.FIT_CENTER  );

            if (mIfDetailView) {
                // Detail-view target: it shows the drawable (starting GIF animation), records its
                // size and schedules a relayout so the stacked layout uses the computed size.
                drawableTarget = new SimpleTarget<Drawable>() {
                    @Override
                    public void onResourceReady(@NonNull Drawable resource, @Nullable Transition transition) {
                        Logger2.debug("xyz: finish:" + resource.getIntrinsicWidth() + " | " + resource.getIntrinsicHeight());

                        if (resource instanceof GifDrawable) {
                            GifDrawable gifDrawable = (GifDrawable) resource;
                            mainImage.setImageDrawable(resource);
                            gifDrawable.start();
                        } else {
                            mainImage.setImageDrawable(resource);
                        }

                        imageHeight = resource.getIntrinsicHeight();
                        imageWidth = resource.getIntrinsicWidth();

                        // The display size comes from the image's intrinsic size and the grid's
                        // current measured width.
                        CardSizeCalculator.SizeResult sizeResult = CardSizeCalculator.computeSize(imageWidth, imageHeight, mContentView.getMeasuredWidth());
                        viewWidth = sizeResult.width;
                        viewHeight = sizeResult.height;

                        // Posting defers requestLayout to the view's message queue instead of
                        // calling it inside the load callback.
                        MultiImageItemView.this.post(new Runnable() {
                            @Override
                            public void run() {
                                mContentView.requestLayout();
                            }
                        });
                    }
                };
            }
        }
        private void openImage(int index){

            // Returns early unless the list model exists, the source at index is non-empty, the
            // model id equals the value checked here and index is below the total.
            if (mFireworksImgModel == null || TextUtils.isEmpty(mFireworksImgModel.getSrc(index)) || mFireworksImgModel.id != 999 || index >= mFireworksImgModel.getTotal()) {
                return;
            }


            // When the viewer reports a result, the grid is rebuilt from the same shared model.
            mFireworksImgModel.setCallback(new ResultCallback<Integer>() {
                @Override
                public void onResult(Integer integer) {
                    mContentView.bindModel(mFireworksImgModel);
                }
            });

            if (mModel.getModel() instanceof ChatItemModel) {
                // lastUpdate takes the chat item's id only when the wrapped model is a
                // ChatItemModel; otherwise it keeps its earlier value.
                mFireworksImgModel.lastUpdate = ((ChatItemModel) mModel.getModel()).id;
            }

            mFireworksImgModel.recommend = getRecommendModel();
            ShareManager.getInstance().showImageAt(mFireworksImgModel, index);
        }

        private void isStaleRequest(Map params){
            // Glide.with rejects a destroyed activity, so a tile built for one starts no load and
            // keeps no URL.
            if(ClickGuard.isContextDestroyed(getContext())){
                return;
            }

            imageUrl2 = (String) params.get("src");

            // On error the placeholder is shown again; there is no crossfade, and both source and
            // transformed results go to the disk cache.
            RequestOptions requestOptions = new RequestOptions().error(R.drawable
                    .multiimage_placeholder).dontAnimate()

                    .diskCacheStrategy(DiskCacheStrategy.ALL);

            // The placeholder shows until the load finishes or fails.
            setImageResource(R.drawable
                    .multiimage_placeholder);

            int screenWidth = UiUtils.getScreenWidth();

            if (!mIfDetailView) {
                // Feed tiles decode at 70% of a third of the screen width, or of half for two
                // images; on a 1080px screen that is 252x252, or 378x378 for two.
                int w = screenWidth / 3;
                if (mFireworksImgModel.getTotal() == 2) {
                    w = screenWidth / 2;
                }

                requestOptions.override((int)(w * 0.7f), (int)(w * 0.7f));
            }
            else {

                int width = (int) params.get("width");
                int height = (int) params.get("height");
                float scale = 0.7f;
                // With a known size, the width is capped at the screen, the aspect ratio is kept,
                // and the result is scaled by 0.7, or by 0.5 when the capped width reaches the
                // screen. For example, 2160x1440 on a 1080 screen gives 1080x720, then 540x360,
                // while 800x600 gives 560x420.
                if (width != 0 && height != 0) {

                    int scaledWidth = Math.min(width, screenWidth);

                    int scaledHeight = scaledWidth * height / width;

                    if (scaledWidth >= screenWidth) {
                        scale = 0.5f;

                    }

                    requestOptions.override((int)(scaledWidth * scale), (int)(scaledHeight * scale));

                    Logger2.debug("xyz: has width and height:" + width + " | " + height);
                }
                else {
                    // With an unknown size, Glide decodes at 70% of the target's size instead.
                    requestOptions.sizeMultiplier(0.7f);
                    Logger2.debug("xyz: no width and height");
                }
            }



            if(ClickGuard.isContextDestroyed(getContext())){
                return;
            }
            imageRequest = Glide.with(getContext()).load(imageUrl2).listener(new RequestListener<Drawable>() {

                @Override
                public boolean onLoadFailed(@Nullable GlideException error, Object model, Target<Drawable> target, boolean isFirstResource) {

                    try {
                        GlideException exception = error;
                        if(exception != null && model != null){

                            // 缩略图加载失败时，关闭 small 重新加载
                            if(model.toString().endsWith("_small") && (boolean)params.get("small")){
                                // The flag is cleared before retrying, so this handler retries
                                // with the full-size source at most once per item; any exception
                                // inside it is swallowed.
                                params.put("small", false);
                                if (imageRequest != null) {
                                    loadFromParams(params, imageRequest);
                                }
                            }
                        }
                    }catch (Exception e){
                    }


                    // Returning false lets Glide continue with its usual failure handling, which
                    // shows the error placeholder.
                    return false;
                }

                @Override
                public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {

                    Logger2.debug("xyz: on resource is ready:" + resource.getIntrinsicWidth() +"|" + resource.getIntrinsicHeight());

                    // Repeats drawableTarget's sizing step and its posted relayout.
                    if (mIfDetailView) {
                        imageHeight = resource.getIntrinsicHeight();
                        imageWidth = resource.getIntrinsicWidth();

                        CardSizeCalculator.SizeResult sizeResult = CardSizeCalculator.computeSize(imageWidth, imageHeight, mContentView.getMeasuredWidth());
                        viewWidth = sizeResult.width;
                        viewHeight = sizeResult.height;

                        MultiImageItemView.this.post(new Runnable() {
                            @Override
                            public void run() {
                                mContentView.requestLayout();


                            }
                        });

                    }
                    // Returning false lets Glide still deliver the drawable to its target.
                    return false;
                }
            });

            // Options go onto the builder before it is handed to loadFromParams together with
            // params.
            imageRequest.apply(requestOptions);

            if(imageRequest != null){
                loadFromParams(params, imageRequest);
            }
        }
    }
}
