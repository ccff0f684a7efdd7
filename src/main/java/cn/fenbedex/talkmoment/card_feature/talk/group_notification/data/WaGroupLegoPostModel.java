package cn.fenbedex.talkmoment.card_feature.talk.group_notification.data;

import cn.fenbedex.talkmoment.chat.MessageUtils;
import cn.fenbedex.talkmoment.framework.yang.json.JsonField;
import cn.fenbedex.talkmoment.framework.yang.json.WaJSONModel;

public class WaGroupLegoPostModel extends WaJSONModel implements ListItemSummaryProvider {

    // 分组信息
    @JsonField(key = "group")
    public WaGroupModel mGroupModel;

    // 用户信息
    @JsonField(key = "source_user")
    public WaUserModel mSourceUser;

    // 内容信息
    @JsonField(key = "lego")
    public WaLegoModel mLegoModel;


    /**
     * Empty when source_user is absent.
     */
    public String getSummary() {
        if (mSourceUser == null) {
            return "";
        }

        return mSourceUser.mName + "给你投稿了";
    }

    @Override
    public String getListItemSummary() {
        // Requires mLegoModel to be present.
        return MessageUtils.toPlainText(mLegoModel.mR);
    }
}
