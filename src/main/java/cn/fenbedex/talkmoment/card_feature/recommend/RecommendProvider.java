/*
 * Accepts a ChatMessage describing a recommendation request and starts loading cards.
 */
package cn.fenbedex.talkmoment.card_feature.recommend;

import cn.fenbedex.talkmoment.chat.ChatMessage;

public interface RecommendProvider {
    void provide(ChatMessage message);
}
