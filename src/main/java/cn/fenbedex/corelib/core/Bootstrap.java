package cn.fenbedex.corelib.core;

import android.app.Activity;

import cn.fenbedex.corelib.core.utils.DeviceCapability;
import cn.fenbedex.talkmoment.AppSettings;
import unnamed.ConfigItem;
import unnamed.ModuleConfig;
import unnamed.PrefProvider;

public class Bootstrap {

    public static void init(String packageName, Activity activity, PrefProvider prefProvider, AppSettings.Config config, boolean debugEnabled) {
        // Runs first because BaseTask records appContext's identity hash when constructed. A task
        // built before this sees null, whose hash is 0.
        AppContextHolder.init(packageName, activity);
        DeviceCapability.init(activity);

        TaskEngine.getInstance().start();
        ConfigItem.setPrefProvider(prefProvider);
        AppSettings.init(config);

        ModuleConfig.init(config);
        // Set last, so Logger2 keeps its previous state during the earlier steps.
        DebugSwitch.setDebugEnabled(debugEnabled);

    }
    /**
     * The pref provider is cleared before the task engine is shut down.
     */
    public static void release() {
        ConfigItem.clearPrefProvider();
        TaskEngine.shutdown();
    }
}
