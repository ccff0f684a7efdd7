/*
 * A settings row ViewGroup that is always 60dp tall. From the left it holds an optional icon and a
 * title. From the right it holds an arrow and an optional add-on view placed to the arrow's left.
 * onMeasure gives the icon, title and arrow fixed sizes and measures the add-on from its layout
 * params. onLayout places the icon and title left to right, then the arrow and add-on right to
 * left from the row's width.
 */
package unnamed;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import cn.fenbedex.corelib.core.ui.ViewUtil;
import zmcn.fenbedex.zm.R;

public class SettingItemView extends ViewGroup{
    private ImageView iconView;
    private TextView titleView;
    private ImageView arrowView;
    private View addOnView;

    private int horizontalPadding;
    private int itemHeight;
    private int iconSize;
    private int arrowSize;

    public SettingItemView(Context context, String name) {
        this(context, 0, name);
    }

    /**
     * An iconId of 0 means no icon view is created. Measure and layout check for null and skip it.
     */
    public SettingItemView(Context context, int iconId, String name) {
        super(context);

        setBackgroundColor(Color.WHITE);
        iconSize = ViewUtil.dip2px(getContext(), 18);
        horizontalPadding = ViewUtil.dip2px(getContext(), 16);
        itemHeight = ViewUtil.dip2px(getContext(), 60);
        arrowSize =ViewUtil.dip2px(getContext(), 18);

        if(iconId != 0){
            iconView = new ImageView(getContext());
            iconView.setBackgroundResource(R.drawable.setting_icon_bg);
            iconView.setImageResource(iconId);
            iconView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            addView(iconView);
        }
        titleView = new TextView(getContext());
        titleView.setTextSize(15);
        titleView.setTextColor(getResources().getColor(R.color.c_text_black));
        titleView.setText(name);
        titleView.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
        addView(titleView);

        arrowView = new ImageView(getContext());
        arrowView.setImageResource(R.drawable.arrow_right_tint_gray);
        addView(arrowView);

    }

    public void setName(String name){
        titleView.setText(name);
    }

    public void setArrowVisible(boolean visible){
        if(visible) arrowView.setVisibility(VISIBLE);
        else arrowView.setVisibility(GONE);
    }

    /**
     * Replaces any existing add-on. addView without params gives it the ViewGroup default of
     * WRAP_CONTENT for both sides.
     */
    public void setAddOn(View addOn){
        removeAddOn();
        addOnView = addOn;
        addView(addOnView);
    }
    public View getAddOn() {
        return addOnView;
    }

    public void removeAddOn(){
        if(addOnView == null) return;
        removeView(addOnView);
        addOnView = null;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        if(iconView != null){
            ViewUtil.measure(iconView, iconSize, iconSize);
        }

        ViewUtil.measure(titleView, ViewUtil.dip2px(getContext(), 240), itemHeight);
        ViewUtil.measure(arrowView, arrowSize, arrowSize);

        if(addOnView != null){
            LayoutParams lp = addOnView.getLayoutParams();
            int childWidthSpec = 0;
            int childHeightSpec = 0;

            // Layout params become measure specs. WRAP_CONTENT becomes UNSPECIFIED with size 0,
            // MATCH_PARENT takes the parent size exactly, and any other value is used as an exact
            // pixel size.
            if (lp.width == LayoutParams.WRAP_CONTENT) {
                childWidthSpec = MeasureSpec.UNSPECIFIED;
            } else if (lp.width == LayoutParams.MATCH_PARENT) {
                childWidthSpec = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY);
            } else {
                childWidthSpec = MeasureSpec.makeMeasureSpec(lp.width, MeasureSpec.EXACTLY);
            }

            if (lp.height == LayoutParams.WRAP_CONTENT) {
                childHeightSpec = MeasureSpec.UNSPECIFIED;
            } else if (lp.height == LayoutParams.MATCH_PARENT) {
                // MATCH_PARENT height takes the incoming spec's size, not itemHeight.
                childHeightSpec = MeasureSpec.makeMeasureSpec(MeasureSpec.getSize(heightMeasureSpec), MeasureSpec.EXACTLY);
            } else {
                childHeightSpec = MeasureSpec.makeMeasureSpec(lp.height, MeasureSpec.EXACTLY);
            }

            addOnView.measure(childWidthSpec, childHeightSpec);
        }
        // Height is always itemHeight, whatever the height spec asks for.
        setMeasuredDimension(width, itemHeight);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        int x = horizontalPadding;
        if(iconView != null){
            // Centers the icon vertically: in a 60dp row an 18dp icon gets y = 21dp.
            int y = (getMeasuredHeight() - iconView.getMeasuredHeight()) / 2;
            ViewUtil.layout(iconView, x, y);
            // The title starts after the icon plus a 12dp gap. Without an icon it starts at 16dp.
            x += iconView.getMeasuredWidth() + ViewUtil.dip2px(getContext(), 12);
        }
        ViewUtil.layout(titleView, x, 0);

        int w = getMeasuredWidth();
        if(arrowView.getVisibility() == VISIBLE){
            x = w - (arrowView.getMeasuredWidth() + horizontalPadding);
            int y = (getMeasuredHeight() - arrowView.getMeasuredHeight()) / 2;
            ViewUtil.layout(arrowView, x, y);
        }else{
            // x is the anchor the add-on is placed from: the arrow's left edge when the arrow is
            // visible, or 4dp from the right edge when it is hidden.
            x = w - ViewUtil.dip2px(getContext(), 4);
        }
        if(addOnView != null){
            // The add-on's right edge sits 10dp left of the anchor. That is w minus 44dp with the
            // arrow visible (18 + 16 + 10), or w minus 14dp with it hidden.
            x = x - ViewUtil.dip2px(getContext(), 10)
                    - addOnView.getMeasuredWidth();
            int y = (getMeasuredHeight() - addOnView.getMeasuredHeight()) / 2;
            ViewUtil.layout(addOnView, x, y);
        }
    }
}
