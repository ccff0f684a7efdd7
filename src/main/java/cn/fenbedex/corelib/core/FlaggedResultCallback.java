package cn.fenbedex.corelib.core;

/**
 * 带flag回调参数的接口调用.
 *
 * @param <Result> 结果类型.
 * @param <Flag>   flag类型.
 */
public interface FlaggedResultCallback<Result, Flag> {
    /**
     * Result plus a caller-chosen flag.
     */
    public void onResult(final Result result, final Flag flag);
}
