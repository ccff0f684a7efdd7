package unnamed;

import android.view.Surface;

/**
 * The media backend a player drives. dataSource is the media to open; dataSourceArgs are the
 * player's sources: [0] the media, [1] an optional Boolean looping flag, [2] optional request
 * headers.
 */
public abstract class MediaEngine {
    public Object dataSource;
    public Object[] dataSourceArgs;

    public abstract void start();

    public abstract void prepare();

    public abstract void pause();

    public abstract void seekTo(long time);

    public abstract void release();

    public abstract long getCurrentPosition();

    public abstract long getDuration();

    public abstract void setSurface(Surface surface);

    public abstract void setVolume(float leftVolume, float rightVolume);
}
