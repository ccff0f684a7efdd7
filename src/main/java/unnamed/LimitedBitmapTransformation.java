/*
 * Glide transformation that keeps a bitmap's pixel count within four screens' worth and within the
 * free heap. transform returns the input as is when it is under both limits, and otherwise calls
 * scaleTo. scaleTo shrinks the dimensions step by step, scales very tall images further against a
 * memory budget, then draws the bitmap into a pooled or given destination with a scaling matrix.
 */
package unnamed;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.resource.bitmap.TransformationUtils;

public class LimitedBitmapTransformation extends KeyedBitmapTransformation {

    private Context appContext;

    private int maxPixels;

    public LimitedBitmapTransformation(Context context) {
        appContext = context.getApplicationContext();
        // Four full screens of pixels; for example, a 1080 × 1920 screen gives 8,294,400.
        maxPixels = UiUtils.getScreenWidth() * UiUtils.getScreenHeight() * 4;
    }

    @Override protected Bitmap transform(BitmapPool pool, Bitmap toTransform, int outWidth, int outHeight){
        // Returning the same bitmap tells Glide no new bitmap was made.
        if (isBelowLimit(toTransform) && !isTooLarge(toTransform.getWidth(), toTransform.getHeight())) {
            // Do nothing.
            return toTransform;
        } else {
            return scaleTo(pool, null, toTransform);
        }
    }

    /** Scale bmp to fit maxPixels budget. */
    public Bitmap scaleTo(BitmapPool pool, Bitmap destination, Bitmap bmp) {
        if (bmp == null) {
            return null;
        }
        // With maxPixels 980000, a 1000 × 1000 bitmap shrinks to 990 × 990 (980100, still above),
        // then to 980 × 980, where the loop stops.
        int width = bmp.getWidth();
        int height = bmp.getHeight();

        // 单纯 limit pixels
        while (width * height > maxPixels) {
            width = Math.round(0.99f * width);
            height = Math.round(0.99f * height);
        }

        // Applies only when the image is more than 2.5 times taller than wide and its 4-byte
        // pixels would need more than three quarters of the free memory Runtime reports.
        if (isTooLarge(width, height) && height > width * 2.5) { // 图像太大，缩小
            long limit = getMaxPixelBudget() / 4;
            // The scale is the square root of the area ratio, so the new area lands near the
            // budget while the aspect ratio is kept.
            float scale = (float) Math.sqrt(limit / (width * height * 1.f));
            width = Math.round(scale * width);
            height = Math.round(scale * height);
        }

        // Unchanged dimensions mean no drawing is needed and the input itself is returned.
        if (bmp.getWidth() == width && bmp.getHeight() == height) {
            return bmp;
        }

        final float scale;
        Matrix m = new Matrix();
        // Compares the aspect ratios by cross-multiplying, and picks the scale that makes the
        // bitmap cover the whole target.
        if (bmp.getWidth() * height > bmp.getHeight() * width) {
            scale = (float) height / (float) bmp.getHeight();
        } else {
            scale = (float) width / (float) bmp.getWidth();
        }
        m.setScale(scale, scale);
        if (destination == null) {
            destination = pool.get(width, height, getBitmapConfig(bmp));
        }
        // Copies the source's hasAlpha setting to the destination before drawing.
        TransformationUtils.setAlpha(bmp, destination);
        Canvas canvas = new Canvas(destination);
        canvas.drawBitmap(bmp, m, new Paint(Paint.DITHER_FLAG | Paint.FILTER_BITMAP_FLAG));
        canvas.setBitmap(null);
        return destination;
    }

    /**
     * Estimates 4 bytes per pixel; the product is taken as long so large sizes do not overflow
     * int.
     */
    public boolean isTooLarge(int width, int height) {
        long freeMemory = Runtime.getRuntime().freeMemory();
        return (long) width * height * 4 > (freeMemory * 3 / 4);
    }

    /**
     * One third of the free memory Runtime reports at call time, so the result changes as memory
     * is used.
     */
    public long getMaxPixelBudget() {
        long freeMemory = Runtime.getRuntime().freeMemory();
        return freeMemory / 3;
    }

    private boolean isBelowLimit(Bitmap bitmap) {
        return bitmap.getHeight() * bitmap.getWidth() < maxPixels;
    }

    @Override protected String getKey() {
        return "limit";
    }
}
