package cn.fenbedex.talkmoment.framework.push;

import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.Uri;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.view.View;

import cn.fenbedex.corelib.core.ResultCallback;
import cn.fenbedex.talkmoment.WaMainActivity;
import cn.fenbedex.talkmoment.WaPushAidlInterface;

import java.io.IOException;

import unnamed.BackgroundWorker;
import unnamed.DebouncedClickListener;
import cn.fenbedex.corelib.core.Logger2;

public class WaPushService extends Service {

    private BackgroundWorker taskHandler;
    private Uri pendingUri;
    private ServiceConnection serviceConnection;
    private DebouncedClickListener clickListener;

    @Override
    public void onCreate() {
        super.onCreate();

        clickListener = new DebouncedClickListener(true) {
            @Override
            public void onSafeClick(View v) {
                taskHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        Intent startIntent = new Intent(WaPushService.this, WaMainActivity.class);
                        startIntent.setData(pendingUri);
                        startIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(startIntent);
                    }
                });
            }
        };

        taskHandler = new BackgroundWorker("hah");

        startHeartbeat();

        TalkServer httpServer = new TalkServer(10074);
        httpServer.setUriListener(new ResultCallback<Uri>() {
            @Override
            public void onResult(Uri result) {
                pendingUri = result;

                clickListener.onClick(null);
            }
        });
        try {
            httpServer.start();
        } catch (IOException ioe) {
            //do nothing
        }

        serviceConnection = new ServiceConnection() {

            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                Logger2.log("jordan push service connect");
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                Logger2.log("jordan push service disconnected");
                Intent intent = new Intent(WaPushService.this, WaGuardService.class);
                startService(intent);
                bindService(intent, serviceConnection, Service.BIND_IMPORTANT);
            }
        };


        PushServiceHelper.playWakeSound(getApplicationContext());
    }

    public void startHeartbeat() {
        taskHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                startHeartbeat();
            }
        }, 1000);
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return new WaPushAidlInterface.Stub() {
        };
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        serviceConnection.onServiceDisconnected(null);
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
        Logger2.log("jordan +++ push task removed");
        serviceConnection.onServiceDisconnected(null);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {


        PushServiceHelper.startForegroundWithService(this, PushServiceHelper.PUSH_ID, WaPushInnerService.class);

        bindService(new Intent(this, WaGuardService.class), serviceConnection, Service.BIND_IMPORTANT);

        return START_STICKY;
    }
}
