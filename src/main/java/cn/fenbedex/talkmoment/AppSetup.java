package cn.fenbedex.talkmoment;

import android.app.Activity;

import cn.fenbedex.corelib.core.Bootstrap;
import cn.fenbedex.corelib.core.ContextRegistry;

import unnamed.MediaUploader;
import zmcn.fenbedex.zm.R;

/**
 * The main activity's start-up of the core library: context holder, task engine, preferences and
 * settings, all undone by Bootstrap.release() when the activity finishes.
 */
public class AppSetup {

    public static void initialize(Activity activity, boolean debug) {
        AppSettings.Config config = new AppSettings.Config();
        config.context = activity.getApplicationContext();
        config.channel = activity.getResources().getString(R.string.channel);
        config.versionCode = DeviceInfo.getVersionCode();
        config.versionName = DeviceInfo.getVersionName();
        Bootstrap.init(activity.getPackageName(), activity, PreferenceFactory.getProvider(), config, debug);
        ContextRegistry.register(activity);
        // finish() resets the uploader, which cancels uploads until they are resumed
        MediaUploader.getInstance().resume();
    }
}
