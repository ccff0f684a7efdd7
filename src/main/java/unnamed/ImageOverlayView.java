/*
 * FrameLayout that holds a single ImageView, darkens it while it is being touched, and places it
 * inside itself. dispatchTouchEvent swaps the image's color filter on touch down/move and restores
 * it on up/cancel. onMeasure can force a square button size and an icon size, and onLayout centers
 * the image unless a left padding has been set. Size setters take dp and store pixels.
 */
package unnamed;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.drawable.Drawable;
import android.support.annotation.DrawableRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.MotionEvent;
import android.widget.FrameLayout;
import android.widget.ImageView;


public class ImageOverlayView extends FrameLayout {

    private Drawable drawable;
    /**
     * Darkening filter applied during touch; the 0.8 factor is passed to
     * ColorUtils.createDarkenFilter.
     */
    public ColorMatrixColorFilter filterOn;
    protected ImageView imageView;

    private int iconSize = 0;
    private int btnSize;
    private int leftPadding = -1;
    /**
     * Null means no color filter after a touch ends; otherwise this color is restored when the
     * touch ends.
     */
    private Integer filterColorOverride = null;

    public ImageOverlayView(@NonNull Context context) {
        super(context);
        imageView = new ImageView(context);
        addView(imageView);
        filterOn = ColorUtils.createDarkenFilter(0.8f);
    }

    /**
     * Keyed tags are mirrored onto the inner ImageView so code that reads them from the image view
     * sees the same value.
     */
    @Override public void setTag(int key, Object tag) {
        super.setTag(key, tag);
        imageView.setTag(key, tag);
    }

    /**
     * The filter is changed before the event reaches the children, and super handles the event as
     * usual, so this view still consumes clicks normally.
     */
    @Override public boolean dispatchTouchEvent(MotionEvent ev) {
        switch (ev.getAction()) {
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP: {
                // Restoring the override keeps a color set with setFilterColor from being lost
                // after a press.
                if (filterColorOverride == null) {
                    imageView.setColorFilter(null);
                } else {
                    imageView.setColorFilter(filterColorOverride);
                }
                break;
            }
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_MOVE: {
                imageView.setColorFilter(filterOn);
                break;
            }
        }
        return super.dispatchTouchEvent(ev);
    }

    public void setIconSize(int iconSize) {
        this.iconSize = UiUtils.dpToPx(iconSize);
    }

    public void setBtnSize(int btnSize) {
        this.btnSize = UiUtils.dpToPx(btnSize);
    }

    public void setImageResource(@DrawableRes int resId) {
        imageView.setImageResource(resId);
    }

    public void setImageDrawable(@Nullable Drawable drawable) {
        this.drawable = drawable;
        imageView.setImageDrawable(drawable);
    }

    public void setFilterColor(int filterColor) {
        filterColorOverride = filterColor;
        imageView.setColorFilter(filterColor);
    }

    public void clearFilter() {
        filterColorOverride = null;
        imageView.clearColorFilter();
    }

    public void setLeftPadding(int padding) {
        leftPadding = UiUtils.dpToPx(padding);
    }

    public void setImageBitmap(Bitmap bitmap) {
        imageView.setImageBitmap(bitmap);
    }

    /**
     * Both sizes are taken from the specs regardless of mode, so an UNSPECIFIED spec gives 0.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        final int w = MeasureSpec.getSize(widthMeasureSpec);
        final int h = MeasureSpec.getSize(heightMeasureSpec);
        // A nonzero btnSize makes this view a btnSize × btnSize square and ignores the parent's
        // specs.
        if (btnSize != 0) {
            setMeasuredDimension(btnSize, btnSize);
        } else {
            setMeasuredDimension(w, h);
        }
        if (iconSize != 0) {
            UiUtils.measureExact(imageView, iconSize, iconSize);
        } else {
            // measure(0, 0) passes UNSPECIFIED specs, so the image takes its drawable's natural
            // size.
            imageView.measure(0, 0);
        }
        // The clamp compares against the parent's spec sizes, not btnSize; for example, a 48 × 48
        // icon in a 40 × 40 spec is remeasured to exactly 40 × 40.
        if (imageView.getMeasuredHeight() > h || imageView.getMeasuredWidth() > w) {
            UiUtils.measureExact(imageView, w, h);
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // Centers the image in both directions; a leftPadding other than -1 replaces only the
        // horizontal offset.
        int imageLeft = (getMeasuredWidth() - imageView.getMeasuredWidth()) / 2;
        int imageTop = (getMeasuredHeight() - imageView.getMeasuredHeight()) / 2;
        imageLeft = leftPadding != -1 ? leftPadding : imageLeft;
        UiUtils.layoutAt(imageView, imageLeft, imageTop);
    }
}
