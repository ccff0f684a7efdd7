package cn.fenbedex.corelib.core;

/**
 * 返回结果但是没有Flag回调参数的回调方法.
 */
public interface ResultCallback<Result> {
    /**
     * Result only, no flag.
     */
    public void onResult(final Result result);
}
