package cn.fenbedex.talkmoment;

import android.app.Activity;

import cn.fenbedex.corelib.core.Bootstrap;
import cn.fenbedex.corelib.core.ContextRegistry;

/**
 * The main activity's start-up of the core library: context holder, task engine, preferences and
 * settings, all undone by Bootstrap.release() when the activity finishes.
 */
public class AppSetup {

    public static void initialize2(Activity activity, boolean debug) {
        Bootstrap.init(activity.getPackageName(), activity, PreferenceFactory.getProvider(),
                new AppSettings.Config(activity.getApplicationContext(), debug), debug);
        ContextRegistry.register(activity);
    }
}
