package cn.fenbedex.corelib.core;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

/**
 * 记录已注册的Context，并判断给定的hash是否对应当前Context.
 */
public class ContextRegistry {

    /**
     * Entries are written and removed, but isCurrentContext does not read this map.
     */
    private static Map<Context, Boolean> contextMap = new HashMap<Context, Boolean>();

    public static void register(Context context) {
        contextMap.put(context, true);
    }

    public static void unregister(Context context) {
        contextMap.remove(context);
    }

    /**
     * True only when the given hex string equals appContext's current identity hash. A null
     * appContext gives "0".
     */
    public static boolean isCurrentContext(String hash) {
        return Integer.toHexString(System.identityHashCode(AppContextHolder.appContext)).equals(hash);
    }
}
