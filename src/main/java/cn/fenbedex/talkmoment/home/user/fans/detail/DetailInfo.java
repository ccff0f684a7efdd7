/*
 * Holds a title, a subtitle and a count as public mutable fields.
 */
package cn.fenbedex.talkmoment.home.user.fans.detail;

public class DetailInfo {
    public String title;
    public String subtitle;
    public int count;
}
