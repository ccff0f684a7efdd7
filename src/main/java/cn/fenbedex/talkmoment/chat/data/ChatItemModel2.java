/*
 * Mutable state for one chat list row, made of plain fields and accessors: titles, group and role
 * data, sender and receiver, timestamps, unread and mute flags, selection and a lego id. It
 * extends java.util.Observable so views can watch a row, but no setter notifies. Callers change
 * fields and then call notifyChanged themselves. It meets StateModel through getLegoId and
 * isGravityRight.
 */
package cn.fenbedex.talkmoment.chat.data;

import cn.fenbedex.talkmoment.card_feature.talk.group_notification.data.WaUserModel;
import cn.fenbedex.talkmoment.chat.list.StateModel;
import cn.fenbedex.talkmoment.home.user.fansgroup.FansGroup;
import cn.fenbedex.talkmoment.home.user.fansgroup.GroupStatus;

import java.util.ArrayList;
import java.util.Observable;

import org.json.JSONArray;

public class    ChatItemModel2 extends Observable implements StateModel {
    /**
     * Public as well as settable through setChatId, so callers may read or write it directly.
     */
    public long chatId;
    private String title;
    private String subtitle;
    private String sign;
    /**
     * The single group shown for the row, kept apart from the fansGroups list; setting one does
     * not touch the other.
     */
    public FansGroup fansGroup;
    private GroupStatus roleInfo;
    private long legoId;

    private int type;
    private long lastTime;
    private long lastSeenTime;
    private long lastActiveTime;

    /**
     * Starts at 0 and holds whatever setUnreadCount passes, with nothing that rejects negative
     * values.
     */
    private int unreadCount = 0;
    private boolean muted;
    private boolean commentSelected;

    private boolean selected;
    public int interactionCount;
    private boolean dirty = false;

    public WaUserModel sender;
    public WaUserModel receiver;
    public ArrayList<FansGroup> fansGroups;
    public JSONArray extraData;

    public long ownerId;
    private long joinTime;
    private long readTime;

    private String remark;

    /**
     * startTime, endTime and duration default to 0 and are independent. setDuration does not
     * derive its value from the two times, and the time setters do not update it.
     */
    private long startTime = 0;
    private long endTime = 0;
    private long duration = 0;

    public void notifyChanged() {
        // Observable delivers notifyObservers only while its changed flag is set, so setChanged
        // must come first; the flag is cleared once observers are notified.
        this.setChanged();
        this.notifyObservers();
    }

    @Override
    public long getLegoId() {
        return this.legoId;
    }

    @Override
    public boolean isGravityRight() {
        // Rows built from this model never report right-side gravity.
        return false;
    }

    public void setLegoId(long legoId) {
        this.legoId = legoId;
    }

    /**
     * Stores the value as given into lastTime, whatever the parameter is called; this class has no
     * getter for it.
     */
    public void setLastTime(long createdAt) {
        this.lastTime = createdAt;
    }

    public long getStartTime() {
        return startTime;
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    public void setChatId(long chatId) {
        this.chatId = chatId;
    }

    /**
     * This selection is separate from commentSelected, which isCommentSelected reads but no method
     * in this class assigns.
     */
    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setJoinTime(long joinTime) {
        this.joinTime = joinTime;
    }

    public void setLastSeenTime(long lastSeenTime) {
        this.lastSeenTime = lastSeenTime;
    }

    public void setLastActiveTime(long lastActiveTime) {
        this.lastActiveTime = lastActiveTime;
    }

    public long getLastActiveTime() {
        return lastActiveTime;
    }

    public long getOwnerId() {
        return ownerId;
    }

    public void setOwnerId(long ownerId) {
        this.ownerId = ownerId;
    }

    public long getReadTime() {
        return readTime;
    }

    public void setReadTime(long readTime) {
        this.readTime = readTime;
    }

    public long getEndTime() {
        return endTime;
    }

    public void setEndTime(long endTime) {
        this.endTime = endTime;
    }

    public long getDuration() {
        return duration;
    }

    public void setDuration(long durarion) {
        this.duration = durarion;
    }

    public boolean isCommentSelected() {
        return commentSelected;
    }

    public boolean isMuted() {
        return muted;
    }

    public void setMuted(boolean muted) {
        this.muted = muted;
    }

    public void setUnreadCount(int unreadCount) {
        this.unreadCount = unreadCount;
    }

    public int getUnreadCount() {
        return unreadCount;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setSubtitle(String subtitle) {
        this.subtitle = subtitle;
    }

    public String getSubtitle() {
        return this.subtitle;
    }

    public void setFansGroup(FansGroup fansGroup) {
        this.fansGroup = fansGroup;
    }

    public FansGroup getFansGroup() {
        return this.fansGroup;
    }

    public GroupStatus getRoleInfo() {
        return this.roleInfo;
    }

    public void setRoleInfo(GroupStatus roleInfo) {
        this.roleInfo = roleInfo;
    }

    public void setSender(WaUserModel sender) {
        this.sender = sender;
    }

    public void setReceiver(WaUserModel receiver) {
        this.receiver = receiver;
    }

    public void setFansGroups(ArrayList<FansGroup> fansGroups) {
        // Keeps the caller's list reference, so later changes to that list show through this
        // model. setExtraData keeps its array the same way.
        this.fansGroups = fansGroups;
    }

    public void setExtraData(JSONArray extraData) {
        this.extraData = extraData;
    }

    public void setType(int type) {
        this.type = type;
    }

    public int getType() {
        return this.type;
    }

    public void setSign(String sign) {
        this.sign = sign;
    }

    public String getSign() {
        return sign;
    }

    public String getRemark() {
        return remark;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }
}
