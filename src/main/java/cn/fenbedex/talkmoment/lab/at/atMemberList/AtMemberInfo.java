/*
 * Plain holder for one member row: its nickname and avatar image URL.
 */
package cn.fenbedex.talkmoment.lab.at.atMemberList;

public class AtMemberInfo {
    public String avatarUrl;
    public String nickName;
}
