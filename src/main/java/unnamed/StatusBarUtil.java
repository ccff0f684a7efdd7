package unnamed;

import android.app.Activity;
import android.graphics.Color;
import android.os.Build;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import cn.fenbedex.corelib.core.AppContextHolder;

/**
 * Status bar colour of the activity. Pages save statusBarColor when they open, set their own
 * colour and set the saved one back when they close.
 */
public class StatusBarUtil {
    public static final int DEFAULT_MODE = Color.WHITE;
    /** The colour last set. */
    public static int statusBarColor = DEFAULT_MODE;

    /** The window can have a translucent status bar (KitKat on). */
    public static boolean canTranslucentStatus() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT;
    }

    /** The layout can extend under a coloured status bar (Lollipop on). */
    public static boolean canLayoutFullscreen() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
    }

    /** Content is drawn under the status bar, so views leave room for it. */
    public static boolean isImmersive() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT;
    }

    /** Gives the main activity the default colour. */
    public static void setup() {
        if (AppContextHolder.activity != null) {
            setStatusBarColor(AppContextHolder.activity, DEFAULT_MODE);
        }
    }

    public static void setStatusBarColor(Activity activity, int color) {
        statusBarColor = color;
        if (activity == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            return;
        }
        Window window = activity.getWindow();
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        boolean light = isLight(color);
        if (light && Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            // Without dark status bar icons a light bar would hide them: dim it.
            window.setStatusBarColor(Color.argb(0x66, 0, 0, 0));
            return;
        }
        window.setStatusBarColor(color);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            setLightIcons(window, light);
        }
    }

    /** Dark status bar icons on the current activity. */
    public static void setDark() {
        Activity activity = AppContextHolder.activity;
        if (activity != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            setLightIcons(activity.getWindow(), true);
        }
    }

    /** A text colour readable on the current status bar colour. */
    public static int getTextColor() {
        return isLight(statusBarColor) ? Color.BLACK : Color.WHITE;
    }

    private static void setLightIcons(Window window, boolean darkIcons) {
        View decor = window.getDecorView();
        int flags = decor.getSystemUiVisibility();
        if (darkIcons) {
            flags |= View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
        } else {
            flags &= ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
        }
        decor.setSystemUiVisibility(flags);
    }

    private static boolean isLight(int color) {
        int luminance = (299 * Color.red(color) + 587 * Color.green(color) + 114 * Color.blue(color)) / 1000;
        return Color.alpha(color) > 0x80 && luminance > 0x80;
    }
}
