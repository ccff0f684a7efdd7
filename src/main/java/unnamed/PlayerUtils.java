/*
 * Static helpers for the player. They pick the media a source array stands for, check for a
 * connected non-mobile network, find the Activity behind a context to set its orientation or get
 * its window, and format playback times. setOrientation and getWindow both go through getActivity,
 * which unwraps layers of ContextWrapper.
 */
package unnamed;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.Window;

import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;

public class PlayerUtils {

    /**
     * The media a player's sources stand for: sources[0], or the index-th of its values when it is
     * a map of named urls.
     */
    public static Object resolvePath(Object[] sources, int index) {
        Object source = sources[0];
        if (source instanceof Map) {
            // Values come in the map's own iteration order, so the url an index picks depends on
            // the map the caller passed; for example, an insertion-ordered map keeps the order the
            // urls were put in.
            return new ArrayList<>(((Map<?, ?>) source).values()).get(index);
        }
        return source;
    }

    /**
     * Whether a network that costs nothing (not mobile data) is connected.
     */
    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        return info != null && info.isConnected() && info.getType() != ConnectivityManager.TYPE_MOBILE;
    }

    static Activity getActivity(Context context) {
        // Walks down the chain of base contexts until an Activity turns up. A context that is not
        // a ContextWrapper ends the loop and yields null.
        while (context instanceof ContextWrapper) {
            if (context instanceof Activity) {
                return (Activity) context;
            }
            context = ((ContextWrapper) context).getBaseContext();
        }
        return null;
    }

    public static void setOrientation(Context context, int orientation) {
        Activity activity = getActivity(context);
        // With no Activity behind the context there is nothing to request the orientation on, so
        // the call does nothing.
        if (activity != null) {
            activity.setRequestedOrientation(orientation);
        }
    }

    public static Window getWindow(Context context) {
        return getActivity(context).getWindow();
    }

    /**
     * mm:ss, or h:mm:ss from one hour on.
     */
    public static String formatTime(long timeMs) {
        if (timeMs <= 0) {
            return "00:00";
        }
        // Example: 3725000 ms is 3725 s, which is 1 hour, 2 minutes and 5 seconds, shown as
        // 1:02:05. 65000 ms has no hours and is shown as 01:05.
        long totalSeconds = timeMs / 1000;
        long seconds = totalSeconds % 60;
        long minutes = (totalSeconds / 60) % 60;
        long hours = totalSeconds / 3600;
        if (hours > 0) {
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds);
        }
        return String.format(Locale.US, "%02d:%02d", minutes, seconds);
    }
}
