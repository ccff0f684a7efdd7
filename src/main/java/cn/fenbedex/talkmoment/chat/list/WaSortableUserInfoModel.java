/*
 * Adds a created_at timestamp, read from JSON through its JsonField key, to WaUserInfoModel and
 * returns it both as the item's time and as its sort value.
 */
package cn.fenbedex.talkmoment.chat.list;

import cn.fenbedex.talkmoment.framework.yang.json.JsonField;

import unnamed.SortableItem;

public class WaSortableUserInfoModel extends WaUserInfoModel implements SortableItem {

    @JsonField(key = "created_at")
    private long mCreatedAt;

    @Override
    public long getTime() {
        return mCreatedAt;
    }

    @Override
    public long getSortValue() {
        return mCreatedAt;
    }

    public long getmCreatedAt() {
        return mCreatedAt;
    }

    public void setmCreatedAt(long mCreatedAt) {
        this.mCreatedAt = mCreatedAt;
    }
}
