package unnamed;

import com.bumptech.glide.Glide;

import cn.fenbedex.corelib.core.AppContextHolder;

/**
 * The in-memory caches of the app, dropped when the main activity finishes.
 */
public class AppCache {
    private static AppCache instance;

    public static synchronized AppCache getInstance() {
        if (instance == null) {
            instance = new AppCache();
        }
        return instance;
    }

    /** Frees the decoded images held in memory. */
    public void clear() {
        if (AppContextHolder.appContext != null) {
            Glide.get(AppContextHolder.appContext).clearMemory();
        }
    }
}
