package cn.fenbedex.corelib.core.sqlite;

import android.database.sqlite.SQLiteDatabase;

/**
 * Hooks of a table's life; override the ones needed.
 */
public abstract class TableListener {

    /**
     * The table has just been created.
     */
    public void onCreate(SQLiteDatabase db) {
    }

    /**
     * The database is being upgraded from oldVersion to newVersion, before the table's new
     * columns are added.
     */
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /**
     * The table's columns added since oldVersion are in place.
     */
    public void onTableUpgrade(SQLiteDatabase db, int oldVersion, int newVersion, TableBinding table) {
    }

    /**
     * The database is open and the table can be used; called on every open.
     */
    public void onTableReady(SQLiteDatabase db) {
    }
}
