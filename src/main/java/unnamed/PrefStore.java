package unnamed;

import android.content.Context;
import android.content.SharedPreferences;

import cn.fenbedex.corelib.core.AppContextHolder;

/**
 * One SharedPreferences file, opened by name on the application context.
 */
public class PrefStore {
    private final String name;

    public PrefStore(String name) {
        this.name = name;
    }

    private SharedPreferences prefs() {
        Context context = AppContextHolder.application != null ? AppContextHolder.application : AppContextHolder.appContext;
        return context.getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    public boolean contains(String key) {
        return prefs().contains(key);
    }

    public boolean getBoolean(String key, boolean def) {
        return prefs().getBoolean(key, def);
    }

    public int getInt(String key, int def) {
        return prefs().getInt(key, def);
    }

    public long getLong(String key, long def) {
        return prefs().getLong(key, def);
    }

    public float getFloat(String key, float def) {
        return prefs().getFloat(key, def);
    }

    public String getString(String key, String def) {
        return prefs().getString(key, def);
    }

    public void put(String key, Object value) {
        SharedPreferences.Editor editor = prefs().edit();
        if (value == null) {
            editor.remove(key);
        } else if (value instanceof Boolean) {
            editor.putBoolean(key, (Boolean) value);
        } else if (value instanceof Integer) {
            editor.putInt(key, (Integer) value);
        } else if (value instanceof Long) {
            editor.putLong(key, (Long) value);
        } else if (value instanceof Float) {
            editor.putFloat(key, (Float) value);
        } else {
            editor.putString(key, value.toString());
        }
        editor.apply();
    }

    public void clear() {
        prefs().edit().clear().apply();
    }
}
