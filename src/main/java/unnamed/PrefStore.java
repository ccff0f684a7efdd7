/*
 * Wraps one named private SharedPreferences file. Each read or write looks the file up again from
 * the context the caller passes, so the store itself holds only the name. The typed getters return
 * the given default when the key is absent, and put picks the typed editor call from the runtime
 * class of the value.
 */
package unnamed;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * One SharedPreferences file, opened by name on the context each call is given.
 */
public class PrefStore {
    private final String name;

    public PrefStore(String name) {
        this.name = name;
    }

    /**
     * MODE_PRIVATE limits the file to this app. The framework caches the preferences object per
     * name, so repeated lookups do not reopen the file.
     */
    private SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    public boolean contains(Context context, String key) {
        return prefs(context).contains(key);
    }

    public boolean getBoolean(Context context, String key, boolean def) {
        return prefs(context).getBoolean(key, def);
    }

    public int getInt(Context context, String key, int def) {
        return prefs(context).getInt(key, def);
    }

    public long getLong(Context context, String key, long def) {
        return prefs(context).getLong(key, def);
    }

    public float getFloat(Context context, String key, float def) {
        return prefs(context).getFloat(key, def);
    }

    public String getString(Context context, String key, String def) {
        return prefs(context).getString(key, def);
    }

    public void putString(Context context, String key, String value) {
        put(context, key, value);
    }

    public void putLong(Context context, String key, long value) {
        put(context, key, value);
    }

    public void put(Context context, String key, Object value) {
        SharedPreferences.Editor editor = prefs(context).edit();
        // A null value removes the key instead of storing anything. A later contains then returns
        // false and the getters fall back to their default.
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
            // Any other type, such as a Double or an enum, is stored as its toString text and can
            // only be read back with getString.
            editor.putString(key, value.toString());
        }
        // apply updates the in-memory values at once for readers in this process and writes to
        // disk asynchronously.
        editor.apply();
    }

    public void clear(Context context) {
        prefs(context).edit().clear().apply();
    }
}
