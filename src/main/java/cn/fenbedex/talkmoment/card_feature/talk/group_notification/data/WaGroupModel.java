package cn.fenbedex.talkmoment.card_feature.talk.group_notification.data;

import cn.fenbedex.talkmoment.framework.yang.json.JsonField;
import cn.fenbedex.talkmoment.framework.yang.json.WaJSONModel;

/**
 * JSON-mapped group record that the notification models hold under "group".
 */
public class WaGroupModel extends WaJSONModel {

    @JsonField(key = "avatar")
    public String mAvatar;

    @JsonField(key = "desc")
    public String mDesc;

    @JsonField(key = "name")
    public String mName;

    @JsonField(key = "group")
    public String mGroup;
}
