/*
 * A white panel for editing two theme colors, background and highlight. A tab bar picks which
 * color is being edited, a grid offers preset swatches plus a button that opens a custom picker
 * over the grid, and a bottom row cancels. The selected tab index is kept in editTarget. Every
 * color source (a swatch tap or a custom picker change) goes through applyBgColor or
 * applyHighlightColor, which store the value and notify the registered callback. setThemeModel
 * must be called before resetTheme or the cancel row is used, because resetTheme reads the stored
 * model to restore its colors.
 */
package unnamed;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.support.annotation.NonNull;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

import cn.fenbedex.corelib.core.ResultCallback;
import cn.fenbedex.talkmoment.home.user.fansgroup.FansGroupView3;
import cn.fenbedex.talkmoment.widget.TabBar;

import zmcn.fenbedex.zm.R;

public class ColorPickerPanel extends FrameLayout {
    private TabBar tabBar;
    private View divider;
    private ColorPickerView customPicker;
    private View bottomDivider;
    private TextView cancelButton;
    private ColorSwatchGrid swatchGrid;
    private ResultCallback<Integer> bgColorListener;
    private ResultCallback<Integer> highlightColorListener;
    private ThemeModel themeModel;
    public FansGroupView3 themeView;

    /**
     * Eleven preset background colors. With four columns the swatches fill rows 0 and 1 and three
     * cells of row 2, which leaves the last cell for the custom picker button.
     */
    private int[] bgPalette = new int[]{
            0xffffffff, 0xfffff1b8, 0xfffbddbf, 0xffffd1c5, 0xffebfee9, 0xffffe3ec,
            0xffd3c6ec, 0xffbedef2, 0xff4267b2, 0xff36465d, 0xff000000
    };

    /**
     * Same length as bgPalette, so the picker button lands in the same grid cell on both tabs.
     */
    private int[] highlightPalette = new int[]{
            0xfff1f3f5, 0xffffe410, 0xffff4166, 0xffff0000, 0xff51c332, 0xfffbbc06,
            0xffff6a30, 0xff7400c3, 0xff1da1f3, 0xff4267b2, 0xff36465d
    };

    //0:背景  1:高亮
    private int editTarget = 0;
    /**
     * Defaults only; setThemeModel overwrites both current colors without notifying listeners.
     */
    private int highlightColor = 0xff117bfd;
    private int bgColor = 0xffffffff;

    public ColorPickerPanel(@NonNull Context context) {
        super(context);
        setBackgroundColor(0xffffffff);
        setClickable(true);
        ArrayList<String> tabs = new ArrayList<>();
        tabs.add("背景颜色");
        tabs.add("重点颜色");

        // Switching tabs makes the tab index the edit target and rebuilds the grid with the
        // matching palette. It also hides the custom picker so it does not stay open over the new
        // palette.
        tabBar = new TabBar(context, tabs, new TabBar.OnTabListener() {
            @Override
            public void onTabSelected(int i, String s) {
                editTarget = i;
                if (i == 0) {
                    swatchGrid.setColors(bgPalette);
                } else {
                    swatchGrid.setColors(highlightPalette);
                }
                customPicker.setVisibility(View.GONE);
            }

            @Override
            public void onTabMore(int i) {

            }
        });
        tabBar.setPadding(UiUtils.dpToPxRounded(64), 0, UiUtils.dpToPxRounded(64), 0);
        tabBar.setTag("tab");
        tabBar.setDividerVisible(false);
        addView(tabBar);

        divider = new View(getContext());
        divider.setBackgroundColor(0x22000000);
        addView(divider);

        swatchGrid = new ColorSwatchGrid(getContext());
        swatchGrid.setColors(bgPalette);
        addView(swatchGrid);

        customPicker = new ColorPickerView(getContext());
        // Each change from the custom picker goes to whichever color the current tab targets, so
        // listeners get every intermediate value as a live preview.
        customPicker.setOnColorChangedListener(new ColorPickerView.OnColorChangedListener() {
            @Override
            public void onColorChanged(int i) {
                if (editTarget == 0) {
                    applyBgColor(i);
                } else {
                    applyHighlightColor(i);
                }
            }
        });
        customPicker.setBackgroundColor(0xffffffff);
        // Starts hidden. The grid's picker button shows it, and a tab switch or hidePicker hides
        // it again.
        customPicker.setVisibility(View.GONE);
        addView(customPicker);

        bottomDivider = new View(getContext());
        bottomDivider.setBackgroundColor(0x1A000000);
        addView(bottomDivider);

        cancelButton = new TextView(getContext());
        cancelButton.setTextColor(0xff424242);
        cancelButton.setText("取消");
        cancelButton.setTextSize(16);
        cancelButton.setGravity(Gravity.CENTER);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Taps that ClickGuard reports as too fast are ignored, so one tap is not handled
                // twice.
                if (ClickGuard.isFastClick()) return;
                resetTheme();
            }
        });
        addView(cancelButton);
    }

    /**
     * Reverts previewed colors. It hides the edit panel on themeView when one is attached, then
     * pushes the model's stored colors back through the apply methods. That way the listeners and
     * the tab bar return to the saved theme too.
     */
    public void resetTheme() {
        if (themeView != null) {
            themeView.hideEditPanel();
        }
        applyBgColor(themeModel.getBgColor());
        applyHighlightColor(themeModel.getHighlightColor());
    }

    /**
     * Stores the value and notifies the background listener, if any. Unlike the highlight path,
     * the tab bar is left alone.
     */
    private void applyBgColor(int color) {
        this.bgColor = color;
        if (bgColorListener != null) {
            bgColorListener.onResult(color);
        }
    }

    /**
     * Besides notifying, this recolors the tab bar with the new highlight so the tabs match the
     * color being previewed.
     */
    private void applyHighlightColor(int color) {
        this.highlightColor = color;
        if (highlightColorListener != null) {
            highlightColorListener.onResult(color);
        }
        tabBar.setColors(0xffffffff, color);
    }

    public void setBgColorChangedListener(ResultCallback<Integer> listener) {
        bgColorListener = listener;
    }

    public void setHighlightColorChangedListener(ResultCallback<Integer> listener) {
        highlightColorListener = listener;
    }

    public void hidePicker() {
        customPicker.setVisibility(View.GONE);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);

        UiUtils.measureExact(tabBar, width, UiUtils.dpToPxRounded(40));
        UiUtils.measureExact(divider, width, 1);

        // The grid ignores the height spec and always reports 200dp. The custom picker is measured
        // to that same height so it exactly covers the grid.
        swatchGrid.measure(widthMeasureSpec, MeasureSpec.UNSPECIFIED);
        UiUtils.measureExact(customPicker, width, swatchGrid.getMeasuredHeight());

        UiUtils.measureExact(bottomDivider, width, UiUtils.dpToPxRounded(1));
        UiUtils.measureExact(cancelButton, width, UiUtils.dpToPxRounded(40));

        // The two dividers are not counted: the top divider sits over the top of the grid and the
        // bottom one over the top of the cancel row.
        int height = swatchGrid.getMeasuredHeight()
                + tabBar.getMeasuredHeight()
                + cancelButton.getMeasuredHeight();

        setMeasuredDimension(width, height);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        UiUtils.layoutAt(tabBar, 0, 0);

        int offset = 0 + tabBar.getMeasuredHeight();
        UiUtils.layoutAt(divider, 0, offset);

        UiUtils.layoutAt(swatchGrid, 0, offset);
        // The picker is placed at the grid's position and was added after it, so when visible it
        // is drawn on top of the swatches.
        UiUtils.layoutAt(customPicker, 0, offset);

        offset += swatchGrid.getMeasuredHeight();
        UiUtils.layoutAt(bottomDivider, 0, offset);
        UiUtils.layoutAt(cancelButton, 0, offset);
    }

    /**
     * Seeds the current colors and the tab bar from the model without calling any listener.
     */
    public void setThemeModel(ThemeModel themeModel) {
        this.themeModel = themeModel;
        this.bgColor = themeModel.getBgColor();
        this.highlightColor = themeModel.getHighlightColor();
        tabBar.setColors(0xffffffff, themeModel.getHighlightColor());
    }

    public int getCurrentHighlightColor() {
        return highlightColor;
    }

    public int getCurrentBgColor() {
        return bgColor;
    }

    public boolean isDismissable() {
        return true;
    }

    /**
     * Lays out the swatches of the current palette in a four-column grid, followed by one button
     * that opens the custom picker for the current target color.
     */
    public class ColorSwatchGrid extends ViewGroup {
        private ArrayList<View> swatchViews = new ArrayList<>();
        private ImageView pickerButton;
        private int[] colors;

        public ColorSwatchGrid(Context context) {
            super(context);
        }

        /**
         * Rebuilds all children on every call. Each swatch keeps its color as its view tag, so a
         * click reads the color from the view itself.
         */
        public void setColors(int[] colors) {
            removeAllViews();
            swatchViews.clear();
            this.colors = colors;

            for (int i = 0; i < colors.length; i++) {
                int color = colors[i];
                GradientDrawable shape = new GradientDrawable();
                shape.setColor(color);
                // A 21dp radius on a 42dp square cell makes each swatch a circle.
                shape.setCornerRadius(UiUtils.dpToPxRounded(21));

                // An opaque white swatch gets a light gray outline, since it would otherwise
                // vanish against the white panel.
                if (color == 0xffffffff) {
                    shape.setStroke(UiUtils.dpToPxRounded(1), 0xffe5e5e5);
                }

                View view = new View(getContext());
                view.setBackground(shape);
                view.setTag(color);
                swatchViews.add(view);

                view.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // setTag boxed the color as an Integer, and it is unboxed here.
                        int c = (int) v.getTag();
                        if (editTarget == 0) {
                            applyBgColor(c);
                        } else {
                            applyHighlightColor(c);
                        }
                    }
                });

                addView(view);
            }

            pickerButton = new ImageView(getContext());
            pickerButton.setImageResource(R.drawable.diy_color_picker);
            pickerButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The picker opens preset to the current color of whichever target the tab
                    // selects.
                    if (editTarget == 0) {
                        customPicker.setColor(bgColor);
                    } else {
                        customPicker.setColor(highlightColor);
                    }
                    customPicker.setVisibility(View.VISIBLE);
                }
            });
            addView(pickerButton);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            int w = MeasureSpec.getSize(widthMeasureSpec);
            int h = UiUtils.dpToPxRounded(200);
            for (int i = 0; i < swatchViews.size(); i++) {
                View swatch = swatchViews.get(i);
                UiUtils.measureSquare(swatch, UiUtils.dpToPxRounded(42));
            }
            UiUtils.measureSquare(pickerButton, UiUtils.dpToPxRounded(42));

            setMeasuredDimension(w, h);
        }

        @Override
        protected void onLayout(boolean changed, int l, int t, int r, int b) {
            // Five equal horizontal gaps surround four cells, and four vertical gaps surround
            // three rows. For example, at a width of 1080px with 42dp at 126px, hGap is (1080 -
            // 504) / 5 = 115 after integer division.
            int hGap = (getMeasuredWidth() - UiUtils.dpToPxRounded(42) * 4) / 5;
            int vGap = (getMeasuredHeight() - UiUtils.dpToPxRounded(42) * 3) / 4;

            for (int i = 0; i < swatchViews.size(); i++) {
                // Row-major placement: index 5 gives row 1, column 1, and index 10 gives row 2,
                // column 2.
                int y = i / 4;
                int x = i % 4;

                View swatch = swatchViews.get(i);

                UiUtils.layoutAt(
                        swatch,
                        x * (swatch.getMeasuredWidth() + hGap) + hGap,
                        y * (swatch.getMeasuredHeight() + vGap) + vGap
                );
            }

            // The picker button takes the cell right after the last swatch. With eleven swatches
            // that is index 11, which is row 2, column 3.
            int y = swatchViews.size() / 4;
            int x = swatchViews.size() % 4;

            UiUtils.layoutAt(
                    pickerButton,
                    x * (pickerButton.getMeasuredWidth() + hGap) + hGap,
                    y * (pickerButton.getMeasuredHeight() + vGap) + vGap
            );
        }
    }
}
