package cn.fenbedex.talkmoment.framework.media;

/**
 * One state of PlaybackStateMachine. Each event does nothing unless the state overrides it.
 */
public class PlaybackState {

    public void onPlay() {
    }

    public void onPause() {
    }

    public void onStart() {
    }

    public void onStop() {
    }

    public void onRelease() {
    }
}
