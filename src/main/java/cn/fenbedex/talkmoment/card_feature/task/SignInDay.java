/*
 * Holds one day of sign-in status: whether that day counts as signed in and the energy score it
 * rewards. SignInManager fills those two; count has its own getter and setter.
 */
package cn.fenbedex.talkmoment.card_feature.task;

public class SignInDay {

    private boolean isSignedToday; //是否已经签到
    private int energyScore;  // 每日获取的能量分

    private int count;

    public boolean isSignedToday() {
        return isSignedToday;
    }

    public void setSignedToday(boolean signedToday) {
        isSignedToday = signedToday;
    }

    public int getEnergyScore() {
       return energyScore;
    }

    public void setEnergyScore(int energyScore) {
        this.energyScore = energyScore;
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }
}
