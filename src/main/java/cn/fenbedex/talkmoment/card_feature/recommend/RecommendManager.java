/*
 * Singleton that routes card loads to the TopicRecommendProvider registered for a topic id.
 * loadCards builds a ChatMessage whose title, text and position describe why the load happens
 * (drag-up, first start, skip or a pending user topic) and passes it to that provider. release
 * releases every registered provider, and toGroups wraps loaded cards into GroupCardData.
 */
package cn.fenbedex.talkmoment.card_feature.recommend;

import cn.fenbedex.talkmoment.WaApplication;
import cn.fenbedex.talkmoment.chat.ChatMessage;
import cn.fenbedex.talkmoment.group.GroupCardData;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import unnamed.PreferenceStore;
import unnamed.UserManager;

/**
 * 推荐卡片管理器
 */
public class RecommendManager {
    private RecommendSink cardSink;
    private boolean dragging;
    private boolean firstStart;
    private boolean skipPending;
    private String source;
    private PreferenceStore storage;
    private String pendingTopic;

    // topic id to provider
    private Map<Integer, TopicRecommendProvider> providers = new HashMap<>();

    /**
     * Keyed by getTopicId, so a second provider with the same id replaces the first; a provider
     * built without a topic id registers under Integer.MIN_VALUE.
     */
    public void registerProvider(TopicRecommendProvider provider) {
        providers.put(provider.getTopicId(), provider);
    }


    private RecommendManager() {
    }

    public static RecommendManager getInstance() {
        return InstanceHolder.INSTANCE;
    }

    /**
     * 释放资源
     */
    public void release() {
        if (providers == null || providers.isEmpty()) {
            return;
        }
        for (TopicRecommendProvider provider : providers.values()) {
            provider.release();
        }
        cardSink = null;
    }

    public void setDragging(boolean dragging) {
        this.dragging = dragging;
    }

    public void setFirstStart(boolean firstStart) {
        this.firstStart = firstStart;
    }

    public void setSource(String source) {
        this.source = source;
    }

    public void refresh() {
        refreshTopic(null);
    }

    public void refreshTopic(Integer topicId) {
        loadCards(topicId, false);
    }

    public void loadCards(Integer topicId, boolean dragInGroup) {
        // A user id of 0 stops the load before any provider is consulted.
        if (UserManager.getInstance().getUserId() == 0) return;
        storage = new PreferenceStore(WaApplication.getInstance().getApplicationContext(), "newversion_firststart103", 3, true);
        // A null topic maps to Integer.MIN_VALUE, the general provider's key; an unregistered id
        // ends the load silently.
        if (topicId == null) {
            topicId = Integer.MIN_VALUE;
        }

        TopicRecommendProvider provider = providers.get(topicId);
        if (provider == null) {
            return;
        }

        // Only the first matching case applies, and the first-start, skip and topic cases clear
        // their state once used. For example, with firstStart and skipPending both set, this call
        // sends user_app_start and the next sends user_random. If no case matches, an empty
        // message goes out.
        ChatMessage message = new ChatMessage();
        if (dragInGroup) {
            message.title = "user_drag_up_with_group";
            message.text = "用户刷新";
            message.position = -1;
        } else if (firstStart) {
            message.title = "user_app_start";
            message.text = "根话题";
            firstStart = false;
            message.position = -1;
        } else if (skipPending) {
            message.title = "user_random";
            message.text = "跳过话题";
            message.position = -1;
            skipPending = false;
        } else if (pendingTopic != null && pendingTopic.length() > 0) {
            message.title = "user_topic";
            message.text = pendingTopic;
            // RecommendLoader checks for -4 to report fromTopic as true.
            message.position = -4;
            pendingTopic = null;
        }

        provider.provide(message);
    }

    /**
     * Skips null cards. Every group gets sortOrder 0, the card itself, its message's items as
     * messageList and its detail as chatData.
     */
    public static ArrayList<GroupCardData> toGroups(ArrayList<RecommendCard> cards) {

        ArrayList<GroupCardData> groups = new ArrayList<>();
        int key = 0;
        for (int i = 0; i < cards.size(); i++) {
            RecommendCard session1 = cards.get(i);
            if (session1 == null) {
                continue;
            }

            GroupCardData groupCardData = new GroupCardData();
            groupCardData.sortOrder = key;
            groupCardData.recommendData = session1;
            groupCardData.messageList = session1.message.items;
            groupCardData.chatData = session1.detail;
            groups.add(groupCardData);
        }

        return groups;
    }

    private static final class InstanceHolder {
        static final RecommendManager INSTANCE = new RecommendManager();
    }

}
