/*
 * Wraps one friend JSON object as a sortable item ordered by its created_at value.
 */
package cn.fenbedex.talkmoment.home.user.profile.friend;

import cn.fenbedex.talkmoment.chat.list.WaUserInfoModel;
import cn.fenbedex.talkmoment.framework.yang.json.JsonHelper;

import org.json.JSONObject;

import unnamed.SortableItem;

public class FriendEntry implements SortableItem {

    private long createdAt;
    public WaUserInfoModel userInfo;

    public FriendEntry(JSONObject data) {
        // Any parse failure is swallowed. userInfo can stay null and createdAt can stay 0, so the
        // list code here drops entries whose userInfo is null.
        try {
            userInfo = JsonHelper.fromJsonObject(WaUserInfoModel.class, data);
            createdAt = data.getLong("created_at");
        } catch (Exception e) {
            // ignore
        }
    }

    @Override
    public long getTime() {
        return createdAt;
    }

    @Override
    public long getSortValue() {
        return createdAt;
    }
}
