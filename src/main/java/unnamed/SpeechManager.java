package unnamed;

import android.content.Context;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.Looper;

import com.iflytek.cloud.RecognizerListener;
import com.iflytek.cloud.SpeechError;

import java.io.File;
import java.io.IOException;

import cn.fenbedex.corelib.core.AppContextHolder;

/**
 * Voice input: records the microphone to a file and reports the volume while it runs. No speech
 * service is bundled, so a recording ends with an error instead of recognized text.
 */
public class SpeechManager {
    private static final long VOLUME_INTERVAL = 100;
    private static SpeechManager instance;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private MediaRecorder recorder;
    private RecognizerListener listener;

    public static synchronized SpeechManager getInstance() {
        if (instance == null) {
            instance = new SpeechManager();
        }
        return instance;
    }

    private final Runnable volumeTask = new Runnable() {
        @Override
        public void run() {
            if (recorder == null || listener == null) {
                return;
            }
            // getMaxAmplitude is 0..32767; the listener takes 0..30.
            int volume = recorder.getMaxAmplitude() * 30 / 32767;
            listener.onVolumeChanged(volume, null);
            handler.postDelayed(this, VOLUME_INTERVAL);
        }
    };

    /** Starts recording and returns the path of the audio file, or null when it cannot start. */
    public String startListening(RecognizerListener listener) {
        stopListening();
        Context context = AppContextHolder.application != null ? AppContextHolder.application : AppContextHolder.appContext;
        File file = new File(context.getCacheDir(), "voice_" + System.currentTimeMillis() + ".amr");
        MediaRecorder mediaRecorder = new MediaRecorder();
        try {
            mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);
            mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
            mediaRecorder.setOutputFile(file.getAbsolutePath());
            mediaRecorder.prepare();
            mediaRecorder.start();
        } catch (IOException | RuntimeException e) {
            mediaRecorder.release();
            listener.onError(new SpeechError("录音失败"));
            return null;
        }
        this.recorder = mediaRecorder;
        this.listener = listener;
        listener.onBeginOfSpeech();
        handler.postDelayed(volumeTask, VOLUME_INTERVAL);
        return file.getAbsolutePath();
    }

    public void stopListening() {
        handler.removeCallbacks(volumeTask);
        MediaRecorder mediaRecorder = recorder;
        RecognizerListener current = listener;
        recorder = null;
        listener = null;
        if (mediaRecorder == null) {
            return;
        }
        try {
            mediaRecorder.stop();
        } catch (RuntimeException e) {
            // Stopping right after the start leaves no valid recording.
        }
        mediaRecorder.release();
        if (current != null) {
            current.onEndOfSpeech();
            current.onError(new SpeechError("语音识别不可用"));
        }
    }
}
