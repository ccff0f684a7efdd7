/*
 * Starts the push-related services and keeps a service in the foreground. startPushServices
 * launches the push and guard services, plus the job wake-up service on Lollipop and later.
 * startForegroundWithService puts a service in the foreground with an empty Notification on
 * Android N and below. playWakeSound loops a raw sound at zero volume.
 */
package cn.fenbedex.talkmoment.framework.push;

import android.app.Notification;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Build;

import cn.fenbedex.corelib.core.Logger2;

import zmcn.fenbedex.zm.R;

public class PushServiceHelper {

    /**
     * Foreground ids that callers pass as ID to the helpers below.
     */
    public static int PUSH_ID = 100;
    public static int GUARD_ID = 101;
    public static int JOB_ID = 102;

    /**
     * Does nothing above Android N. At or below N, a non-null serviceClass is also started,
     * carrying the same id under "notification_key", but only on API 18 or later. A null
     * serviceClass skips that step.
     */
    public static void startForegroundWithService(Service mService, int ID, Class serviceClass){
        if(Build.VERSION.SDK_INT <= Build.VERSION_CODES.N){
            // 这里传一个空的Notification对象，create一个空白通知栏
            mService.startForeground(ID, new Notification());
            if(serviceClass != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2){
                Intent innerIntent = new Intent(mService.getApplicationContext(), serviceClass);
                innerIntent.putExtra("notification_key", ID);
                mService.startService(innerIntent);
            }
        }
    }

    public static void startForegroundCompat(Service mService, int ID) {
        startForegroundWithService(mService, ID, null);
    }

    /**
     * Playback starts from the load-complete callback because a sample can only be played once
     * loaded. Volume 0 on both channels with loop -1 repeats it endlessly and inaudibly.
     */
    public static void playWakeSound(final Context mContext) {
        SoundPool soundPool = new SoundPool(4,AudioManager.STREAM_MUSIC,0);
        final int soundId = soundPool.load(mContext,R.raw.wusheng,1);
        soundPool.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {
            @Override
            public void onLoadComplete(SoundPool soundPool, int sampleId, int status) {
                Logger2.log("dev","dev +++ load complete");
                soundPool.play(soundId,0,0,1,-1,1);
            }
        });
    }

    public static void startPushServices(final  Context context) {
        context.startService(new Intent(context, WaPushService.class));
        context.startService(new Intent(context, WaGuardService.class));
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            context.startService(new Intent(context, WaJobWakeUpService.class));
        }
    }
}
