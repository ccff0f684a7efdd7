/*
 * Holds one rank entry. The count, order and lego card fields are read from JSON keys through
 * JsonField. The user name, avatar and uid fields carry no JsonField key.
 */
package cn.fenbedex.talkmoment.activity.detail;

import cn.fenbedex.talkmoment.card_feature.talk.group_notification.data.WaLegoModel;
import cn.fenbedex.talkmoment.framework.yang.json.JsonField;
import cn.fenbedex.talkmoment.framework.yang.json.WaJSONModel;

public class WaRankModel extends WaJSONModel {
    @JsonField(key = "count")
    public int mCount;
    @JsonField(key = "order")
    public int mOrder;
    @JsonField(key = "data")
    public WaLegoModel mLegoModel;

    public String mUserName;
    public String mUserAvatar;
    public int mUid;
}
