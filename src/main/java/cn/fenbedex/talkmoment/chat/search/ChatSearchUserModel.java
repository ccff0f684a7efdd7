/*
 * A read-only holder for one user in chat search results. WaChatSearchResultUserItem reads its id,
 * nickname, avatar and signature, and loads the profile itself when the nickname is empty.
 */
package cn.fenbedex.talkmoment.chat.search;

public class ChatSearchUserModel {
    private int userId;
    private String nickName;
    private String avatar;
    private String signature;
    private boolean isChecked = false;
    private boolean isLoaded = false;

    public int getUserId() {
        return userId;
    }

    public String getNickName() {
        return nickName;
    }

    public String getAvatar() {
        return avatar;
    }

    public String getSignature() {
        return signature;
    }
}
