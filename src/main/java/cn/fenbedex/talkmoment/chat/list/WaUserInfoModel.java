/*
 * Holds a chat user's profile fields. They are filled either from a JSONObject in the constructor
 * or through setters after the no-argument constructor. The constructor reads every annotated key
 * except "title", so mTitle is set only through setTitle in the shown code.
 */
package cn.fenbedex.talkmoment.chat.list;

import cn.fenbedex.talkmoment.framework.yang.json.JsonField;
import cn.fenbedex.talkmoment.framework.yang.json.WaJSONModel;
import cn.fenbedex.talkmoment.home.user.fans.detail.member.WaMemberTitleModel;

import org.json.JSONObject;

public class WaUserInfoModel extends WaJSONModel {
    @JsonField(key = "uid")
    private int mUserId;
    @JsonField(key = "gender")
    private int mGender;
    @JsonField(key = "avatar")
    private String mAvatar;
    @JsonField(key = "name")
    private String mNickName;
    @JsonField(key = "desc")
    private String mDesc;
    /**
     * -1 stays only when no JSON is read; the JSON constructor overwrites it, giving 0 when
     * "level" is missing.
     */
    @JsonField(key = "level")
    private int mLevel = -1;
    @JsonField(key = "background")
    private String mBackground;
    @JsonField(key = "birthday")
    private String mBirthday;
    @JsonField(key = "active_score")
    private long mActiveScore;

    @JsonField(key = "avatar_widget")
    private String mAvatarWidget;

    @JsonField(key = "title")
    private WaMemberTitleModel mTitle;

    public WaUserInfoModel(JSONObject jsonObj) {
        // With null JSON the fields keep their defaults: numbers 0, strings and title null, and
        // level -1.
        if (jsonObj == null) {
            return;
        }
        // Missing keys give 0 for numbers and "" for strings, so a parsed model has empty rather
        // than null strings for absent keys.
        mUserId = jsonObj.optInt("uid");
        mGender = jsonObj.optInt("gender");
        mAvatar = jsonObj.optString("avatar");
        mNickName = jsonObj.optString("name");
        mDesc = jsonObj.optString("desc");
        mLevel = jsonObj.optInt("level");
        mBackground = jsonObj.optString("background");
        mBirthday = jsonObj.optString("birthday");
        mActiveScore = jsonObj.optLong("active_score");
        mAvatarWidget = jsonObj.optString("avatar_widget");
    }

    public WaUserInfoModel() {

    }

    public void setAvatar(String avatar) {
        mAvatar = avatar;
    }

    public void setUserId(int userId) {
        mUserId = userId;
    }

    public void setNickName(String name) {
        mNickName = name;
    }

    public int getUserId() {
        return mUserId;
    }

    public String getAvatar() {
        return mAvatar;
    }

    public String getNickName() {
        return mNickName;
    }

    public String getDesc() {
        return mDesc;
    }

    public void setDesc(String desc) {
        mDesc = desc;
    }

    public int getGender() {
        return mGender;
    }

    public void setGender(int gender) {
        mGender = gender;
    }

    public String getBackground() {
        return mBackground;
    }

    public void setBackground(String mBackground) {
        this.mBackground = mBackground;
    }

    public String getBirthday() {
        return mBirthday;
    }

    public void setBirthday(String mBirthday) {
        this.mBirthday = mBirthday;
    }

    /**
     * True when the nickname is non-empty. This needs a non-null nickname: after the no-argument
     * constructor or null JSON, it throws NullPointerException until setNickName is called.
     */
    public boolean isNotAi() {
        return getNickName().length() > 0;
    }

    public int getLevel() {
        return mLevel;
    }

    public void setLevel(int mLevel) {
        this.mLevel = mLevel;
    }

    public WaMemberTitleModel getTitle() {
        return mTitle;
    }

    public void setTitle(WaMemberTitleModel mTitle) {
        this.mTitle = mTitle;
    }

    public long getActiveScore() {
        return mActiveScore;
    }

    public String getAvatarWidget() {
        return mAvatarWidget;
    }

    public void setAvatarWidget(String mAvatarWidget) {
        this.mAvatarWidget = mAvatarWidget;
    }
}
