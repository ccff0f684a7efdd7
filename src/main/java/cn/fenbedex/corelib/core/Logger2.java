/*
 * Wraps android.util.Log behind static methods that write at debug, info or error level, gated by
 * one process-wide enabled flag. The untagged overloads use TAG. log, logWithTag, debug, logError
 * and logException only forward to the tagged log or error methods, so debug output is written
 * with Log.d. errorUntagged is the one path that ignores the flag.
 */
package cn.fenbedex.corelib.core;

import android.util.Log;

/**
 * 调试日志. Writes to android.util.Log only while enabled (see DebugSwitch.setDebugEnabled).
 */
public class Logger2 {

    private static final String TAG = "Logger2";

    /**
     * Shared by every gated method; it is false until setEnabled(true) is called, so nothing is
     * logged by default.
     */
    private static boolean enabled;

    public static void setEnabled(boolean enabled) {
        Logger2.enabled = enabled;
    }

    public static void log(String msg) {
        log(TAG, msg);
    }

    public static void log(String tag, String msg) {
        if (enabled) {
            // String.valueOf writes a null msg as the text "null".
            Log.d(tag, String.valueOf(msg));
        }
    }

    public static void logWithTag(String tag, String msg) {
        log(tag, msg);
    }

    public static void debug(String msg) {
        debug(TAG, msg);
    }

    public static void debug(String tag, String msg) {
        log(tag, msg);
    }

    public static void info(String msg) {
        info(TAG, msg);
    }

    public static void info(String tag, String msg) {
        if (enabled) {
            Log.i(tag, String.valueOf(msg));
        }
    }

    public static void error(String msg) {
        error(TAG, msg);
    }

    public static void error(String tag, String msg) {
        if (enabled) {
            Log.e(tag, String.valueOf(msg));
        }
    }

    public static void error(Throwable throwable) {
        if (enabled) {
            // The throwable is passed as well, so Log.e writes its stack trace after its toString
            // text.
            Log.e(TAG, String.valueOf(throwable), throwable);
        }
    }

    /**
     * Errors logged here are written even while logging is disabled.
     */
    public static void errorUntagged(String msg) {
        Log.e(TAG, String.valueOf(msg));
    }

    public static void logError(String msg) {
        error(msg);
    }

    public static void logException(Throwable throwable) {
        error(throwable);
    }
}
