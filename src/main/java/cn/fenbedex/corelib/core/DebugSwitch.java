package cn.fenbedex.corelib.core;

public final class DebugSwitch {

    public static boolean debugEnabled;

    /**
     * Use this setter rather than the field so the flag and Logger2 stay in step.
     */
    public static void setDebugEnabled(boolean debugEnabled) {
        DebugSwitch.debugEnabled = debugEnabled;
        Logger2.setEnabled(debugEnabled);
    }

}
