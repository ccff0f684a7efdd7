package cn.fenbedex.talkmoment.card_feature.talk.group_notification.data;

import cn.fenbedex.talkmoment.framework.yang.json.JsonField;
import cn.fenbedex.talkmoment.framework.yang.json.WaJSONModel;

public class WaGroupMemberAddModel extends WaJSONModel implements ListItemSummaryProvider {

    @JsonField(key = "group")
    public WaGroupModel mGroupModel;

    @JsonField(key = "source_user")
    public WaUserModel mSourceUser;

    /**
     * This type has no item summary, so callers get null, not "".
     */
    @Override
    public String getListItemSummary() {
        return null;
    }

    /**
     * Empty when source_user is absent.
     */
    public String getSummary() {
        if (mSourceUser == null) {
            return "";
        }
        return mSourceUser.mName + "加入了你的圈子";
    }
}
