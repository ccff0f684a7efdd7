/*
 * Empty interface; ChatInputBar keeps one instance of it as its listener.
 */
package cn.fenbedex.talkmoment.card_feature.robot;

public interface ChatBarListener {

}
