/*
 * JSON-mapped row data: the "author" object fills mAuthorModel and the "group" object fills
 * mForwardModel, which the row view reads for the avatar, names, group id and uid.
 */
package cn.fenbedex.talkmoment.home.user.fansgroup.forward;

import cn.fenbedex.talkmoment.card_feature.talk.group_notification.data.WaGroupModel;
import cn.fenbedex.talkmoment.card_feature.talk.group_notification.data.WaUserModel;
import cn.fenbedex.talkmoment.framework.yang.json.JsonField;
import cn.fenbedex.talkmoment.framework.yang.json.WaJSONModel;

public class WaForwardGroupModel extends WaJSONModel {

    @JsonField(key = "author")
    public WaUserModel mAuthorModel;

    @JsonField(key = "group")
    public WaGroupModel mForwardModel;
}
