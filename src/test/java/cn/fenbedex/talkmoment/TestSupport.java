package cn.fenbedex.talkmoment;

import android.view.View;
import android.view.ViewGroup;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;
import unnamed.DebugPanel;
import unnamed.DialogManager;

/** Waits, running the main looper, while the app talks to the local API server (stubs/server). */
public final class TestSupport {
    private TestSupport() {
    }

    public static boolean waitUntil(BooleanSupplier condition, long timeoutMillis) {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (System.currentTimeMillis() < end) {
            // The app's clock moves with real time, so that delayed posts on any looper run.
            ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
            if (condition.getAsBoolean()) {
                return true;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return false;
            }
        }
        ShadowLooper.idleMainLooper();
        return condition.getAsBoolean();
    }

    /**
     * Waits as waitUntil does, drawing the window on each turn as the device does on each frame: a
     * page slides in and out only as it is drawn (ViewPager scrolls in computeScroll), and a page
     * that slid out leaves the page stack then. Robolectric draws nothing by itself.
     */
    public static boolean waitDrawing(View root, BooleanSupplier condition, long timeoutMillis) {
        android.graphics.Canvas canvas = new android.graphics.Canvas(android.graphics.Bitmap.createBitmap(
                Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), android.graphics.Bitmap.Config.ARGB_8888));
        return waitUntil(() -> {
            root.draw(canvas);
            return condition.getAsBoolean();
        }, timeoutMillis);
    }

    /** Whether the view is where the user sees it, not aside (a page slides in from the side). */
    public static boolean inPlace(View view) {
        int[] at = new int[2];
        view.getLocationOnScreen(at);
        return at[0] == 0;
    }

    /**
     * What the user sees on top: the last shown child of the top-most of DialogManager's layers that
     * shows something (a page's pager, a popup's or dialog's panel, a sys popup), the debug panel, or
     * else the main view. Toasts, effects, hints and the progress overlay pass over.
     */
    public static View top() {
        DialogManager layers = TalkUiManager.getInstance().getFeatureContainer();
        List<Object> shown = new ArrayList<>();
        for (String name : new String[]{"pageStack", "popupContainer", "sysPopupLayout", "dialogLayer", "overlayFrame", "topPopupContainer"}) {
            shown.add(ReflectionHelpers.getField(layers, name));
        }
        for (int i = layers.getChildCount() - 1; i >= 0; i--) {
            View layer = layers.getChildAt(i);
            if (layer instanceof DebugPanel && layer.isShown()) {
                return layer;
            }
            if (!shown.contains(layer) || !layer.isShown()) {
                continue;
            }
            ViewGroup group = (ViewGroup) layer;
            for (int j = group.getChildCount() - 1; j >= 0; j--) {
                if (group.getChildAt(j).getVisibility() == View.VISIBLE) {
                    return group.getChildAt(j);
                }
            }
        }
        return layers.getMainView();
    }

    /** Whether the view is what the user sees on top, or in it (see top()). */
    public static boolean onTop(View view) {
        View top = top();
        for (View v = view; v != null; v = v.getParent() instanceof View ? (View) v.getParent() : null) {
            if (v == top) {
                return true;
            }
        }
        return false;
    }

    /** Whether what the user sees on top (see top()) is, or holds, a view of this class. */
    public static boolean onTop(Class<?> type) {
        return holds(top(), type);
    }

    private static boolean holds(View view, Class<?> type) {
        if (type.isInstance(view)) {
            return true;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (holds(((ViewGroup) view).getChildAt(i), type)) {
                    return true;
                }
            }
        }
        return false;
    }

    /** The toast the user sees over the pages and dialogs (DialogManager's toast panel), or null. */
    public static View toast() {
        View panel = TalkUiManager.getInstance().getFeatureContainer().findToastPanel();
        return panel != null && panel.isShown() ? panel : null;
    }
}
