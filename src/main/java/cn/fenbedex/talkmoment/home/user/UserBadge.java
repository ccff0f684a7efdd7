/*
 * Holds a badge parsed from JSON through the @JsonField keys. It also has a local selected flag,
 * which has no key and so is not filled from JSON. Two badges are equal when their ids match, and
 * getColorValue turns the hex color string into an ARGB int.
 */
package cn.fenbedex.talkmoment.home.user;

import cn.fenbedex.talkmoment.framework.yang.json.JsonField;

public class UserBadge {

    @JsonField(key = "id")
    private int id;

    @JsonField(key = "name")
    private String name;

    private boolean selected;

    @JsonField(key = "color")
    private String color;

    @JsonField(key = "career_text")
    private String careerText;

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public String getCareerText() {
        return careerText;
    }

    public String getName() {
        return name;
    }

    public int getColorValue() {
        if (color == null) {
            return 0;
        }
        // Drops the first character, which is expected to be '#', and left-pads with F to 8 hex
        // digits, so a 6-digit color gets full alpha. For example, "#FF8800" becomes "FFFF8800".
        // Digits after the eighth are ignored, and a null color returns 0.
        String temp = color.substring(1);
        int colorDiff = 8 - temp.length();
        StringBuffer buffer = new StringBuffer();
        for (int i = 0; i < colorDiff; ++i) {
            buffer.append("F");
        }
        String raw = buffer.append(temp).toString();
        String highStr = raw.substring(0, 4);
        String lowerStr = raw.substring(4, 8);
        //Java的int是有符号的，大于0x7FFFFFFF的数无法直接用Integer.parseInt解析，
        //所以分成高低16位分别解析再拼接。
        int highBits = (Integer.parseInt(highStr, 16) & 0xffff) << 16;
        int lowBits = Integer.parseInt(lowerStr, 16) & 0xffff;
        // Continuing the example, "FFFF" becomes 0xFFFF0000 after the shift and "8800" becomes
        // 0x8800, so the result is 0xFFFF8800, a negative int.
        return highBits | lowBits;
    }

    @Override
    public boolean equals(Object obj) {
        return obj != null && obj instanceof UserBadge
                               && ((UserBadge) obj).id == id;
    }

    public int getId() {
        return id;
    }
}
