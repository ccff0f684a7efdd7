/*
 * Shows one video in a TextureView inside an inner container and drives a MediaPlayer through a
 * PlaybackStateMachine registered with MediaManager. setDataSource stores a key and builds a new
 * state machine, whose policy does the player work for states 0, 1, 3 and 4 and forwards each
 * state to PlaybackListeners. The video URL arrives later through onFound. prepareSource sets that
 * URL on the player and attaches the TextureView, and the TextureView's surface callback then
 * starts prepareAsync. Player callbacks feed back into the state machine: prepared calls pause,
 * seek completion calls play, and completion calls stop.
 */
package cn.fenbedex.talkmoment.framework.media;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.SurfaceTexture;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Message;
import android.view.Surface;
import android.view.TextureView;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import cn.fenbedex.corelib.core.BaseTask;
import cn.fenbedex.corelib.core.Logger2;
import unnamed.StatisticsCenter;
import unnamed.UserManager;

public class VideoPlayerView extends FrameLayout implements TextureView.SurfaceTextureListener, MediaCallback {

    public interface PlaybackListener {

        void onProgress(int duration, int progress);

        void onPosition(int duration, int position);

        void onDuration(int duration);

        void onReset();

        void onState(int state);
    }

    /**
     * Called synchronously on whichever thread raises the event, including the progress Timer's
     * thread.
     */
    private ArrayList<PlaybackListener> playbackListeners = new ArrayList<>();
    /**
     * Each entry gets onFound after this view has taken the URL; the loop is skipped while the
     * list is null.
     */
    private ArrayList<MediaCallback> externalListeners;

    /**
     * Passed to the statistics report when playback starts; not otherwise read here.
     */
    public long resumePosition;
    /**
     * True from state 0 until prepareSource runs, so it marks a prepare that is waiting for the
     * URL; prepareSource clears it, which keeps the onFound message from preparing a second time.
     */
    private boolean prepared;
    private AudioManager.OnAudioFocusChangeListener audioFocusListener;

    public int getDuration() {
        return player.getDuration();
    }

    Surface surface;
    MediaPlayer player;
    TextureView textureView;

    /**
     * Video size comes from size-change events. The view size copies are cached only while
     * MediaManager reports no playback, and updateTransform reads the live view size.
     */
    public float videoWidth;
    public float videoHeight;
    public float viewWidth;
    public float viewHeight;
    /**
     * Replaced on each setDataSource; the old one is removed from MediaManager first.
     */
    PlaybackStateMachine mediaHandler;
    /**
     * A new Timer for each start; stopProgressTimer cancels only the latest one.
     */
    Timer progressTimer;

    public TextureView getTextureView() {
        return textureView;
    }

    /**
     * Prepared, seek-complete and completion events go to the state machine rather than acting on
     * the player; error releases the player and a size change rescales the view.
     */
    private void initPlayer() {
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                mediaHandler.stop();
            }
        });
        player.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                Logger2.log("video ++ what " + what + " extro " + extra +" url " + dataSource + "  v " + sourceUrl);

                releasePlayer();
                // Returning false makes MediaPlayer also call the completion listener, which asks
                // the state machine to stop.
                return false;
            }
        });
        player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                // Preparation is reported to the state machine as pause; nothing is started here.
                mediaHandler.pause();
            }
        });

        player.setOnVideoSizeChangedListener(new MediaPlayer.OnVideoSizeChangedListener() {
            @Override
            public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
                videoHeight = player.getVideoHeight();
                videoWidth = player.getVideoWidth();

                if(!MediaManager.getInstance().isPlaying()){
                    viewHeight = container.getMeasuredHeight();
                    viewWidth = container.getMeasuredWidth();
                }

                updateTransform();
            }
        });
        player.setOnSeekCompleteListener(new MediaPlayer.OnSeekCompleteListener() {
            @Override
            public void onSeekComplete(MediaPlayer mp) {
                mediaHandler.play();
            }
        });
    }

    /**
     * An IllegalStateException from any step is swallowed; if it comes before the last step,
     * player keeps its reference.
     */
    private void releasePlayer() {
        if(player == null){
            return;
        }

        try{
            if(player.isPlaying()){
                player.stop();
            }
            player.reset();
            player.release();
            player = null;
        } catch (IllegalStateException e){

        }
    }

    /**
     * A null value is ignored. The URL and name from an earlier onFound are cleared so that only
     * results for the new key fill them.
     */
    public void setDataSource(String data){
        if(data == null){
            return;
        }
        dataSource = data;
        sourceUrl = null;
        sourceName = null;
        if(mediaHandler != null){
            MediaManager.getInstance().removeController(mediaHandler);
        }
        if(player == null){
            initPlayer();
        }

        // Removing the TextureView detaches it, so prepareSource can add it again and get a fresh
        // surface.
        container.removeAllViews();

        notifyReset();
        prepared = false;
        mediaHandler = createMediaHandler();
        MediaManager.getInstance().addController(mediaHandler);

    }

    public PlaybackStateMachine getMediaHandler() {
        return mediaHandler;
    }

    /**
     * canEnter always returns true, so it never blocks a state; listeners hear the state before
     * any player work is done.
     */
    private PlaybackStateMachine createMediaHandler() {
        PlaybackStateMachine planner = new PlaybackStateMachine();
        planner.setPolicy(new PlaybackPolicy() {

            @Override
            public boolean canEnter(int state) {
                MediaManager.logVideo(dataSource + " state:" + state + "   " + this);
                notifyState(state);
                switch (state) {
                    case 0:
                        prepared = true;
                        // The video URL may arrive later through onFound. It is prepared here only
                        // if it is already known; otherwise onFound's message prepares it.
                        if (sourceUrl != null){
                            prepareSource();
                        }
                        break;
                    // Rebuilds the player if it was released, reports the start with
                    // resumePosition, and sends the duration and current position. It then
                    // restarts the one-second timer and starts the player, with full volume after
                    // a focus request when audible and muted otherwise.
                    case 1:
                        if (player == null) {
                            initPlayer();
                        }
                        StatisticsCenter.getInstance().reportLegoClick(this, UserManager.getInstance().getUserId(), resumePosition);
                        notifyDuration(player.getDuration());
                        notifyProgress(player.getDuration(), player.getCurrentPosition());
                        // Stopping first keeps a single timer even if this state is entered again.
                        stopProgressTimer();
                        startProgressTimer();
                        player.start();
                        if (audible) {
                            enableAudio();
                        } else {
                            player.setVolume(0, 0);
                        }
                        break;
                    case 3:
                        if (player != null) {
                            player.pause();
                        }
                        break;
                    // Teardown, which empties the container so the next prepare adds the
                    // TextureView again, followed by the end report.
                    case 4:
                        stopProgressTimer();
                        releasePlayer();
                        container.removeAllViews();
                        prepared = false;
                        StatisticsCenter.getInstance().reportLegoClickEnd(this);
                        break;
                    default:
                        break;
                }

                return true;
            }

            // Same cleanup as state 4 but without the statistics end report.
            @Override
            public void onReset() {
                releasePlayer();
                stopProgressTimer();

                container.removeAllViews();
                prepared = false;

            }
        });
        return planner;
    }


    /**
     * The task runs on the Timer's own thread, so listeners get onProgress there, once at once and
     * then every 1000 ms; any exception from the player cancels the timer.
     */
    public void startProgressTimer(){
        progressTimer = new Timer();
        TimerTask timerTask = new TimerTask() {

            @Override
            public void run() {
                if (player == null) {
                    return;
                }
                try{
                    notifyPosition(player.getDuration(), player.getCurrentPosition());
                }catch (Exception e){
                    progressTimer.cancel();
                }

            }

        };
        progressTimer.schedule(timerTask, 0, 1000);
    }

    public void stopProgressTimer(){
        if(progressTimer != null){
            progressTimer.cancel();
        }

    }

    /**
     * Needs sourceUrl; state 0 and the onFound message check for it before calling.
     */
    private void prepareSource(){
        MediaManager.logVideo("real ready for prepare " + dataSource);
        prepared = false;
        if (player == null) {
            initPlayer();
        }

        try {
            Uri uri = Uri.parse(sourceUrl);
            Map<String, String> headers = new HashMap<>();
            // The Range header asks for the whole body starting at byte 0; if setDataSource
            // rejects the call with headers, a plain call is tried, and if that also fails the
            // player is released.
            headers.put("range", "bytes=0-");
            try{
                player.setDataSource(getContext(), uri, headers);
            }catch (Exception e){
                // retry without the range header
                try {
                    player.setDataSource(getContext(), uri);
                } catch (Exception e1) {
                    Logger2.log("video ++ setDataSource failed url " + dataSource + "  v " + sourceUrl + " " + e1);
                    releasePlayer();
                    return;
                }
            }
        } catch (IllegalStateException e) {
        }

        // Attaching the TextureView lets its surface be created, which fires
        // onSurfaceTextureAvailable and starts preparation; a view still held by another parent is
        // removed from it first, since a view can have only one parent.
        if(container.indexOfChild(textureView) == -1){
            if (textureView.getParent() != null) {
                ((ViewGroup) textureView.getParent()).removeView(textureView);
            }
            container.addView(textureView);
        }
    }

    /**
     * Binds the new surface to the player and starts asynchronous preparation. If the player was
     * released, a new one is built but not prepared here.
     */
    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surfaceTexture, int i, int i1) {
        surface = new Surface(surfaceTexture);

        if(player == null){
            initPlayer();
            return;
        }
        player.setSurface(surface);
        try {
            player.prepareAsync();
        } catch (IllegalStateException e) {
        }
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surfaceTexture, int i, int i1) {
        Logger2.log("surface +++ SurfaceTextureSizeChanged " + i + ", " + i1);
    }

    /**
     * While MediaManager reports playback, returning false keeps the SurfaceTexture and the player
     * alive; otherwise the player is torn down, and returning true lets the TextureView release
     * the texture.
     */
    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surfaceTexture) {
        if(MediaManager.getInstance().isPlaying()){
            return false;
        }

        surface = null;
        try {
            if (player != null) {
                player.stop();
                player.reset();
                player.release();
                player = null;
            }
        } catch (IllegalStateException e) {
        }
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surfaceTexture) {

    }


    /**
     * Only a result whose key equals dataSource counts; the first image and video URLs are kept
     * until the next setDataSource clears them.
     */
    @Override
    public void onFound(String data, PendingMedia pendingMedia) {

        if (dataSource != null && dataSource.equals(data)) {
            if (sourceName ==null) {
                sourceName = pendingMedia.imageUrl;
            }
            if (sourceUrl == null) {
                sourceUrl = pendingMedia.videoUrl;
            }
            MediaManager.logVideo("video media +++ onfind " + dataSource + " data : " + pendingMedia.toString());
            // The prepare is posted as a message, so prepareSource runs from messageHandler and
            // not inside the caller of onFound.
            messageHandler.sendMessage(Message.obtain());
            if (externalListeners != null) {
                for (MediaCallback cbk : externalListeners) {
                    cbk.onFound(data, pendingMedia);
                }
            }
        }
    }

    private PostHandler messageHandler = new PostHandler(new BaseTask() {
        @Override
        public void execute() {
            // Runs the prepare that state 0 left waiting for the URL.
            if (prepared && sourceUrl != null) {
                prepareSource();
            }
        }
    });
    /**
     * The key that onFound results are matched against; the player is never given this value.
     */
    public String dataSource;
    String sourceName;
    String sourceUrl;

    String title;
    /**
     * Read when state 1 starts: true requests audio focus and full volume, false mutes the player.
     */
    public boolean audible;

    FrameLayout container;

    public void setTitle(String title) {
        this.title = title;
    }

    public String getTitle() {

        return title;
    }

    /**
     * Fits the whole frame inside the view with its aspect ratio kept and centred. preScale undoes
     * the stretch to view size, preTranslate centres the frame at its native size, and postScale
     * applies the smaller view/video ratio about the centre. Example: view 1000x500, video 500x500
     * gives scaleX 2 and scaleY 1; the frame becomes 500x500, is shifted by 250 and scaled by 1,
     * which leaves bars on both sides.
     */
    private void updateTransform() {
        float scaleX = getWidth() / videoWidth;
        float scaleY = getHeight() / videoHeight;
        Matrix matrix = new Matrix();

        matrix.preTranslate((getWidth() - videoWidth) / 2, (getHeight() - videoHeight) / 2);
        matrix.preScale(videoWidth / getWidth(), videoHeight / getHeight());

        if (scaleX >= scaleY) {
            matrix.postScale(scaleY, scaleY, getWidth() / 2, getHeight() / 2);
        } else {
            matrix.postScale(scaleX, scaleX, getWidth() / 2, getHeight() / 2);
        }

        textureView.setTransform(matrix);
        postInvalidate();
    }

    /**
     * Sends the timer's periodic readings to listeners' onProgress.
     */
    private void notifyPosition(int duration, int progress) {
        for (PlaybackListener l : playbackListeners) {
            l.onProgress(duration, progress);
        }
    }

    /**
     * Sends the single reading taken when playback starts to listeners' onPosition.
     */
    private void notifyProgress(int duration, int progress) {
        for (PlaybackListener l : playbackListeners) {
            l.onPosition(duration, progress);
        }
    }

    public void notifyDuration(int duration) {
        for (PlaybackListener l : playbackListeners) {
            l.onDuration(duration);
        }
    }

    public void notifyReset() {
        for (PlaybackListener l : playbackListeners) {
            l.onReset();
        }
    }

    private void notifyState(int state) {
        for (PlaybackListener l : playbackListeners) {
            l.onState(state);
        }
    }

    /**
     * Requests transient focus on the music stream with audioFocusListener, then sets full volume
     * if a player exists; the result of the request is not checked.
     */
    public void enableAudio(){
        AudioManager audioManager = (AudioManager) this.getContext().getSystemService(Context.AUDIO_SERVICE);
        audioManager.requestAudioFocus(this.audioFocusListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
        if(player != null){
            player.setVolume(1,1);
        }

    }

    /**
     * The TextureView is created here, but only prepareSource adds it to the container.
     */
    protected VideoPlayerView(Context context) {
        super(context);
        container = new FrameLayout(context);
        addView(container);
        textureView = new TextureView(context);
        textureView.setSurfaceTextureListener(this);
    }

}
