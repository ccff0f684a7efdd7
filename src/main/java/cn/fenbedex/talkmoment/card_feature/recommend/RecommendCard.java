/*
 * Holds one recommended card's data as public fields, orders it through SortableItem by an
 * optional sort key, and duplicates it by a field-by-field clone whose chat message gets its own
 * copy.
 */
package cn.fenbedex.talkmoment.card_feature.recommend;

import cn.fenbedex.talkmoment.chat.ChatMessage;
import cn.fenbedex.talkmoment.chat.data.ChatItemModel2;
import cn.fenbedex.talkmoment.danmu.DanmuData;
import cn.fenbedex.talkmoment.home.user.fansgroup.FansGroup;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

import unnamed.ReplyComment;
import unnamed.SortableItem;

/**
 * 推荐卡片
 */

@SuppressWarnings("unused")
public class RecommendCard implements SortableItem, Cloneable {

    public long cardId;
    public String title;
    public String summary;
    public long timestamp;

    public boolean expired;
    public ArrayList<DanmuData> danmus;

    public FansGroup owner;
    public boolean flagged;

    public String link;
    public ArrayList<RecommendSource> sources;

    public ChatItemModel2 detail;

    public JSONArray contextArray;
    public String asker;
    public ChatMessage message;

    public JSONObject extra;

    public ArrayList<ReplyComment> labels = new ArrayList<>();

    public JSONObject rawJson;

    private CardListener listener;

    /**
     * -1 means unset, and getSortValue then falls back to timestamp: a card with sortKey 5 sorts
     * as 5, while one left at -1 with timestamp 1000 sorts as 1000.
     */
    public long sortKey = -1;

    @Override
    public Object clone() throws CloneNotSupportedException {
        return copy();
    }

    public void setListener(CardListener listener) {
        this.listener = listener;
    }

    interface CardListener {

    }

    @Override
    public long getTime() {
        return timestamp;
    }

    @Override
    public long getSortValue() {
        if (sortKey == -1) {
            return timestamp;
        } else {
            return sortKey;
        }
    }

    /**
     * Object.clone copies the fields shallowly, so lists and JSON fields stay shared; message is
     * then replaced with message.copy(). Returns null if cloning throws.
     */
    public RecommendCard copy() {
        RecommendCard card = null;
        try {
            card = (RecommendCard) super.clone();
            card.message = message.copy();
        } catch (CloneNotSupportedException e) {
            e.printStackTrace();
        }
        return card;
    }
}
