package unnamed;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

/**
 * One request of ResourceLoader: the profile behind a key, from the cache or the server.
 * Of the requests made under one tag only the latest is answered.
 */
public class LoadTask {
    private static final String USER_BOT_PREFIX = "userbot_";
    private static final Map<String, UserProfile> cache = new HashMap<>();
    private static final Map<String, LoadTask> latestByTag = new HashMap<>();

    private final String key;
    private boolean useCache = true;

    /** Hears the answer of a LoadTask. */
    public abstract static class Listener {
        public void onStart() {
        }

        public abstract void onLoaded(String key, UserProfile resource);

        public void onFailed() {
        }

        /** Requests under the same tag replace each other. */
        public abstract String getTag();
    }

    LoadTask(String key) {
        this.key = key;
    }

    /** Whether a profile loaded earlier may answer the request. */
    public LoadTask useCache(boolean useCache) {
        this.useCache = useCache;
        return this;
    }

    public void start(final Listener listener) {
        final String tag = listener.getTag();
        synchronized (latestByTag) {
            latestByTag.put(tag, this);
        }
        listener.onStart();
        if (useCache) {
            UserProfile cached;
            synchronized (cache) {
                cached = cache.get(key);
            }
            if (cached != null) {
                listener.onLoaded(key, cached);
                return;
            }
        }
        ApiClient.get(urlOf(key), new ApiClient.ResultCallback() {
            @Override
            public void onResult(Exception exception, String response) {
                synchronized (latestByTag) {
                    if (latestByTag.get(tag) != LoadTask.this) {
                        return;
                    }
                    latestByTag.remove(tag);
                }
                JSONObject result = exception == null ? ClickGuard.parseObject(response) : null;
                if (result == null) {
                    listener.onFailed();
                    return;
                }
                UserProfile profile = new UserProfile();
                try {
                    profile.fromJson(result);
                } catch (Exception e) {
                    listener.onFailed();
                    return;
                }
                synchronized (cache) {
                    cache.put(key, profile);
                }
                listener.onLoaded(key, profile);
            }
        });
    }

    /** "userbot_<uid>" names a user by id; any other key is a bot's name. */
    private static String urlOf(String key) {
        if (key.startsWith(USER_BOT_PREFIX)) {
            return "https://chatbot.api.example/user/app/get/user/by/uid?uid=" + key.substring(USER_BOT_PREFIX.length());
        }
        return "https://chatbot.api.example/user/app/get/user/by/name?name=" + android.net.Uri.encode(key);
    }
}
