/*
 * Mutable data for one grid cell; role 1 marks an empty admin slot, and isHost marks a host cell.
 */
package cn.fenbedex.talkmoment.home.user.fans.detail.member;

public class WaMemberData {
    public int role;
    public int userId;
    public boolean isHost;
    public String avatarUrl;
    public String nickName;
}
