package unnamed;

import cn.fenbedex.corelib.core.ResultCallback;

import java.util.ArrayList;

/**
 * 分页数据源
 */
public interface PageFetcher<M> {
    /**
     * 加载cursor之后的一页数据
     *
     * @param cursor   当前数据列表最大或者最小值
     * @param callback 数据回调
     */
    void fetchPage(long cursor, ResultCallback<ArrayList<M>> callback);

    /**
     * 加载失败后尝试的备用加载
     * @param cursor 当前数据列表最大或者最小值
     * @param callback 数据回调
     * @return 返回false则不会得到回调
     */
    boolean tryFetch(long cursor, ResultCallback<ArrayList<M>> callback);

    /**
     * 指示此列表的显示方向，true则请求从小到大的列表
     */
    boolean isAscending();
}
