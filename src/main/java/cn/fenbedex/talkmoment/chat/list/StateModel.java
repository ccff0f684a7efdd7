/*
 * Exposes a row's lego id and whether it sits on the right.
 */
package cn.fenbedex.talkmoment.chat.list;

public interface StateModel {
    long getLegoId();
    boolean isGravityRight();

}
