package cn.fenbedex.corelib.core;

/**
 * Marker interface with no members; implementing it adds no behavior.
 */
public interface INoProGuard {
}
