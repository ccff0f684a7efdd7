/*
 * Builds the app's PrefStore, naming its file after WaMainActivity's package, and offers that
 * creation through a PrefProvider. Nothing is cached, so each createStore or createPreferences
 * call constructs a new PrefStore for the same name.
 */
package cn.fenbedex.talkmoment;

import cn.fenbedex.corelib.core.AppContextHolder;
import unnamed.PrefProvider;
import unnamed.PrefStore;

public class PreferenceFactory extends AppContextHolder {

    /**
     * The name follows WaMainActivity's package, so moving that class changes the file used.
     * Example: cn.fenbedex.talkmoment becomes cn_fenbedex_talkmoment_sp.
     */
    private static String getPrefsName() {
        return toPrefsName(WaMainActivity.class.getPackage().getName());
    }

    private static String toPrefsName(String pkg){
        return pkg.replace(".", "_") + "_sp";
    }
    /**
     * The returned provider delegates every createStore to createPreferences.
     */
    public static PrefProvider getProvider(){

        return new PrefProvider() {
            @Override
            public PrefStore createStore() {
                return createPreferences();
            }
        };
    }

    public static PrefStore createPreferences(){
        String prefsName = getPrefsName();
        return new PrefStore(prefsName);
    }

}
