/*
 * Holds a list of FansGroup items and converts it to and from a JSON array with one element per
 * item, as produced by FansGroup.toJson. Only items is serialized; itemType, title and timestamp
 * are not.
 */
package cn.fenbedex.talkmoment.home.user.ugc;

import java.util.ArrayList;

import org.json.JSONArray;

import cn.fenbedex.talkmoment.home.user.fansgroup.FansGroup;

public class UgcList {

    public int itemType;
    public String title;
    public ArrayList<FansGroup> items;
    public long timestamp;

    public UgcList() {
        items = new ArrayList<>();
    }

    public String toJson() {
        JSONArray jsonArray = new JSONArray();
        for(FansGroup item : items) {
            jsonArray.put(item.toJson());
        }

        return jsonArray.toString();
    }

    public void fromJson(String json) {
        // Cleared first, so input that fails to parse leaves an empty list, and a failure midway
        // keeps the items read before it.
        items.clear();
        try {
            JSONArray jsonArray = new JSONArray(json);
            for(int i = 0; i < jsonArray.length(); i++) {
                String jsonItem = jsonArray.getString(i);
                FansGroup item = new FansGroup();
                item.fromJson(jsonItem);
                items.add(item);
            }
        } catch (Exception ignored) {}
    }
}
