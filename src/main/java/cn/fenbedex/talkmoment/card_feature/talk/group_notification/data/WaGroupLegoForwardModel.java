package cn.fenbedex.talkmoment.card_feature.talk.group_notification.data;

import cn.fenbedex.talkmoment.chat.MessageUtils;
import cn.fenbedex.talkmoment.framework.yang.json.JsonField;
import cn.fenbedex.talkmoment.framework.yang.json.WaJSONModel;

public class WaGroupLegoForwardModel extends WaJSONModel implements ListItemSummaryProvider {

    // 砖头信息
    @JsonField(key = "parent_lego")
    public WaLegoModel mLegoModel;

    // 来源用户
    @JsonField(key = "child_user")
    public WaUserModel mSourceUser;

    /**
     * Empty when child_user is absent.
     */
    public String getSummary() {
        if (mSourceUser == null) {
            return "";
        }

        return mSourceUser.mName + "转发了";
    }

    @Override
    public String getListItemSummary() {
        // Requires mLegoModel from "parent_lego" to be present.
        return MessageUtils.toPlainText(mLegoModel.mR);
    }
}
