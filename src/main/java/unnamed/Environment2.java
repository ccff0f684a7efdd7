package unnamed;

import android.content.pm.ActivityInfo;

/**
 * State shared by all players.
 */
public class Environment2 {
    /**
     * The screen orientation a player asks of its activity while it is fullscreen.
     */
    public static int fullscreenOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR;

    public static void setMediaInterface(MediaEngine engine) {
        PlayerController.getInstance().mediaEngine = engine;
    }

    /**
     * Pauses the current player if it is playing, e.g. when the activity goes to the background.
     */
    public static void pauseAll() {
        BasePlayer player = PlayerManager.getCurrentPlayer();
        if (player != null && player.state == BasePlayer.STATE_PLAYING) {
            player.pausePlayback();
        }
    }

    /**
     * A back press first takes the current player out of fullscreen: true when it did.
     */
    public static boolean handleBack() {
        BasePlayer player = PlayerManager.getCurrentPlayer();
        if (player != null && player.screenMode == BasePlayer.SCREEN_FULLSCREEN) {
            player.exitFullscreen();
            return true;
        }
        return false;
    }
}
