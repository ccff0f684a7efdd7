package cn.fenbedex.corelib.core.utils;

import android.content.Context;
import android.content.pm.ApplicationInfo;

public class BuildUtil {

    /**
     * True when the app is built debuggable (android:debuggable).
     */
    public static boolean isDebug(Context context) {
        return (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }
}
