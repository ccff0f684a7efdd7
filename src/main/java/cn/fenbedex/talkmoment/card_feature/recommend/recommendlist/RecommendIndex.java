/*
 * Wraps one int position in a mutable object whose public field callers read and write directly.
 */
package cn.fenbedex.talkmoment.card_feature.recommend.recommendlist;

public class RecommendIndex{
    public int index;

    public RecommendIndex(int index) {
        this.index = index;
    }
}
