/*
 * Keeps one media engine and one rendering surface for all players. prepare hands the engine a
 * data source and the current Surface, and attachTexture and detachTexture move the TextureView
 * between containers. The SurfaceTextureListener callbacks keep the first SurfaceTexture in
 * savedSurface, so a TextureView created later reuses it. mediaOpen links the two sides: while
 * media is open, detaching keeps the Surface alive for the next view.
 */
package unnamed;

import android.graphics.SurfaceTexture;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.Surface;
import android.view.TextureView;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * Holds the media engine (mediaEngine, set by Environment2.setMediaInterface) and the one TextureView
 * it renders to. The TextureView keeps its SurfaceTexture while it moves between windows, e.g.
 * into and out of fullscreen.
 */
public class PlayerController implements TextureView.SurfaceTextureListener {
    private static PlayerController instance;

    /**
     * Has to be set before prepare, seekTo or stopAll reach it, since they call it without a null
     * check.
     */
    public MediaEngine mediaEngine;
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * prepare resets both to 0, and fitTexture does nothing while either is 0 or less.
     */
    public int currentVideoWidth;
    public int currentVideoHeight;

    private TextureView textureView;
    private SurfaceTexture savedSurface;
    private Surface surface;
    /**
     * True from prepare until stopAll.
     */
    private boolean mediaOpen;

    public static synchronized PlayerController getInstance() {
        if (instance == null) {
            instance = new PlayerController();
        }
        return instance;
    }

    /**
     * Ignored while no media is open.
     */
    public static void seekTo(long time) {
        PlayerController controller = getInstance();
        if (controller.mediaOpen) {
            controller.mediaEngine.seekTo(time);
        }
    }

    /**
     * Stops and releases whatever media the engine has open.
     */
    public static void stopAll() {
        PlayerController controller = getInstance();
        if (controller.mediaOpen) {
            // The flag is cleared before release, so a later detachTexture is free to release the
            // Surface.
            controller.mediaOpen = false;
            controller.mediaEngine.release();
        }
    }

    boolean isMediaOpen() {
        return mediaOpen;
    }

    void prepare(Object dataSource, Object[] dataSourceArgs) {
        // Releases any media already open, so the engine holds one source at a time.
        stopAll();
        currentVideoWidth = 0;
        currentVideoHeight = 0;
        mediaEngine.dataSource = dataSource;
        mediaEngine.dataSourceArgs = dataSourceArgs;
        mediaEngine.prepare();
        mediaOpen = true;
        // When a texture already exists, the engine gets its Surface now; otherwise
        // onSurfaceTextureAvailable hands it over later.
        if (surface != null) {
            mediaEngine.setSurface(surface);
        }
    }

    /**
     * Puts a new TextureView into container, in place of the one before.
     */
    void attachTexture(ViewGroup container) {
        // Detaching first leaves at most one TextureView in place.
        detachTexture();
        textureView = new TextureView(container.getContext());
        textureView.setSurfaceTextureListener(this);
        container.addView(textureView, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, Gravity.CENTER));
    }

    void detachTexture() {
        if (textureView != null && textureView.getParent() != null) {
            ((ViewGroup) textureView.getParent()).removeView(textureView);
        }
        textureView = null;
        // Surface and texture are released only when no media is open; during playback they are
        // kept for the next TextureView.
        if (surface != null && !mediaOpen) {
            surface.release();
            surface = null;
        }
        if (savedSurface != null && !mediaOpen) {
            savedSurface.release();
            savedSurface = null;
        }
    }

    /**
     * Sizes the TextureView to the video's aspect ratio inside a width x height container.
     */
    void fitTexture(int width, int height) {
        if (textureView == null || currentVideoWidth <= 0 || currentVideoHeight <= 0 || width <= 0 || height <= 0) {
            return;
        }
        ViewGroup.LayoutParams params = textureView.getLayoutParams();
        // Compares aspect ratios by cross-multiplying. Example: a 1920x1080 video in a 1080x1920
        // container gives 3686400 > 1166400, so the width is 1080 and the height is 1080*1080/1920
        // = 607 after integer division.
        if (currentVideoWidth * height > width * currentVideoHeight) {
            params.width = width;
            params.height = width * currentVideoHeight / currentVideoWidth;
        } else {
            // The height fills the container here. Example: a 1080x1920 video in a 1080x1080
            // container gives a width of 1080*1080/1920 = 607 and a height of 1080.
            params.width = height * currentVideoWidth / currentVideoHeight;
            params.height = height;
        }
        textureView.setLayoutParams(params);
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surfaceTexture, int width, int height) {
        if (savedSurface == null) {
            // The first texture is kept and wrapped in the one Surface the engine draws on.
            savedSurface = surfaceTexture;
            surface = new Surface(surfaceTexture);
            if (mediaOpen) {
                mediaEngine.setSurface(surface);
            }
        } else if (textureView != null) {
            // A later TextureView is given the saved texture in place of its new one, so the
            // engine keeps drawing on the same Surface.
            textureView.setSurfaceTexture(savedSurface);
        }
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surfaceTexture, int width, int height) {
    }

    /**
     * false keeps the SurfaceTexture alive for the TextureView's next window.
     */
    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surfaceTexture) {
        // Returning true lets the TextureView release the texture; that happens only once nothing
        // is saved.
        return savedSurface == null;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surfaceTexture) {
    }
}
