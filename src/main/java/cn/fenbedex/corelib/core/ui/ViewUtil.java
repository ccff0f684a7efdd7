/*
 * Static helpers for custom views: dp-to-pixel conversion, screen and bar sizes, and a
 * measure-then-layout pair that forces a child to an exact size and places it by its top-left
 * corner. Many methods only forward to dpToPx, measure or layout and give identical results, so
 * changing a base method changes all of its aliases.
 */
package cn.fenbedex.corelib.core.ui;

import android.content.Context;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.View;

/**
 * 视图工具: dp 换算、屏幕尺寸以及按精确尺寸测量和按左上角摆放子视图.
 */
public class ViewUtil {

    public static float getDensity(Context context) {
        return context.getResources().getDisplayMetrics().density;
    }

    public static int dpToPx(Context context, float dp) {
        // Rounds to the nearest pixel: 15dp at density 1.5 gives 22.5, which rounds to 23; 16dp at
        // density 3 gives 48.
        return Math.round(dp * getDensity(context));
    }

    /**
     * This method and the next four only forward to dpToPx.
     */
    public static int dp(Context context, float dp) {
        return dpToPx(context, dp);
    }

    public static int dp2px(Context context, float dp) {
        return dpToPx(context, dp);
    }

    public static int dip2px(Context context, float dp) {
        return dpToPx(context, dp);
    }

    public static int dipToPx(Context context, float dp) {
        return dpToPx(context, dp);
    }

    public static int dipToPixel(Context context, float dp) {
        return dpToPx(context, dp);
    }

    public static int getScreenWidth(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return metrics.widthPixels;
    }

    public static int getScreenHeight(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return metrics.heightPixels;
    }

    /**
     * The system status_bar_height dimen, or 0 when the system has none.
     */
    public static int getStatusBarHeight(Context context) {
        // getIdentifier returns 0 when no such resource exists, which is why only a positive id is
        // read.
        int resId = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resId > 0) {
            return context.getResources().getDimensionPixelSize(resId);
        }
        return 0;
    }

    public static int getTitleBarHeight(Context context) {
        return dpToPx(context, 48);
    }

    /**
     * Left offset of a title placed after a title bar's square back button.
     */
    public static int getStartOffset(Context context) {
        // Equals the 48dp title bar height, so a title starts just past a back button that is as
        // wide as the bar is tall.
        return getTitleBarHeight(context);
    }

    public static Point getViewLocation(View view) {
        int[] location = new int[2];
        // Coordinates are relative to the window, not the screen, unlike the screen coordinates
        // PopupContainer works with.
        view.getLocationInWindow(location);
        return new Point(location[0], location[1]);
    }

    /**
     * Measures the view to exactly width x height.
     */
    public static void measure(View view, int width, int height) {
        // Both specs are EXACTLY, so the child must take this size whatever size it would report
        // when unbounded.
        view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
    }

    public static void measureExact(View view, int width, int height) {
        measure(view, width, height);
    }

    public static void measureExactly(View view, int width, int height) {
        measure(view, width, height);
    }

    public static void measureView(View view, int width, int height) {
        measure(view, width, height);
    }

    public static void setSize(View view, int width, int height) {
        measure(view, width, height);
    }

    /**
     * Places the view with its top-left corner at x, y at its measured size.
     */
    public static void layout(View view, int x, int y) {
        // Uses the measured size, so the view must already have been measured, for example with
        // measure above.
        view.layout(x, y, x + view.getMeasuredWidth(), y + view.getMeasuredHeight());
    }

    public static void layoutAt(View view, int x, int y) {
        layout(view, x, y);
    }

    public static void layoutChild(View view, int x, int y) {
        layout(view, x, y);
    }

    public static void layoutView(View view, int x, int y) {
        layout(view, x, y);
    }

    public static void setPosition(View view, int x, int y) {
        layout(view, x, y);
    }

    public static void setBackground(View view, Drawable drawable) {
        // View.setBackground exists from API 16; older releases only have setBackgroundDrawable.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            view.setBackground(drawable);
        } else {
            view.setBackgroundDrawable(drawable);
        }
    }
}
