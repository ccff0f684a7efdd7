package cn.fenbedex.talkmoment.topic.rank;

/**
 * A prize of the lottery and shard bag: what it is, its icons and share texts, and how many shards
 * the user owns against the number required. topic, score and count describe it as a ranking
 * reward.
 */
public class PrizeItem {
    public int uid;
    public String type;
    public int order;
    public String name;
    public String descr;
    public String icon;
    public String color;
    public String chipIcon;
    public String shareIcon;
    public String shareName;
    public String detail;
    public int owned;
    public int required;
    /** A held prize is looked up by its name (PointsCenterApi.findRankByTopic): its parsers set it to the name. */
    public String topic;
    public int score;
    public int count;
}
