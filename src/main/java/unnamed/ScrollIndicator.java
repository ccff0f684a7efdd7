/*
 * Popup menu panel that draws a dark rounded background behind its children and thin grey divider
 * lines between 50 dp rows. onDraw paints the IndicatorBackground drawable sized to the view, and
 * dispatchDraw then draws the children followed by the dividers. refreshColors re-applies both the
 * line colour and the background colour after the base class refresh.
 */
package unnamed;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.view.View;

import cn.fenbedex.corelib.core.ui.PopMenuView;
import cn.fenbedex.corelib.core.ui.ViewUtil;

public class ScrollIndicator extends PopMenuView {
    private Paint paint;
    private IndicatorBackground background;

    public ScrollIndicator(Context context) {
        super(context);
        initPaint();
        initColors();
    }

    private void initPaint() {
        paint = new Paint();
        paint.setAntiAlias(true);
        paint.setStrokeWidth(this.dpToPx(1));
        // The background is created here because initColors, which runs next, refreshes it.
        background = new IndicatorBackground();
    }

    private void initColors() {
        paint.setColor(Color.parseColor("#66757575"));
        background.refresh();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        background.setBounds(0, 0, this.getMeasuredWidth(), this.getMeasuredHeight());
        background.draw(canvas);
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);

        int pageHeight = ViewUtil.dpToPx(this.getContext(), 50);
        int margin = ViewUtil.dpToPx(this.getContext(), 6);
        // Row count comes from the height, not the child count. A 150 dp panel gives 3 rows and
        // lines at the tops of children 1 and 2, so each of those indices must exist as a child.
        int pageCount = this.getMeasuredHeight() / pageHeight;
        for (int i = 1; i < pageCount; i++) {
            View view = getChildAt(i);
            float y = view.getTop();
            canvas.drawLine(margin, y, getMeasuredWidth() - margin , y, paint);
        }
    }

    @Override
    public void refreshColors() {
        super.refreshColors();
        initColors();
    }

    private int dpToPx(float dp)
    {
        return  Math.round(dp * getResources().getDisplayMetrics().density);
    }

    /**
     * Drawable that fills its bounds with a rounded rectangle of 2 dp corner radius. Alpha and
     * colour filters are ignored, and opacity is reported as unknown.
     */
    private class IndicatorBackground extends Drawable
    {
        private Paint paint = new Paint();
        private RectF rect = new RectF();

        public IndicatorBackground() {
            paint.setAntiAlias(true);
            initColor();
        }

        private void initColor() {
            paint.setColor(Color.parseColor("#e6191919"));
        }

        @Override
        public void draw(Canvas canvas) {

            this.rect.set(getBounds());
            canvas.drawRoundRect(this.rect, dpToPx(2), dpToPx(2), paint);
        }

        @Override
        public void setAlpha(int alpha) {

        }

        @Override
        public void setColorFilter(ColorFilter cf) {

        }

        @Override
        public int getOpacity() {
            return PixelFormat.UNKNOWN;
        }

        public void refresh() {
            initColor();
        }
    }

}
