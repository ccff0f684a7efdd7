/*
 * Glide transformation that center-crops a bitmap to a square of the given size and masks it with
 * a rounded rectangle. With the default radius of size / 2 the mask is a circle. A rounded
 * rectangle is drawn first as an alpha mask, then the cropped source is drawn with SRC_IN so it
 * appears only where the mask is opaque.
 */
package unnamed;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.resource.bitmap.TransformationUtils;

public class CircleCropTransformation extends KeyedBitmapTransformation {

    private int size;
    private float radius;
    private Paint paint;

    /**
     * Half the side as the radius makes the rounded square a full circle; for example, size 100
     * gives radius 50.
     */
    public CircleCropTransformation(Context context, int size) {
        this(context, size, size / 2.f);
    }

    public CircleCropTransformation(Context context, int size, float radius) {
        this.size = size;
        this.radius = radius;
        paint = new Paint();
        paint.setAntiAlias(true);
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
    }

    @Override
    public Bitmap transform(BitmapPool pool, Bitmap toTransform, int outWidth, int outHeight) {
        // The output size is always size × size, whatever outWidth and outHeight ask for.
        Bitmap source = TransformationUtils.centerCrop(pool, toTransform, size, size);
        Bitmap result = pool.get(size, size, getBitmapConfig(toTransform));
        Canvas canvas = new Canvas(result);
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        // This shape acts as the mask; its color is irrelevant because SRC_IN keeps only the
        // source pixels where the mask has alpha.
        canvas.drawRoundRect(new RectF(0.f, 0.f, size, size), radius, radius, paint);

        // The xfermode is set after the mask is drawn, so only the source bitmap drawn next is
        // clipped to the mask.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(source, 0.f, 0.f, paint);

        if (source != toTransform) {
            pool.put(source);
        }
        canvas.setBitmap(null);

        return result;
    }

    @Override
    public String getKey() {
        // Radius and size both go into the key, so different shapes are cached separately.
        return "WaBitmapShapeTransformation" + radius + " avatar " + size;
    }

}
