/*
 * Wraps a boolean-typed PreferenceStore whose preferences file name and entry key are both the
 * given key, with val as the default.
 */
package unnamed;

import android.content.Context;

public class BooleanPreference {

    PreferenceStore store;

    public BooleanPreference(Context context, String key, boolean val) {
        store = new PreferenceStore(context, key, PreferenceStore.TYPE_BOOLEAN, val);
    }

    public void setValue(boolean value) {
        store.saveValue(value);
    }

    public boolean getValue() {
        return store.getBoolean();
    }
}
