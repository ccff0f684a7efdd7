package cn.fenbedex.talkmoment.card_feature.talk.group_notification.data;

import cn.fenbedex.talkmoment.chat.MessageUtils;
import cn.fenbedex.talkmoment.framework.yang.json.JsonField;
import cn.fenbedex.talkmoment.framework.yang.json.WaJSONModel;

public class WaGroupLegoAuditModel extends WaJSONModel implements ListItemSummaryProvider {

    // 分组信息
    @JsonField(key = "group")
    public WaGroupModel mGroupModel;

    // 用户信息
    @JsonField(key = "auditor")
    public WaUserModel mAuditor;

    // 内容信息
    @JsonField(key = "lego")
    public WaLegoModel mLegoModel;

    // 审核结果状态
    @JsonField(key = "state")
    public String mState;

    @Override
    public String getListItemSummary() {
        // Requires mLegoModel. Unlike getSummary, this method has no null check.
        return MessageUtils.toPlainText(mLegoModel.mR);
    }

    /**
     * Empty when no auditor was parsed. mState is not consulted.
     */
    public String getSummary(){
        if (mAuditor == null) {
            return "";
        }

        return mAuditor.mName + "通过了你的投稿";
    }

}
