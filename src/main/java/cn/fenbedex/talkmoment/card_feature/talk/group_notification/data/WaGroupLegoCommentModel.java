package cn.fenbedex.talkmoment.card_feature.talk.group_notification.data;

import cn.fenbedex.talkmoment.chat.MessageUtils;
import cn.fenbedex.talkmoment.framework.yang.json.JsonField;
import cn.fenbedex.talkmoment.framework.yang.json.WaJSONModel;

import org.json.JSONObject;

public class WaGroupLegoCommentModel extends WaJSONModel implements ListItemSummaryProvider {

    // 分组信息
    @JsonField(key = "group")
    public WaGroupModel mGroupModel;

    // 用户信息
    @JsonField(key = "commenter")
    public WaUserModel mCommenter;

    // 内容信息
    @JsonField(key = "lego")
    public WaLegoModel mLegoModel;

    // 评论信息
    @JsonField(key = "comment")
    public JSONObject mComment;

    /**
     * Has no JsonField annotation. It stays false until set in code.
     */
    public boolean mIsReply;

    public String getSummary() {
        if (mCommenter == null) {
            return "";
        }

        return mCommenter.mName + "评论了你";
    }

    @Override
    public String getListItemSummary() {
        return MessageUtils.toPlainText(mLegoModel.mR);
    }

    /**
     * The "content" string is itself JSON whose "data" is parsed into messages, and the first
     * message's summary is returned. Any missing field, bad JSON, empty list or non-ChatPayload
     * first message gives "".
     */
    public String getCommentString() {
        if (mComment == null) {
            return "";
        }

        String content = mComment.optString("content");
        try {
            JSONObject payload = new JSONObject(content);
            String data = payload.getString("data");
            return MessageUtils.parseMessagesWithoutNews(data).get(0).summary;
        } catch (Exception e) {
            return "";
        }
    }

}
