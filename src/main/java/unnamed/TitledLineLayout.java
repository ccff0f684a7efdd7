/*
 * A vertical LinearLayout whose first child is a title TextView. After its children draw, it draws
 * 1px divider lines over them. Flags set the title's visibility, the lines' left inset, and
 * whether the top and bottom lines are drawn.
 */
package unnamed;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.fenbedex.corelib.core.ui.ViewUtil;
import zmcn.fenbedex.zm.R;

public class TitledLineLayout extends LinearLayout{
    private boolean titleEnabled = true;
    private boolean topBottomLine = false;
    private boolean hasIcon = false;
    private boolean bottomLine = true;
    private boolean lineEnabled = true;

    int leftIndent = ViewUtil.dip2px(getContext(), 42);
    int rightPadding = UiUtils.dpToPx(16);

    TextView titleView;

    Paint linePaint;


    public TitledLineLayout(Context context) {
        super(context);
        setWillNotDraw(false);
        setOrientation(LinearLayout.VERTICAL);

        titleView = new TextView(getContext());
        titleView.setTextSize(14);
        titleView.setPadding(ViewUtil.dip2px(getContext(), 16), 0, 0, ViewUtil.dip2px(getContext(), 14));
        addView(titleView);

        linePaint = new Paint();
        linePaint.setStrokeWidth(1);
        linePaint.setColor(getResources().getColor(R.color.line));
    }


    public void setTitle(String title){
        titleView.setText(title);
    }

    public void setEnableTitle(boolean enabled){
        this.titleEnabled = enabled;
        titleView.setVisibility(titleEnabled ? VISIBLE : GONE);
    }

    public void setHasBottomLine(boolean hasBottomLine){
        bottomLine = hasBottomLine;
    }

    public void setHasIcon(boolean withIcon){
        hasIcon = withIcon;
    }

    public void setHasTopBottomLine(boolean hasTopBottomLine){
        topBottomLine = hasTopBottomLine;
    }

    public void setHasLine(boolean hasLine){
        lineEnabled = hasLine;
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);

        if(topBottomLine){
            canvas.drawLine(0, 0, getMeasuredWidth(), 0, linePaint);
        }
        // Child 0 is the title and child 1 the first item. A line is drawn above each child from
        // index 2 on, so at least two children are required because child 1 is read
        // unconditionally.
        int childCount = getChildCount() - 2;
        int y = getChildAt(1).getMeasuredHeight();
        // The left inset is 44dp with an icon and 16dp without. An enabled title overrides both
        // with the 42dp leftIndent.
        int leftX = hasIcon ? UiUtils.dpToPx(44) : UiUtils.dpToPx(16);

        if(titleEnabled){
            y += titleView.getMeasuredHeight();
            leftX = leftIndent;
        }
        if(lineEnabled){
            for(int i = 0; i < childCount; i++){
                // Example: a 40px title and three 60px items give childCount 2, lines at y = 100
                // and 160, and y ending at 220.
                canvas.drawLine(leftX, y, getMeasuredWidth() - rightPadding, y, linePaint);
                y += getChildAt(i + 2).getMeasuredHeight();
            }

            if(topBottomLine || bottomLine){
                // The bottom line starts at x = 0 and sits 1px above the last child's bottom, at
                // 219 in the example above, so it stays inside the view.
                canvas.drawLine(0, y - 1, getMeasuredWidth() - rightPadding,
                        y - 1, linePaint);
            }
        }
    }
}
