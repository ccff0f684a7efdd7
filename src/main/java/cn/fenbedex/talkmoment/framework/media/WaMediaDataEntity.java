/*
 * Maps one media lookup result to a row of the media_data table, keyed by the unique mUrl column
 * that every query here selects on. MediaUrlCache inserts rows after a successful lookup, reads
 * them synchronously by URL and deletes stale ones when it meets them. queryBySource offers the
 * same lookup asynchronously.
 */
package cn.fenbedex.talkmoment.framework.media;

import android.database.sqlite.SQLiteDatabase;

import cn.fenbedex.corelib.core.ResultCallback;
import cn.fenbedex.corelib.core.sqlite.ColumnIndex;
import cn.fenbedex.corelib.core.sqlite.ColumnInfo;
import cn.fenbedex.corelib.core.sqlite.TableBinding;
import cn.fenbedex.corelib.core.sqlite.LeSqliteEntityNew;
import cn.fenbedex.corelib.core.sqlite.DbQuery;
import cn.fenbedex.corelib.core.sqlite.Unique;
import cn.fenbedex.corelib.core.sqlite.TableListener;

import java.util.List;

/**
 * media 缓存表
 */

public class WaMediaDataEntity extends LeSqliteEntityNew {
    /**
     * Registers the class under the table name with create and upgrade hooks that do nothing.
     */
    public static TableBinding bindTable() {
        return new TableBinding(WaMediaDataEntity.class, "media_data",
                new TableListener() {
                    @Override
                    public void onCreate(SQLiteDatabase db) {
                    }

                    @Override
                    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

                    }

                    @Override
                    public void onTableUpgrade(SQLiteDatabase db, int oldVersion, int newVersion, TableBinding
                            tableInfo) {

                    }
                });
    }

    @ColumnIndex(index = 0)
    @Unique
    public String mUrl;
    public String mImgUrl;
    public String mVideoUrl;
    /**
     * Set at construction, so an inserted row records when its entity was built; findMedia ages
     * rows by this value.
     */
    public long mCreateTime = System.currentTimeMillis();

    /**
     * The URL column is column index 0, matching the annotation on mUrl.
     */
    private static ColumnInfo getUrlColumn() {
        return getColumn(WaMediaDataEntity.class, 0);
    }

    public static List queryByUrl(String url) {
        return query(WaMediaDataEntity.class, equalSelection(getUrlColumn(), url), 1);
    }

    public static void deleteByUrl(String url) {
        delete(WaMediaDataEntity.class, equalSelection(getUrlColumn(), url));
    }

    public static void queryBySource(String src, final ResultCallback<WaMediaDataEntity> cb) {
        queryAsync(WaMediaDataEntity.class, equalSelection(getUrlColumn(), src), getUrlColumn(), true, 1, new DbQuery.Callback() {
            @Override
            public void onQueryResult(List list) {
                // An empty or null result reaches the callback as null; otherwise only the first
                // row is passed on.
                if (list == null || list.isEmpty()) {
                    cb.onResult(null);
                    return;
                }

                cb.onResult((WaMediaDataEntity) list.get(0));
            }
        });
    }
}
