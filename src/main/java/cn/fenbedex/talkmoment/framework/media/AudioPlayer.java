/*
 * Plays one audio URL at a time through a single shared MediaPlayer and passes its events on to
 * registered PlayerListeners. Callers get the instance, add listeners, then call play with a
 * MediaSource. For a new source, play resets the player and prepares it asynchronously; the
 * prepared callback then starts playback and a ProgressThread. Every event, including progress
 * that the thread posts to the TalkUiManager queue, reaches only listeners whose getSource() is
 * the very object held in currentSource. stop releases the player, and the next play builds a new
 * one.
 */
package cn.fenbedex.talkmoment.framework.media;

import android.media.MediaPlayer;
import android.util.Log;

import cn.fenbedex.corelib.core.BaseTask;
import cn.fenbedex.corelib.core.ErrorCallback;
import cn.fenbedex.talkmoment.TalkUiManager;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import cn.fenbedex.corelib.core.Logger2;

public class AudioPlayer {

    /**
     * Null after stop until the next play calls initMediaPlayer.
     */
    private  MediaPlayer mediaPlayer;
    private static AudioPlayer instance;
    /**
     * Listeners stay registered across sources and across stop; each event is filtered by source
     * identity instead of listeners being removed.
     */
    private List<PlayerListener> listeners = new ArrayList<>();
    /**
     * Replaced on each start; the previous thread is interrupted first so that progress tasks it
     * already posted are dropped.
     */
    private ProgressThread progressThread;
    /**
     * Tracked by this class itself rather than read from MediaPlayer: set when start is called,
     * cleared on pause, completion and stop.
     */
    private boolean playing = false;
    /**
     * Together with preparing, tells play whether the current source must be loaded again; both
     * false means it was never loaded, or it failed in loadSource or onError.
     */
    private boolean prepared = false;
    private boolean preparing = false;

    /**
     * Compared by reference (==), not equals, in play and in every listener filter; null after
     * stop.
     */
    private MediaSource currentSource;


    public static AudioPlayer getInstance() {
        if (instance == null) {
            instance = new AudioPlayer();
        }
        return instance;
    }

    private AudioPlayer() {

        initMediaPlayer();
    }

    /**
     * Public so play can rebuild the player after stop; each of its three listeners forwards only
     * to PlayerListeners of currentSource.
     */
    public void initMediaPlayer(){
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                // Clearing both flags sends the next play of the same source through loadSource
                // again.
                prepared = false;
                preparing = false;

                if (listeners.size() > 0) {

                    for (PlayerListener l : listeners) {
                        if (l.getSource() == currentSource) {
                            l.onError(mp, what, extra);
                        }
                    }
                }


                // Returning false makes MediaPlayer also call the completion listener, so playing
                // becomes false and PlayerListener.onCompletion follows onError.
                return false;
            }
        });

        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                playing = false;
                if (listeners.size() > 0) {
                    for (PlayerListener l : listeners) {
                        if (l.getSource() == currentSource) {
                            l.onCompletion(mp);
                        }
                    }
                }
            }
        });

        // Active only until play installs its own prepared listener, which then stays in place
        // until the player is rebuilt.
        mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                if (listeners.size() > 0) {
                    for (PlayerListener l : listeners) {
                        if (l.getSource() == currentSource) {
                            l.onPrepared(mp);
                        }
                    }
                }
            }
        });

    }


    public void addListener(PlayerListener listener) {
        listeners.add(listener);
    }

    /**
     * List.remove matches by equals and removes only the first match.
     */
    public void removeListener(PlayerListener listener) {
        listeners.remove(listener);
    }

    public void clearListeners() {
        this.listeners.clear();
    }

    /**
     * An IOException is only printed, and the source is left unprepared.
     */
    private void loadSource(MediaSource source) {

        // Set first so that callbacks from this load reach the new source's listeners.
        currentSource = source;

        // reset returns the player to the idle state that setDataSource requires.
        mediaPlayer.reset();
        prepared = false;
        preparing = false;
        try {
            mediaPlayer.setDataSource(currentSource.getUrl());
        } catch (IOException e) {
            e.printStackTrace();
            return;
        }
        mediaPlayer.setVolume(10,10);
        // Set just before prepareAsync, so a repeated play of the same source waits instead of
        // loading twice.
        preparing = true;
        mediaPlayer.prepareAsync();
    }

    public boolean isPlaying(){
        return playing;
    }

    /**
     * A null source is ignored. A different source object releases the old source's listeners,
     * then loads the new one and starts it once prepared. The same object resumes without
     * re-preparing unless its earlier preparation failed. callback.onError(null) signals a
     * successful start, so callback must be
     * non-null.
     */
    public void play(final MediaSource source, final ErrorCallback callback) {
        if (source == null) {
            return;
        }
        Log.i("audio", source.getUrl());
        if (mediaPlayer == null) {
            // mediaPlayer is null after stop
            initMediaPlayer();
        }

        // Example: play(a) twice while a prepares takes the else branch and returns; play(b) takes
        // this branch; play(a) after an IOException on a (both flags false) loads a again.
        if (source != currentSource || (!prepared && !preparing)) {
            // releases last media source and load new task source
            if (listeners.size() > 0) {
                for (PlayerListener l : listeners) {
                    if (l.getSource() == currentSource) {
                        // currentSource still names the outgoing source here, because loadSource
                        // only replaces it on the next line.
                        l.onRelease(mediaPlayer);
                    }
                }
            }
            loadSource(source);
            // This replaces the listener set in initMediaPlayer, so PlayerListener.onPrepared is not delivered
            // for sources started here.
            mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    preparing = false;
                    prepared = true;
                    // play mediasource
                    mediaPlayer.start();
                    // Interrupting sets the old thread's cancelled flag so its queued progress
                    // posts are skipped; this lock is the one that thread holds around its
                    // position reads.
                    if (progressThread != null) {
                        synchronized (progressThread) {
                            if (progressThread.isAlive() && !progressThread.isInterrupted()) {
                                progressThread.interrupt();
                            }
                        }
                    }
                    progressThread = new ProgressThread();
                    progressThread.start();
                    playing = true;
                    // Only the callback of the call that loaded the source is captured; a repeat
                    // play of the same source during preparation has its callback never invoked.
                    callback.onError(null);
                }
            });
        } else {
            if (!prepared) {
                // still preparing; the pending onPrepared starts it
                return;
            }

            // resume current source
            mediaPlayer.start();
            // Resuming restarts progress reporting with a fresh thread, which reads the duration
            // again.
            if (progressThread != null) {
                synchronized (progressThread) {
                    if (progressThread.isAlive() && !progressThread.isInterrupted()) {
                        progressThread.interrupt();
                    }
                }
            }
            progressThread = new ProgressThread();
            progressThread.start();
            playing = true;
            callback.onError(null);
        }
    }

    /**
     * The isPlaying guard makes a call while idle, preparing or after stop do nothing. The
     * progress thread keeps running and posts the paused position.
     */
    public void pause() {
        if (mediaPlayer != null && mediaPlayer.isPlaying()) {
            mediaPlayer.pause();
            playing = false;
        }
    }

    /**
     * The order matters: the thread is interrupted and listeners get onRelease while mediaPlayer
     * is still valid, and only then is it released.
     */
    public void stop() {
        if (progressThread != null) {
            synchronized (progressThread) {
                if (progressThread.isAlive() && !progressThread.isInterrupted()) {
                    progressThread.interrupt();
                }
            }
        }
        if (listeners.size() > 0) {
            for (PlayerListener l : listeners) {
                if (l.getSource() == currentSource) {
                    l.onRelease(mediaPlayer);
                }
            }
        }
        if (mediaPlayer == null) {
            return;
        }
        if (mediaPlayer.isPlaying()) {
            mediaPlayer.stop();
        }

        playing = false;

        mediaPlayer.release();
        // Clearing currentSource makes the next play load its source even if it is the same
        // object.
        mediaPlayer = null;
        currentSource = null;


    }

    /**
     * getUrl goes straight to setDataSource; getType is not read in this class.
     */
    public interface MediaSource {
        String getUrl();

        int getType();
    }

    /**
     * Polls the player position every 100 ms on its own thread and posts each reading to the UI
     * queue.
     */
    class ProgressThread extends Thread {
        /**
         * volatile because the thread calling interrupt writes it and tasks on the UI queue read
         * it.
         */
        private volatile boolean cancelled = false;

        @Override
        public void interrupt() {
            // cancelled is set before the interrupt, so posted tasks still see it after sleep
            // throwing clears the interrupt status.
            cancelled = true;
            super.interrupt();
        }

        @Override
        public void run() {
            final int duration;
            // This is the same monitor that play and stop lock before interrupting, so an
            // interrupt cannot split a check from the read that follows it.
            synchronized (this) {
                if (mediaPlayer == null || isInterrupted()) {
                    return;
                }
                // Duration is read once; the loop ends only when a later position exceeds it.
                duration = mediaPlayer.getDuration();
            }
            int postion = 0;
            // At 100 ms per cycle, a 3000 ms clip gives about 30 readings while it plays, unless
            // the thread is interrupted sooner.
            while (postion <= duration) {
                synchronized (this) {
                    if (isInterrupted()) {
                        return;
                    }
                    postion = mediaPlayer.getCurrentPosition();
                }

                Logger2.log("audio", "1 duration: " + duration + ", postion: " + postion);

                if (listeners.size() > 0) {
                    Logger2.log("audio", "2 duration: " + duration + ", postion: " + postion);
                    // Copied into a final local so the posted task reports this reading and not a
                    // later value.
                    final int currentPosition = postion;
                    TalkUiManager.getInstance().post(new BaseTask() {
                        @Override
                        public void execute() {
                            // Stops a reading queued before the interrupt from reaching the
                            // listeners of a newly loaded source.
                            if (ProgressThread.this.cancelled) {
                                return;
                            }
                            Logger2.log("audio", "3 duration: " + duration + ", postion: " + currentPosition);
                            for (PlayerListener l : listeners) {
                                if (l.getSource() == currentSource) {
                                    l.onProgress(mediaPlayer, currentPosition, duration);
                                }
                            }
                        }
                    });
                }
                try {
                    // An interrupt during sleep throws here and ends the thread.
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    return;
                }

            }
        }
    }

    /**
     * Every callback is filtered by getSource() identity against the player's current source;
     * onPrepared comes only from the listener set in initMediaPlayer.
     */
    public interface PlayerListener {
        void onPrepared(MediaPlayer mp);

        void onRelease(MediaPlayer mp);

        void onError(MediaPlayer mp, int what, int extra);

        void onCompletion(MediaPlayer mp);

        void onProgress(MediaPlayer mp, int postion, int duration);

        MediaSource getSource();
    }
}
