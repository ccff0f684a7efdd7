/*
 * Holds one danmu's text, style codes, owning item id and timestamp, plus its stored anchors in
 * positions and a working copy in resolvedPositions that display code refills and consumes.
 */
package cn.fenbedex.talkmoment.danmu;

import java.util.ArrayList;

public class DanmuData implements Cloneable {
    public int id = 0;
    public String text = "";
    public int foreground = 0;
    public int background = 0;
    public int bubble = 0;
    public int animation = 0;
    public int extra = 0;
    public long legoId = 0;
    public long timestamp = 0;

    public ArrayList<DanmuPosition> positions = new ArrayList<>();
    public ArrayList<DanmuPosition> resolvedPositions = new ArrayList<>();

    @Override
    public Object clone() throws CloneNotSupportedException {
        return copy();
    }

    /**
     * Shallow copy via Object.clone: scalar fields are copied, but the copy shares both position
     * lists with the original.
     */
    public DanmuData copy() {
        try {
            return (DanmuData) super.clone();
        } catch (CloneNotSupportedException e) {
            e.printStackTrace();
        }

        return null;
    }
}
