package cn.fenbedex.corelib.core.sqlite;

import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

import cn.fenbedex.corelib.core.Logger2;

/**
 * Reads entities from their table. Where clauses are built by LeSqliteEntityNew's selections;
 * the values quoted in them are passed to SQLite as selection arguments.
 */
public class DbQuery {

    public interface Callback {
        void onQueryResult(List list);
    }

    /**
     * Rows matching whereClause (all rows when null), newest orderBy value first when orderBy is
     * given, at most limit of them when limit is positive. Null when the query cannot be run.
     */
    public static List query(Class modelClass, String whereClause, ColumnInfo orderBy, SqliteDatabaseBase database,
                             boolean distinct, int limit) {
        Cursor cursor;
        TableBinding table;
        try {
            table = SqliteManager.getInstance().getTable(modelClass, database);
            SQLiteDatabase db = table.database.getDatabase();
            List<String> args = new ArrayList<String>();
            String selection = bindValues(whereClause, args);
            cursor = db.query(distinct, table.getTableName(), null, selection,
                    args.toArray(new String[args.size()]), null, null,
                    orderBy != null ? orderBy.getName() + " DESC" : null,
                    limit > 0 ? String.valueOf(limit) : null);
        } catch (SQLException e) {
            Logger2.error(e);
            return null;
        } catch (IllegalStateException e) {
            Logger2.error(e);
            return null;
        }
        try {
            List result = new ArrayList();
            while (cursor.moveToNext()) {
                result.add(read(table, cursor));
            }
            return result;
        } finally {
            cursor.close();
        }
    }

    /**
     * Runs the query on the sqlite thread and hands the rows (null when the query cannot be run)
     * to callback on the main thread.
     */
    public static void queryAsync(final Class modelClass, final String whereClause, final ColumnInfo orderBy,
                                  final SqliteDatabaseBase database, final boolean distinct, final int limit,
                                  final Callback callback) {
        final SqliteManager manager = SqliteManager.getInstance();
        manager.runInBackground(new Runnable() {
            @Override
            public void run() {
                final List result = query(modelClass, whereClause, orderBy, database, distinct, limit);
                if (callback == null) {
                    return;
                }
                manager.runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        callback.onQueryResult(result);
                    }
                });
            }
        });
    }

    static LeSqliteEntityNew read(TableBinding table, Cursor cursor) {
        LeSqliteEntityNew entity;
        try {
            entity = table.getEntityClass().newInstance();
        } catch (InstantiationException e) {
            throw new IllegalStateException(e);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
        entity.mDbId = cursor.getLong(cursor.getColumnIndexOrThrow(TableBinding.ID_COLUMN));
        for (ColumnInfo column : table.getColumns()) {
            int index = cursor.getColumnIndex(column.getName());
            if (index >= 0) {
                column.read(cursor, index, entity);
            }
        }
        return entity;
    }

    /**
     * A value as it is written into a where clause: a quoted SQL string literal.
     */
    static String literal(Object value) {
        if (value instanceof Boolean) {
            value = ((Boolean) value) ? 1 : 0;
        }
        return DatabaseUtils.sqlEscapeString(String.valueOf(value));
    }

    /**
     * Replaces each quoted literal of whereClause by a ? placeholder and adds its value to args.
     */
    static String bindValues(String whereClause, List<String> args) {
        if (whereClause == null) {
            return null;
        }
        StringBuilder sql = new StringBuilder();
        int i = 0;
        while (i < whereClause.length()) {
            char c = whereClause.charAt(i);
            if (c != '\'') {
                sql.append(c);
                i++;
                continue;
            }
            StringBuilder value = new StringBuilder();
            i++;
            while (i < whereClause.length()) {
                char v = whereClause.charAt(i);
                if (v == '\'') {
                    if (i + 1 < whereClause.length() && whereClause.charAt(i + 1) == '\'') {
                        value.append('\'');
                        i += 2;
                        continue;
                    }
                    i++;
                    break;
                }
                value.append(v);
                i++;
            }
            args.add(value.toString());
            sql.append('?');
        }
        return sql.toString();
    }
}
