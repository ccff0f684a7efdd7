/*
 * Holds one chat card parsed from a JSON object and can write it back out as JSON. The JSON
 * constructor fills the public fields through parseJson, which builds imageInfo from the "imgs"
 * string. Only when that gives no images does it fall back to parseCoverImage, which rewrites both
 * imgs and imageInfo. toString takes its "imgs" value from imageInfo. compareTo delegates to
 * compareByImage, which orders cards by the size of their first image, largest first.
 */
package cn.fenbedex.talkmoment.chat.data;

import unnamed.StringUtils;
import cn.fenbedex.corelib.core.Logger2;
import cn.fenbedex.talkmoment.framework.media.AudioPlayer;
import cn.fenbedex.talkmoment.framework.yang.json.JsonHelper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import unnamed.ClickGuard;

public class ChatCardModel implements AudioPlayer.MediaSource, Comparable {
    public int id;
    public int createdAt;
    public String url;
    public String type;
    public String source;
    public ChatImageListModel imageInfo;
    public String text;
    public String desc;
    public String imgs;
    public String title;
    public String tag;
    public String category;
    public String origUrl;
    public String script;
    public int webviewHiddenHeight;
    public String server;
    public String brief;
    /**
     * Records whether parseJson saw empty data. The no-arg constructor leaves it true, and the
     * JSON constructor overwrites it with parseJson's result.
     */
    private boolean parsed = true;
    public long updateTime;

    @Override
    public int compareTo(Object o) {
        // The cast is unchecked, so comparing with anything other than a ChatCardModel throws
        // ClassCastException.
        return compareByImage((ChatCardModel) o);
    }

    public ChatCardModel() {
    }

    public ChatCardModel(JSONObject data) {
        parsed = parseJson(data);
    }

    // 数据为空时返回 true
    protected boolean parseJson(JSONObject data) {
        if (JsonHelper.isEmpty(data)) {
            Logger2.log("yang +++ is empty fireworks model");
            return true;
        }

        // Every field is read with opt getters, so a missing key gives 0 or an empty string
        // instead of an exception.
        id = data.optInt("id");
        createdAt = data.optInt("created_at");
        url = data.optString("url");
        type = data.optString("type");
        source = data.optString("source");
        text = data.optString("text");
        desc = data.optString("desc");
        imgs = data.optString("imgs");
        title = data.optString("title");
        tag = data.optString("tag");
        category = data.optString("category");
        origUrl = data.optString("orig_url");
        brief = data.optString("brief");
        imageInfo = new ChatImageListModel(imgs);
        webviewHiddenHeight = data.optInt("webviewHiddenHeight");
        script = data.optString("script");
        server = data.optString("server");

        // A card whose imgs string yields no images instead gets a one-image list built from
        // cover_img or img.
        if (imageInfo.getCount() == 0) {
            parseCoverImage(data);
        }

        return false;
    }

    protected void parseCoverImage(JSONObject data) {
        {
            // cover_img is itself a JSON string and is parsed into an object. If its src is
            // non-empty, that object becomes the only entry of a {total, result:[cover]} object,
            // with total defaulting to 1. A missing src makes getString throw, and the catch below
            // skips the cover.
            String cover_img = data.optString("cover_img", "");
            if (!cover_img.equals("")) {
                try {
                    JSONObject cover = new JSONObject(cover_img);
                    if (!StringUtils.isEmpty(cover.getString("src"))) {
                        JSONObject imgs = new JSONObject();
                        try {
                            // If the data has source, it replaces tag; a missing key throws, and
                            // the empty catch keeps tag as parsed.
                            tag = data.getString("source");
                        } catch (Exception e) {
                        }
                        imgs.put("total", data.optInt("total", 1));
                        JSONArray result = new JSONArray();
                        result.put(0, cover);
                        imgs.put("result", result);
                        this.imgs = imgs.toString();
                        imageInfo = new ChatImageListModel(imgs.toString());
                    }
                } catch (JSONException e) {
                }
            }
        }
        {
            // Runs after the cover block whatever that block did. If img exists, its fixed 150x150
            // entry overwrites imgs and imageInfo; if img is missing, getString throws and the
            // earlier values stay.
            try {
                JSONObject imgs = new JSONObject();
                imgs.put("total", data.optInt("total", 1));
                JSONArray result = new JSONArray();
                JSONObject top = new JSONObject();
                top.put("src", data.getString("img"));
                top.put("width", 150);
                top.put("height", 150);
                result.put(0, top);
                imgs.put("result", result);
                this.imgs = imgs.toString();
                imageInfo = new ChatImageListModel(imgs.toString());
            } catch (JSONException e) {
            }
        }
    }

    @Override
    public String toString() {
        JSONObject model = new JSONObject();
        try {
            model.put("id", id);
            model.put("created_at", createdAt);
            model.put("url", url);
            model.put("type", type);
            model.put("source", source);
            model.put("text", text);
            model.put("desc", desc);
            // Double quotes in the title become spaces. A null title is passed as null, which
            // org.json's put treats as removing the key.
            model.put("title", (title == null ? null : title.replaceAll("\"", " ")));
            model.put("tag", tag);
            model.put("category", category);
            model.put("orig_url", origUrl);
            model.put("webviewHiddenHeight", webviewHiddenHeight);
            model.put("script", script);
            model.put("server", server);
            // imgs is written from imageInfo, not the raw imgs field, so a parseCoverImage
            // fallback shows up here. Without imageInfo, the string "{}" is stored.
            model.put("imgs", imageInfo == null ? "{}" : imageInfo.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return model.toString();
    }

    /**
     * Orders by the first image's width, wider first, and by width times height when the widths
     * match. With widths 100 and 200, 200 - 100 = 100 > 0 puts this card after the other. With
     * 100x50 against 100x80, 8000 - 5000 = 3000 also puts this card after.
     */
    public int compareByImage(ChatCardModel data) {
        // When exactly one side has image info, the side with a non-null first src leads. A
        // non-null imageInfo whose first src is null ties with a missing one.
        if (imageInfo != null && data.imageInfo != null) {
            if ((imageInfo.getWidth(0) - data.imageInfo.getWidth(0)) == 0) {
                return data.imageInfo.getWidth(0) * data.imageInfo.getHeight(0) - imageInfo.getWidth(0) * imageInfo.getHeight(0);
            } else {
                return data.imageInfo.getWidth(0) - imageInfo.getWidth(0);
            }
        } else if (imageInfo == null && data.imageInfo == null) {
            return 0;
        } else if (imageInfo != null && imageInfo.getSrc(0) != null) {
            return -1;
        } else if (data.imageInfo != null && data.imageInfo.getSrc(0) != null) {
            return 1;
        } else {
            return 0;
        }
    }

    @Override
    public String getUrl() {
        return source;
    }

    @Override
    public int getType() {
        return createdAt;
    }
}
