/*
 * Holds one source link's type, title, URL and count; each field is written only through its own
 * setter.
 */
package cn.fenbedex.talkmoment.card_feature.recommend;

/**
 * 来源链接
 */

@SuppressWarnings("unused")
public class RecommendSource {
    private int sourceType;
    private String sourceTitle;
    private String sourceUrl;
    private int sourceCount;

    public void setSourceCount(int sourceCount) {
        this.sourceCount = sourceCount;
    }

    public void setSourceTitle(String sourceTitle) {
        this.sourceTitle = sourceTitle;
    }

    public void setSourceType(int sourceType) {
        this.sourceType = sourceType;
    }

    public void setSourceUrl(String sourceUrl) {
        this.sourceUrl = sourceUrl;
    }
}
