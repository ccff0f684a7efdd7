/*
 * Tells whether a package is installed by asking the package manager for its info.
 */
package cn.fenbedex.corelib.core.utils;

import android.content.Context;
import android.content.pm.PackageManager;

public class AppUtils {

    /**
     * 判断指定包名的应用是否已安装.
     */
    public static boolean isInstalled(Context context, String packageName) {
        try {
            // Flags 0 asks for no extra info; a missing package throws NameNotFoundException,
            // which maps to false.
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
}
