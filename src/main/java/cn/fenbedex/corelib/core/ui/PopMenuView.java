/*
 * Arranges PopMenuItem children in a grid of equal cells and forwards item clicks. Items must be
 * added through addMenuItem or addItem, which keep the items list and the child views in step.
 * They also bind each click to dismiss the menu and then call the listener. onMeasure sizes every
 * cell to the widest and tallest item, onLayout fills rows left to right, and onDraw draws
 * dividers using the same column count.
 */
package cn.fenbedex.corelib.core.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;

import java.util.ArrayList;
import java.util.List;

/**
 * 弹出菜单: items in a grid of colNum columns (at most maxColumn). A click on an item tells the
 * listener and closes the menu.
 */
public class PopMenuView extends ViewGroup {

    public interface OnPopMenuClickListener {
        void onPopMenuClick(int index, int menuId);
    }

    private static final int DIVIDER_COLOR = 0x33FFFFFF;

    private final List<PopMenuItem> items = new ArrayList<PopMenuItem>();
    private OnPopMenuClickListener listener;
    private int colNum = 1;
    private int maxColumn = 1;
    private int itemWidth;
    private int itemHeight;
    protected Paint dividerPaint;

    public PopMenuView(Context context) {
        super(context);
        // A ViewGroup skips onDraw by default; without this call the divider lines would never
        // appear.
        setWillNotDraw(false);
        dividerPaint = new Paint();
        dividerPaint.setStrokeWidth(1);
        dividerPaint.setColor(DIVIDER_COLOR);
    }

    public void setColNum(int colNum) {
        this.colNum = colNum;
        requestLayout();
    }

    public void setMaxColumn(int maxColumn) {
        this.maxColumn = maxColumn;
        requestLayout();
    }

    public void setPopMenuClickListener(OnPopMenuClickListener listener) {
        this.listener = listener;
    }

    public void addMenuItem(final PopMenuItem item) {
        // The index is fixed when the item is added, so it is the item's position in the order of
        // adding.
        final int index = items.size();
        items.add(item);
        addView(item);
        item.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The menu leaves the screen before the listener runs, so a listener that shows a
                // new popup in the same PopupContainer is not removed again by this dismiss.
                dismiss();
                if (listener != null) {
                    // The listener gets the position and the item's view id, which the caller must
                    // set on the item itself.
                    listener.onPopMenuClick(index, item.getId());
                }
            }
        });
    }

    public void addItem(PopMenuItem item) {
        addMenuItem(item);
    }

    /**
     * Applies the colours again, e.g. after a theme change.
     */
    public void refreshColors() {
        dividerPaint.setColor(DIVIDER_COLOR);
        for (PopMenuItem item : items) {
            item.updateColors();
        }
        invalidate();
    }

    /**
     * Takes the menu off the screen.
     */
    public void dismiss() {
        ViewParent parent = getParent();
        if (parent instanceof PopupContainer) {
            ((PopupContainer) parent).dismiss();
        } else if (parent instanceof ViewGroup) {
            ((ViewGroup) parent).removeView(this);
        }
    }

    private int getColumns() {
        // Clamps to at least 1 and at most maxColumn, then to the item count: colNum 4 and
        // maxColumn 3 with 2 items give 2 columns, and an empty menu gives 1.
        int columns = Math.max(1, Math.min(colNum, maxColumn));
        return Math.min(columns, Math.max(1, items.size()));
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The first pass measures each item unbounded to find the widest and tallest; the second
        // forces every item to that cell size so the grid is uniform.
        itemWidth = 0;
        itemHeight = 0;
        for (PopMenuItem item : items) {
            item.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
                    MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
            itemWidth = Math.max(itemWidth, item.getMeasuredWidth());
            itemHeight = Math.max(itemHeight, item.getMeasuredHeight());
        }
        for (PopMenuItem item : items) {
            ViewUtil.measure(item, itemWidth, itemHeight);
        }
        int columns = getColumns();
        // Rows round up: 5 items in 2 columns give 3 rows, the last holding one item and one empty
        // cell; an empty menu measures 0 by 0.
        int rows = (items.size() + columns - 1) / columns;
        setMeasuredDimension(columns * itemWidth, rows * itemHeight);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int columns = getColumns();
        for (int i = 0; i < items.size(); i++) {
            // Item i goes to column i % columns and row i / columns; with 2 columns, item 4 lands
            // in column 0 of row 2.
            ViewUtil.layout(items.get(i), (i % columns) * itemWidth, (i / columns) * itemHeight);
        }
    }

    /**
     * Lines between the items.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        int columns = getColumns();
        // Draws columns - 1 vertical lines and, below, rows - 1 horizontal ones, each spanning the
        // whole menu, including past an empty last cell.
        for (int i = 1; i < columns; i++) {
            canvas.drawLine(i * itemWidth, 0, i * itemWidth, getMeasuredHeight(), dividerPaint);
        }
        int rows = (items.size() + columns - 1) / columns;
        for (int i = 1; i < rows; i++) {
            canvas.drawLine(0, i * itemHeight, getMeasuredWidth(), i * itemHeight, dividerPaint);
        }
    }
}
