package cn.fenbedex.corelib.core.sqlite;

/**
 * Told when a database has been opened and its tables are ready.
 */
public interface SqliteListener {
    void onEvent();
}
