/*
 * White header bar with a centred title, an optional action icon on the right and a thin divider
 * at the bottom. Its height is the status bar height plus 12dp of padding above and below a 24dp
 * icon row, whatever spec it is given. The icon stays GONE until setMoreIcon, and a tap runs the
 * BaseTask set through setMoreRunnable. Subclasses can add more children and place them after
 * calling super.
 */
package unnamed;

import android.content.Context;
import android.graphics.Color;
import android.support.annotation.NonNull;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import cn.fenbedex.corelib.core.BaseTask;

public class SectionHeaderView extends FrameLayout {

    private TextView titleView;

    private ImageView moreIcon;

    private View divider;

    /**
     * Pixel sizes are worked out once in the constructor.
     */
    private int iconSize;
    private int topPadding;
    private int innerPadding;
    private int sidePadding;

    /**
     * Can be null; a tap on the icon then does nothing.
     */
    private BaseTask moreAction;

    public SectionHeaderView(@NonNull Context context, String title) {
        super(context);

        setBackgroundColor(Color.WHITE);

        iconSize = UiUtils.dpToPx(24);
        topPadding = UiUtils.getStatusBarHeight();
        innerPadding = UiUtils.dpToPx(12);
        sidePadding = UiUtils.dpToPx(16);

        titleView = new TextView(context);
        titleView.setText(title);
        titleView.setTextSize(18);
        titleView.setTextColor(0xFF424242);
        addView(titleView);

        moreIcon = new ImageView(context);
        moreIcon.setOnClickListener(new DebouncedClickListener() {
            @Override
            public void onSafeClick(View v) {
                if(moreAction != null) {
                    moreAction.execute();
                }
            }
        });

        moreIcon.setVisibility(GONE);
        addView(moreIcon);

        divider = new View(context);
        divider.setBackgroundColor(0xffe5e5e5);
        addView(divider);
    }

    public void setMoreRunnable(BaseTask runnable) {
        moreAction = runnable;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        int width = MeasureSpec.getSize(widthMeasureSpec);

        // Both specs are 0, so the title is measured UNSPECIFIED at its natural size.
        titleView.measure(0, 0);

        UiUtils.measureExact(moreIcon, iconSize, iconSize);

        // Example at 3x density with a 72px status bar: 72 + 36 * 2 + 72 = 216px, and the height
        // spec is ignored.
        int height = topPadding;
        height += innerPadding * 2 + iconSize;

        // The divider is half a dp tall and spans the full width.
        UiUtils.measureExact(divider, width, UiUtils.dpToPxFloat(0.5f));

        setMeasuredDimension(width , height);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {

        int y = topPadding;

        int height = innerPadding * 2 + moreIcon.getMeasuredHeight();

        // Centres the title across the width and within the icon row below the status bar; e.g. a
        // 120px-tall title gives y = 72 + (144 - 120) / 2 = 84.
        int x = (getMeasuredWidth() - titleView.getMeasuredWidth()) / 2;
        y += (height - titleView.getMeasuredHeight()) / 2;
        UiUtils.layoutAt(titleView, x, y);

        // The icon's left edge sits 16dp plus 24dp in from the right edge.
        x = getMeasuredWidth() - sidePadding - iconSize;
        y = topPadding + innerPadding;
        UiUtils.layoutAt(moreIcon, x, y);

        x = 0;
        // The divider is placed against the bottom edge.
        y = getMeasuredHeight() - divider.getMeasuredHeight();
        UiUtils.layoutAt(divider, x, y);
    }

    /**
     * Sets the drawable and shows the icon; the task set through setMoreRunnable decides what a
     * tap does.
     */
    public void setMoreIcon(int iconRes) {
        moreIcon.setImageResource(iconRes);
        moreIcon.setVisibility(VISIBLE);
    }
}
