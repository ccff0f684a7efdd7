/*
 * Receives start and stop notifications from MediaManager and its panel callback.
 */
package cn.fenbedex.talkmoment.framework.media;

public interface PlaybackListener {
    void onStart();
    void onStop();
}
