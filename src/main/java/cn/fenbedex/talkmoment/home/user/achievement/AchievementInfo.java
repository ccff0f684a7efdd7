package cn.fenbedex.talkmoment.home.user.achievement;

/**
 * One achievement row: its title, the percent reached (0 to 100), the hours spent and the cup
 * level (2 bronze, 3 silver, 4 gold; 1 none).
 */
public class AchievementInfo {
    private String title;
    private int percent;
    private int hours;
    private int cupLevel;

    public String getTitle() {
        return title;
    }

    public int getPercent() {
        return percent;
    }

    public int getHours() {
        return hours;
    }

    public int getCupLevel() {
        return cupLevel;
    }
}
