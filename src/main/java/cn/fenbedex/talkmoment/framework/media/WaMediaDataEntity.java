package cn.fenbedex.talkmoment.framework.media;

import android.database.sqlite.SQLiteDatabase;

import cn.fenbedex.corelib.core.ResultCallback;
import cn.fenbedex.corelib.core.sqlite.ColumnInfo;
import cn.fenbedex.corelib.core.sqlite.EntityTableInfo;
import cn.fenbedex.corelib.core.sqlite.LeSqliteEntityNew;
import cn.fenbedex.corelib.core.sqlite.QueryTask;
import cn.fenbedex.corelib.core.sqlite.SqliteColumn;
import cn.fenbedex.corelib.core.sqlite.SqliteKey;
import cn.fenbedex.corelib.core.sqlite.TableInfo;
import cn.fenbedex.corelib.core.sqlite.TableUpgradeListener;

import java.util.List;

/**
 * media 缓存表
 */

public class WaMediaDataEntity extends LeSqliteEntityNew {
    /**
     * Maps this class to the "media_data" table.
     */
    public static TableInfo bindTable() {
        return new EntityTableInfo(WaMediaDataEntity.class, "media_data",
                new TableUpgradeListener() {
                    @Override
                    public void onCreate(SQLiteDatabase db) {
                    }

                    @Override
                    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

                    }

                    @Override
                    public void onTableUpgrade(SQLiteDatabase db, int oldVersion, int newVersion, TableInfo
                            tableInfo) {

                    }
                });
    }

    /**
     * Column 0 is the key column; getUrlColumn looks it up by this same index, so changing one
     * means changing the other.
     */
    @SqliteColumn(index = 0)
    @SqliteKey
    public String mUrl;
    public String mImgUrl;
    public String mVideoUrl;
    /**
     * Set when the object is built. MediaUrlCache treats a row older than 120000 ms (2 minutes) as
     * expired and deletes it.
     */
    public long mCreateTime = System.currentTimeMillis();

    private static ColumnInfo getUrlColumn() {
        return getColumn(WaMediaDataEntity.class, 0);
    }

    /**
     * Exact match on the key column, limited to one row.
     */
    public static List queryByUrl(String url) {
        return query(WaMediaDataEntity.class, equalSelection(getUrlColumn(), url), 1);
    }

    public static void deleteByUrl(String url) {
        delete(WaMediaDataEntity.class, equalSelection(getUrlColumn(), url));
    }

    /**
     * Async lookup on the same key column; cb gets null when nothing matches, otherwise the first
     * row.
     */
    public static void queryBySource(String src, final ResultCallback<WaMediaDataEntity> cb) {
        queryAsync(WaMediaDataEntity.class, equalSelection(getUrlColumn(), src), getUrlColumn(), true, 1, new QueryTask.Callback() {
            @Override
            public void onResult(List list) {
                if (list == null || list.isEmpty()) {
                    cb.onResult(null);
                    return;
                }

                cb.onResult((WaMediaDataEntity) list.get(0));
            }
        });
    }
}
