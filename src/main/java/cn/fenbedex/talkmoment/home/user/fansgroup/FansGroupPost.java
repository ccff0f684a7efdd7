/*
 * Parses a post summary from JSON: its id, brief text, and the author's avatar, name and level. A
 * null object yields null.
 */
package cn.fenbedex.talkmoment.home.user.fansgroup;

import org.json.JSONObject;

public class FansGroupPost {

    public long legoId;
    public String brief;

    public String authorAvatar;
    public String authorName;
    public int authorLevel;

    public static FansGroupPost fromJson(JSONObject json) {
        if (json == null) {
            return null;
        }

        FansGroupPost post = new FansGroupPost();
        post.brief = json.optString("brief");
        post.legoId = json.optLong("lego_id");
        // An author object is required: optJSONObject returns null when it is missing, and the
        // next line then throws NullPointerException.
        JSONObject author = json.optJSONObject("author");
        post.authorAvatar = author.optString("avatar");
        post.authorName = author.optString("name");
        post.authorLevel = author.optInt("level");

        return post;
    }
}
