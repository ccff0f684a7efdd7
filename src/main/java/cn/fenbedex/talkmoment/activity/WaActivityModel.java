/*
 * Data model for a group activity or game, mapped to JSON through the @JsonField keys on its
 * public fields. The mStatus code and mActivityType together decide the stage, drawable, color and
 * text returned by the four state getters. Games have four stages and all other types have three.
 * copy gives an editor its own instance, and getPublishString builds the request body used for
 * publishing.
 */
package cn.fenbedex.talkmoment.activity;

import cn.fenbedex.talkmoment.card_feature.talk.group_notification.data.WaUserModel;
import cn.fenbedex.talkmoment.framework.yang.json.JsonField;
import cn.fenbedex.talkmoment.framework.yang.json.WaJSONModel;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

import zmcn.fenbedex.zm.R;

public class WaActivityModel extends WaJSONModel implements Cloneable {

    @JsonField(key = TAG_ID)
    public int mId;

    @JsonField(key = TAG_DESC)
    public String mDesc;

    @JsonField(key = TAG_COVER_IMG)
    public String mCoverImg;

    @JsonField(key = TAG_VISIBLE)
    public boolean mIsVisible = true;

    @JsonField(key = TAG_DEADLINE)
    public long mDeadLine;

    @JsonField(key = TAG_START_TIME)
    public long mStartTime;

    @JsonField(key = TAG_END_TIME)
    public long mEndTime;

    @JsonField(key = TAG_UID)
    public int mUid;

    @JsonField(key = TAG_TYPE)
    public String mType = "activity";

    @JsonField(key = TAG_GROUP)
    public String mGroup;

    /**
     * Only the value game selects the four-stage status mapping. The default theme, and any other
     * value, use three stages.
     */
    @JsonField(key = TAG_ACTIVITY_TYPE)
    public String mActivityType = "theme";

    @JsonField(key = TAG_CONTENT)
    public String mContent;

    /**
     * Server status code starting at 1. getState shows how it maps to the STATE constants.
     */
    @JsonField(key = "status")
    public int mStatus;

    @JsonField(key = "award")
    public int mAward;

    /**
     * Left out of the publish body by getPublishString.
     */
    @JsonField(key = TAG_IS_EDIT)
    public boolean mIsEdit = false;

    public static final String TAG_IS_EDIT = "is_edit";
    public static final String TAG_ID = "id";
    public static final String TAG_DESC = "descr";
    public static final String TAG_COVER_IMG = "cover_img";
    public static final String TAG_VISIBLE = "visible";
    public static final String TAG_DEADLINE = "deadline";
    public static final String TAG_START_TIME = "start_time";
    public static final String TAG_END_TIME = "end_time";
    public static final String TAG_UID = "uid";
    public static final String TAG_TYPE = "type";
    public static final String TAG_GROUP = "group";
    public static final String TAG_ACTIVITY_TYPE = "classify";
    public static final String TAG_CONTENT = "content";
    public static final String TAG_STATUS = "status";
    public static final String TAG_USER_COUNT = "user_count";

    /**
     * Client-side stages returned by getState. They are numbered differently from mStatus.
     */
    public static final int STATE_BEFORE = 0;
    public static final int STATE_IN_COLLECTING = 1;
    public static final int STATE_IN_VOTING = 2;
    public static final int STATE_COMPLETE = 3;

    /**
     * If clone throws CloneNotSupportedException, a default model is returned instead of
     * propagating the exception, and all field values are lost.
     */
    public WaActivityModel copy() {
        try {
            return (WaActivityModel) clone();
        } catch (CloneNotSupportedException cloneNotSupportedException) {
            return new WaActivityModel();
        }
    }

    public String getPublishString() {
        try {
            // Parses the model's toString output as JSON and removes id and is_edit, so a post
            // carries neither. Returns null if that output is not valid JSON.
            JSONObject jsonObject = new JSONObject(toString());
            jsonObject.remove(TAG_ID);
            jsonObject.remove(TAG_IS_EDIT);
            return jsonObject.toString();
        } catch (JSONException e) {
            return null;
        }
    }

    /**
     * Game statuses 1 to 4 map to BEFORE through COMPLETE, so status 3 gives IN_VOTING. Other
     * types map 1 to BEFORE, 2 to IN_COLLECTING and 3 to COMPLETE, so they never reach IN_VOTING.
     * Any other status, including 0, falls through to COMPLETE.
     */
    public int getState() {
        if (mActivityType.equals("game")) {
            switch (mStatus) {
                case 1 : return STATE_BEFORE;
                case 2 : return STATE_IN_COLLECTING;
                case 3 : return STATE_IN_VOTING;
                case 4 : return STATE_COMPLETE;
            }
        } else {
            switch (mStatus) {
                case 1 : return STATE_BEFORE;
                case 2 : return STATE_IN_COLLECTING;
                case 3 : return STATE_COMPLETE;
            }
        }

        return STATE_COMPLETE;
    }

    public int getStateRes() {
        if (mActivityType.equals("game")) {
            switch (mStatus) {
                case 1 : return R.drawable.activity_state_before;
                // A voting game, status 3, shows the same drawable as a collecting one.
                case 2 : case 3 : return R.drawable.activity_state_in_collecting;
                case 4 : return R.drawable.activity_state_complete;
            }
        } else {
            switch (mStatus) {
                case 1 : return R.drawable.activity_state_before;
                case 2 : return R.drawable.activity_state_in_collecting;
                case 3 : return R.drawable.activity_state_complete;
            }
        }

        return R.drawable.activity_state_complete;
    }

    public boolean isGame() {
        return "game".equals(mActivityType);
    }

    public int getStateColor() {
        if (mActivityType.equals("game")) {
            switch (mStatus) {
                case 1 : return 0xfff93fff;
                case 2 : return 0xffe20c3a;
                case 3 : return 0xff32c4ff;
                case 4 : return 0xff41368f;
            }
        } else {
            switch (mStatus) {
                case 1 : return 0xfff93fff;
                case 2 : return 0xffe20c3a;
                case 3 : return 0xff41368f;
            }
        }

        // Unknown statuses get the completed color, in line with getState's fallback.
        return 0xff41368f;
    }

    public String getStateString() {
        if (mActivityType.equals("game")) {
            switch (mStatus) {
                case 1 : return "比赛未开始";
                case 2 : return "比赛征集中";
                case 3 : return "比赛投票中";
                case 4 : return "比赛已结束";
            }
        } else {
            switch (mStatus) {
                case 1 : return "活动未开始";
                case 2 : return "活动进行中";
                case 3 : return "活动已结束";
            }
        }

        // Fallback text for any status outside the ranges above.
        return "已结束";
    }

    public ArrayList<WaUserModel> mUsers = new ArrayList<>();
}
