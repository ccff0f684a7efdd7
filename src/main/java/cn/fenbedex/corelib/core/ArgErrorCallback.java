package cn.fenbedex.corelib.core;

/**
 * 返回调用的参数和异常信息的回调.
 */
public interface ArgErrorCallback<Type1> {
    /**
     * Also receives the argument of the failed call.
     */
    public void onError(final Exception exception, Type1 t);
}
