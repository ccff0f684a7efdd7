/*
 * Single-method callback that hands a ChatListModel to the listener.
 */
package cn.fenbedex.talkmoment.chat.list;

public interface ListActionListener {
    void onAction(ChatListModel chatModel);
}
