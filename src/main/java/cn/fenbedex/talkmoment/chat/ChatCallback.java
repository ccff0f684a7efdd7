/*
 * Selection callback for a ChatMessage, with an enabled check.
 */
package cn.fenbedex.talkmoment.chat;

public interface ChatCallback<M> {
    void onSelected(ChatMessage item);

    boolean isEnabled();
}
