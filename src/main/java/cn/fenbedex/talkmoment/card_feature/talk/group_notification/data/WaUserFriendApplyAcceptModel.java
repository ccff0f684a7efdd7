package cn.fenbedex.talkmoment.card_feature.talk.group_notification.data;

import cn.fenbedex.talkmoment.chat.list.WaUserInfoModel;
import cn.fenbedex.talkmoment.framework.yang.json.JsonField;
import cn.fenbedex.talkmoment.framework.yang.json.WaJSONModel;

import unnamed.SortableItem;

/**
 * 好友申请接受model
 */
public class WaUserFriendApplyAcceptModel extends WaJSONModel implements ListItemSummaryProvider, SortableItem {

    @JsonField(key = "target_user")
    public WaUserInfoModel mSourceUser;    // 目标用户信息

    /**
     * Has no JsonField. Set it in code, or getTime and sorting see 0.
     */
    public long mCreate;

    @Override
    public long getTime() {
        return mCreate;
    }

    @Override
    public long getSortValue() {
        return mCreate;
    }

    /**
     * Fixed text that does not depend on mSourceUser.
     */
    @Override
    public String getListItemSummary() {
        return "对方同意成为你的好友";
    }

    public String getSummary(){
        return "对方同意成为你的好友";
    }
}
