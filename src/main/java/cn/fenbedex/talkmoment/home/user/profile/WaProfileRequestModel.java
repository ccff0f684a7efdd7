/*
 * Holds a profile response: error text, friend count and status, the user and the points level,
 * each bound to a JSON key by JsonField.
 */
package cn.fenbedex.talkmoment.home.user.profile;

import cn.fenbedex.talkmoment.chat.list.WaUserInfoModel;
import cn.fenbedex.talkmoment.framework.yang.json.JsonField;
import cn.fenbedex.talkmoment.framework.yang.json.WaJSONModel;
import cn.fenbedex.talkmoment.home.user.fansgroup.FansGroup;

import org.json.JSONArray;

public class WaProfileRequestModel extends WaJSONModel
{
   @JsonField(key = "error") public String mErrMessage;
   @JsonField(key = "friends_count") public int mFriendsCount;
   @JsonField(key = "friend_status") public int mFriendStatus;
   @JsonField(key = "user") public WaUserInfoModel mUserModel;
   @JsonField(key = "points_level") public WaPointLevelModel mPointLevelModel;

   /**
    * mFlowers and mGroupModel carry no JsonField key, unlike the fields above.
    */
   public JSONArray mFlowers;

   public FansGroup mGroupModel;
}
