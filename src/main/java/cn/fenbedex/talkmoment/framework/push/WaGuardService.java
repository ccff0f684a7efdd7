package cn.fenbedex.talkmoment.framework.push;

import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.support.annotation.Nullable;

import cn.fenbedex.talkmoment.WaPushAidlInterface;

import cn.fenbedex.corelib.core.Logger2;

public class WaGuardService extends Service {

    private ServiceConnection serviceConnection;

    @Override
    public void onCreate() {
        super.onCreate();

        serviceConnection = new ServiceConnection() {

            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                Logger2.log("jordan guard service connect");
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                Logger2.log("jordan guard service onServiceDisconnected");
                Intent intent = new Intent(WaGuardService.this, WaPushService.class);
                startService(intent);
                bindService(intent, serviceConnection, Service.BIND_IMPORTANT);
            }
        };
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return new WaPushAidlInterface.Stub() {
        };
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        PushServiceHelper.startForegroundWithService(this, PushServiceHelper.GUARD_ID, WaGuardInnerService.class);

        bindService(new Intent(this, WaPushService.class), serviceConnection, Service.BIND_IMPORTANT);
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        serviceConnection.onServiceDisconnected(null);
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
        Logger2.log("jordan +++ guard task removed");
        serviceConnection.onServiceDisconnected(null);
    }
}
