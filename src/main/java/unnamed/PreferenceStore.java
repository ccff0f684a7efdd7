/*
 * Reads and writes one typed value in its own SharedPreferences file, using the same string as the
 * file name and the entry key. The type code chosen at construction decides which
 * SharedPreferences getter loadValue calls and which Editor putter saveValue calls. The first read
 * loads the stored value, or the default, into a cache. Later reads return that cache until a read
 * is made with reset set to true. saveValue updates the cache and commits at once.
 */
package unnamed;

import android.content.Context;
import android.content.SharedPreferences;

public class PreferenceStore {

    private SharedPreferences prefs;
    private SharedPreferences.Editor editor;
    private int type = 0;
    private String key = "";
    private boolean loaded = false;
    public static final int TYPE_STRING = 0;
    public static final int TYPE_INT = 1;
    public static final int TYPE_LONG = 2;
    public static final int TYPE_BOOLEAN = 3;
    public static final int TYPE_FLOAT = 4;
    private Object value;
    private Object defaultValue;

    /**
     * Mode 0 is Context.MODE_PRIVATE. The one editor created here is reused by every saveValue
     * call.
     */
    public PreferenceStore(Context ctx, String key, int type, Object def) {
        prefs = ctx.getSharedPreferences(key, 0);
        editor = prefs.edit();

        this.type = type;
        this.key = key;

        this.defaultValue = def;
    }

    public boolean getBoolean() {
        return readBoolean(false);
    }

    /**
     * The cast assumes this store was built with TYPE_BOOLEAN; if it was built with another type,
     * the cast throws ClassCastException.
     */
    public boolean readBoolean(boolean reset) {
        Object o = readValue(reset);
        if (o == null) {
            return false;
        }
        return (Boolean) o;
    }

    public int getInt() {
        Object o = readValue(false);
        if (o == null) {
            return 0;
        }
        return (Integer) o;
    }

    public long getLong() {
        Object o = readValue(false);
        if (o == null) {
            return 0;
        }
        return (Long) o;
    }

    public String readString(boolean reset) {
        Object o = readValue(reset);
        if (o == null) {
            return null;
        }
        return (String) o;
    }

    public String getString() {
        return readString(false);
    }

    /**
     * Storage is read on the first call or when reset is true, so a write made through another
     * instance for the same key is not seen here until a reset read.
     */
    Object readValue(boolean reset) {
        if (!loaded || reset) {
            value = loadValue(prefs);
            loaded = true;
        }

        return value;
    }

    /**
     * A null default becomes false, 0 or null depending on the type. An unknown type code returns
     * null.
     */
    private Object loadValue(SharedPreferences prefs) {
        Object rVal = null;

        if (type == TYPE_BOOLEAN) {
            rVal = prefs.getBoolean(key, defaultValue != null ? (Boolean) defaultValue : false);
        } else if (type == TYPE_INT) {
            rVal = prefs.getInt(key, defaultValue != null ? (Integer) defaultValue : 0);
        } else if (type == TYPE_LONG) {
            rVal = prefs.getLong(key, defaultValue != null ? (Long) defaultValue : 0);
        } else if (type == TYPE_STRING) {
            rVal = prefs.getString(key, defaultValue != null ? (String) defaultValue : null);
        } else if (type == TYPE_FLOAT) {
            rVal = prefs.getFloat(key, defaultValue != null ? (Float) defaultValue : 0);
        }

        return rVal;
    }

    /**
     * Returns the Editor for a known type code, otherwise the object passed in. commit writes
     * synchronously on the calling thread.
     */
    public Object saveValue(Object obj) {
        Object rval = obj;
        value = obj;
        if (type == TYPE_BOOLEAN) {
            rval = editor.putBoolean(key, value != null ? (Boolean) value : (Boolean) defaultValue);
        } else if (type == TYPE_INT) {
            rval = editor.putInt(key, value != null ? (Integer) value : 0);
        } else if (type == TYPE_LONG) {
            rval = editor.putLong(key, value != null ? (Long) value : 0);
        } else if (type == TYPE_STRING) {
            rval = editor.putString(key, value != null ? (String) value : null);
        } else if (type == TYPE_FLOAT) {
            rval = editor.putFloat(key, value != null ? (Float) value : 0);
        }
        editor.commit();
        return rval;
    }

}
