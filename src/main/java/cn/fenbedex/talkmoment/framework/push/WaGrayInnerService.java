package cn.fenbedex.talkmoment.framework.push;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import cn.fenbedex.corelib.core.Logger2;

public class WaGrayInnerService extends Service {

    @Override
    public void onCreate() {
        Logger2.log("jordan", "jordan InnerService -> onCreate");
        super.onCreate();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        int notification_key = intent.getIntExtra("notification_key", 0);
        Logger2.log("jordan", "InnerService -> onStartCommand " + notification_key);
        PushServiceHelper.startForegroundCompat(this, notification_key);

        stopSelf();

        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        Logger2.log("jordan", "InnerService -> onDestroy");

        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent arg0) {
        return null;
    }

}
