/*
 * Full-screen pager of chat images. setModel builds one PageLayout per image index, each wrapping
 * a PhotoPage and a spinning loading icon, and hands them to a PagerAdapter that adds and removes
 * those same prebuilt views rather than creating new ones. Each PhotoPage picks a URL from its
 * item map, preloads it and possibly a thumbnail, then shows the image either in a zoomable
 * PhotoView (GIFs and thumbnails) or in a SubsamplingScaleImageView fed from the downloaded file.
 * Once the main image is in place, the page fires its callback, which hides that page's loading
 * icon. The page-change listener keeps currentIndex in step, and compute and isCurrentAtEdge use
 * it to ask whether the current photo is scrolled to its top edge.
 */
package unnamed;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;

import zmcn.fenbedex.zm.R;

import cn.fenbedex.corelib.core.ResultCallback;
import cn.fenbedex.corelib.core.BaseTask;
import cn.fenbedex.talkmoment.TalkUiManager;
import cn.fenbedex.talkmoment.chat.data.ChatImageListModel;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.load.resource.gif.GifDrawable;
import uk.co.senab.photoview.PhotoView;
import uk.co.senab.photoview.PhotoViewAttacher;
import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView;
import com.davemorrissey.labs.subscaleview.ImageSource;
import com.davemorrissey.labs.subscaleview.ImageViewState;

public class PhotoGalleryPager extends ViewPager implements Calculator {
    /**
     * Pages in model order: index i is model item i and adapter position i.
     */
    ArrayList<PageLayout> items;
    /**
     * Position of the selected page, updated by onPageSelected. It starts at 0 before any
     * selection event.
     */
    int currentIndex = 0;

    public PhotoGalleryPager(Context context) {
        super(context);
        // Top padding equal to the status bar height keeps page content below the status bar.
        setPadding(0, UiUtils.getStatusBarHeight(), 0, 0);
        items = new ArrayList<PageLayout>();

        addOnPageChangeListener(new OnPageChangeListener() {

            @Override
            public void onPageSelected(int position) {
                currentIndex = position;
            }

            @Override
            public void onPageScrolled(int arg0, float arg1, int arg2) {
            }

            @Override
            public void onPageScrollStateChanged(int arg0) {
            }
        });
    }

    @Override
    public int compute(int dx, int dy) {
        if (isCurrentAtEdge()) {
            return 0;
        }
        return -100;
    }

    public boolean isCurrentAtEdge() {
        // Guards the empty case before setModel. When pages exist, currentIndex is taken to be a
        // valid position.
        if (items.size() < 1) {
            return false;
        }
        return items.get(currentIndex).photo.isAtEdge();
    }

    /**
     * Holds one photo and a centered 68 dp loading icon that spins until the photo's callback
     * fires.
     */
    class PageLayout extends FrameLayout {
        public PhotoPage photo;
        private ImageOverlayView loadingView;
        private Animation loadingAnim;
        private int sizePx = UiUtils.dpToPx(68);

        public PageLayout(Context context, @NonNull PhotoPage photo) {
            super(context);
            loadingAnim = AnimationUtils.loadAnimation(context, R.anim.media_loading);
            loadingAnim.setInterpolator(new LinearInterpolator());

            this.photo = photo;
            // The callback hides the icon both after the main image is shown and after a failed
            // main-image load, so the spinner stops on either outcome.
            this.photo.setCallback(new ResultCallback() {

                @Override
                public void onResult(Object data) {
                    loadingView.clearAnimation();
                    loadingView.setVisibility(GONE);
                }

            });
            addView(this.photo);

            loadingView = new ImageOverlayView(context);
            loadingView.setImageResource(R.drawable.media_loading);
            addView(loadingView);
            loadingView.startAnimation(loadingAnim);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            int width = MeasureSpec.getSize(widthMeasureSpec);
            int height = MeasureSpec.getSize(heightMeasureSpec);
            setMeasuredDimension(width, height);
            // The photo fills the whole page, while the loading icon is forced to a fixed square
            // whatever space is offered.
            UiUtils.measureExact(photo, width, height);
            UiUtils.measureExact(loadingView, sizePx, sizePx);
        }

        @Override
        protected void onLayout(boolean changed, int l, int t, int r, int b) {
            UiUtils.layoutAt(photo, 0, 0);
            // Centers the icon. On a 1080x1920 page with a 204 px icon (68 dp at 3x density), it
            // lands at (438, 858).
            UiUtils.layoutAt(loadingView, (getMeasuredWidth() - loadingView.getMeasuredWidth()) / 2, (getMeasuredHeight() - loadingView.getMeasuredHeight()) / 2);
        }
    }

    public void setModel(ChatImageListModel model) {
        // One page per index from 0 to getTotal()-1. Each PhotoPage starts loading in its
        // constructor, so every image begins loading here, not when its page is shown.
        for (int i = 0; i < model.getTotal(); i++) {
            PhotoPage page = new PhotoPage(getContext(), model, i);
            items.add(new PageLayout(getContext(), page));
        }
        // The adapter is set after items is filled, so getCount sees the full list.
        setAdapter(new PhotoAdapter());
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (items.isEmpty()) {
            return;
        }
        // Releases image loads for every page, including pages the adapter has already detached
        // from the pager.
        for (PageLayout item : items) {
            item.photo.release();
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // An IllegalArgumentException from the base interception is treated as not intercepting,
        // so the gesture stays with the child view.
        try {
            return super.onInterceptTouchEvent(event);
        } catch (IllegalArgumentException e) {
            return false;
        }
    }

    public String getCurrentUrl() {
        // URL chosen for the selected page after src/native_src fallback and normalization. This
        // throws if there are no pages.
        return items.get(currentIndex).photo.url;
    }
    public int getSelectPosition(){
        return currentIndex;
    }

    public boolean canScroll(int dx, int dy) {
        // Picks the dominant axis. For dx=30, dy=-10 it asks about horizontal scrolling with dx.
        // Ties go to the vertical check.
        if (Math.abs(dx) > Math.abs(dy)) {
            return this.canScrollHorizontally(dx);
        } else {
            return this.canScrollVertically(dy);
        }
    }

    class PhotoAdapter extends PagerAdapter {

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // Returns the prebuilt page itself as the key object, which isViewFromObject matches
            // by identity.
            PageLayout view = items.get(position);
            container.addView(view);
            return view;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Only detaches the view. The page keeps its loaded image and is re-added unchanged
            // when its position comes back.
            container.removeView(items.get(position));
        }

        @Override
        public boolean isViewFromObject(View arg0, Object arg1) {
            return arg0 == arg1;
        }

    }

    class PhotoPage extends FrameLayout {

        /**
         * Strips a trailing "_small" to get the full-size URL, so "a/b.jpg_small" becomes
         * "a/b.jpg". The index > 0 check leaves a URL that is only "_small" as is, and null or
         * empty input is returned unchanged.
         */
        private String normalizeUrl(String url) {
            if (StringUtils.isEmpty(url)) {
                return url;
            }

            int index = url.lastIndexOf("_small");
            if (url.endsWith("_small") && index > 0) {
                return url.substring(0, index);
            }

            return url;
        }

        private ChatImageListModel data;
        // 是否已经加载完成
        public boolean loaded = false;
        // 是否适合宽度
        public boolean fitsWidth = false;
        /**
         * True while the image's top is above the view top by less than one pixel, per the last
         * matrix change. It starts true.
         */
        public boolean atTopEdge = true;
        private PhotoView photoView;
        /**
         * Shows the downloaded full file for non-GIF images and stays hidden until showFile
         * succeeds.
         */
        private SubsamplingScaleImageView thumbView;
        /**
         * Full-size URL for this page. showFull and showFile compare against it to tell the main
         * image from the thumbnail.
         */
        public String url;
        private int index;
        public ResultCallback callback;

        public void setCallback(ResultCallback back) {
            this.callback = back;
        }

        public PhotoPage(Context context, ChatImageListModel model, int index) {
            super(context);
            this.data = model;
            this.index = index;
            thumbView = new SubsamplingScaleImageView(context);
            thumbView.setVisibility(GONE);
            addView(thumbView);

            photoView = new PhotoView(context);
            photoView.setScaleType(ImageView.ScaleType.FIT_XY);
            photoView.setOnMatrixChangeListener(new PhotoViewAttacher.OnMatrixChangedListener() {
                @Override
                public void onMatrixChanged(RectF rect) {
                    // The -1 tolerance absorbs sub-pixel offsets: a rect.top of -0.5 still counts
                    // as the top edge, but -3 does not.
                    atTopEdge = (rect.top > -1);
                    // An image no wider than the view always fits. A wider one fits only while its
                    // left edge has moved left by less than one pixel.
                    if (getWidth() >= rect.width()) {
                        fitsWidth = true;
                    } else {
                        fitsWidth = rect.left > -1;
                    }
                }
            });

            photoView.setOnPhotoTapListener(new PhotoViewAttacher.OnPhotoTapListener() {

                @Override
                public void onPhotoTap(View view, float x, float y) {
                    // A tap on the photo and a tap outside it both close the full panel.
                    TalkUiManager.getInstance().closeFullPanel();
                }
            });
            photoView.setOnViewTapListener(new PhotoViewAttacher.OnViewTapListener() {

                @Override
                public void onViewTap(View view, float x, float y) {
                    TalkUiManager.getInstance().closeFullPanel();
                }
            });
            addView(photoView);

            final Map item = model.getItem(index);
            url = normalizeUrl((String) item.get("src"));
            // Prefers src and falls back to native_src when src is null or empty after
            // normalization.
            if (url == null || "".equals(url)) {
                url = normalizeUrl((String) item.get("native_src"));
            }
            final String thumb = normalizeUrl((String) item.get("thumb"));
            // Tries the full image first. Only if that preload reports failure is the thumbnail
            // tried, and the full image is then loaded whether or not the thumbnail worked.
            ImageLoadHelper.preloadGifDrawable(getContext(), url, new ResultCallback<Boolean>() {

                @Override
                public void onResult(Boolean success) {
                    // 直接加载原图。
                    if (success) {
                        loadImage(url, false);
                        // 否则，先加载缩略图，异步加载原图
                    } else {
                        ImageLoadHelper.preloadGifDrawable(getContext(), thumb, new ResultCallback<Boolean>() {
                            @Override
                            public void onResult(Boolean success) {
                                if (success) {
                                    // The thumbnail and full loads run side by side. showFull's
                                    // loaded check keeps a late thumbnail from replacing the full
                                    // image once it is shown.
                                    loadImage(thumb, true);
                                }
                                loadImage(url, false);
                            }
                        });
                    }
                }
            });
        }

        /**
         * Fetches url with Glide to inspect the result. GIFs and thumbnails go to showFull for the
         * PhotoView, and other full images go to showFile for the subsampling view.
         */
        private void loadImage(final String url, final boolean fromThumb) {
            if(ClickGuard.isContextDestroyed(getContext())){
                return;
            }
            Glide.with(getContext())
                    .load(url)
                    .apply(new RequestOptions()
                            .diskCacheStrategy(DiskCacheStrategy.DATA))
                    .listener(new RequestListener<Drawable>() {
                        @Override
                        public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, com.bumptech.glide.load.DataSource dataSource, boolean isFirstResource) {
                            if (resource instanceof GifDrawable || fromThumb) {
                                showFull(url);
                            } else {
                                PhotoPage.this.showFile(url);
                            }
                            // The request is cleared on a later main-thread pass, after the
                            // drawable has already been routed on, rather than inside the
                            // callback.
                            final Target<Drawable> request = target;
                            post(new Runnable() {
                                @Override
                                public void run() {
                                    if (!ClickGuard.isContextDestroyed(getContext())) {
                                        Glide.with(getContext()).clear(request);
                                    }
                                }
                            });
                            // Returning false lets Glide go on with its normal handling of the
                            // result.
                            return false;
                        }

                        @Override
                        public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                            // Only a failed full image ends the spinner. A failed thumbnail is
                            // ignored because the full load was already started right after it.
                            if (!fromThumb) {
                                post(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (callback != null) {
                                            callback.onResult(null);
                                        }
                                    }
                                });
                            }
                            return false;
                        }
                    }).submit();
        }

        private void showFull(final String url) {
            TalkUiManager.getInstance().post(new BaseTask() {
                @Override
                public void execute() {
                    // Once the page is loaded, only the full URL may redraw, so a thumbnail
                    // arriving late is dropped.
                    if (loaded && !PhotoPage.this.url.equals(url)) {
                        return;
                    }
                    photoView.setVisibility(VISIBLE);
                    thumbView.setVisibility(GONE);
                    // Only the full URL marks the page loaded, fires the callback and notifies the
                    // model of this index. A thumbnail is just shown.
                    if (PhotoPage.this.url.equals(url)) {
                        loaded = true;
                        if (callback != null) {
                            callback.onResult(null);
                        }
                        PhotoPage.this.data.notifyIndex(index);
                    }
                    if(ClickGuard.isContextDestroyed(getContext())){
                        return;
                    }
                    Glide.with(getContext())
                            .load(url)
                            .apply(new RequestOptions()
                                    .diskCacheStrategy(DiskCacheStrategy.DATA)
                                    .transform(new LimitedBitmapTransformation(getContext())))
                            .into(photoView);
                }
            });
        }

        private void showFile(final String url) {
            if(ClickGuard.isContextDestroyed(getContext())){
                return;
            }
            Glide.with(getContext())
                    .load(url)
                    .downloadOnly(new SimpleTarget<File>() {
                        @Override
                        public void onResourceReady(@NonNull final File resource, @Nullable Transition<? super File> transition) {
                            post(new Runnable() {
                                @Override
                                public void run() {
                                    photoView.setVisibility(GONE);
                                    thumbView.setVisibility(VISIBLE);
                                    if (PhotoPage.this.url.equals(url)) {
                                        loaded = true;
                                        if (callback != null) {
                                            callback.onResult(null);
                                        }
                                        data.notifyIndex(index);
                                    }
                                    BitmapFactory.Options option = new BitmapFactory.Options();
                                    // Decodes only the bounds, which reads the image width without
                                    // loading pixels.
                                    option.inJustDecodeBounds = true;
                                    BitmapFactory.decodeFile(resource.getAbsolutePath(), option);
                                    float width = option.outWidth;
                                    // Initial scale fits the width: a 3000 px image on a 1080 px
                                    // page gives k = 0.36, set with center point (0, 0) and
                                    // orientation 0.
                                    float k = getMeasuredWidth() * 1.f / width;
                                    thumbView.setImage(ImageSource.uri(resource.getAbsolutePath()),
                                            new ImageViewState(k, new PointF(0, 0), 0));
                                }
                            });

                        }
                    });
        }

        /**
         * 检查是否到达了顶部边缘
         *
         * @return true - 已经到达了顶部边缘
         * false - 还没有
         */
        public boolean isAtEdge() {
            return atTopEdge;
        };

        /**
         * Clears both image views of this page.
         */
        public void release() {
            ImageLoadHelper.clearImage(photoView);
            ImageLoadHelper.clearImage(thumbView);
        }
    }
}
