/*
 * A typed setting read and written through a PrefStore that is created lazily from the current
 * PrefProvider and cached. Reads return defaultValue when there is no store, no application
 * context or no stored key; otherwise they use the store getter that matches the item's type.
 * Writes first convert numbers to that type, so an item keeps a single stored type.
 */
package unnamed;

import android.content.Context;

import cn.fenbedex.corelib.core.AppContextHolder;

import cn.fenbedex.corelib.core.ValueType;

/**
 * One typed setting kept in the store of the PrefProvider that Bootstrap sets. Without a provider
 * reads give the default and writes are dropped.
 */
public class ConfigItem {
    private static PrefProvider prefProvider;
    private static PrefStore store;

    private final ValueType type;
    private final String key;
    private final Object defaultValue;

    public ConfigItem(ValueType type, String key, Object defaultValue) {
        this.type = type;
        this.key = key;
        this.defaultValue = defaultValue;
    }

    public static synchronized void setPrefProvider(PrefProvider provider) {
        prefProvider = provider;
        // Drops the cached store so the next access builds one from the new provider.
        store = null;
    }

    public static synchronized void clearPrefProvider() {
        prefProvider = null;
        store = null;
    }

    /**
     * Synchronized with the setters, so a store is never built from a provider that is being
     * replaced.
     */
    private static synchronized PrefStore store() {
        if (store == null && prefProvider != null) {
            store = prefProvider.createStore();
        }
        return store;
    }

    /** Drops every stored setting. */
    public static void clearAll(Context context) {
        PrefStore prefs = store();
        if (prefs != null) {
            prefs.clear(context);
        }
    }

    private static Context context() {
        // Both may be null early in startup, in which case reads give the default and writes are
        // skipped.
        return AppContextHolder.application != null ? AppContextHolder.application : AppContextHolder.appContext;
    }

    private Object read() {
        PrefStore prefs = store();
        Context context = context();
        if (prefs == null || context == null || !prefs.contains(context, key)) {
            return defaultValue;
        }
        // Any type other than the four listed is read as a string.
        switch (type) {
            case BOOLEAN:
                return prefs.getBoolean(context, key, false);
            case INTEGER:
                return prefs.getInt(context, key, 0);
            case LONG:
                return prefs.getLong(context, key, 0L);
            case FLOAT:
                return prefs.getFloat(context, key, 0f);
            default:
                return prefs.getString(context, key, null);
        }
    }

    public boolean getBoolean() {
        Object value = read();
        // A null default reads as false; for a BOOLEAN item the default must be a Boolean or null.
        return value != null && (Boolean) value;
    }

    public int getInt() {
        Object value = read();
        return value == null ? 0 : ((Number) value).intValue();
    }

    public long getLong() {
        Object value = read();
        return value == null ? 0L : ((Number) value).longValue();
    }

    public String getString() {
        Object value = read();
        return value == null ? null : value.toString();
    }

    public void setValue(Object value) {
        PrefStore prefs = store();
        // Converts a number to the item's type, for example 3.9 becomes 3 for an INTEGER item and
        // 7 becomes 7L for a LONG item; other values pass unchanged.
        if (value instanceof Number) {
            Number number = (Number) value;
            if (type == ValueType.INTEGER) {
                value = number.intValue();
            } else if (type == ValueType.LONG) {
                value = number.longValue();
            } else if (type == ValueType.FLOAT) {
                value = number.floatValue();
            }
        }
        Context context = context();
        if (prefs != null && context != null) {
            prefs.put(context, key, value);
        }
    }
}
