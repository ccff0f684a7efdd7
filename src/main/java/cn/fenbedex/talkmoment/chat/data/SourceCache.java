package cn.fenbedex.talkmoment.chat.data;

import java.util.HashMap;

/**
 * News source avatars by source name, kept for the life of the process.
 */
public class SourceCache {
    private static SourceCache instance;
    private HashMap<String, String> avatars = new HashMap<>();

    public static synchronized SourceCache getInstance() {
        if (instance == null) {
            instance = new SourceCache();
        }
        return instance;
    }

    public void put(String sourceName, String avatarUrl) {
        avatars.put(sourceName, avatarUrl);
    }
}
