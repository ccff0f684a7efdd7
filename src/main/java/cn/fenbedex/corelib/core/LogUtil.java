package cn.fenbedex.corelib.core;

/**
 * Short form of Logger2 for untagged messages.
 */
public class LogUtil {

    public static void log(String msg) {
        Logger2.log(msg);
    }

    public static void info(String msg) {
        Logger2.info(msg);
    }
}
