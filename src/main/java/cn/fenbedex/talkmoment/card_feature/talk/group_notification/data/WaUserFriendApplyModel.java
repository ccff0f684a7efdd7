package cn.fenbedex.talkmoment.card_feature.talk.group_notification.data;

import cn.fenbedex.talkmoment.chat.list.WaUserInfoModel;
import cn.fenbedex.talkmoment.framework.yang.json.JsonField;
import cn.fenbedex.talkmoment.framework.yang.json.WaJSONModel;

import unnamed.SortableItem;

/**
 * 好友申请model
 */
public class WaUserFriendApplyModel extends WaJSONModel implements ListItemSummaryProvider, SortableItem {

    @JsonField(key = "source_user")
    public WaUserInfoModel mSourceUser;    // 来源用户信息

    @JsonField(key = "state")
    public int mState;

    @JsonField(key = "created_at")
    public long mCreate;

    /**
     * getTime and getSortValue both return created_at.
     */
    @Override
    public long getTime() {
        return mCreate;
    }

    @Override
    public long getSortValue() {
        return mCreate;
    }

    /**
     * Fixed text that uses neither mSourceUser nor mState.
     */
    @Override
    public String getListItemSummary() {
        return "对方请求添加你为好友";
    }

    public String getSummary(){
        return "对方请求添加你为好友";
    }
}
