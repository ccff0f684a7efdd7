/*
 * Shows a blurred copy of a bitmap cheaply: showBlurredBitmap shrinks the source to a tenth of its
 * size, blurs that small copy with RenderScript and displays it in MATRIX mode. applyMatrix then
 * scales it back up tenfold and shifts it by the current offsets, so the setters can pan the
 * blurred image without blurring it again. When the view leaves the window, it recycles the bitmap
 * it shows.
 */
package cn.fenbedex.talkmoment.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.RenderScript;
import android.renderscript.ScriptIntrinsicBlur;
import android.widget.ImageView;

public class BlurImageView extends ImageView {

    private int offsetX = 0;
    private int offsetY = 0;
    /**
     * Downsampling factor; the blur works on 10% of the pixels in each dimension, and applyMatrix
     * undoes it with 1 / 0.1 = 10.
     */
    private final float scaleFactor = 0.1f;

    public BlurImageView(Context context) {
        super(context);
    }


    public void setOffsetX(int offsetX1) {
        offsetX = offsetX1;
        applyMatrix();
    }

    public void setOffsetY(int offsetY1) {
        offsetY = offsetY1;
        applyMatrix();
    }

    // Scales the downsampled blurred bitmap back up and shifts it by the offsets
    public void applyMatrix() {
        Matrix matrix = new Matrix();
        // Scale is applied before the translation, so offsets are in view pixels: a 108x192 bitmap
        // is drawn at 1080x1920 and then moved left and up by offsetX and offsetY.
        matrix.postScale(1f / scaleFactor, 1f / scaleFactor);
        matrix.postTranslate(-offsetX, -offsetY);
        setImageMatrix(matrix);
    }

    public void setSourceBitmap(Bitmap bitmap) {
        showBlurredBitmap(bitmap, 0, 0);
    }

    public void showBlurredBitmap(Bitmap sourceBitmap, int offsetX, int offsetY) {

        // The int casts truncate, so a 1085x1920 source gives a 108x192 bitmap.
        Bitmap smallBitmap = Bitmap.createBitmap((int) (sourceBitmap.getWidth() * scaleFactor), (int) (sourceBitmap.getHeight() * scaleFactor), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(smallBitmap);
        Matrix matrix = new Matrix();
        matrix.postScale(scaleFactor, scaleFactor);
        canvas.drawBitmap(sourceBitmap, matrix, new Paint());

        // The 2.5 px radius applies to the small bitmap, so after the tenfold upscale the visible
        // blur spans about 25 px.
        Bitmap result = blurBitmap(smallBitmap, 2.5f, this.getContext());
        if(smallBitmap != sourceBitmap)smallBitmap.recycle();
        setImageBitmap(result);
        // MATRIX scale type is needed for setImageMatrix to take effect; the offset setters that
        // follow apply the matrix.
        setScaleType(ScaleType.MATRIX);
        setOffsetX(offsetX);
        setOffsetY(offsetY);
    }

    public static Bitmap blurBitmap(Bitmap sourceBitmap, float radius, Context ctx) {

        Bitmap resultBitmap = Bitmap.createBitmap(sourceBitmap.getWidth(), sourceBitmap.getHeight(), Bitmap.Config.ARGB_8888);

        // A RenderScript context is created per call and destroyed before returning.
        RenderScript rs = RenderScript.create(ctx);
        ScriptIntrinsicBlur blur = ScriptIntrinsicBlur.create(rs, Element.U8_4(rs));
        Allocation sourceAllocation = Allocation.createFromBitmap(rs, sourceBitmap);
        Allocation destinationAllocation = Allocation.createFromBitmap(rs, resultBitmap);
        blur.setRadius(radius);
        blur.setInput(sourceAllocation);
        blur.forEach(destinationAllocation);
        // forEach writes into the allocation, and copyTo moves the blurred pixels back into the
        // returned bitmap.
        destinationAllocation.copyTo(resultBitmap);
        rs.destroy();
        return resultBitmap;
    }

    @Override
    protected void onDetachedFromWindow() {
        // Recycling frees the blurred bitmap, and clearing the drawable keeps the view from
        // drawing a recycled bitmap if it is shown again.
        if(getDrawable() instanceof  BitmapDrawable){
            if(((BitmapDrawable) getDrawable()).getBitmap() != null){
                ((BitmapDrawable) getDrawable()).getBitmap().recycle();
                setImageDrawable(null);
            }
        }
        super.onDetachedFromWindow();
    }
}
