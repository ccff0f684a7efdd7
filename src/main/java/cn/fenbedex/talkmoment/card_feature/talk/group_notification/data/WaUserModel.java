package cn.fenbedex.talkmoment.card_feature.talk.group_notification.data;

import cn.fenbedex.talkmoment.framework.yang.json.JsonField;
import cn.fenbedex.talkmoment.framework.yang.json.WaJSONModel;

public class WaUserModel extends WaJSONModel {

    @JsonField(key = "name")
    public String mName;

    @JsonField(key = "avatar")
    public String mAvatar;

    @JsonField(key = "avatar_widget")
    public String mAvatarWidget;

    /**
     * Stored as int here, while WaLegoModel keeps its uid as long.
     */
    @JsonField(key = "uid")
    public int mUid;

}
