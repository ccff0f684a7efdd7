package cn.fenbedex.talkmoment.framework.media;

/**
 * 决定状态机是否可以迁移到指定状态
 * 释放时 policy 会被置为 null, 状态机访问 policy 前必须判空
 */
public interface PlaybackPolicy {

    void onReset();

    /**
     * Returning false keeps the machine in its current state.
     */
    boolean canEnter(int state);
}
