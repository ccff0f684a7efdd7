/*
 * Describes where a danmu attaches: a named anchor with a ratio inside that anchor's area, or for
 * text, a dp offset from a matched fragment, and serializes it to JSON.
 */
package cn.fenbedex.talkmoment.danmu;

import org.json.JSONObject;

public class DanmuPosition  implements Cloneable {
    public String anchor = "";
    public int x = 0;
    public int y = 0;
    public float xRatio = 0;
    public float yRatio = 0;

    public String src;
    public String frame;
    public int frameIndex;

    @Override
    public Object clone() throws CloneNotSupportedException {
        return copy();
    }

    /**
     * Places src, frame and frameIndex under a nested extras object and leaves out a null src or
     * frame; any JSON failure gives null.
     */
    public JSONObject toJson() {
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("anchor", anchor);
            jsonObject.put("x", x);
            jsonObject.put("y", y);
            jsonObject.put("x_ratio", (double) xRatio);
            jsonObject.put("y_ratio", (double) yRatio);
            JSONObject extras = new JSONObject();
            if (src != null) {
                extras.put("src", src);
            }
            if (frame != null) {
                extras.put("frame", frame);
            }
            extras.put("frameIndex", frameIndex);
            jsonObject.put("extras", extras);
            return jsonObject;
        }catch (Exception e) {
        }

        return null;
    }

    /**
     * Shallow copy via Object.clone, so the strings are shared rather than duplicated.
     */
    public DanmuPosition copy() {
        try {
            return (DanmuPosition) super.clone();
        } catch (CloneNotSupportedException e) {
            e.printStackTrace();
        }

        return null;
    }
}
