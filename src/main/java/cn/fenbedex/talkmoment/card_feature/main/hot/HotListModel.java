/*
 * Data for one hot-users card: a type that selects which title to show, and the users listed under
 * it.
 */
package cn.fenbedex.talkmoment.card_feature.main.hot;

import cn.fenbedex.talkmoment.chat.list.WaUserInfoModel;

import java.util.ArrayList;

public class HotListModel {
    public int type; // 0 妆娘 1 coser

    public ArrayList<WaUserInfoModel> users;
}
