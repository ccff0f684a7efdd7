/*
 * Caches topic-flow state as rows of the SQLite table topic_flow_cache, looked up by name. Only
 * the fields marked @Persisted, at column indexes 0 to 3, are stored; the message key, last data
 * and state data live only in memory. The static helpers build name-equality queries on column 0
 * and act inside the query callback. insertIfNotExist adds a row only when no row has that name,
 * requestModel hands back the first match or null, and insertOrUpdate chooses between insert and
 * update based on the stored row id.
 */
package cn.fenbedex.talkmoment.card_feature.flow;

import unnamed.StringUtils;
import android.database.sqlite.SQLiteDatabase;

import cn.fenbedex.corelib.core.ResultCallback;
import cn.fenbedex.corelib.core.sqlite.ColumnIndex;
import cn.fenbedex.corelib.core.sqlite.TableBinding;
import cn.fenbedex.corelib.core.sqlite.LeSqliteEntityNew;
import cn.fenbedex.corelib.core.sqlite.ColumnInfo;
import cn.fenbedex.corelib.core.sqlite.Persisted;
import cn.fenbedex.corelib.core.sqlite.DbQuery;
import cn.fenbedex.corelib.core.sqlite.TableListener;

import java.util.List;

import unnamed.ClickGuard;
import unnamed.QueryRequest;

/**
 * 缓存Topic流数据
 */
public class WaTopicFlowModel extends LeSqliteEntityNew {

    @Persisted
    @ColumnIndex(index = 0)
    public String mName;


    @Persisted
    @ColumnIndex(index = 2)
    public long mId;

    @Persisted
    @ColumnIndex(index = 1)
    public long mCreateTime = System.currentTimeMillis();

    public String mMessageKey;

    public String mLastData;
    public String mStateData;

    @Persisted
    @ColumnIndex(index = 3)
    public boolean mDidFlow = false;

    public static TableBinding bindTable() {
        // All three table hooks are empty, so this class adds no work when the table is created or
        // upgraded.
        return new TableBinding(WaTopicFlowModel.class, "topic_flow_cache", new TableListener() {
            @Override
            public void onCreate(SQLiteDatabase sqLiteDatabase) {
            }

            @Override
            public void onUpgrade(SQLiteDatabase sqLiteDatabase, int i, int i1) {
            }

            @Override
            public void onTableUpgrade(SQLiteDatabase sqLiteDatabase, int i, int i1, TableBinding table) {
            }
        });
    }

    /**
     * Column index 0 is the one annotated on mName, so queries built from it match by name.
     */
    private static ColumnInfo getNameColumn() {
        return getColumn(WaTopicFlowModel.class, 0);
    }

    public static void insertIfNotExist(final WaTopicFlowModel model) {
        // A null model or an empty name does nothing, and no query is made.
        if (null != model && !StringUtils.isEmpty(model.mName)) {
            new QueryRequest.Builder(WaTopicFlowModel.class)
                    .setWhereClause(equalSelection(getNameColumn(), model.mName))
                    .setCallback(new DbQuery.Callback() {
                        @Override
                        public void onQueryResult(List list) {
                            // The insert waits for the lookup result, and a null result counts as
                            // no match.
                            if (null == list || list.isEmpty()) {
                                insert(model);
                            }
                        }
                    })
                    .build().query();
        }
    }

    /**
     * The callback receives null when nothing matches, so callers must handle a null model; the
     * callback itself must be non-null.
     */
    public static void requestModel(String name, final ResultCallback<WaTopicFlowModel> callback) {
        new QueryRequest.Builder(WaTopicFlowModel.class)
                .setWhereClause(equalSelection(getNameColumn(), name))
                .setCallback(new DbQuery.Callback() {
                    @Override
                    public void onQueryResult(List list) {
                        if (null != list && !list.isEmpty()) {
                            callback.onResult((WaTopicFlowModel) list.get(0));
                        } else {
                            callback.onResult(null);
                        }
                    }
                })
                .build()
                .query();
    }

    public static void insertOrUpdate(WaTopicFlowModel model) {
        // A row id of -1 is taken to mean the model has no row yet; any other value updates the
        // existing row.
        if (model.mDbId == -1) {
            insert(model);
        } else {
            // Any exception from update is swallowed, so the caller gets no sign that an update
            // failed.
            try {
                update(model);
            } catch (Exception e) {
            }
        }

    }

    public long getDbId() {
        return mDbId;
    }

}
