/*
 * A clickable view that paints one line of text centred in its measured size, switching between a
 * normal and a pressed colour. The setters only store a value and invalidate, and onDraw reads the
 * values on the next frame.
 */
package cn.fenbedex.corelib.core.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;

import cn.fenbedex.corelib.core.utils.TextHelper;

/**
 * 对话框按钮: its text centred, in the pressed colour while pressed.
 */
public class DialogButton extends View {

    private String text;
    private final Paint paint;
    private int textColor = 0xFF333333;
    /**
     * Starts equal to textColor, so pressing shows no change until setTextPressedColor is called.
     */
    private int textPressedColor = 0xFF333333;

    public DialogButton(Context context, String text) {
        super(context);
        this.text = text;
        paint = new Paint();
        paint.setAntiAlias(true);
        paint.setTextSize(ViewUtil.dpToPx(context, 16));
        setClickable(true);
    }

    public void setText(String text) {
        this.text = text;
        invalidate();
    }

    public void setText(int resId) {
        setText(getResources().getString(resId));
    }

    /**
     * Text size in pixels.
     */
    public void setTextSize(int size) {
        paint.setTextSize(size);
        invalidate();
    }

    public void setTextColor(int color) {
        textColor = color;
        invalidate();
    }

    public void setTextPressedColor(int color) {
        textPressedColor = color;
        invalidate();
    }

    @Override
    public void setPressed(boolean pressed) {
        super.setPressed(pressed);
        // The pressed state chooses the text colour, so the view must redraw each time it flips.
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // With null text nothing is drawn, and the pressed state has no visible effect.
        if (text == null) {
            return;
        }
        paint.setColor(isPressed() ? textPressedColor : textColor);
        canvas.drawText(text, TextHelper.getCenteredX(getMeasuredWidth(), paint, text),
                TextHelper.getCenteredY(getMeasuredHeight(), paint), paint);
    }
}
