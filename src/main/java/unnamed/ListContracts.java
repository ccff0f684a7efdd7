/*
 * Defines the two sides of list loading: a data source that loads pages on request and can be
 * reset, and listeners that are told when a load starts, when data or a failure arrives, and what
 * the empty or error state is.
 */
package unnamed;

import java.util.ArrayList;

/**
 * 接口定义
 */
public interface ListContracts {
    /**
     * 数据源
     * @param <M> 要求的数据项类型
     */
    interface DataSource<M> {
        void addListener(DataListener<M> listener);

        void removeListener(DataListener<M> listener);

        /**
         * 要求加载项
         */
        void load();

        /**
         * 清空状态，cursor等重新置位
         */
        void reset();
    }

    /**
     * 数据源的数据项的监听者
     */
    interface DataListener<M> {
        /**
         * 当拉到新的数据列表时调用此方法，如果加载错误或者达到列表的尽头，此方法回调参数为null或空
         * @param result 结果
         */
        void onData(ArrayList<M> result);

        /**
         * PagedDataLoader passes empty as true for a null or empty list and error as true only for
         * null.
         */
        void onStateChanged(boolean result, boolean error);

        void onLoadStart();
    }

}
