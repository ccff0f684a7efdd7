/*
 * Shows up to four avatars as small ringed circles inside a fixed square of `size` pixels, or one
 * full-size circle when there is a single URL. loadImages decides which children are visible and
 * starts a Glide load into each of them. onMeasure and onLayout then read those visibility flags
 * to size and place the children, so visibility is the state shared between loading and layout.
 * The small slots get a white ring from RingImageView; the single image has no ring.
 */
package cn.fenbedex.talkmoment.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.annotation.NonNull;
import android.widget.FrameLayout;
import android.widget.ImageView;

import java.util.List;

import com.bumptech.glide.load.engine.DiskCacheStrategy;
import unnamed.CircleCropTransformation;
import unnamed.ClickGuard;
import unnamed.ImageLoadHelper;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import unnamed.UiUtils;

import zmcn.fenbedex.zm.R;

public class AvatarStack extends FrameLayout {
    /**
     * Edge length in pixels of the whole view; onMeasure always reports size by size whatever
     * specs the parent passes.
     */
    private final int size;

    /**
     * Small avatar slots, where index 0 takes the first URL.
     */
    private ImageView[] imageViews = new ImageView[4];

    private ImageView singleImage;

    public AvatarStack(@NonNull Context context, int size) {
        super(context);

        this.size = size;

        // Slots are added in the order 2, 3, 1, 0, with the single image last. FrameLayout draws
        // children in the order they were added, so where they overlap, slot 0 lies over 1, 1 over
        // 3, and 3 over 2.
        ImageView imageView = new RingImageView(getContext());
        imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        addView(imageView);
        imageView.setVisibility(GONE);
        imageViews[2] = imageView;

        imageView = new RingImageView(getContext());
        imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        addView(imageView);
        imageView.setVisibility(GONE);
        imageViews[3] = imageView;

        imageView = new RingImageView(getContext());
        imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        addView(imageView);
        imageView.setVisibility(GONE);
        imageViews[1] = imageView;

        imageView = new RingImageView(getContext());
        imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        addView(imageView);
        imageView.setVisibility(GONE);
        imageViews[0] = imageView;


        singleImage = new ImageView(getContext());
        singleImage.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        addView(singleImage);
        singleImage.setVisibility(GONE);
    }

    public void setUrls(List<String> urls) {
        loadImages(urls, R.drawable.expert_room_default_avatar);
    }

    public void loadImages(List<String> urls, int defaultImageRes) {
        // Crop size for the circle transformation. It is the full size for one URL, otherwise 60
        // percent truncated to int: size 100 gives 60, which matches the small slot size in
        // onMeasure.
        int fullPicRatio = size;
        if (urls.size() > 1) {
            fullPicRatio *= 0.6f;
        }

        // With no URLs, the children keep whatever visibility and images the previous call left.
        if (urls.size() == 0) {
            return;
        }

        if (urls.size() == 1) {
            for (ImageView imageView : imageViews) {
                imageView.setVisibility(GONE);
            }

            singleImage.setVisibility(VISIBLE);

            // Visibility is switched before this check, so on a destroyed context the single slot
            // is shown but no new request starts.
            if (ClickGuard.isContextDestroyed(getContext())) {
                return;
            }
            Glide.with(getContext()).load(urls.get(0)).apply(
                    new RequestOptions().diskCacheStrategy(DiskCacheStrategy.ALL)
                            .transform(new CircleCropTransformation(this.getContext(), fullPicRatio))
                            .placeholder(defaultImageRes)).into(singleImage);
        } else {
            singleImage.setVisibility(GONE);
            // Only the first four URLs are shown. Slots beyond the URL count are hidden, so a
            // shorter list clears the extras from an earlier call.
            for (int i = 0; i < imageViews.length; i++) {
                if (i < urls.size()) {
                    imageViews[i].setVisibility(VISIBLE);

                    // Returning here leaves the remaining slots with their previous visibility.
                    if (ClickGuard.isContextDestroyed(getContext())) {
                        return;
                    }

                    Glide.with(getContext()).load(urls.get(i))
                            .apply(new RequestOptions().diskCacheStrategy(DiskCacheStrategy.ALL)
                                    .transform(new CircleCropTransformation(getContext(), fullPicRatio))
                                    .placeholder(defaultImageRes)

                            )
                            .into(imageViews[i]);
                } else {
                    imageViews[i].setVisibility(GONE);
                }
            }
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int desiredWidth = size;
        int desiredHeight = size;

        int fullPicRatio = size;

        if (singleImage.getVisibility() == VISIBLE) {
            UiUtils.measureSquare(singleImage, fullPicRatio);
        }

        // Small slots are 60 percent of size, e.g. 60 px for size 100.
        int smallImageSize = (int) (size * 0.6f);
        for (ImageView imageView : imageViews) {
            if (imageView.getVisibility() == VISIBLE) {
                UiUtils.measureExact(imageView, smallImageSize, smallImageSize);
            }
        }

        setMeasuredDimension(desiredWidth, desiredHeight);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // The arrangement depends on how many small slots are visible, not on the URL list.
        int count = getVisibleCount();

        if (singleImage.getVisibility() == VISIBLE) {
            UiUtils.layoutAt(singleImage, 0, 0);
        }

        if (count == 1) {
            UiUtils.layoutAt(imageViews[0], 0, 0);
        } else if (count == 2) {
            UiUtils.layoutAt(imageViews[0], 0, (getMeasuredHeight() - imageViews[0].getMeasuredHeight()) / 2);
            UiUtils.layoutAt(imageViews[1], getMeasuredWidth() - imageViews[1].getMeasuredWidth(), (getMeasuredHeight() - imageViews[1].getMeasuredHeight()) / 2);
        } else if (count == 3) {
            // Three avatars: one centred at the top and two in the bottom corners.
            UiUtils.layoutAt(imageViews[0], (getMeasuredWidth() - imageViews[0].getMeasuredWidth()) / 2, 0);
            UiUtils.layoutAt(imageViews[1], 0, getMeasuredHeight() - imageViews[1].getMeasuredHeight());
            UiUtils.layoutAt(imageViews[2], getMeasuredWidth() - imageViews[2].getMeasuredWidth(), getMeasuredHeight() - imageViews[2].getMeasuredHeight());
        } else if (count == 4) {
            // Four avatars fill the four corners.
            UiUtils.layoutAt(imageViews[0], 0, 0);
            UiUtils.layoutAt(imageViews[1], getMeasuredWidth() - imageViews[1].getMeasuredWidth(), 0);
            UiUtils.layoutAt(imageViews[2], 0, getMeasuredHeight() - imageViews[2].getMeasuredHeight());
            UiUtils.layoutAt(imageViews[3], getMeasuredWidth() - imageViews[3].getMeasuredWidth(), getMeasuredHeight() - imageViews[3].getMeasuredHeight());
        }
    }

    private int getVisibleCount() {
        int count = 0;
        for (ImageView imageView : imageViews) {
            if (imageView.getVisibility() == VISIBLE) {
                count++;
            }
        }

        return count;
    }

    /**
     * Only the image content is cleared; child visibility stays as it is.
     */
    public void clearImages() {
        ImageLoadHelper.clearImage(singleImage);
        for (ImageView imageView : imageViews) {
            ImageLoadHelper.clearImage(imageView);
        }
    }

    /**
     * Image view that paints a white ring with a 2 dp stroke on top of its image.
     */
    class RingImageView extends ImageView {

        private float strokeWidth = UiUtils.dpToPx(2);
        private Paint paint;

        public RingImageView(Context context) {
            super(context);

            paint = new Paint();
            paint.setAntiAlias(true);

            paint.setColor(0xFFFFFFFF);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(strokeWidth);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            // The stroke width is subtracted so the whole stroke stays inside the view. A 60 px
            // view with a 4 px stroke gets radius 28, and the stroke's outer edge reaches 30.
            canvas.drawCircle(
                    getMeasuredWidth() / 2f, getMeasuredHeight() / 2f,
                    (getMeasuredHeight() - strokeWidth) / 2f,
                    paint);
        }
    }

}
