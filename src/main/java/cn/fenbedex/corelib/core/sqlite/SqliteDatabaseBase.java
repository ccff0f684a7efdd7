/*
 * Describes one SQLite file by name and schema version and owns the TableBindings added to it.
 * init creates the inner SQLiteOpenHelper. getDatabase opens the file through that helper, which
 * runs onCreate or onUpgrade for each bound table and then the tables' onOpen hooks and the
 * listener. Tables must be added before the first open, because the helper's callbacks iterate the
 * tables list at that moment.
 */
package cn.fenbedex.corelib.core.sqlite;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * A database file, its schema version and the tables bound to it. Register it with
 * SqliteManager, which opens it.
 */
public class SqliteDatabaseBase {

    private final String name;
    private final int version;
    private final List<TableBinding> tables = new ArrayList<TableBinding>();
    private SqliteListener listener;
    private OpenHelper openHelper;

    public SqliteDatabaseBase(String name, int version) {
        this.name = name;
        this.version = version;
    }

    public void setListener(SqliteListener listener) {
        this.listener = listener;
    }

    public void addTable(TableBinding table) {
        // Gives the table the back-reference it uses to reach getDatabase for its reads and
        // writes.
        table.database = this;
        tables.add(table);
    }

    public String getName() {
        return name;
    }

    public int getVersion() {
        return version;
    }

    List<TableBinding> getTables() {
        return tables;
    }

    /**
     * The match is by exact class, so a subclass of a bound entity finds no table here.
     */
    TableBinding getTable(Class<?> entityClass) {
        for (TableBinding table : tables) {
            if (table.getEntityClass() == entityClass) {
                return table;
            }
        }
        return null;
    }

    synchronized void init(Context context) {
        // Only the first init creates the helper, and it keeps the application context rather than
        // the caller's.
        if (openHelper == null) {
            openHelper = new OpenHelper(context.getApplicationContext());
        }
    }

    /**
     * Opens the database on first use: creates it, or upgrades it from an older version.
     */
    public SQLiteDatabase getDatabase() {
        // Calling this before init has run throws instead of returning null.
        if (openHelper == null) {
            throw new IllegalStateException("database " + name + " is not initialised");
        }
        // getWritableDatabase keeps the opened database, so only the first call creates or
        // upgrades it.
        return openHelper.getWritableDatabase();
    }

    private class OpenHelper extends SQLiteOpenHelper {

        OpenHelper(Context context) {
            super(context, name, null, version);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            for (TableBinding table : tables) {
                table.create(db);
            }
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            for (TableBinding table : tables) {
                table.upgrade(db, oldVersion, newVersion);
            }
        }

        @Override
        public void onOpen(SQLiteDatabase db) {
            // Runs on every open, after any create or upgrade, so onTableReady and onEvent see
            // finished tables.
            for (TableBinding table : tables) {
                table.onOpen(db);
            }
            if (listener != null) {
                listener.onEvent();
            }
        }
    }
}
