/*
 * Plain data holder for one ranking topic: its id, texts, score, size and ranked group entries.
 */
package cn.fenbedex.talkmoment.topic.rank;

import java.util.List;

public class RankModel {
    public int rank;
    public int topicId;
    public String text;
    public String display;
    public String subroot;
    public int score;
    public int size;
    public List<RankItemModel> groups;
}
