package unnamed;

import cn.fenbedex.talkmoment.AppSettings;

/**
 * Hands the app's channel and version, read by AppSettings.init, to the modules that use them.
 */
public class ModuleConfig {

    public static void init(AppSettings.Config config) {
        if (AppSettings.channel != null) {
            ChatbotUrls.setChannel(AppSettings.channel);
        }
        ChatbotUrls.setVersionCode(AppSettings.versionCode);
        if (AppSettings.versionName != null) {
            ChatbotUrls.setGroupId(AppSettings.versionName);
        }
    }
}
