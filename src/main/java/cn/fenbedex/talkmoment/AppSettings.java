/*
 * Keeps the user's login state, identity and a few on/off flags as static PreferenceStore fields,
 * alongside the channel and version read once at start-up. init must run before any getter or
 * setter, because every accessor calls a store that init creates, and an unset static field is
 * null. Each getter and setter pair reads or writes one named preference. getUid gives a non-zero
 * uid from DebugSettings priority over the stored one.
 */
package cn.fenbedex.talkmoment;

import android.content.Context;

import unnamed.DebugSettings;
import unnamed.PreferenceStore;

import zmcn.fenbedex.zm.R;

public class AppSettings {

    private static PreferenceStore uidPref;
    private static PreferenceStore loginPref;
    private static PreferenceStore reportPref;
    private static PreferenceStore fluxPref;
    private static PreferenceStore danmuPref;
    private static PreferenceStore tokenPref;
    private static PreferenceStore avatarPref;
    /**
     * Public and mutable; init assigns these three fields, and they are the values other code
     * reads.
     */
    public static String channel;
    public static int versionCode;
    public static String versionName;

    /**
     * What the start-up hands to the settings and to the modules (ModuleConfig): the application
     * context, the channel and the version.
     */
    public static class Config {
        public Context context;
        public String channel;
        public int versionCode;
        public String versionName;
    }

    /**
     * Only the context is passed on. The Config's channel and version fields go unused here,
     * because init(Context) derives those values itself.
     */
    public static void init(Config config) {
        init(config.context);
    }

    /**
     * Calling this again replaces every store and re-reads the channel and version. The channel
     * comes from the R.string.channel resource. The version code and name come from DeviceInfo,
     * which yields 0 and a fixed placeholder string when the package lookup fails.
     */
    public static void init(Context context) {
        uidPref = new PreferenceStore(context, "application_sp_uid", 1, 0);
        loginPref = new PreferenceStore(context, "application_sp_islogin", 3, false);

        reportPref = new PreferenceStore(context, "application_did_report_info", 3, false);
        fluxPref = new PreferenceStore(context, "application_is_flux", 3, false);
        danmuPref = new PreferenceStore(context, "application_is_danmu_on", 3, true);

        tokenPref = new PreferenceStore(context, "application_user_token", 0, "");
        avatarPref = new PreferenceStore(context, "application_user_avatar", 0, "");
        channel = context.getResources().getString(R.string.channel);
        versionCode = DeviceInfo.readVersionCode(context);
        versionName = DeviceInfo.readVersionName(context);
    }

    public static void setUid(int value) {
        uidPref.saveValue(value);
    }

    /**
     * A debug uid of 0 means no override. For example, a debug uid of 42 returns 42, whatever
     * setUid last saved.
     */
    public static int getUid() {
        int debugUid = DebugSettings.getInstance().getDebugUid();

        if (debugUid != 0) {
            return debugUid;
        }

        return uidPref.getInt();
    }

    public static boolean isLoggedIn() {
        return loginPref.getBoolean();
    }

    public static void setLoggedIn(boolean value) {
        loginPref.saveValue(value);
    }

    public static boolean isReported() {
        return reportPref.getBoolean();
    }

    public static void setReported(boolean value) {
        reportPref.saveValue(value);
    }

    public static boolean isFlux() {
        return fluxPref.getBoolean();
    }

    public static void setFlux(boolean value) {
        fluxPref.saveValue(value);
    }

    public static boolean isDanmuOn() {
        return danmuPref.getBoolean();
    }

    public static void setDanmuOn(boolean value) {
        danmuPref.saveValue(value);
    }

    public static void setToken(String token) {
        tokenPref.saveValue(token);
    }

    public static String getToken() {
        return tokenPref.getString();
    }

    public static void setAvatar(String avatar) {
        avatarPref.saveValue(avatar);
    }

    public static String getAvatar() {
        return avatarPref.getString();
    }
}
