/*
 * Value bean for one chat-bean level row; WaSelfChatBeanCell reads its level, state and threshold,
 * with state 0, 1 and 2 selecting the locked, highlighted and unlocked styles.
 */
package cn.fenbedex.talkmoment.card_feature.chatbean;

public class ChatBeanModel {
    private int id;
    private int level;
    private int state;
    private int expThreshold;
    private int progress;


    public void setId(int id) {
        this.id = id;
    }

    public int getExpThreshold() {
        return expThreshold;
    }

    public void setExpThreshold(int expThreshold) {
        this.expThreshold = expThreshold;
    }

    public int getLevel() {
        return level;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    public void setProgress(int progress) {
        this.progress = progress;
    }

    public int getState() {

        return state;
    }

    public void setState(int state) {
        this.state = state;
    }
}
