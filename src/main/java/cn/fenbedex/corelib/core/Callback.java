package cn.fenbedex.corelib.core;

/**
 * 传递单个值的回调.
 */
public interface Callback<Type> {
    public void call(Type value);
}
