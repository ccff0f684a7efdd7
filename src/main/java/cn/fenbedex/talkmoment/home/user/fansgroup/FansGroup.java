/*
 * Holds one group's server fields, with predicates derived from them: host, auditor, visibility
 * and observe settings. It has two notification paths: the java.util.Observable one through
 * notifyChanged, and a list of ThemeColorListener objects fed by onCountChanged, onStateChanged
 * and notifyStateListeners. copyFrom refreshes an existing instance in place from a newer one, and
 * leaves groupId as the identity. toJson and fromJson save and restore a subset of the fields
 * under shorter keys. As a SortableItem it sorts by createTime unless sortValue has been set.
 */
package cn.fenbedex.talkmoment.home.user.fansgroup;

import cn.fenbedex.talkmoment.AppSettings;
import cn.fenbedex.talkmoment.card_feature.talk.WaTalkModel;
import cn.fenbedex.talkmoment.chat.list.WaUserInfoModel;

import java.util.ArrayList;
import java.util.List;
import java.util.Observable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import unnamed.ThemeColorListener;
import unnamed.ThemeModel;
import unnamed.SortableItem;

public class FansGroup extends Observable implements SortableItem {
    private cn.fenbedex.corelib.core.ErrorCallback callback;
    /**
     * Created lazily by addListener. Every method that reads it checks for null first.
     */
    private ArrayList<ThemeColorListener> listeners;

    public String groupId;
    public String name;
    public String description;
    public String background;
    public String avatar;
    public String icon;
    public String label;

    public int total;
    public int count;
    public int size;
    public int status;

    public int level;
    // Host uid, as filled by FansGroupManager.fillGroupInfo; 0 when the group has no host.
    public int index;
    public boolean verified;
    public boolean enabled;

    public long createTime;
    public long lastActive;

    public JSONObject hostJson;
    public JSONObject location;

    public String visibleState;   // 社团可见性： PRIVATE/PUBLIC/INVISIBLE
    public String membersVisibility;
    public String joinedVisibility;
    public JSONArray auditors;

    public int pendingCount;

    public JSONObject observeSettings;       // 圈子可被关注设置
    public JSONArray items;
    public JSONArray tags;

    public WaTalkModel talk;
    public WaUserInfoModel userInfo;
    public WaUserInfoModel hostUser;
    public WaUserInfoModel owner;

    public boolean hidden;

    public JSONArray members;
    public boolean flagged;
    /**
     * -1 is the sentinel getSortValue tests. Any other value, including 0, overrides createTime.
     */
    public long sortValue = -1;  // 为 -1 时按 createTime 排序
    /**
     * Marks a section title row built by FansGroupSections. Such rows carry only a title.
     */
    public boolean isHeader;

    public JSONArray images;
    public int sortOrder;
    public int rank;

    public boolean selected = false;
    public boolean loaded = false;
    public GroupPage page;

    public int tabIndex;

    public String title;

    public boolean observed;

    // 不用存到 json 中
    public ThemeModel themeModel = new ThemeModel();


    /**
     * setChanged must come first: Observable.notifyObservers does nothing unless the changed flag
     * is set, and it clears the flag after notifying.
     */
    public void notifyChanged() {
        setChanged();
        notifyObservers();
    }

    public boolean hasHost() {
        // A host object with a missing uid or a uid of 0 counts as no host.
        return hostJson != null && hostJson.optInt("uid", 0) != 0;
    }

    public boolean hasMembers() {
        return members != null && members.length() > 0;
    }

    public boolean isHostedByMe() {
        // Goes through isAuditor, so it compares the current uid only with the first entry of
        // auditors.
        return isAuditor(AppSettings.getUid());
    }

    public boolean isHostOrMemberByMe() {
        return isHostOrMember(AppSettings.getUid());
    }

    /**
     * Reads only auditors[0], through WaUserInfoModel. If that entry is not a JSON object, the
     * result is false.
     */
    public boolean isAuditor(int uid) {
        if (auditors == null || auditors.length() == 0) {
            return false;
        }

        try {
            JSONObject json = auditors.getJSONObject(0);
            WaUserInfoModel userInfo = new WaUserInfoModel(json);
            return userInfo.getUserId() == uid;
        } catch (JSONException e) {
            return false;
        }
    }

    /**
     * Checks every auditor's "uid". Entries that are not objects, or have no int uid, are skipped
     * instead of ending the scan.
     */
    public boolean hasAuditor(int uid) {
        if (auditors == null || auditors.length() == 0) {
            return false;
        }
        boolean isMyFansGroup = false;
        try {
            for (int i=0; i<auditors.length(); i++) {
                try {
                    JSONObject json = auditors.getJSONObject(i);
                    if (json.getInt("uid") == uid) {
                        isMyFansGroup = true;
                    }
                } catch (JSONException e) {
                }
            }
        } catch (Exception e){
        }

        return isMyFansGroup;
    }

    /**
     * Both hostJson and hostUser must be non-null. A match on either one's uid is enough.
     */
    public boolean isHostOrMember(int uid) {
        if (hostJson == null || hostUser == null) {
            return false;
        }

        if (hostUser.getUserId() == uid) {
            return true;
        }
        try {
            if (hostJson.getInt("uid") == uid) {
                return true;
            }
        } catch (JSONException e) {
        }

        return false;
    }

    /**
     * True when the current user founded the group (userInfo holds the "founder").
     */
    public boolean isCreator() {
        return userInfo != null && userInfo.getUserId() == AppSettings.getUid();
    }

    /**
     * True when the server sent a members or joined visibility setting for the group.
     */
    public boolean hasVisibilityLimit() {
        return (membersVisibility != null && !membersVisibility.isEmpty())
                || (joinedVisibility != null && !joinedVisibility.isEmpty());
    }

    public boolean isInvisible() {
        return visibleState != null && visibleState.equals("INVISIBLE");
    }

    public boolean isPublic() {
        return visibleState != null && visibleState.equals("PUBLIC");
    }

    public boolean isPrivate() {
        return visibleState != null && visibleState.equals("PRIVATE");
    }

    /**
     * Defaults to true when there are no settings or "can_observed" cannot be read as a boolean.
     */
    public boolean canBeObserved() {
        try {
            if (observeSettings != null) {
                return observeSettings.getBoolean("can_observed");
            }
            return true;
        } catch (Exception e) {
            return true;
        }
    }

    /**
     * Does nothing when observeSettings is null, so the value is not kept and canBeObserved still
     * returns true.
     */
    public void setCanBeObserved(boolean canBeObserved) {
        try {
            if(observeSettings != null){
                observeSettings.put("can_observed",canBeObserved);
            }
        } catch (Exception e) {

        }
    }

    /**
     * Returns 0 when there are no settings or the "observed_group_total" key is unreadable.
     */
    public int getObservedGroupTotal() {
        try {
            if (observeSettings != null) {
                return observeSettings.getInt("observed_group_total");
            }
            return 0;
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * Like setCanBeObserved, this is dropped when observeSettings is null.
     */
    public void setObservedGroupTotal(int total) {
        try {
            if(observeSettings != null){
                observeSettings.put("observed_group_total",total);
            }
        } catch (Exception e) {

        }
    }

    @Override
    public long getTime() {
        return createTime;
    }

    @Override
    public long getSortValue() {
        // For example, sortValue 7 gives 7, and sortValue -1 falls back to createTime.
        return sortValue == -1? createTime : sortValue;
    }

    public void onCountChanged(int state){
        if(listeners == null || listeners.isEmpty())   return;
        // Iterates a copy, so a listener can call addListener or clearListeners from its callback
        // without breaking the loop.
        for(ThemeColorListener listener : new ArrayList<>(listeners)){
            listener.onBgColorChanged(state);
        }
    }

    public void onStateChanged(int state){
        if(listeners == null || listeners.isEmpty())   return;
        for(ThemeColorListener listener : new ArrayList<>(listeners)){
            listener.onHighlightColorChanged(state);
        }
    }

    /**
     * The list is created even for a null listener. Null and already registered listeners are
     * ignored, so each listener is called once per event.
     */
    public void addListener(ThemeColorListener listener) {
        if (listeners == null) {
            listeners = new ArrayList<>();
        }
        if (listener == null || listeners.contains(listener)) {
            return;
        }
        listeners.add(listener);
    }

    public void clearListeners() {
        if (listeners == null) {
            return;
        }
        listeners.clear();
    }

    public void notifyStateListeners() {
        if (listeners == null || listeners.isEmpty()) return;
        for (ThemeColorListener listener : new ArrayList<>(listeners)) {
            // Pushes both current theme colours to each listener. The background colour goes
            // first, then the highlight colour.
            listener.onBgColorChanged(themeModel.getBgColor());
            listener.onHighlightColorChanged(themeModel.getHighlightColor());
        }
    }

    /**
     * groupId is not copied. FansGroupSections matches on groupId before calling this. JSON and
     * model fields are shared by reference, not duplicated.
     */
    public void copyFrom(FansGroup other) {
        description = other.description;
        name = other.name;
        avatar = other.avatar;
        background = other.background;
        total = other.total;
        size = other.size;
        count = other.count;
        verified = other.verified;
        tabIndex = other.tabIndex;
        title = other.title;
        hostJson = other.hostJson;
        hostUser = other.hostUser;
        visibleState = other.visibleState;
        auditors = other.auditors;
        userInfo = other.userInfo;
        location = other.location;
        sortOrder = other.sortOrder;
        membersVisibility = other.membersVisibility;
        joinedVisibility = other.joinedVisibility;
        hidden = other.hidden;
        status = other.status;
        rank = other.rank;
    }

    /**
     * org.json drops a key whose value is null, so null fields such as hostJson or location are
     * simply absent from the output.
     */
    public String toJson() {
        JSONObject json = new JSONObject();
        try {
            json.put("group", groupId);
            json.put("name", name);
            json.put("desc", description);
            json.put("avatar", avatar);
            json.put("background", background);
            json.put("total", total);
            json.put("count", count);
            json.put("size", size);
            json.put("host", hostJson);
            json.put("location", location);
            json.put("visibleState", visibleState);
            json.put("auditor", auditors);
            json.put("members_visibility", membersVisibility);
            json.put("joined_visibility", joinedVisibility);
        } catch (Exception e){
        }
        return json.toString();
    }

    /**
     * Fields are read in order with the get methods. The first missing or mistyped key throws, and
     * every field after it keeps its old value. For example, output saved with a null host leaves
     * location, visibleState and auditors unchanged.
     */
    public void fromJson(String json){
        try {
            JSONObject j = new JSONObject(json);
            groupId = j.optString("group");
            name = j.getString("name");
            description = j.getString("desc");
            avatar = j.getString("avatar");
            background = j.getString("background");
            membersVisibility = j.optString("members_visibility");
            joinedVisibility = j.optString("joined_visibility");
            total = j.getInt("total");
            size = j.getInt("size");
            count = j.getInt("count");
            hostJson = j.getJSONObject("host");
            location = j.getJSONObject("location");
            visibleState = j.getString("visibleState");
            auditors = j.getJSONArray("auditor");
        } catch (Exception e) {
        }
    }
    public void setCallback(cn.fenbedex.corelib.core.ErrorCallback callback) {
        this.callback = callback;
    }

    /**
     * Reports a null error to the stored callback. The callback stays set.
     */
    public void clearCallback() {
        if (callback != null){
            callback.onError(null);
        }
    }



    /**
     * One page of a group listing: pending groups kept apart from the main list, the paging
     * offset, the server total and whether more pages exist.
     */
    public static class GroupPage{
        public List<FansGroup> groups;
        public List<FansGroup> pendingGroups;
        public int offset;
        public int totalCount;
        public boolean hasMore;
    }


}
