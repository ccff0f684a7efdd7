/*
 * Tells whether the app may post notifications, and opens the system screen that changes this. On
 * Android 8.0 and later that is the app's own notification settings; on earlier versions it is the
 * general app details screen.
 */
package unnamed;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.support.v4.app.NotificationManagerCompat;

import cn.fenbedex.corelib.core.AppContextHolder;

/**
 * Whether the app may post notifications, and the system page that changes it.
 */
public class NotificationUtils {

    public static boolean isEnabled() {
        // Uses application when it is set, and appContext otherwise.
        Context context = AppContextHolder.application != null ? AppContextHolder.application : AppContextHolder.appContext;
        return NotificationManagerCompat.from(context).areNotificationsEnabled();
    }

    /** Opens the app's notification settings. */
    public static void open(Context context) {
        Intent intent;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            intent = new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
            // EXTRA_APP_PACKAGE tells the notification settings page which app to show; the older
            // details screen instead takes a package: URI.
            intent.putExtra(Settings.EXTRA_APP_PACKAGE, context.getPackageName());
        } else {
            intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            intent.setData(Uri.fromParts("package", context.getPackageName(), null));
        }
        // NEW_TASK lets a context that is not an activity, such as the application, start the
        // settings screen.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
}
