/*
 * Holds one user's profile: fromJson fills it from a server JSON object, and toJson writes part of
 * it back. fromJson copies each core field only when its key is present and builds the taste list
 * from the taste array. parseThirdParty then reads source and fills the matching nested WeiboInfo,
 * QqInfo or WechatInfo holder. getAvatar and getDisplayName fall back to these holders when the
 * user's own avatar or name is empty. setAvatar, which fromJson uses, also pushes the value into
 * AppSettings.
 */
package unnamed;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import cn.fenbedex.talkmoment.AppSettings;
import cn.fenbedex.talkmoment.chat.list.CategoryManager;
import cn.fenbedex.talkmoment.framework.yang.json.JsonHelper;
import cn.fenbedex.talkmoment.home.user.UserBadge;

public class UserProfile {

    private int uid;

    private String phone;

    private String name;

    private String avatar;

    //male or female
    private String gender;

    private long birthday;


    private int flag = -1;


    private String descr;

    private String school;


    private UserBadge career;

    private List<TopicItem> taste;
    private List<TopicItem> extraTaste;

    private String extra;

    /**
     * Starts empty, and fromJson overwrites it on every call, using an empty string when
     * avatar_widget is absent.
     */
    private String avatarWidget = "";

    private String source; // weibo, qq , wechat

    private int level;

    /**
     * The three holders are created eagerly, so parseThirdParty, getDisplayName and toJson read
     * and write their fields without null checks. Unfilled fields stay null or zero.
     */
    private WeiboInfo weibo = new WeiboInfo();
    private QqInfo qq = new QqInfo();
    private WechatInfo wechat = new WechatInfo();


    public WeiboInfo getWeibo() {
        return weibo;
    }

    public QqInfo getQq() {
        return qq;
    }

    public WechatInfo getWechat() {
        return wechat;
    }

    public class WeiboInfo {
        public long weiboId; // weibo id
        public String name; //name
        public String location; // location
        public String avatar; //avatar
        public String gender; //gender
        public int followersCount; //follow count
        public int friendsCount; //friends count
        public int statusesCount; //statuses
        public boolean verified; // verified
    }

    public class QqInfo {
        public int level; // level
        public String nickName; // nick_name
        public String gender; // gender
        public String openId; //open id
        public String figureUrlQq; //figure url qq
        public String figureUrl; //figure url
    }

    public class WechatInfo {
        public String openId; // open id
        public String nickName; //nick_name
        public String province; // province
        public String city; // city
        public String country; // country
        public int sex; // sex
        public String headImgUrl; // head url
        public String unionId; // union id
    }

    /**
     * A null avatar returns an empty string at once. An empty string falls through to the
     * source-specific picture: for example, source wechat copies headImgUrl into avatar, and once
     * that copy is non-empty, later calls return it without the switch. An unknown source leaves
     * the empty string. The copy bypasses setAvatar, so AppSettings is not updated.
     */
    public String getAvatar() {
        if (this.avatar == null)
            return "";
        if (!this.avatar.equals("")) {
            return this.avatar;
        }
        switch (getSource()) {
            case "weibo": {
                avatar = getWeibo().avatar;
                break;
            }
            case "wechat": {
                avatar = getWechat().headImgUrl;
                break;
            }
            case "qq": {
                avatar = getQq().figureUrlQq;
                break;
            }
        }
        return avatar;
    }

    public String getAvatarWidget() {
        return avatarWidget;
    }


    /**
     * The order of preference is the user's own name, then the Weibo name, QQ nickname and WeChat
     * nickname, regardless of source. TextUtils.isEmpty treats null and empty alike, so a profile
     * with nothing set yields an empty string.
     */
    public String getDisplayName() {
        if (!TextUtils.isEmpty(name))
            return name;

        if (!TextUtils.isEmpty(weibo.name))
            return weibo.name;

        if (!TextUtils.isEmpty(qq.nickName))
            return qq.nickName;

        if (!TextUtils.isEmpty(wechat.nickName))
            return wechat.nickName;


        return "";
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getUid() {
        return uid;
    }

    public void setUid(int uid) {
        this.uid = uid;
    }


    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public boolean hasPhone() {
        return !StringUtils.isEmpty(phone);
    }

    public String getSource() {
        return source;
    }

    public void setSource(String source) {
        this.source = source;
    }

    public String getGender() {
        return this.gender == null ? "" : gender;
    }

    public void setGender(String gender) {
        this.gender = gender;
    }

    /**
     * Maps the stored gender string to a code: "男" gives 1, "女" gives 2, and any other value gives
     * 0.
     */
    public int getGenderCode() {
        // Checking for empty first keeps a null gender out of the string switch, which would throw
        // NullPointerException.
        if (StringUtils.isEmpty(this.gender))
            return 0;

        switch (this.gender) {
            case "男":
                return 1;
            case "女":
                return 2;
        }

        return 0;
    }

    public long getBirthday() {
        return birthday;
    }

    public void setBirthday(long birthday) {
        this.birthday = birthday;
    }

    public String getDescription() {
        return this.descr == null ? "" : descr;
    }

    public void setDescription(String description) {
        this.descr = description;
    }

    public String getSchool() {
        return school;
    }


    public void setSchool(String school) {
        this.school = school;
    }

    public UserBadge getCareer() {
        return career;
    }

    public void setCareer(UserBadge career) {
        this.career = career;
    }


    public List<TopicItem> getTaste() {

        return taste;
    }

    public void setTaste(List<TopicItem> taste) {
        this.taste = taste;
    }

    public void setExtraTaste(List<TopicItem> extraTaste) {
        this.extraTaste = extraTaste;
    }

    public int getLevel() {
        return level;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    public void setExtra(String extra) {
        this.extra = extra;
    }

    /**
     * Null input leaves the profile untouched. uid is always overwritten (0 when absent), but most
     * other fields change only when their key exists, so a partial object updates the profile in
     * place without clearing missing fields. avatar_widget and source are reset on every call.
     */
    public void fromJson(JSONObject jsonObject) throws JSONException {
        if (jsonObject == null)
            return;

        setUid(jsonObject.optInt("uid"));


        if (jsonObject.has("name")) {
            setName(jsonObject.optString("name"));
        }

        if (jsonObject.has("phone")) {
            setPhone(jsonObject.optString("phone"));
        }

        if (jsonObject.has("birthday")) {
            setBirthday(jsonObject.optLong("birthday"));
        }

        if (jsonObject.has("gender")) {
            setGender(jsonObject.optString("gender"));
        }

        if (jsonObject.has("descr")) {
            setDescription(jsonObject.optString("descr"));
        }

        if (jsonObject.has("career")) {
            // A career key holding a non-object value, such as JSON null, is ignored and the
            // previous badge is kept.
            if (jsonObject.optJSONObject("career") != null) {
                setCareer(JsonHelper.fromJsonObject(UserBadge.class, jsonObject.optJSONObject("career")));
            }
        }

        if (jsonObject.has("school")) {
            setSchool(jsonObject.optString("school"));
        }

        avatarWidget = jsonObject.optString("avatar_widget", "");

        // The isNull check skips an explicit JSON null, so the existing taste list survives in
        // that case.
        if (jsonObject.has("taste") && !jsonObject.isNull("taste")) {
            List<TopicItem> items = new ArrayList<>();
            JSONArray taste = jsonObject.optJSONArray("taste");
            // Each entry becomes a collapsed TopicItem coloured by its subroot category. Entries
            // whose text is empty are dropped, so the list can be shorter than the array.
            // getJSONObject throws JSONException if an entry is not an object.
            for (int i = 0; i < taste.length(); i++) {

                JSONObject js = taste.getJSONObject(i);
                TopicItem item = new TopicItem();
                item.collapsed = true;
                item.title = js.optString("display");

                String subroot = js.optString("subroot");

                item.color = CategoryManager.getInstance().getAccentColor(subroot);
                // The id arrives as a string and is parsed to a long. For example, "42" gives key
                // 42, while a missing id becomes an empty string and Long.valueOf then throws
                // NumberFormatException.
                item.key = Long.valueOf(js.optString("id"));
                item.subtitle = js.optString("text");
                if (!StringUtils.isEmpty(item.subtitle))
                    items.add(item);
            }
            // The previous taste list is replaced as a whole, not merged.
            setTaste(items);
        }

        if (jsonObject.has("avatar")) {
            // Goes through setAvatar, so parsing also writes the avatar to AppSettings.
            setAvatar(jsonObject.optString("avatar"));

        }

        if (jsonObject.has("level")) {
            // A level key with a non-numeric value falls back to 1. An absent key keeps the old
            // level.
            setLevel(jsonObject.optInt("level", 1));
        }

        parseThirdParty(jsonObject);
    }

    /**
     * source becomes an empty string when absent; that matches no branch and leaves the holders as
     * they were. For qq, wechat or weibo, the matching info object is required: getJSONObject
     * throws JSONException if it is missing. Holder fields are overwritten in place, not replaced
     * with a new holder.
     */
    private void parseThirdParty(JSONObject jsonObject) throws JSONException {
        setSource(jsonObject.optString("source"));
        if (getSource().equals("qq")) {
            JSONObject json = jsonObject.getJSONObject("qq_info");
            getQq().nickName = json.optString("nick_name");
            getQq().gender = json.optString("gender");
            getQq().figureUrl = json.optString("figure_url");
            getQq().figureUrlQq = json.optString("figure_url_qq");
            getQq().openId = json.optString("open_id");
            getQq().level = json.optInt("level");
        } else if (getSource().equals("wechat")) {
            JSONObject json = jsonObject.getJSONObject("wechat_info");
            getWechat().openId = json.optString("open_id");
            getWechat().nickName = json.optString("nick_name");
            getWechat().country = json.optString("country");
            getWechat().province = json.optString("province");
            getWechat().city = json.optString("city");

            getWechat().headImgUrl = json.optString("head_img_url");
            getWechat().sex = json.optInt("sex");
        } else if (getSource().equals("weibo")) {
            JSONObject json = jsonObject.getJSONObject("weibo_info");
            getWeibo().name = json.optString("name");
            getWeibo().gender = json.optString("gender");

            getWeibo().avatar = json.optString("avatar");
            getWeibo().location = json.optString("location");
            // Unlike the other fields, weibo_id uses getLong, so a missing or non-numeric id
            // throws JSONException out of fromJson.
            getWeibo().weiboId = json.getLong("weibo_id");

            getWeibo().followersCount = json.optInt("followers_count");
            getWeibo().friendsCount = json.optInt("friends_count");
            getWeibo().statusesCount = json.optInt("statuses_count");

            getWeibo().verified = json.optBoolean("verfied");
        }
    }


    /**
     * Writes only uid, source and, for qq or wechat, the matching info object plus the nickname as
     * name. Phone, avatar, taste and the other profile fields are not written, and a weibo or
     * unknown source yields just uid and source.
     */
    public JSONObject toJson() throws JSONException {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("uid", uid);
        jsonObject.put("source", source);
        JSONObject info = new JSONObject();
        if ("qq".equals(source)) {
            info.put("nick_name", qq.nickName);
            info.put("open_id", qq.openId);
            info.put("gender", qq.gender);
            info.put("figure_url", qq.figureUrl);
            info.put("figure_url_qq", qq.figureUrlQq);
            info.put("level", qq.level);
            jsonObject.put("qq_info", info);

            // The top-level name is taken from the QQ nickname, not from the profile's own name
            // field.
            jsonObject.put("name", qq.nickName);

        } else if ("wechat".equals(source)) {
            info.put("nick_name", wechat.nickName);
            info.put("open_id", wechat.openId);
            info.put("country", wechat.country);
            info.put("province", wechat.province);
            info.put("city", wechat.city);
            info.put("head_img_url", wechat.headImgUrl);
            info.put("sex", wechat.sex);
            info.put("union_id", wechat.unionId);
            jsonObject.put("wechat_info", info);

            // As with QQ, the top-level name comes from the WeChat nickname.
            jsonObject.put("name", wechat.nickName);

        }


        return jsonObject;
    }

    /**
     * Also stores the value through AppSettings.setAvatar, keeping app settings in step with each
     * explicit avatar change. The fallback assignment inside getAvatar does not pass through here.
     */
    public void setAvatar(String avatar) {
        this.avatar = avatar;
        AppSettings.setAvatar(this.avatar);
    }
}
