/*
 * Reads device identifiers and network details. The Build getters return static fields directly,
 * and two getters read secure settings by name. The Wi-Fi and telephony getters go through their
 * system service, guarding against a missing service and a SecurityException.
 */
package cn.fenbedex.corelib.core.utils;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;

/**
 * 设备信息. Values that need a permission the app lacks come back null.
 */
public class DeviceInfo {

    public static String getBrand() {
        return Build.BRAND;
    }

    public static String getModel() {
        return Build.MODEL;
    }

    public static String getSerial() {
        return Build.SERIAL;
    }

    public static String getAndroidId(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    public static String getBluetoothAddress(Context context) {
        // Settings.Secure.getString returns null when no setting with this name exists.
        return Settings.Secure.getString(context.getContentResolver(), "bluetooth_address");
    }

    private static WifiInfo getConnectionInfo(Context context) {
        // The Wi-Fi service is looked up on the application context rather than on the context
        // passed in.
        WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        if (wifiManager == null) {
            return null;
        }
        try {
            return wifiManager.getConnectionInfo();
        } catch (SecurityException e) {
            return null;
        }
    }

    public static String getWifiInfo(Context context) {
        WifiInfo info = getConnectionInfo(context);
        // Returns the whole text form of WifiInfo, not a single field.
        return info == null ? null : info.toString();
    }

    public static String getWifiSsid(Context context) {
        WifiInfo info = getConnectionInfo(context);
        return info == null ? null : info.getSSID();
    }

    public static String getDeviceId(Context context) {
        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager == null) {
            return null;
        }
        try {
            // getDeviceId and getLine1Number can return null themselves, for example when the
            // value is unavailable, so a null result does not always mean a missing permission.
            return telephonyManager.getDeviceId();
        } catch (SecurityException e) {
            return null;
        }
    }

    public static String getPhoneNumber(Context context) {
        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager == null) {
            return null;
        }
        try {
            return telephonyManager.getLine1Number();
        } catch (SecurityException e) {
            return null;
        }
    }
}
