/*
 * Holds one chat room's fields, with JsonField keys matching the JSON keys that fromJson reads,
 * and reports changes to java.util.Observable observers through notifyChanged. fromJson builds an
 * instance field by field from a room object, giving it a default background when the object has
 * none. Both SortableItem methods return the creation time, so rooms sort and date by created_at.
 */
package cn.fenbedex.talkmoment.chat.group;

import cn.fenbedex.talkmoment.chat.list.WaUserInfoModel;
import cn.fenbedex.talkmoment.framework.yang.json.JsonField;
import cn.fenbedex.talkmoment.framework.yang.json.JsonHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Observable;

import org.json.JSONArray;
import org.json.JSONObject;

import unnamed.SortableItem;
import unnamed.StringUtils;

public class GroupInfo extends Observable implements SortableItem {
    @JsonField(key = "members")
    private List<WaUserInfoModel> members;

    @JsonField(key = "room")
    private String roomId;

    @JsonField(key = "name")
    private String name;

    @JsonField(key = "desc")
    private String description;

    @JsonField(key = "group")
    private String group;

    @JsonField(key = "created_at")
    private long createdAt;

    @JsonField(key = "host")
    private WaUserInfoModel host;

    @JsonField(key = "visibility")
    private String visibility;

    @JsonField(key = "size")
    private int size;

    @JsonField(key = "joined")
    private boolean joined;

    @JsonField(key = "capacity")
    private int capacity;

    @JsonField(key = "background")
    private String background;

    @JsonField(key = "recent_messages")
    private String[] recentMessages;

    /**
     * Public and starts empty; neither fromJson nor any setter in this class fills it.
     */
    public List<String> avatarUrls = new ArrayList<>();

    /**
     * setChanged must come first, because Observable.notifyObservers does nothing unless the
     * changed flag is set, and it clears the flag after notifying.
     */
    public void notifyChanged() {
        setChanged();
        notifyObservers();
    }

    /**
     * getTime and getSortValue both return createdAt, which stays 0 when fromJson finds no
     * "created_at".
     */
    @Override
    public long getTime() {

        return createdAt;
    }

    @Override
    public long getSortValue() {

        return createdAt;
    }

    public List<WaUserInfoModel> getMembers() {

        return members;
    }

    public void setMembers(List<WaUserInfoModel> members) {
        this.members = members;
    }

    public String getRoomId() {
        return roomId;
    }

    public void setRoomId(String roomId) {
        this.roomId = roomId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getGroup() {
        return group;
    }

    public void setGroup(String group) {
        this.group = group;
    }

    public void setCreatedAt(long createdAt) {
        this.createdAt = createdAt;
    }

    public WaUserInfoModel getHost() {
        return host;
    }

    public void setHost(WaUserInfoModel host) {
        this.host = host;
    }

    public String getVisibility() {
        return visibility;
    }

    public void setVisibility(String visibility) {
        this.visibility = visibility;
    }

    public int getSize() {
        return size;
    }

    public void setSize(int size) {
        this.size = size;
    }

    public boolean isJoined() {
        return joined;
    }

    public void setJoined(boolean joined) {
        this.joined = joined;
    }

    public int getCapacity() {
        return capacity;
    }

    public void setCapacity(int capacity) {
        this.capacity = capacity;
    }

    public String getBackground() {
        return background;
    }

    public void setBackground(String background) {
        this.background = background;
    }

    public String[] getRecentMessages() {
        return recentMessages;
    }

    public void setRecentMessages(String[] recentMessages) {
        this.recentMessages = recentMessages;
    }

    /**
     * Absent scalar keys fall back to the opt defaults: "" for strings, 0 for numbers and false
     * for joined. Callers therefore test strings for emptiness rather than null.
     */
    public static GroupInfo fromJson(JSONObject json) {
        GroupInfo info = new GroupInfo();
        info.setCreatedAt(json.optLong("created_at"));
        info.setDescription(json.optString("desc"));
        info.setGroup(json.optString("group"));
        info.setHost(JsonHelper.fromJsonObject(WaUserInfoModel.class, json.optJSONObject("host")));
        info.setJoined(json.optBoolean("joined"));

        List<WaUserInfoModel> users = new ArrayList<>();
        // Members are converted one by one through JsonHelper, keeping the JSON array order, which
        // CreateGroupView follows when it collects avatars and ids.
        JSONArray members = json.optJSONArray("members");
        for (int i = 0; i < members.length(); i++) {
            WaUserInfoModel user = JsonHelper.fromJsonObject(WaUserInfoModel.class, members.optJSONObject(i));
            users.add(user);
        }
        info.setMembers(users);

        info.setName(json.optString("name"));
        // roomId becomes "" when "room" is absent, which CreateGroupView treats as a room that
        // still has to be created.
        info.setRoomId(json.optString("room"));
        info.setSize(json.optInt("size"));
        info.setVisibility(json.optString("visibility"));
        info.setCapacity(json.optInt("capacity"));
        info.setBackground(json.optString("background"));
        JSONArray recentJsons = json.optJSONArray("recent_messages");
        // recent_messages is optional; without it recentMessages stays null rather than an empty
        // array. optString turns non-string elements into their string form.
        if (recentJsons != null) {
            String[] recents = new String[recentJsons.length()];
            for (int i = 0; i < recentJsons.length(); i++) {
                String recent = recentJsons.optString(i);
                recents[i] = recent;
            }
            info.setRecentMessages(recents);
        }

        // An empty or absent background is replaced with the default image, so getBackground is
        // never empty after fromJson.
        if (StringUtils.isEmpty(info.getBackground())) {
            info.setBackground("https://image.example/room/background/default/room_background_0.jpg");
        }

        return info;
    }
}
