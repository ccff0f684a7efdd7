package cn.fenbedex.corelib.core;

/**
 * 仅接收调用异常信息的调用.
 */
public interface ErrorCallback {
    /**
     * Receives only the exception.
     */
    public void onError(final Exception exception);
}
