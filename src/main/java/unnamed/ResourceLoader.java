package unnamed;

import android.content.Context;

/**
 * Loads the profiles of users and chat bots by key, see LoadTask.
 */
public class ResourceLoader {

    private ResourceLoader() {
    }

    public static ResourceLoader with(Context context) {
        return new ResourceLoader();
    }

    public LoadTask load(String key) {
        return new LoadTask(key);
    }
}
