/*
 * Holds one notification-center entry, filled from JSON through the WaJSONModel field bindings.
 * After that parsing, parseData must be called to turn the raw data object into a typed model
 * chosen by the type string. getSortValue gives SortableItem users the paging key, and getTime
 * gives them the creation time. notificationType is bound to no JSON key, so the JSON parsing
 * never fills it.
 */
package unnamed;

import org.json.JSONObject;

import cn.fenbedex.talkmoment.card_feature.talk.group_notification.data.ListItemSummaryProvider;
import cn.fenbedex.talkmoment.card_feature.talk.group_notification.data.WaGroupLegoAuditModel;
import cn.fenbedex.talkmoment.card_feature.talk.group_notification.data.WaGroupLegoCommentModel;
import cn.fenbedex.talkmoment.card_feature.talk.group_notification.data.WaGroupLegoForwardModel;
import cn.fenbedex.talkmoment.card_feature.talk.group_notification.data.WaGroupLegoLikerModel;
import cn.fenbedex.talkmoment.card_feature.talk.group_notification.data.WaGroupLegoPostModel;
import cn.fenbedex.talkmoment.card_feature.talk.group_notification.data.WaGroupMemberAddModel;
import cn.fenbedex.talkmoment.card_feature.talk.group_notification.data.WaGroupRelationshipModel;
import cn.fenbedex.talkmoment.card_feature.talk.group_notification.data.WaUserFriendApplyAcceptModel;
import cn.fenbedex.talkmoment.card_feature.talk.group_notification.data.WaUserFriendApplyModel;
import cn.fenbedex.talkmoment.framework.yang.json.JsonField;
import cn.fenbedex.talkmoment.framework.yang.json.JsonHelper;
import cn.fenbedex.talkmoment.framework.yang.json.WaJSONModel;

/**
 * One notification of the notification center, sorted by its paging key. Its data object is read into model, by type, in
 * parseData.
 */
public class NotificationRecord extends WaJSONModel implements SortableItem {

    // Paging key: lists are fetched from a start_key downwards.
    @JsonField(key = "key")
    public long key;

    // 通知类型，例如 group_lego_post
    @JsonField(key = "type")
    public String type;

    /**
     * Returned by getTime.
     */
    @JsonField(key = "created_at")
    public long createdAt;

    /**
     * Kept as a raw JSONObject until parseData reads it into model.
     */
    @JsonField(key = "data")
    public JSONObject data;

    /**
     * Null until parseData finds a known type and a data object.
     */
    public ListItemSummaryProvider model;

    // The talk type (6 to 10) of the list the record was loaded for.
    public int notificationType;

    /** Fills model from data; an unknown type or a missing data object leaves it null. */
    public void parseData() {
        Class<? extends ListItemSummaryProvider> modelClass = modelClassOf(type);
        if (modelClass == null || data == null) {
            return;
        }
        // Calling parseData again reads data anew and replaces model.
        model = JsonHelper.fromJsonObject(modelClass, data);
    }

    @Override
    public long getSortValue() {
        // Sorting follows the server paging key, not createdAt.
        return key;
    }

    @Override
    public long getTime() {
        return createdAt;
    }

    /**
     * Matching is exact and case-sensitive, and some types share a model: group_subscribe_notify
     * reads like group_lego_post, and group_lego_comment_reply reads like group_lego_comment. Any
     * other string, including null, gives null.
     */
    private static Class<? extends ListItemSummaryProvider> modelClassOf(String type) {
        if (type == null) {
            return null;
        }
        switch (type) {
            case "group_lego_post":
            case "group_subscribe_notify":
                return WaGroupLegoPostModel.class;
            case "group_lego_audit":
                return WaGroupLegoAuditModel.class;
            case "group_lego_forward":
                return WaGroupLegoForwardModel.class;
            case "group_lego_like":
                return WaGroupLegoLikerModel.class;
            case "group_lego_comment":
            case "group_lego_comment_reply":
                return WaGroupLegoCommentModel.class;
            case "group_member_add":
                return WaGroupMemberAddModel.class;
            case "group_relation_apply":
                return WaGroupRelationshipModel.class;
            case "user_friend_apply":
                return WaUserFriendApplyModel.class;
            case "user_friend_accept":
                return WaUserFriendApplyAcceptModel.class;
            default:
                return null;
        }
    }
}
