/*
 * Holds one process-wide notifier that tracks whether the app is in the background and how many
 * chat messages arrived there. setBackground must be called on each switch between foreground and
 * background. notifyMessage counts each message and posts, under one fixed id, a notification that
 * opens the app's launch activity. refresh, run in the foreground, zeroes the count and cancels
 * that notification. The context comes from AppContextHolder, and without one neither
 * notifyMessage nor refresh does anything.
 */
package unnamed;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;

import cn.fenbedex.corelib.core.AppContextHolder;
import zmcn.fenbedex.zm.R;

/**
 * The system notification for chat messages that arrive while the app is in the background.
 * Coming back to the foreground clears it.
 */
public class PushNotifier {
    /**
     * A single fixed id makes each new message replace the previous notification instead of adding
     * another.
     */
    private static final int MESSAGE_NOTIFICATION_ID = 1001;
    private static PushNotifier instance;

    private boolean background;
    private int unreadCount;

    public static synchronized PushNotifier getInstance() {
        if (instance == null) {
            instance = new PushNotifier();
        }
        return instance;
    }

    public void setBackground(boolean background) {
        this.background = background;
    }

    /** In the foreground, drops the message notification and its count. */
    public void refresh() {
        // While the app is still in the background, the notification and its count are kept, so a
        // refresh there changes nothing.
        if (background) {
            return;
        }
        unreadCount = 0;
        NotificationManager manager = manager();
        if (manager != null) {
            manager.cancel(MESSAGE_NOTIFICATION_ID);
        }
    }

    /** A new chat message: counted in the notification while the app is in the background. */
    public void notifyMessage() {
        if (!background) {
            return;
        }
        Context context = context();
        NotificationManager manager = manager();
        if (context == null || manager == null) {
            return;
        }
        unreadCount++;
        // The launch intent opens the app's entry activity. If the package has none, an empty
        // intent still carries the extra.
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        if (intent == null) {
            intent = new Intent();
        }
        intent.putExtra("event", "notification");
        // Request code 0 together with FLAG_UPDATE_CURRENT reuses one PendingIntent and replaces
        // its extras on each message.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
                .setSmallIcon(R.drawable.ic_launcher_app)
                .setContentTitle(context.getApplicationInfo().loadLabel(context.getPackageManager()))
                .setContentText(unreadCount + "条新消息")
                .setNumber(unreadCount)
                .setAutoCancel(true)
                .setContentIntent(pendingIntent);
        manager.notify(MESSAGE_NOTIFICATION_ID, builder.build());
    }

    private Context context() {
        return AppContextHolder.application != null ? AppContextHolder.application : AppContextHolder.appContext;
    }

    private NotificationManager manager() {
        Context context = context();
        return context == null ? null : (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    }
}
