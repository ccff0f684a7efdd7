/*
 * Menu item that draws its own text: white 15 dp text at a 16 dp left inset, vertically centered
 * in a fixed 50 dp row, over a translucent grey rounded rectangle shown only while pressed.
 * Padding inherited from the base item is zeroed. updateColors re-runs the colour and inset setup
 * after the base class refreshes.
 */
package unnamed;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;

import cn.fenbedex.corelib.core.ui.PopMenuItem;
import cn.fenbedex.corelib.core.ui.ViewUtil;
import cn.fenbedex.corelib.core.utils.TextHelper;

public class PressableTextView extends PopMenuItem
{
    protected Paint bgPaint;
    protected Paint textPaint;

    protected RectF rect = new RectF();

    private int textX;

    public PressableTextView(Context context) {
        super(context);

        paddingLeft = 0;
        paddingTop = 0;
        paddingRight = 0;
        paddingBottom = 0;
        initPaints();
        initColors();
    }

    private void initPaints() {
        bgPaint = new Paint();
        bgPaint.setAntiAlias(true);
        bgPaint.setStyle(Paint.Style.FILL);

        textPaint = new Paint();
        textPaint.setAntiAlias(true);
        textPaint.setTextSize(ViewUtil.dpToPx(this.getContext(), 15));
    }

    private void initColors() {
        bgPaint.setColor(Color.parseColor("#66757575"));
        textPaint.setColor(Color.parseColor("#ffffffff"));

        textX = ViewUtil.dpToPx(this.getContext(), 16);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int textWidth = this.getTextWidth();
        // Takes the larger of the offered width and the text width, so long text can make the row
        // wider than offered. Height is always 50 dp.
        setMeasuredDimension(textWidth > width ? textWidth : width, ViewUtil.dpToPx(this.getContext(), 50));
    }

    @Override
    public void updateColors() {
        super.updateColors();
        initColors();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (isPressed()) {
            rect.set(0, 0, this.getMeasuredWidth(), this.getMeasuredHeight());
            // Insets the highlight by 4 dp on each side. On a 300x150 px row at 3x density, it
            // spans (12,12) to (288,138).
            rect.inset(dpToPx(4),dpToPx(4));

            canvas.drawRoundRect(rect, dpToPx(2), dpToPx(2), bgPaint);
        }

        canvas.drawText(text, textX, TextHelper.getCenteredY(this.getMeasuredHeight(), textPaint), textPaint);
    }

    protected int dpToPx(int dp)
    {
        // Rounds to the nearest pixel, so 2 dp at 1.5x density gives 3 px.
        return  Math.round(dp * getResources().getDisplayMetrics().density);
    }
}
