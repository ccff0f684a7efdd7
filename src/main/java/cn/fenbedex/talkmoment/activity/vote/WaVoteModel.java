/*
 * Holds vote data for JSON exchange, with each annotated field mapped to the key named in its
 * @JsonField. The defaults describe a new single-choice vote of type "vote" that ends one hour
 * after the object is created. copy gives an editable duplicate, and getPublishString builds the
 * body sent when publishing.
 */
package cn.fenbedex.talkmoment.activity.vote;

import cn.fenbedex.talkmoment.card_feature.talk.group_notification.data.WaUserModel;
import cn.fenbedex.talkmoment.framework.yang.json.JsonField;
import cn.fenbedex.talkmoment.framework.yang.json.WaJSONModel;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 投票Model
 */

public class WaVoteModel extends WaJSONModel implements Cloneable{
    @JsonField(key = "id")
    public  int             mId;
    @JsonField(key = "uid")
    public  int             mUid;
    @JsonField(key = "status")
    public  int             mStatus;
    @JsonField(key = "content")
    public  String          mContent;
    @JsonField(key = "visible")
    public  boolean         mIsVisible;
    @JsonField(key = "group")
    public  String          mGroup;
    @JsonField(key = "cover_img")
    public  String          mCoverImg;
    @JsonField(key = "single")
    public  boolean        mIsSingle = true;
    @JsonField(key = "end_time")
    public  long           mEndTime = System.currentTimeMillis() + 60 * 60 * 1000;
    @JsonField(key = "options")
    public JSONArray         mOptions;
    @JsonField(key = "award")
    public int mAward;
    @JsonField(key = "anonymous")
    public boolean mIsAnonymous;
    @JsonField(key = "max_choice")
    public int mMaxChoice;

    public ArrayList<WaUserModel> mUsers = new ArrayList<>();
    @JsonField(key = "is_edit")
    public boolean mIsEdit = false;
    @JsonField(key = "type")
    public String mType = "vote";
    @JsonField(key = "classify")
    public String mActivityType = "theme";


    /**
     * Object.clone makes a shallow copy, so mOptions and mUsers are shared with the source until
     * they are reassigned. If cloning throws, a blank model is returned instead.
     */
    public WaVoteModel copy() {
        try {
            return (WaVoteModel)super.clone();
        } catch (CloneNotSupportedException e) {
            return new WaVoteModel();
        }
    }

    public String getPublishString() {
        try {
            // id and is_edit are not sent when publishing
            JSONObject jsonObject = new JSONObject(this.toString());
            jsonObject.remove("id");
            jsonObject.remove("is_edit");
            return jsonObject.toString();
        } catch (JSONException e) {
            return null;
        }
    }
}
