/*
 * Holds a fans group's background and highlight colours as packed ARGB ints, which any caller may
 * overwrite through the setters.
 */
package unnamed;

/**
 * The two theme colours of a fans group.
 */
public class ThemeModel {
    /**
     * Until a setter runs, the background is opaque white and the highlight is opaque dark grey.
     */
    private int bgColor = 0xffffffff;
    private int highlightColor = 0xff333333;

    public int getBgColor() {
        return bgColor;
    }

    public void setBgColor(int bgColor) {
        this.bgColor = bgColor;
    }

    public int getHighlightColor() {
        return highlightColor;
    }

    public void setHighlightColor(int highlightColor) {
        this.highlightColor = highlightColor;
    }
}
