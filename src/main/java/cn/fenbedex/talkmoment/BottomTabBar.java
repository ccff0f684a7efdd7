/*
 * Draws a 48dp bottom bar with two tabs, home (index 0) and recommend (index 1), under a 1dp
 * divider. Each tab is a TabItemView that pairs an icon with a text label. Tapping a tab first
 * reports its index to the listener given by setCallback. It then stores the index in
 * selectedIndex and retints both tabs through updateTabState. setThemeColors paints the bar
 * background and the divider, then hands the base and selected colors to both tabs before
 * retinting.
 */
package cn.fenbedex.talkmoment;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import cn.fenbedex.corelib.core.ArgErrorCallback;
import cn.fenbedex.corelib.core.utils.ColorUtils;

import unnamed.TextSegment;
import unnamed.UiUtils;

import zmcn.fenbedex.zm.R;

public class BottomTabBar extends ViewGroup {

    /**
     * One tab: a 24dp icon centered horizontally 8dp from the top, with a 16dp-high label directly
     * beneath it. Both are tinted with the same color.
     */
    class TabItemView extends ViewGroup {
        ImageView icon;
        TextView label;

        /**
         * Holds the bar's base color rather than a text color; setTabSelected derives the
         * unselected tint from it.
         */
        int normalColor = 0xFFFFFFFF;
        int selectedColor = 0xFF117BFD;

        public TabItemView(Context context, TextSegment icons) {
            super(context);

            icon = new ImageView(getContext());
            // Only start and text are read from the segment; end is not used here.
            icon.setImageResource(icons.start);
            addView(icon);

            label = new TextView(getContext());
            label.setTextSize(10);
            label.setGravity(Gravity.CENTER);
            label.setText(icons.text);
            addView(label);
        }

        public void setColors(int normalColor, int selectedColor) {
            this.normalColor = normalColor;
            this.selectedColor = selectedColor;
        }

        public void setTabSelected(boolean selected) {
            if (selected) {
                icon.setColorFilter(selectedColor);
                label.setTextColor(selectedColor);
            } else {
                // The unselected tint comes from ColorUtils.getTextColor applied to the base
                // color, while the selected color is used exactly as given.
                int color = ColorUtils.getTextColor(normalColor);
                icon.setColorFilter(color);
                label.setTextColor(color);
            }
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            int width = MeasureSpec.getSize(widthMeasureSpec);
            int height = MeasureSpec.getSize(heightMeasureSpec);

            UiUtils.measureSquare(icon, UiUtils.dpToPxRounded(24));
            // The label spans the full tab width, so its centered gravity puts the text right
            // under the icon.
            UiUtils.measureExact(label, width, UiUtils.dpToPxRounded(16));

            setMeasuredDimension(width, height);
        }

        @Override
        protected void onLayout(boolean changed, int l, int t, int r, int b) {
            UiUtils.layoutAt(icon, (getMeasuredWidth() - icon.getMeasuredWidth())/2, UiUtils.dpToPxRounded(8));
            // Uses icon.getBottom(), so the icon must be laid out before the label in this method.
            UiUtils.layoutAt(label, (getMeasuredWidth() - label.getMeasuredWidth())/2, icon.getBottom());
        }
    }

    private View divider;
    private TabItemView homeTab;
    private TabItemView recommendTab;

    /**
     * 0 selects home; updateTabState treats any other value as recommend.
     */
    private int selectedIndex = 0;
    private ArgErrorCallback<Integer> tabSelectListener;

    public BottomTabBar(Context context) {
        super(context);

        divider = new View(getContext());
        addView(divider);

        TextSegment homeTabContent = new TextSegment();
        homeTabContent.text = "首页";
        homeTabContent.start = R.drawable.tab_home_un;
        homeTabContent.end = R.drawable.tab_home_un;
        homeTab = new TabItemView(getContext(), homeTabContent);
        homeTab.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The listener is called without a null check, so setCallback must run before the
                // first tap. The listener hears about the tap before the tints change.
                tabSelectListener.onError(null, 0);
                selectedIndex = 0;
                updateTabState();
            }
        });
        // Home starts out selected, using the default colors until setThemeColors or a tap retints
        // both tabs.
        homeTab.setTabSelected(true);
        addView(homeTab);

        TextSegment recommendTabContent = new TextSegment();
        recommendTabContent.text = "推荐";
        recommendTabContent.start = R.drawable.tab_fan_un;
        recommendTabContent.end = R.drawable.tab_fan_un;
        recommendTab = new TabItemView(getContext(), recommendTabContent);
        recommendTab.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                tabSelectListener.onError(null, 1);
                selectedIndex = 1;
                updateTabState();
            }
        });
        addView(recommendTab);
    }

    public void setCallback(ArgErrorCallback<Integer> callback) {
        tabSelectListener = callback;
    }

    public void setThemeColors(int baseColor, int selectColor) {
        setBackgroundColor(baseColor);
        divider.setBackgroundColor(ColorUtils.getDividerColor(baseColor));

        homeTab.setColors(baseColor, selectColor);
        recommendTab.setColors(baseColor, selectColor);
        updateTabState();
    }
    private void updateTabState() {
        if (selectedIndex == 0) {
            homeTab.setTabSelected(true);
            recommendTab.setTabSelected(false);
        } else {
            homeTab.setTabSelected(false);
            recommendTab.setTabSelected(true);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        // The bar is always 48dp high, whatever height the parent offers.
        int height = UiUtils.dpToPxRounded(48);

        UiUtils.measureExact(divider, width, UiUtils.dpToPxRounded(1));
        UiUtils.measureExact(homeTab, UiUtils.dpToPxRounded(64), height);
        UiUtils.measureExact(recommendTab, UiUtils.dpToPxRounded(64), height);

        setMeasuredDimension(width, height);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        UiUtils.layoutAt(divider, 0, 0);

        // each tab sits centered in its half of the bar
        int gap = ((getMeasuredWidth() - UiUtils.dpToPxRounded(64)) / 2 - UiUtils.dpToPxRounded(64)) / 2;
        UiUtils.layoutAt(homeTab, gap, 0);
        UiUtils.layoutAt(recommendTab, getMeasuredWidth() - gap - UiUtils.dpToPxRounded(64), 0);
    }
}
