package cn.fenbedex.talkmoment.danmu;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.widget.ImageView;

/**
 * Draws a danmu bubble: the background drawable stretched over the whole view, and the tail
 * drawable at its own size in the corner given by a gravity (left or right, top or bottom). The
 * image and background of the ImageView are drawn as usual on top.
 */
public class DanmuIconView extends ImageView {

    private Drawable bgDrawable;
    private Drawable cornerDrawable;
    private int cornerGravity = Gravity.LEFT | Gravity.BOTTOM;

    public DanmuIconView(Context context) {
        super(context);
    }

    /**
     * The colour is already applied to the corner drawable by the caller.
     */
    public void setDrawables(Drawable bg, Drawable corner, int bubbleColor, int gravity) {
        bgDrawable = bg;
        cornerDrawable = corner;
        cornerGravity = gravity;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (bgDrawable != null) {
            bgDrawable.setBounds(0, 0, getWidth(), getHeight());
            bgDrawable.draw(canvas);
        }
        if (cornerDrawable != null) {
            int w = cornerDrawable.getIntrinsicWidth();
            int h = cornerDrawable.getIntrinsicHeight();
            int left = (cornerGravity & Gravity.RIGHT) == Gravity.RIGHT ? getWidth() - w : 0;
            int top = (cornerGravity & Gravity.BOTTOM) == Gravity.BOTTOM ? getHeight() - h : 0;
            cornerDrawable.setBounds(left, top, left + w, top + h);
            cornerDrawable.draw(canvas);
        }
        super.onDraw(canvas);
    }
}
