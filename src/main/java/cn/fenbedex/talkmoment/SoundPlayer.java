/*
 * Plays a short bundled ding on the ring stream, or vibrates instead when the ring volume is zero.
 * The single lazily created instance owns one MediaPlayer, and each playSound call resets it, so a
 * new sound replaces one still playing. The completion callback fires only when a sound finishes
 * playing, never after a vibration or a skipped sound.
 */
package cn.fenbedex.talkmoment;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Vibrator;

import java.io.IOException;

import cn.fenbedex.corelib.core.Logger2;

import zmcn.fenbedex.zm.R;

public class SoundPlayer {

    public interface CompletionCallback {
        void onComplete();
    }

    final MediaPlayer player = new MediaPlayer();

    private SoundPlayer(){

    }

    public static final SoundPlayer getInstance(){
        return InstanceHolder.instance;
    }

    public static void vibrate(Context context, long milliseconds) {
        Vibrator vib = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        vib.vibrate(milliseconds);
    }

    public void playSound(Context context, final CompletionCallback callback) {
        AudioManager mgr = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);

        // In silent ringer mode nothing plays and the callback is not called.
        if (mgr.getRingerMode() == AudioManager.RINGER_MODE_SILENT) {
            Logger2.log("yyy", "已经调成静音");
            return;
        }
        try {
            player.reset();
            AssetFileDescriptor afd = context.getResources().openRawResourceFd(R.raw.ding);
            player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            player.setAudioStreamType(AudioManager.STREAM_RING);
            // The descriptor can be closed once setDataSource has returned, because the player no
            // longer needs it.
            afd.close();
            player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    if (callback != null) {
                        callback.onComplete();
                    }
                }
            });
            // Preparation is asynchronous, and playback starts from the prepared listener rather
            // than here.
            player.prepareAsync();
            player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    mp.start();
                }
            });
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public void playSoundOrVibrate(Context context, long milliseconds, final CompletionCallback callback) {
        try {
            AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
            // A ring volume of zero chooses vibration. Any other volume goes through playSound,
            // which still checks the ringer mode.
            if (audioManager.getStreamVolume(AudioManager.STREAM_RING) == 0){
                vibrate(context, milliseconds);
            } else{
                playSound(context, callback);
            }
        } catch (Exception e) {
            //error occurred, just return
        }
    }

    /**
     * Holder class: the instance is built when getInstance first touches this class, and JVM class
     * initialization makes that happen once.
     */
    private static final class InstanceHolder {
        static SoundPlayer instance = new SoundPlayer();
    }
}
