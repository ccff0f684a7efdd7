package cn.fenbedex.corelib.core.sqlite;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds the registered databases and the thread that opens and queries them.
 */
public class SqliteManager {

    private static SqliteManager instance;

    private final List<SqliteDatabaseBase> databases = new ArrayList<SqliteDatabaseBase>();
    private Handler workHandler;
    private Handler mainHandler;

    public static synchronized SqliteManager getInstance() {
        if (instance == null) {
            instance = new SqliteManager();
        }
        return instance;
    }

    /**
     * A database registered again (a new Application in the same process) replaces the earlier one.
     */
    public synchronized void register(SqliteDatabaseBase database) {
        for (int i = databases.size() - 1; i >= 0; i--) {
            if (databases.get(i).getClass() == database.getClass()) {
                databases.remove(i);
            }
        }
        databases.add(database);
    }

    /**
     * Prepares every registered database and opens it on the sqlite thread.
     */
    public void init(Context context) {
        for (final SqliteDatabaseBase database : getDatabases()) {
            database.init(context);
            runInBackground(new Runnable() {
                @Override
                public void run() {
                    database.getDatabase();
                }
            });
        }
    }

    private synchronized List<SqliteDatabaseBase> getDatabases() {
        return new ArrayList<SqliteDatabaseBase>(databases);
    }

    /**
     * The table bound to entityClass in the given database, or in any registered one when
     * database is null.
     */
    TableBinding getTable(Class<?> entityClass, SqliteDatabaseBase database) {
        if (database != null) {
            TableBinding table = database.getTable(entityClass);
            if (table != null) {
                return table;
            }
        } else {
            for (SqliteDatabaseBase registered : getDatabases()) {
                TableBinding table = registered.getTable(entityClass);
                if (table != null) {
                    return table;
                }
            }
        }
        throw new IllegalStateException("no table is bound to " + entityClass.getName());
    }

    synchronized void runInBackground(Runnable runnable) {
        if (workHandler == null) {
            HandlerThread thread = new HandlerThread("sqlite");
            thread.start();
            workHandler = new Handler(thread.getLooper());
        }
        workHandler.post(runnable);
    }

    synchronized void runOnMainThread(Runnable runnable) {
        if (mainHandler == null) {
            mainHandler = new Handler(Looper.getMainLooper());
        }
        mainHandler.post(runnable);
    }
}
