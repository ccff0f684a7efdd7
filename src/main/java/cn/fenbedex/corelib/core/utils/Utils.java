package cn.fenbedex.corelib.core.utils;

import android.content.Context;
import android.content.pm.PackageManager;

import cn.fenbedex.corelib.core.AppContextHolder;

public class Utils {

    /**
     * True when the app with this package name is installed and enabled on the device.
     */
    public static boolean isEnabled(String packageName) {
        Context context = AppContextHolder.application != null ? AppContextHolder.application : AppContextHolder.appContext;
        if (context == null) {
            return false;
        }
        try {
            return context.getPackageManager().getApplicationInfo(packageName, 0).enabled;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
}
