package cn.fenbedex.talkmoment.card_feature.talk.group_notification.detail;

import unnamed.SortableItem;

/**
 * One row of a notification list, as WaGroupNotificationRecycleItemView shows it. extra keeps the
 * source model (a friend apply or group relation) for the row's action buttons; detailData is the
 * lego id that a tap on the content opens.
 */
public class GroupNotificationItem implements SortableItem {
    public String type;
    public long userId;
    public String userName;
    public String avatarUrl;
    public String actionDesc;
    public String content;
    public String comment;
    public String commentTarget;
    public boolean isReply;
    public long time;
    public boolean unread;
    public long detailData;
    public Object extra;

    @Override
    public long getSortValue() {
        return time;
    }

    @Override
    public long getTime() {
        return time;
    }
}
