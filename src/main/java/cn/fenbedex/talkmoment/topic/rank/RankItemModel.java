package cn.fenbedex.talkmoment.topic.rank;

import unnamed.ThemeModel;

/**
 * One group on a topic ranking. Its heat is its score; style holds the group's colours, which
 * also colour its avatar ring.
 */
public class RankItemModel {
    public int rank;
    public String groupId;
    public String avatar;
    public String name;
    public String description;
    public int fansCount;
    public int score;
    public int size;
    public boolean joined;
    public ThemeModel style = new ThemeModel();

    public int getHeat() {
        return score;
    }
}
