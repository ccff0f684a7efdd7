/*
 * Maps share history entries to the share_history SQLite table and offers two lookups through
 * queryAsync, with results passed to a ResultCallback. Both lookups select or sort on the
 * ColumnIndex fields: index 0 is the share id and index 1 is the creation time. mNumData exists
 * from schema version 8. The table hooks in bindTable are empty, so nothing extra runs on create
 * or upgrade.
 */
package cn.fenbedex.talkmoment.framework.share;

import android.database.sqlite.SQLiteDatabase;

import cn.fenbedex.corelib.core.ResultCallback;
import cn.fenbedex.corelib.core.sqlite.ColumnInfo;
import cn.fenbedex.corelib.core.sqlite.Persisted;
import cn.fenbedex.corelib.core.sqlite.LeSqliteEntityNew;
import cn.fenbedex.corelib.core.sqlite.DbQuery;
import cn.fenbedex.corelib.core.sqlite.SinceVersion;
import cn.fenbedex.corelib.core.sqlite.ColumnIndex;
import cn.fenbedex.corelib.core.sqlite.TableBinding;
import cn.fenbedex.corelib.core.sqlite.TableListener;

import java.util.List;

public class WaShareHistoryModel extends LeSqliteEntityNew {

    @ColumnIndex(index = 0)
    @Persisted
    public long mShareId;

    /**
     * Defaults to the moment the object is built.
     */
    @ColumnIndex(index = 1)
    @Persisted
    public long mCreateTime = System.currentTimeMillis();

    public String mData;

    public String mTitle;

    @SinceVersion(version = 8)
    public String mNumData;

    public static TableBinding bindTable() {
        return new TableBinding(WaShareHistoryModel.class, "share_history", new TableListener() {
            @Override
            public void onTableUpgrade(SQLiteDatabase db, int oldVersion, int newVersion, TableBinding updateHelper) {

            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

            }

            @Override
            public void onCreate(SQLiteDatabase db) {

            }
        });
    }

    /**
     * Despite the name, this matches on mShareId. It sorts by creation time, asks for at most one
     * row, and passes that row, or null when nothing matches. A null callback is ignored.
     */
    public static void queryByDialogId(long shareId, final ResultCallback<WaShareHistoryModel> callback) {
        queryAsync(WaShareHistoryModel.class, equalSelection(getShareIdColumn(), shareId), getTimeColumn(), false, 1, new DbQuery.Callback() {
            @Override
            public void onQueryResult(List list) {
                WaShareHistoryModel message = list != null && list.size() > 0 ? (WaShareHistoryModel) list.get(0) : null;
                if (callback != null)
                    callback.onResult(message);
            }
        });
    }

    /**
     * These indices must stay equal to the ColumnIndex values on mShareId and mCreateTime.
     */
    private static ColumnInfo getShareIdColumn() {
        return getColumn(WaShareHistoryModel.class, 0);
    }

    private static ColumnInfo getTimeColumn() {
        return getColumn(WaShareHistoryModel.class, 1);
    }

    /**
     * Returns up to 20 rows whose creation time passes lessSelection against minTime, sorted by
     * time. Unlike queryByDialogId, the callback must be non-null.
     */
    public static void queryByTime(long minTime, final ResultCallback<List> callback) {
        queryAsync(WaShareHistoryModel.class, lessSelection(getTimeColumn(), minTime), getTimeColumn(), false, 20, new DbQuery.Callback() {
            @Override
            public void onQueryResult(List list) {
                callback.onResult(list);
            }
        });
    }
}
