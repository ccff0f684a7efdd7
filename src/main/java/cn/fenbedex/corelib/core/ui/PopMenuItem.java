/*
 * A single padded text row for a pop menu. Its natural size is the text width plus horizontal
 * padding, by the font height plus vertical padding. It paints a translucent highlight while
 * pressed, and setTitle re-measures it because the width follows the text.
 */
package cn.fenbedex.corelib.core.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;

import cn.fenbedex.corelib.core.utils.TextHelper;

/**
 * 弹出菜单项: one line of text; its id is passed to the menu's click listener.
 */
public class PopMenuItem extends View {

    private static final int TEXT_COLOR = 0xFFFFFFFF;

    /**
     * Never null, because setTitle maps null to the empty string, so measuring and drawing need no
     * null checks.
     */
    protected String text = "";
    protected Paint paint;
    protected int paddingLeft;
    protected int paddingTop;
    protected int paddingRight;
    protected int paddingBottom;

    public PopMenuItem(Context context) {
        super(context);
        paddingLeft = ViewUtil.dpToPx(context, 16);
        paddingRight = paddingLeft;
        paddingTop = ViewUtil.dpToPx(context, 12);
        paddingBottom = paddingTop;
        paint = new Paint();
        paint.setAntiAlias(true);
        paint.setTextSize(ViewUtil.dpToPx(context, 15));
        paint.setColor(TEXT_COLOR);
        setClickable(true);
    }

    public void setTitle(String title) {
        text = title == null ? "" : title;
        requestLayout();
        invalidate();
    }

    /**
     * Width of the title plus the left and right padding.
     */
    public int getTextWidth() {
        return TextHelper.measureTextWidth(paint, text) + paddingLeft + paddingRight;
    }

    /**
     * Applies the item's colours again, e.g. after a theme change.
     */
    public void updateColors() {
        paint.setColor(TEXT_COLOR);
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        Paint.FontMetricsInt metrics = paint.getFontMetricsInt();
        // Uses the font's full top-to-bottom extent rather than the bounds of this text, so every
        // item at one text size gets the same height whatever its letters.
        int height = metrics.bottom - metrics.top + paddingTop + paddingBottom;
        // resolveSize keeps the natural size when the spec is unspecified and otherwise fits it to
        // the spec; PopMenuView measures unbounded first and then forces an exact cell size.
        setMeasuredDimension(resolveSize(getTextWidth(), widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (isPressed()) {
            // The highlight fills the whole item before the text is drawn, so the text stays on
            // top of it.
            canvas.drawColor(0x33FFFFFF);
        }
        canvas.drawText(text, paddingLeft, TextHelper.getCenteredY(getMeasuredHeight(), paint), paint);
    }

    @Override
    public void setPressed(boolean pressed) {
        super.setPressed(pressed);
        invalidate();
    }
}
