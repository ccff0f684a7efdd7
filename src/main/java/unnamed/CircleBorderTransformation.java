/*
 * Glide transformation that draws a bitmap into a rounded rectangle with a 6 dp corner radius. If
 * the input's size falls outside the limits of the given ImageSizeCalculator, it is first
 * center-cropped to the size that calculator returns. The result comes from the bitmap pool when
 * one is available and is created otherwise. The cache key holds the radius and border width, so
 * transformations with equal values share cached results.
 */
package unnamed;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.RectF;
import android.graphics.Shader;
import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.resource.bitmap.TransformationUtils;

public class CircleBorderTransformation extends KeyedBitmapTransformation {


    private Context appContext;

    /**
     * Decides both whether a crop is needed and the crop size, so its limits control the output
     * dimensions.
     */
    private ImageSizeCalculator sizeCalculator;

    private int radius;
    private int borderWidth;
    private Paint borderPaint;
    private Paint imagePaint;

    public CircleBorderTransformation(Context context, ImageSizeCalculator sizeCalculator) {
        appContext = context.getApplicationContext();
        this.sizeCalculator = sizeCalculator;
        // Both sizes are converted from dp to pixels once, at construction, and are reused for
        // every bitmap.
        radius = UiUtils.dpToPx(6);
        borderWidth = UiUtils.dpToPx(1); // 宽度 1 dp

        borderPaint = new Paint();
        borderPaint.setAntiAlias(true);
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setColor(0xffeff0f1);
        borderPaint.setStrokeWidth(borderWidth);

        imagePaint = new Paint();
        imagePaint.setAntiAlias(true);
    }

    @Override
    protected Bitmap transform(BitmapPool pool, Bitmap toTransform, int outWidth, int outHeight){
        Bitmap source = toTransform;
        // Crop to the calculated size when the bitmap is outside the size limits.
        if (!sizeCalculator.fitsLimits(toTransform.getWidth(), toTransform.getHeight())) {
            // For example, a bitmap that fitsLimits rejects is center-cropped to calculate()'s
            // target width and height, and the crop becomes the shader source.
            ImageSizeCalculator.TargetSize targetSize = sizeCalculator.calculate(toTransform.getWidth(), toTransform.getHeight());
            source = TransformationUtils.centerCrop(pool, toTransform, targetSize.getWidth(), targetSize.getHeight());
        }

        // The output has the same size as the source, which is the crop when one was made and the
        // input otherwise.
        Bitmap result = pool.get(source.getWidth(), source.getHeight(), getBitmapConfig(toTransform));
        if (result == null) {
            result = Bitmap.createBitmap(source.getWidth(), source.getHeight(), getBitmapConfig(toTransform));
        }

        BitmapShader shader = new BitmapShader(source, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
        Paint paint = new Paint(imagePaint);
        paint.setShader(shader);

        Canvas canvas = new Canvas(result);
        // Pooled bitmaps can still hold old pixels, so the canvas is cleared to transparent before
        // drawing.
        canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
        RectF rectToDraw = new RectF(0f, 0f, source.getWidth(), source.getHeight());
        RectF rectInside = new RectF(rectToDraw);
        rectInside.inset(borderWidth/2, borderWidth/2);
        // The shader paints the source inside the rounded rectangle, which leaves the corners
        // outside the radius transparent.
        canvas.drawRoundRect(rectToDraw, radius, radius, paint);

        // Only a crop created here goes back to the pool; the caller's input bitmap is left alone.
        if (source != toTransform) {
            pool.put(source);
        }
        canvas.setBitmap(null);
        return result;
    }

    @Override public String getKey() {
        return "adapter"+radius + "_border_" + borderWidth;
    }

}
