/*
 * Supplies device identity and app version data. Reading the device id is asynchronous:
 * requestDeviceId first gets a TelephonyManager through PermissionManager's tag 7
 * (READ_PHONE_STATE) request, caches it in the shared static field, then reads the id and hands it
 * to the caller's callback. The MAC address comes from the wlan0 network interface. The version
 * code and name come from the package manager, which fall back to 0 or a fixed placeholder string
 * when the lookup fails.
 */
package cn.fenbedex.talkmoment;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.telephony.TelephonyManager;

import java.net.NetworkInterface;
import java.util.Collections;

import unnamed.DebugSettings;
import cn.fenbedex.corelib.core.AppContextHolder;
import cn.fenbedex.corelib.core.ResultCallback;
import cn.fenbedex.corelib.core.utils.TextUtils2;

public class DeviceInfo extends AppContextHolder {


    /**
     * Null until a grant arrives, and set back to null on a denial, so the next requestDeviceId
     * goes through the permission request again.
     */
    public static TelephonyManager telephonyManager;

    /**
     * The callback gets the manager on a grant and null on a denial. If PermissionManager has no
     * activity to ask from, it returns without calling the callback.
     */
    public static void requestTelephonyManager(final ResultCallback callback) {
        PermissionManager.getInstance().requestPermission(7, new PermissionManager.PermissionCallback() {
            @Override
            public void onGranted() {
                telephonyManager = (TelephonyManager)appContext.getSystemService(Context.TELEPHONY_SERVICE);
                callback.onResult(telephonyManager);
            }

            @Override
            public void onDenied() {
                telephonyManager = null;
                callback.onResult(telephonyManager);
            }
        });
    }

    /**
     * With no cached manager, the result arrives only after the permission answer, possibly from
     * the system dialog. The id passed on is null when permission was denied, and deliverResult
     * ignores a null callback.
     */
    public static void requestDeviceId(final ResultCallback callback) {

        if (telephonyManager == null) {
            requestTelephonyManager(new ResultCallback<TelephonyManager>() {
                @Override
                public void onResult(TelephonyManager data) {
                    deliverResult(callback, readDeviceId(data));
                }
            });
        } else {
            deliverResult(callback, readDeviceId(telephonyManager));
        }

    }

    /**
     * A null manager, meaning the permission was denied, yields a null id.
     */
    private static String readDeviceId(TelephonyManager manager) {

        if (manager == null) {
            return null;
        }

        String deviceId = manager.getDeviceId();

        // Fall back to the second slot when the first one gives no full id
        if (TextUtils2.isEmpty(deviceId) || deviceId.length() < 15) {
            // getDeviceId(int) exists only from API 23. Below that level, an empty or short first
            // id is returned unchanged; for example, a 14-character id on API 22 comes back as it
            // is.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                deviceId = manager.getDeviceId(1);
            }
        }

        return deviceId;
    }


    /**
     * The Wi-Fi interface's hardware address as "aa:bb:cc:dd:ee:ff", or "" when there is none.
     */
    public static String getMacAddress() {
        try {
            // Only the interface named wlan0, compared without regard to case, is used. The first
            // match ends the search, returning "" when it has no hardware address.
            for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (!"wlan0".equalsIgnoreCase(networkInterface.getName())) {
                    continue;
                }
                byte[] address = networkInterface.getHardwareAddress();
                if (address == null) {
                    return "";
                }
                StringBuilder builder = new StringBuilder();
                for (byte b : address) {
                    if (builder.length() > 0) {
                        builder.append(':');
                    }
                    // Each byte becomes two lowercase hex digits. A negative byte prints as its
                    // unsigned value, so -1 gives ff.
                    builder.append(String.format("%02x", b));
                }
                return builder.toString();
            }
        } catch (Exception e) {
        }
        // Reached both when no wlan0 interface exists and when listing the interfaces throws,
        // because the catch above swallows every exception.
        return "";
    }

    public static String getDeviceInfo(){
        return DebugSettings.getInstance().getDeviceInfo(appContext);
    }

    private static void deliverResult(ResultCallback callback, String data) {
        if (callback == null) {
            return;
        }

        callback.onResult(data);
    }

    public static int getVersionCode() {

        return readVersionCode(WaApplication.appContext);

    }

    /**
     * Returns 0 when the package is not found. Unlike readVersionName, this method does not check
     * for a null context.
     */
    public static int readVersionCode(Context context) {

        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        return 0;
    }

    public static String getVersionName() {
        return readVersionName(appContext);
    }

    /**
     * Returns the same placeholder, which starts with a space, for a null context, a null package
     * manager or a missing package.
     */
    public static String readVersionName(Context context) {

        if (context == null || context.getPackageManager() == null) {
            return " 不知道什么版本";
        }

        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        return " 不知道什么版本";
    }

}
