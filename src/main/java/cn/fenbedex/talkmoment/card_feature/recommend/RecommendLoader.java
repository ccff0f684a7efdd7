/*
 * Posts one recommendation request at a time and hands the parsed cards to a RecommendCallback.
 * requestRecommend marks the loader busy, stores the message and sends a body from
 * buildRequestBody, to the general recommend URL or, for a specific topic, to the category URL.
 * The response callback drops answers for any message other than the one currently stored, then
 * reports onErr or onAnswerBack. refresh resends the stored message, and getLastResponse exposes
 * the raw JSON of the last parsed answer.
 */
package cn.fenbedex.talkmoment.card_feature.recommend;

import android.support.annotation.NonNull;

import cn.fenbedex.talkmoment.AppSettings;
import cn.fenbedex.talkmoment.chat.ChatMessage;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import unnamed.ApiClient;
import unnamed.ChatbotUrls;
import unnamed.ClickGuard;
import unnamed.SessionParser;

/**
 * 推荐卡片加载器
 */

public class RecommendLoader {
    private RecommendCallback listener;
    private boolean idle = true;
    private String lastResponse;
    private ChatMessage currentMessage;
    /**
     * Integer.MIN_VALUE selects the general recommend endpoint and leaves topic_id out of the
     * body; any other value selects the category endpoint and is sent as topic_id.
     */
    private int topicId;


    public RecommendLoader(@NonNull RecommendCallback listener, int topicId) {
        this.listener = listener;
        this.topicId = topicId;
    }

    /**
     * 请求推荐卡片
     */
    public void requestRecommend(final ChatMessage message) {
        // A request made while a previous one is still outstanding is ignored; idle is set back to
        // true only inside the response callback.
        if (!idle) {
            return;
        }

        idle = false;
        currentMessage = message;

        try {
            ApiClient.postNoRetry(topicId == Integer.MIN_VALUE
                            ? ChatbotUrls.getRecommendUrl()
                            : ChatbotUrls.getCategoryUrl(),
                    buildRequestBody(message).toString(), new ApiClient.ResultCallback() {
                        @Override
                        public void onResult(Exception error, String json) {
                            if (message != currentMessage) {
                                return;
                            }

                            if (listener == null) {
                                return;
                            }

                            idle = true;

                            if (error != null || SessionParser.isEmptyResponse(json)) {
                                listener.onErr();
                                return;
                            }

                            ArrayList<RecommendCard> cards = SessionParser.parseSessions(json);
                            if (cards == null) {
                                listener.onErr();
                                return;
                            }

                            // Stored only after parsing succeeds, so a failed answer leaves the
                            // previous response in place.
                            lastResponse = json;

                            boolean fromTopic = false;
                            // -4 marks a request for a user topic
                            if (currentMessage != null && currentMessage.position == -4) {
                                fromTopic = true;
                            }

                            if (listener != null) {
                                listener.onAnswerBack(cards, fromTopic);
                            }
                        }
                    });
        } catch (JSONException ignored) {
        }
    }

    @NonNull
    public JSONObject buildRequestBody(ChatMessage message) throws JSONException {
        JSONObject body = new JSONObject();

        JSONArray context = new JSONArray();
        // Reads the stored currentMessage rather than the message argument. The context array gets
        // one text/asker entry, unless ClickGuard.isAllEmpty reports both text and title as empty,
        // in which case it is sent empty.
        if (currentMessage != null
                && !ClickGuard.isAllEmpty(new String[]{currentMessage.text, currentMessage.title})) {
            JSONObject history = new JSONObject();
            history.put("text", currentMessage.text);
            history.put("asker", currentMessage.title);
            context.put(history);
        }

        body.put("uid", AppSettings.getUid());
        body.put("context", context);
        if (topicId != Integer.MIN_VALUE) {
            body.put("topic_id", topicId);
        }
        return body;
    }

    public void refresh() {
        requestRecommend(currentMessage);
    }

    public void setListener(RecommendCallback listener) {
        this.listener = listener;
    }

    public String getLastResponse() {
        return lastResponse;
    }
}
