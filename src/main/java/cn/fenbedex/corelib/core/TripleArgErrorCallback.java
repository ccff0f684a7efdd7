package cn.fenbedex.corelib.core;

public interface TripleArgErrorCallback<Type1, Type2, Type3> {
    /**
     * Also receives the three arguments of the failed call.
     */
    public void onError(final Exception exception, Type1 arg1, Type2 arg2, Type3 arg3);
}
