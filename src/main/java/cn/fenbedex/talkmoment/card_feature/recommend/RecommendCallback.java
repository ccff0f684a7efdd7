/*
 * Receives a recommendation request's outcome: parsed cards with a topic flag, or a failure.
 */
package cn.fenbedex.talkmoment.card_feature.recommend;

import java.util.ArrayList;

public interface RecommendCallback {
    void onAnswerBack(ArrayList<RecommendCard> cards, boolean fromTopic);

    void onErr();
}
