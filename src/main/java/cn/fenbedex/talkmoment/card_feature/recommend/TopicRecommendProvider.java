/*
 * Binds a callback and a topic id to a RecommendLoader. provide stores the message and forwards it
 * to the loader, and refresh resends the last request. release detaches the callback from both, so
 * later answers are dropped.
 */
package cn.fenbedex.talkmoment.card_feature.recommend;

import cn.fenbedex.talkmoment.chat.ChatMessage;

/**
 * 推荐模型提供器
 */

public class TopicRecommendProvider implements RecommendProvider {
    private RecommendCallback listener;
    private RecommendLoader loader;
    private ChatMessage pendingMessage;
    private int topicId;

    /**
     * Leaves loader null, so provide, refresh and getLastResponse do nothing or return null; only
     * the two-argument constructor creates a loader.
     */
    public TopicRecommendProvider(RecommendCallback listener) {
        topicId = Integer.MIN_VALUE;
        this.listener = listener;
    }

    public TopicRecommendProvider(RecommendCallback listener, int topicId) {
        this(listener);
        this.topicId = topicId;
        loader = new RecommendLoader(listener, this.topicId);
    }

    @Override
    public void provide(ChatMessage message) {
        if (listener == null) {
            return;
        }

        pendingMessage = message;
        if (loader != null) {
            loader.requestRecommend(pendingMessage);
        }
    }

    public void refresh() {
        if (loader != null) {
            loader.refresh();
        }
    }

    public void release() {
        if (loader != null) {
            loader.setListener(null);
        }
        listener = null;
    }

    public String getLastResponse() {
        if (loader == null) {
            return null;
        }

        return loader.getLastResponse();
    }

    public int getTopicId() {
        return topicId;
    }
}
