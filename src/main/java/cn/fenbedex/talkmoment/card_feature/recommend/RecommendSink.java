package cn.fenbedex.talkmoment.card_feature.recommend;

/**
 * 推荐卡片池
 */

public interface RecommendSink {
}
