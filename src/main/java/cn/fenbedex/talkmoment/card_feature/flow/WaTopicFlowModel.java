package cn.fenbedex.talkmoment.card_feature.flow;

import unnamed.StringUtils;
import android.database.sqlite.SQLiteDatabase;

import cn.fenbedex.corelib.core.ResultCallback;
import cn.fenbedex.corelib.core.sqlite.ColumnIndex;
import cn.fenbedex.corelib.core.sqlite.DefaultSqliteTable;
import cn.fenbedex.corelib.core.sqlite.LeSqliteEntityNew;
import cn.fenbedex.corelib.core.sqlite.SqliteColumn;
import cn.fenbedex.corelib.core.sqlite.SqliteField;
import cn.fenbedex.corelib.core.sqlite.SqliteQuery;
import cn.fenbedex.corelib.core.sqlite.SqliteTable;
import cn.fenbedex.corelib.core.sqlite.SqliteTableListener;

import java.util.List;

import unnamed.ClickGuard;
import unnamed.QueryRequest;

/**
 * 缓存Topic流数据
 */
public class WaTopicFlowModel extends LeSqliteEntityNew {

    /**
     * Column index 0 is what getNameColumn reads, so renumbering this field breaks the name
     * lookups below.
     */
    @SqliteField
    @ColumnIndex(index = 0)
    public String mName;


    @SqliteField
    @ColumnIndex(index = 2)
    public long mId;

    @SqliteField
    @ColumnIndex(index = 1)
    public long mCreateTime = System.currentTimeMillis();

    public String mMessageKey;

    public String mLastData;
    public String mStateData;

    @SqliteField
    @ColumnIndex(index = 3)
    public boolean mDidFlow = false;

    public static SqliteTable bindTable() {
        return new DefaultSqliteTable(WaTopicFlowModel.class, "topic_flow_cache", new SqliteTableListener() {
            @Override
            public void onCreate(SQLiteDatabase sqLiteDatabase) {
            }

            @Override
            public void onUpgrade(SQLiteDatabase sqLiteDatabase, int i, int i1) {
            }

            @Override
            public void onUpgradeTable(SQLiteDatabase sqLiteDatabase, int i, int i1, SqliteTable table) {
            }
        });
    }

    private static SqliteColumn getNameColumn() {
        return getColumn(WaTopicFlowModel.class, 0);
    }

    /**
     * Inserts only when no row with the same name exists. A null model or an empty name is
     * ignored.
     */
    public static void insertIfNotExist(final WaTopicFlowModel model) {
        if (null != model && !StringUtils.isEmpty(model.mName)) {
            new QueryRequest.Builder(WaTopicFlowModel.class)
                    .setWhereClause(equalSelection(getNameColumn(), model.mName))
                    .setCallback(new SqliteQuery.Callback() {
                        @Override
                        public void onQueryResult(List list) {
                            // A null result counts as no match and also leads to an insert.
                            if (null == list || list.isEmpty()) {
                                insert(model);
                            }
                        }
                    })
                    .build().query();
        }
    }

    /**
     * Hands the callback the first row whose name matches, or null when none does, so callbacks
     * must accept null.
     */
    public static void requestModel(String name, final ResultCallback<WaTopicFlowModel> callback) {
        new QueryRequest.Builder(WaTopicFlowModel.class)
                .setWhereClause(equalSelection(getNameColumn(), name))
                .setCallback(new SqliteQuery.Callback() {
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

    /**
     * An mDbId of -1 marks a model that has no row yet, so it is inserted. Any other id updates
     * the existing row.
     */
    public static void insertOrUpdate(WaTopicFlowModel model) {
        if (model.mDbId == -1) {
            insert(model);
        } else {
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
