package cn.fenbedex.corelib.core;

import android.app.Activity;
import android.app.Application;
import android.content.Context;

public class AppContextHolder {
    public static Application application;
    public static Context appContext;
    public static Activity activity;
    protected static String packageName;
    private static int activityHash;

    public static void setApplication(Application application) {
        AppContextHolder.application = application;
    }

    /**
     * The activity doubles as appContext, and its hashCode is recorded so clearActivity can later
     * tell whether it is still the current one.
     */
    public static void init(String packageName, Activity activity) {
        AppContextHolder.packageName = packageName;
        AppContextHolder.activity = activity;
        appContext = activity;
        activityHash = appContext.hashCode();
    }

    /**
     * Does nothing when appContext is already null or its hashCode differs from the one recorded
     * at init. Application stays set.
     */
    public static void clearActivity() {
        if (!isActivityCurrent())
            return;
        appContext = null;
        activity = null;
    }

    private static boolean isActivityCurrent() {
        return appContext != null && appContext.hashCode() == activityHash;
    }
}
