/*
 * Process-wide holder for playback controllers, one current player and its listener, created
 * lazily through a nested holder class. Callers register and remove controllers. release() resets
 * every registered controller, empties the list, detaches the current player's policy and tells
 * the listener to stop before clearing the references. startPlayer forwards to the current player
 * when one is set, and the panel callback turns a shown panel into a listener start.
 */
package cn.fenbedex.talkmoment.framework.media;

import android.view.TextureView;

import java.util.ArrayList;

import cn.fenbedex.corelib.core.Logger2;
import unnamed.SlidePanel;

public class MediaManager {
    private TextureView view;
    private PlaybackListener listener;
    private PlaybackStateMachine player;
    private boolean playing = false;
    private ArrayList<PlaybackStateMachine> controllers = new ArrayList<>();

    public void addController(PlaybackStateMachine controller) {
        controllers.add(controller);
    }

    public void removeController(PlaybackStateMachine controller) {
        controllers.remove(controller);
    }

    /**
     * The JVM initializes this holder on the first getInstance call, so the instance is built once
     * and only when first needed.
     */
    private static final class InstanceHolder {
        static final MediaManager INSTANCE = new MediaManager();
    }

    public static MediaManager getInstance() {
        return InstanceHolder.INSTANCE;
    }

    public static void release() {
        if (getInstance() == null) {
            return;
        }

        getInstance().releaseAll();
    }

    public boolean isPlaying() {
        return playing;
    }


    private MediaManager() {
    }

    private VideoPlayerView pendingCallback;



    private void releaseAll() {
        for (PlaybackStateMachine stateMachine : controllers) {
            stateMachine.reset();
        }
        controllers.clear();
        // A null policy makes every policy-guarded transition in PlaybackStateMachine refuse, so
        // later calls on this player leave its state unchanged.
        if (player != null) {
            player.setPolicy(null);
        }
        if (listener != null) {
            listener.onStop();
            listener = null;
        }

        player = null;
        this.pendingCallback = null;
        view = null;
    }

    public void startPlayer() {
        if (player == null) {
            return;
        }

        player.start();
    }

    public static void logVideo(String msg) {
        Logger2.log("dev_video_tag", msg);
    }

    private static class PanelShownCallback implements SlidePanel.Callback {
        PlaybackListener listener;

        PanelShownCallback() {
        }

        @Override
        public void onDragStart() {
        }

        @Override
        public void onShown() {
            // A shown panel is forwarded as a start, but only while a listener is attached.
            if (this.listener != null) {
                this.listener.onStart();
            }

        }

        @Override
        public void onHidden() {
        }
    }
}
