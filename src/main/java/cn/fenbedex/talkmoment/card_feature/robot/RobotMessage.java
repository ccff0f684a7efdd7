/*
 * Holds one chat row's type, text, sender side, avatar address, teach target and flags for showing
 * the bubble and avatar.
 */
package cn.fenbedex.talkmoment.card_feature.robot;

public class RobotMessage {

    public int type;
    public String text;

    public String teachTarget;
    public String avatarUrl = "http://cdn.example/defaut_robot_avatar_1.png";

    public boolean showBubble = true;
    public boolean isLeft = true;
    public boolean showAvatar = true;
}
