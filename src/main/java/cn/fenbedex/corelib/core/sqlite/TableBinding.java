/*
 * Turns an entity class's column list into SQL. create issues CREATE TABLE with an autoincrement
 * _id plus one column per ColumnInfo, then builds the indexes. upgrade adds the missing columns
 * that are newer than the old version. The owning SqliteDatabaseBase calls create, upgrade and
 * onOpen from its open helper, and each step forwards to the optional TableListener. The column
 * list is computed once, in the constructor, from the class's fields.
 */
package cn.fenbedex.corelib.core.sqlite;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Binds an entity class to a table: creates the table and its indexes, and adds the columns
 * marked SinceVersion when the database is upgraded.
 */
public class TableBinding {

    /**
     * Primary key column; updates and deletes match rows on it, and DbQuery.read copies it into
     * mDbId.
     */
    static final String ID_COLUMN = "_id";

    private final Class<? extends LeSqliteEntityNew> entityClass;
    private final String tableName;
    private final TableListener listener;
    private final List<ColumnInfo> columns;
    /**
     * Set by SqliteDatabaseBase.addTable and null until then, so entity operations need the table
     * added to a database first.
     */
    SqliteDatabaseBase database;

    public TableBinding(Class<? extends LeSqliteEntityNew> entityClass, String tableName, TableListener listener) {
        this.entityClass = entityClass;
        this.tableName = tableName;
        this.listener = listener;
        this.columns = ColumnInfo.of(entityClass);
    }

    public Class<? extends LeSqliteEntityNew> getEntityClass() {
        return entityClass;
    }

    public String getTableName() {
        return tableName;
    }

    public List<ColumnInfo> getColumns() {
        return columns;
    }

    ColumnInfo getColumn(int index) {
        for (ColumnInfo column : columns) {
            if (column.getIndex() == index) {
                return column;
            }
        }
        return null;
    }

    void create(SQLiteDatabase db) {
        StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS ").append(tableName)
                .append(" (").append(ID_COLUMN).append(" INTEGER PRIMARY KEY AUTOINCREMENT");
        for (ColumnInfo column : columns) {
            sql.append(", ").append(column.getDefinition());
        }
        sql.append(")");
        db.execSQL(sql.toString());
        createIndexes(db);
        if (listener != null) {
            listener.onCreate(db);
        }
    }

    void upgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        if (listener != null) {
            // The listener's onUpgrade runs before any ALTER TABLE, so it still sees the old
            // columns.
            listener.onUpgrade(db, oldVersion, newVersion);
        }
        Set<String> existing = getExistingColumns(db);
        if (existing.isEmpty()) {
            // Bound in this version: nothing to upgrade, the table is new.
            create(db);
            return;
        }
        for (ColumnInfo column : columns) {
            // Example: upgrading from 2 to 3, a column with SinceVersion 3 is added, while one
            // with SinceVersion 2 is assumed to exist already. The existing check prevents a
            // duplicate ADD COLUMN when the column is already there.
            if (column.getSinceVersion() > oldVersion && !existing.contains(column.getName())) {
                // Rows already stored get NULL in the new column, which read leaves as the default
                // for primitive fields.
                db.execSQL("ALTER TABLE " + tableName + " ADD COLUMN " + column.getDefinition());
            }
        }
        // Runs after the new columns exist, so indexes on added columns can be built. IF NOT
        // EXISTS makes repeated runs harmless.
        createIndexes(db);
        if (listener != null) {
            listener.onTableUpgrade(db, oldVersion, newVersion, this);
        }
    }

    void onOpen(SQLiteDatabase db) {
        if (listener != null) {
            listener.onTableReady(db);
        }
    }

    private void createIndexes(SQLiteDatabase db) {
        for (ColumnInfo column : columns) {
            if (column.isUnique()) {
                // The index is named table_column, for example user_email. Unique is checked
                // first, so a column marked both Unique and Indexed gets only the unique index.
                db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS " + tableName + "_" + column.getName()
                        + " ON " + tableName + " (" + column.getName() + ")");
            } else if (column.isIndexed()) {
                db.execSQL("CREATE INDEX IF NOT EXISTS " + tableName + "_" + column.getName()
                        + " ON " + tableName + " (" + column.getName() + ")");
            }
        }
    }

    private Set<String> getExistingColumns(SQLiteDatabase db) {
        Set<String> names = new HashSet<String>();
        Cursor cursor = db.rawQuery("PRAGMA table_info(" + tableName + ")", null);
        try {
            // table_info returns one row per column, and the column's name is in its "name" field.
            int nameIndex = cursor.getColumnIndex("name");
            while (cursor.moveToNext()) {
                names.add(cursor.getString(nameIndex));
            }
        } finally {
            cursor.close();
        }
        return names;
    }
}
