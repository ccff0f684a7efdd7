/*
 * Pairs a user-info model with a text label; both fields are public and writable directly.
 */
package cn.fenbedex.talkmoment.card_feature.talk;

import cn.fenbedex.talkmoment.chat.list.WaUserInfoModel;

public class ContactCard {
    public WaUserInfoModel userInfo;
    public String label;

    public void setUserInfo(WaUserInfoModel userInfo) {
        this.userInfo = userInfo;
    }
}
