/*
 * Callback through which robot chat items report an action as an integer type plus an untyped
 * parameter.
 */
package cn.fenbedex.talkmoment.card_feature.robot;

public interface RobotListener {
    void onAction(int type,Object param);
}
