/*
 * Holds a badge's name, read by the badge item view to pick its icon.
 */
package cn.fenbedex.talkmoment.home.user;

public class BadgeModel{
    private String name;

    public String getName() {
        return name;
    }
}
