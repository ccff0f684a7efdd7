/*
 * Glide transformation that center-crops a bitmap to a target size and rounds a chosen set of its
 * corners. A rounded-rectangle mask is drawn first, then corners that should stay square are
 * filled back in with radius-sized squares, and finally the cropped source is drawn with SRC_IN so
 * only the masked area keeps pixels. The cache key comes from the options' toString, so it
 * includes every option.
 */
package unnamed;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.resource.bitmap.TransformationUtils;

public class RoundedCornerTransformation extends KeyedBitmapTransformation {

    /**
     * Size and radius are in pixels; a width or height of 0 means the size is taken from the
     * request.
     */
    public static class RoundedCornerOptions {
        public int width;
        public int height;

        public int radius;

        public boolean topLeft = true;
        public boolean bottomLeft = true;
        public boolean topRight = true;
        public boolean bottomRight = true;

        @Override
        public String toString() {
            return "WaRoundShapeTransformation"+width + "_" + height + "_" + radius + "_" + bottomLeft + "_" + topLeft + "_" + bottomRight + "_" + topRight;
        }
    }

    private RoundedCornerOptions options;
    private Paint paint;

    public RoundedCornerTransformation(Context context, RoundedCornerOptions options) {
        this.options = options;
        paint = new Paint();
        paint.setAntiAlias(true);
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
    }

    @Override
    public Bitmap transform(BitmapPool pool, Bitmap toTransform, int outWidth, int outHeight) {
        // Writes the requested size back into the shared options object, so later transforms and
        // getKey use this size too.
        if (options.width == 0 || options.height == 0) {
            options.width = outWidth;
            options.height = outHeight;
        }

        // Both the crop and the output are exactly options.width × options.height.
        Bitmap source = TransformationUtils.centerCrop(pool, toTransform, options.width, options.height);
        Bitmap result = pool.get(options.width, options.height, getBitmapConfig(toTransform));
        Canvas canvas = new Canvas(result);
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        // The mask starts with every corner rounded; the steps below square off the corners that
        // are switched off.
        canvas.drawRoundRect(new RectF(0.f, 0.f, options.width, options.height), options.radius, options.radius, paint);

        // Each square fills the radius × radius area at its corner, covering the rounded cut-out
        // there.
        if (!options.topLeft) {
            canvas.drawRect(cornerRect(0, 0), paint);
        }
        if (!options.bottomLeft) {
            canvas.drawRect(cornerRect(0, options.height - options.radius), paint);
        }
        if (!options.topRight) {
            canvas.drawRect(cornerRect(options.width - options.radius, 0), paint);
        }
        if (!options.bottomRight) {
            canvas.drawRect(cornerRect(options.width - options.radius, options.height - options.radius), paint);
        }

        // The xfermode is set only after the mask is complete, so the shapes above drew normally
        // and only the source is clipped.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(source, 0.f, 0.f, paint);

        if (source != toTransform) {
            pool.put(source);
        }
        canvas.setBitmap(null);

        return result;
    }

    /**
     * Square of side radius whose top-left corner is at the given point.
     */
    private Rect cornerRect(int left, int top) {
        return new Rect(left, top, left+options.radius, top+options.radius);
    }

    @Override
    public String getKey() {
        return options.toString();
    }

}
