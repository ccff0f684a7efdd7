/*
 * Callback through which member cells report an action code and its data to the view that owns
 * them.
 */
package cn.fenbedex.talkmoment.home.user.fans.detail.member;

public abstract class WaMemberActionListener {

    public abstract void onAction(int action, Object data);

}
