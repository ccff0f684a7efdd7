package cn.fenbedex.corelib.core.sqlite;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

/**
 * Base of the entities stored through a TableBinding: one row per object, keyed by mDbId.
 */
public class LeSqliteEntityNew {

    /**
     * The row id, -1 while the object has no row.
     */
    public long mDbId = -1;

    private static TableBinding getTable(Class<?> entityClass) {
        return SqliteManager.getInstance().getTable(entityClass, null);
    }

    /**
     * The column whose ColumnIndex is index.
     */
    protected static ColumnInfo getColumn(Class<? extends LeSqliteEntityNew> entityClass, int index) {
        for (ColumnInfo column : ColumnInfo.of(entityClass)) {
            if (column.getIndex() == index) {
                return column;
            }
        }
        throw new IllegalArgumentException("no column " + index + " in " + entityClass.getName());
    }

    protected static String equalSelection(ColumnInfo column, Object value) {
        return column.getName() + " = " + DbQuery.literal(value);
    }

    protected static String lessSelection(ColumnInfo column, Object value) {
        return column.getName() + " < " + DbQuery.literal(value);
    }

    protected static String largeSelection(ColumnInfo column, Object value) {
        return column.getName() + " > " + DbQuery.literal(value);
    }

    /**
     * LIKE match of value, with any text allowed after it (anyAfter) and/or before it (anyBefore).
     */
    protected static String likeSelection(ColumnInfo column, String value, boolean anyAfter, boolean anyBefore) {
        return column.getName() + " LIKE " + DbQuery.literal((anyBefore ? "%" : "") + value + (anyAfter ? "%" : ""));
    }

    private static ContentValues toValues(TableBinding table, LeSqliteEntityNew entity) {
        ContentValues values = new ContentValues();
        for (ColumnInfo column : table.getColumns()) {
            column.write(entity, values);
        }
        return values;
    }

    /**
     * Adds the entity as a new row and sets its mDbId. Returns the row id, -1 when the insert
     * fails (for example on a repeated Unique value).
     */
    public static long insert(LeSqliteEntityNew entity) {
        TableBinding table = getTable(entity.getClass());
        long id = table.database.getDatabase().insert(table.getTableName(), null, toValues(table, entity));
        if (id != -1) {
            entity.mDbId = id;
        }
        return id;
    }

    /**
     * Inserts the entity and reads the new row back as a new object; null when the insert fails.
     */
    public static LeSqliteEntityNew insertFetch(LeSqliteEntityNew entity) {
        long id = insert(entity);
        if (id == -1) {
            return null;
        }
        List list = query(entity.getClass(), TableBinding.ID_COLUMN + " = " + DbQuery.literal(id), 1);
        return list == null || list.isEmpty() ? null : (LeSqliteEntityNew) list.get(0);
    }

    /**
     * Writes the entity over its row; returns the number of rows changed.
     */
    public static int update(LeSqliteEntityNew entity) {
        TableBinding table = getTable(entity.getClass());
        return table.database.getDatabase().update(table.getTableName(), toValues(table, entity),
                TableBinding.ID_COLUMN + " = ?", new String[]{String.valueOf(entity.mDbId)});
    }

    public static int delete(LeSqliteEntityNew entity) {
        TableBinding table = getTable(entity.getClass());
        return table.database.getDatabase().delete(table.getTableName(), TableBinding.ID_COLUMN + " = ?",
                new String[]{String.valueOf(entity.mDbId)});
    }

    public static int delete(Class<? extends LeSqliteEntityNew> entityClass, String whereClause) {
        TableBinding table = getTable(entityClass);
        List<String> args = new ArrayList<String>();
        String selection = DbQuery.bindValues(whereClause, args);
        SQLiteDatabase db = table.database.getDatabase();
        return db.delete(table.getTableName(), selection, args.toArray(new String[args.size()]));
    }

    public static List query(Class<? extends LeSqliteEntityNew> entityClass, String whereClause, int limit) {
        return DbQuery.query(entityClass, whereClause, null, null, false, limit);
    }

    public static void queryAsync(Class<? extends LeSqliteEntityNew> entityClass, String whereClause, ColumnInfo orderBy,
                                  boolean distinct, int limit, DbQuery.Callback callback) {
        DbQuery.queryAsync(entityClass, whereClause, orderBy, null, distinct, limit, callback);
    }
}
