/*
 * Holds one vote option and converts it to and from a JSON object whose "data" field is either
 * plain text or a JSON string carrying image and text. dataType marks the form: 0 for plain text,
 * 1 for the nested form.
 */
package cn.fenbedex.talkmoment.activity.vote;

import unnamed.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;

import unnamed.ClickGuard;

public class VoteOptionModel {
    public JSONObject source;
    public int order;
    public String text;
    public String imageUrl;
    public String rawData;
    public int dataType = 0;

    public VoteOptionModel(JSONObject obj) {
        if(obj == null) {
            // A null object leaves every field at its default; order stays 0 until the list
            // renumbers it.
            return;
        }
        source = obj;
        try {
            order = source.getInt("order");
            rawData = source.getString("data");

            // If "order" or "data" is missing, the catch below stops parsing and keeps the fields
            // set so far.
            if(ClickGuard.isJson(rawData)) {
                JSONObject object = new JSONObject(rawData);
                imageUrl = object.optString("image", null);
                text = object.optString("text");
                dataType = 1;
            } else {
                dataType = 0;
                text = rawData;
            }
        } catch (JSONException e) {
        }
    }

    public JSONObject toJson() {
        JSONObject object = new JSONObject();

        try {
            // Returns null when there is neither image nor text, so the list leaves the option
            // out.
            if(ClickGuard.isAllEmpty(new String[]{imageUrl, text})) {
                return null;
            }

            object.put("order", order);
            // dataType is recomputed from imageUrl, so the form read in does not matter: an option
            // with an image is written in the nested form.
            if(StringUtils.isEmpty(imageUrl))
                dataType = 0;
            else
                dataType = 1;

            if(dataType == 0) {
                object.put("data", text);
            } else {
                JSONObject dataObj = new JSONObject();
                dataObj.put("image", imageUrl);
                dataObj.put("text", text);
                // The nested object is stored as a string, matching how the constructor parses it.
                object.put("data", dataObj.toString());
            }

            return object;
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }
}
