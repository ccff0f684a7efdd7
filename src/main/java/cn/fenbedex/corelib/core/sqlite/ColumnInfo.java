/*
 * Maps one entity field to one SQLite column by reflection. of walks the entity's class hierarchy
 * and builds a ColumnInfo for each field whose Java type sqlTypeOf maps to TEXT, INTEGER, REAL or
 * BLOB. The constructor reads the ColumnIndex, Unique, Indexed and SinceVersion annotations once.
 * write copies the field into ContentValues for inserts and updates, and read sets it back from a
 * cursor column, so the type branches of sqlTypeOf, write and read must stay in step.
 */
package cn.fenbedex.corelib.core.sqlite;

import android.content.ContentValues;
import android.database.Cursor;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;

/**
 * One stored field of an entity: a column named after the field.
 */
public class ColumnInfo {

    private final Field field;
    private final String sqlType;
    private final int index;
    private final boolean unique;
    private final boolean indexed;
    private final int sinceVersion;

    private ColumnInfo(Field field, String sqlType) {
        this.field = field;
        this.sqlType = sqlType;
        ColumnIndex columnIndex = field.getAnnotation(ColumnIndex.class);
        // Fields without ColumnIndex get -1, and lookups by index compare against this value.
        this.index = columnIndex != null ? columnIndex.index() : -1;
        this.unique = field.isAnnotationPresent(Unique.class);
        this.indexed = field.isAnnotationPresent(Indexed.class);
        SinceVersion since = field.getAnnotation(SinceVersion.class);
        // Without SinceVersion a column counts from version 1. Since 1 is never greater than an
        // upgrade's oldVersion, such columns are only created with the table and never added by
        // ALTER TABLE.
        this.sinceVersion = since != null ? since.version() : 1;
        // Lets write and read reach private fields.
        field.setAccessible(true);
    }

    public String getName() {
        return field.getName();
    }

    public int getIndex() {
        return index;
    }

    public boolean isUnique() {
        return unique;
    }

    public boolean isIndexed() {
        return indexed;
    }

    public int getSinceVersion() {
        return sinceVersion;
    }

    String getDefinition() {
        return getName() + " " + sqlType;
    }

    /**
     * The stored fields of entityClass and its superclasses below LeSqliteEntityNew: every field
     * of a storable type that is not static, not transient and not marked DbIgnore.
     */
    static List<ColumnInfo> of(Class<?> entityClass) {
        List<ColumnInfo> columns = new ArrayList<ColumnInfo>();
        // The subclass's fields come first, then each superclass's. The walk stops before
        // LeSqliteEntityNew, so mDbId is not mapped as a column; the _id column fills it instead.
        for (Class<?> cls = entityClass; cls != null && cls != LeSqliteEntityNew.class; cls = cls.getSuperclass()) {
            for (Field field : cls.getDeclaredFields()) {
                int modifiers = field.getModifiers();
                // Synthetic fields, such as an inner class's reference to its outer instance, are
                // skipped.
                if (Modifier.isStatic(modifiers) || Modifier.isTransient(modifiers) || field.isSynthetic()
                        || field.isAnnotationPresent(DbIgnore.class)) {
                    continue;
                }
                String sqlType = sqlTypeOf(field.getType());
                // Fields of other types, for example char, byte or any object other than String
                // and the listed boxed types, get no column.
                if (sqlType != null) {
                    columns.add(new ColumnInfo(field, sqlType));
                }
            }
        }
        return columns;
    }

    private static String sqlTypeOf(Class<?> type) {
        if (type == String.class) {
            return "TEXT";
        }
        if (type == long.class || type == Long.class || type == int.class || type == Integer.class
                || type == short.class || type == Short.class || type == boolean.class || type == Boolean.class) {
            return "INTEGER";
        }
        if (type == float.class || type == Float.class || type == double.class || type == Double.class) {
            return "REAL";
        }
        if (type == byte[].class) {
            return "BLOB";
        }
        return null;
    }

    void write(Object entity, ContentValues values) {
        Object value;
        try {
            value = field.get(entity);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
        String name = getName();
        if (value == null) {
            values.putNull(name);
        } else if (value instanceof String) {
            values.put(name, (String) value);
        } else if (value instanceof Boolean) {
            // Booleans are stored as 1 or 0, matching the INTEGER type and the != 0 test in read.
            values.put(name, ((Boolean) value) ? 1 : 0);
        } else if (value instanceof Long || value instanceof Integer || value instanceof Short) {
            // All integral values widen to long, so a short 7 is stored as the integer 7.
            values.put(name, ((Number) value).longValue());
        } else if (value instanceof Float || value instanceof Double) {
            values.put(name, ((Number) value).doubleValue());
        } else {
            // Only byte[] reaches this branch, because of admits no other remaining type.
            values.put(name, (byte[]) value);
        }
    }

    void read(Cursor cursor, int columnIndex, Object entity) {
        Class<?> type = field.getType();
        Object value;
        if (cursor.isNull(columnIndex)) {
            // A primitive cannot hold null, so a NULL column leaves the value the object already
            // holds, such as 0 or false after construction.
            if (type.isPrimitive()) {
                return;
            }
            value = null;
        } else if (type == String.class) {
            value = cursor.getString(columnIndex);
        } else if (type == long.class || type == Long.class) {
            value = cursor.getLong(columnIndex);
        } else if (type == int.class || type == Integer.class) {
            value = cursor.getInt(columnIndex);
        } else if (type == short.class || type == Short.class) {
            value = cursor.getShort(columnIndex);
        } else if (type == boolean.class || type == Boolean.class) {
            // Any non-zero integer reads as true, so both 1 and 5 give true.
            value = cursor.getInt(columnIndex) != 0;
        } else if (type == float.class || type == Float.class) {
            value = cursor.getFloat(columnIndex);
        } else if (type == double.class || type == Double.class) {
            value = cursor.getDouble(columnIndex);
        } else {
            value = cursor.getBlob(columnIndex);
        }
        try {
            field.set(entity, value);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }
}
