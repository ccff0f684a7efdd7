// Stand-in for the lzy image picker (a modified, partly obfuscated fork), which no registry serves:
// shows an image under a crop frame of the focus size and cuts out what the frame covers.
package com.lzy.imagepicker.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

public class CropImageView extends ImageView {
    /** The shape of the crop frame. */
    public enum c { RECTANGLE }

    private final Paint maskPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path maskPath = new Path();
    private final RectF focusRect = new RectF();
    private int focusWidth;
    private int focusHeight;

    public CropImageView(Context context) {
        super(context);
        setScaleType(ScaleType.FIT_CENTER);
        maskPaint.setColor(0xAA000000);
    }

    public void setFocus(c style, int focusWidth, int focusHeight) {
        this.focusWidth = focusWidth;
        this.focusHeight = focusHeight;
        invalidate();
    }

    /** The frame: the focus size, scaled down to fit the view, centred. */
    private RectF getFocusRect() {
        int w = getWidth();
        int h = getHeight();
        int fw = focusWidth > 0 ? focusWidth : w;
        int fh = focusHeight > 0 ? focusHeight : fw;
        float scale = Math.min(1f, Math.min((float) w / fw, (float) h / fh));
        float left = (w - fw * scale) / 2;
        float top = (h - fh * scale) / 2;
        focusRect.set(left, top, left + fw * scale, top + fh * scale);
        return focusRect;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        maskPath.reset();
        maskPath.setFillType(Path.FillType.EVEN_ODD);
        maskPath.addRect(0, 0, getWidth(), getHeight(), Path.Direction.CW);
        maskPath.addRect(getFocusRect(), Path.Direction.CW);
        canvas.drawPath(maskPath, maskPaint);
    }

    /** The part of the image under the frame, scaled to outWidth x outHeight; null without an image. */
    public Bitmap getCropBitmap(int outWidth, int outHeight) {
        Drawable drawable = getDrawable();
        if (!(drawable instanceof BitmapDrawable)) {
            return null;
        }
        Bitmap source = ((BitmapDrawable) drawable).getBitmap();
        Matrix inverse = new Matrix();
        getImageMatrix().invert(inverse);
        RectF area = new RectF(getFocusRect());
        inverse.mapRect(area);
        int left = Math.max(0, (int) area.left);
        int top = Math.max(0, (int) area.top);
        int right = Math.min(source.getWidth(), (int) area.right);
        int bottom = Math.min(source.getHeight(), (int) area.bottom);
        if (right <= left || bottom <= top) {
            return null;
        }
        Bitmap cropped = Bitmap.createBitmap(source, left, top, right - left, bottom - top);
        return Bitmap.createScaledBitmap(cropped, outWidth, outHeight, true);
    }
}
