package cn.fenbedex.talkmoment;

import android.app.Application;
import android.content.Context;

import cn.fenbedex.corelib.core.AppContextHolder;
import cn.fenbedex.talkmoment.framework.push.PushServiceHelper;
import unnamed.UiUtils;

/**
 * The app's Application: holds the application context for the code that has no Activity at
 * hand, and does the start-up work that must precede the first Activity (settings, database, the push services).
 */
public class WaApplication extends Application {
    public static Context appContext;
    private static WaApplication instance;

    public static WaApplication getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        appContext = getApplicationContext();
        AppContextHolder.setApplication(this);

        UiUtils.init(this);
        StoragePaths.init(this);
        AppSettings.init(this);
        TalkDatabase.init(this);

        PushServiceHelper.startPushServices(this);
    }
}
