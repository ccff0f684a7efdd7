package unnamed;

import cn.fenbedex.talkmoment.AppSettings;

/**
 * Hands the host app's settings to the modules that use them.
 */
public class ModuleConfig {

    public static void init(AppSettings.Config config) {
        if (config == null) {
            return;
        }
        if (config.channel != null) {
            ChatbotUrls.setChannel(config.channel);
        }
        ChatbotUrls.setVersionCode(config.versionCode);
        if (config.versionName != null) {
            ChatbotUrls.setGroupId(config.versionName);
        }
    }
}
