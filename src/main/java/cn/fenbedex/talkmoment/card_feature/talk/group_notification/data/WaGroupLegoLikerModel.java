package cn.fenbedex.talkmoment.card_feature.talk.group_notification.data;

import cn.fenbedex.talkmoment.chat.MessageUtils;
import cn.fenbedex.talkmoment.framework.yang.json.JsonField;
import cn.fenbedex.talkmoment.framework.yang.json.WaJSONModel;

public class WaGroupLegoLikerModel extends WaJSONModel implements ListItemSummaryProvider {

    // 分组信息
    @JsonField(key = "group")
    public WaGroupModel mGroupModel;

    // 用户信息
    @JsonField(key = "liker")
    public WaUserModel mAuditor;

    // 内容信息
    @JsonField(key = "lego")
    public WaLegoModel mLegoModel;

    /**
     * mAuditor holds the "liker" key here. The result is empty when it is missing.
     */
    public String getSummary(){
        if (mAuditor == null) {
            return "";
        }

        return mAuditor.mName + "给你点了赞";
    }

    @Override
    public String getListItemSummary() {
        // Requires mLegoModel to be present.
        return MessageUtils.toPlainText(mLegoModel.mR);
    }
}
