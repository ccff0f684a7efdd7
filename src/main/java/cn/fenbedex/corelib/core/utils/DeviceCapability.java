/*
 * Classifies the device once: init reads total memory and processor count into a static flag,
 * which isHighEndDevice then returns.
 */
package cn.fenbedex.corelib.core.utils;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Build;

/**
 * 设备能力: decided once at init from the device's memory and processor count.
 */
public class DeviceCapability {

    /**
     * 2 GiB in bytes; the long literal keeps the product from overflowing int.
     */
    private static final long HIGH_END_MEMORY = 2L * 1024 * 1024 * 1024;

    /**
     * False until init runs, and it stays false if init is never called.
     */
    private static boolean highEndDevice;

    public static void init(Context context) {
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        long totalMemory = 0;
        if (activityManager != null) {
            ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
            activityManager.getMemoryInfo(memoryInfo);
            totalMemory = memoryInfo.totalMem;
        }
        // Needs at least 2 GiB and at least 4 cores; without an ActivityManager the memory stays
        // 0, so the device never counts as high-end.
        highEndDevice = totalMemory >= HIGH_END_MEMORY && Runtime.getRuntime().availableProcessors() >= 4;
    }

    public static boolean isHighEndDevice() {
        return highEndDevice;
    }

    /**
     * WebView.evaluateJavascript exists from API 19.
     */
    public static boolean supportsEvaluateJavascript() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT;
    }
}
