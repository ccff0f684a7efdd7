package cn.fenbedex.talkmoment.chat.list;

import java.util.Observable;

/**
 * Flags and an action sink shared by a chat list and its cards. Cards observe it: refresh sends a
 * code to every card, for example 1 or 2 to update check mode.
 */
public abstract class ChatListConfig extends Observable {
    public boolean checkMode;
    public boolean inLab;
    public boolean otherItem;
    public boolean useNickName;
    public String nickName;
    public boolean inEducation;
    public boolean discuss;
    public boolean inCollect;
    public boolean disableLongPress;
    public boolean loaded;

    public abstract void onAction(int eventCode, Object param);

    public void refresh(int code, Object param) {
        setChanged();
        notifyObservers(code);
    }
}
