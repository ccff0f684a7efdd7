/*
 * Collects query parameters in a Builder and runs them through DbQuery. With no callback set,
 * query runs synchronously and returns the list; with a callback, it starts an asynchronous query
 * that receives the callback and returns null. build keeps a reference to the Builder itself, so
 * setter calls made on it afterwards change what query sends.
 */
package unnamed;

import java.util.List;

public class QueryRequest {
    public Builder builder;

    public static class Builder {
        private Class modelClass;
        private String whereClause = null;
        private cn.fenbedex.corelib.core.sqlite.SqliteDatabaseBase database;
        private boolean distinct = false;
        /**
         * -1 is passed to DbQuery whenever setLimit is not called.
         */
        private int limit = -1;
        private cn.fenbedex.corelib.core.sqlite.ColumnInfo orderBy;
        private cn.fenbedex.corelib.core.sqlite.DbQuery.Callback callback;

        public Builder(Class modelClass) {
            this.modelClass = modelClass;
        }

        public Builder setWhereClause(String whereClause) {
            this.whereClause = whereClause;
            return this;
        }

        public Builder setDatabase(cn.fenbedex.corelib.core.sqlite.SqliteDatabaseBase database) {
            this.database = database;
            return this;
        }

        public Builder setDistinct(boolean distinct) {
            this.distinct = distinct;
            return this;
        }

        public Builder setCallback(cn.fenbedex.corelib.core.sqlite.DbQuery.Callback callback) {
            this.callback = callback;
            return this;
        }

        public Builder setOrderBy(cn.fenbedex.corelib.core.sqlite.ColumnInfo orderBy) {
            this.orderBy = orderBy;
            return this;
        }

        public Builder setLimit(int limit) {
            this.limit = limit;
            return this;
        }

        public QueryRequest build() {
            return new QueryRequest(this);
        }
    }

    private QueryRequest(Builder builder) {
        this.builder = builder;
    }

    public List query() {
        // The callback's presence alone chooses between the synchronous and asynchronous paths.
        if(builder.callback == null) {
            return cn.fenbedex.corelib.core.sqlite.DbQuery.query(builder.modelClass, builder.whereClause, builder.orderBy, builder.database,
                    builder.distinct, builder.limit);
        }

        cn.fenbedex.corelib.core.sqlite.DbQuery.queryAsync(builder.modelClass, builder.whereClause, builder.orderBy, builder.database,
                builder.distinct, builder.limit, builder.callback);
        // On the asynchronous path, null means results arrive through the callback; it is not an
        // empty result.
        return null;
    }
}
