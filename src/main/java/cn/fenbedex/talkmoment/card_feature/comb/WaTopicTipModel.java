/*
 * Holds a topic tip: display text, topic, root topic and a few flags, filled from constructors,
 * setters or WaJSONModel's @JsonField mapping. The text-and-topic constructor cuts a #...#-wrapped
 * text down to its last underscore segment.
 */
package cn.fenbedex.talkmoment.card_feature.comb;

import unnamed.StringUtils;
import cn.fenbedex.corelib.core.utils.TextUtils2;
import cn.fenbedex.talkmoment.framework.yang.json.JsonField;
import cn.fenbedex.talkmoment.framework.yang.json.WaJSONModel;

import org.json.JSONObject;

import unnamed.ClickGuard;

public class WaTopicTipModel extends WaJSONModel {

    @JsonField(key = "hot")
    private boolean mIsHot;

    @JsonField(key = "display")
    private String mDisplay;

    /**
     * The annotation mapping reads the "text" key into the topic. The JSONObject constructor reads
     * "text" into the display and "topic" into the topic.
     */
    @JsonField(key = "text")
    private String mTopic;

    /**
     * Defaults to user_topic until setFrom changes it.
     */
    private String mFrom = "user_topic";

    private long mTimestamp;
    private int mId;


    private int mBgColor = 0;

    public boolean isDelete = false;

    @JsonField(key = "topic_id")
    private int mTopicId;
    @JsonField(key = "root_topic")
    private String mRootTopic;

    /**
     * formatText runs only in this constructor and in the two-argument one that calls it with id
     * 0.
     */
    public WaTopicTipModel(String text, String topic, int id) {
        this.mDisplay = text;
        this.mTopic = topic;
        this.mId = id;
        formatText();

    }

    /**
     * Reads only text and topic, each defaulting to empty. Other fields keep their defaults, and
     * formatText is not run.
     */
    public WaTopicTipModel(JSONObject dic) {
        mDisplay = dic.optString("text", "");

        mTopic = dic.optString("topic", "");

    }

    public WaTopicTipModel(String text, String topic) {
        this(text, topic, 0);
    }

    public WaTopicTipModel() {

    }

    public void setHot(boolean isHot) {
        mIsHot = isHot;
    }

    public boolean getHot() {
        return mIsHot;
    }

    public int getId() {
        return mId;
    }

    public void setmId(int id) {
        this.mId = id;
    }

    public long getTimestamp() {
        return mTimestamp;
    }

    public void setTimestamp(long timestamp) {
        this.mTimestamp = timestamp;
    }

    public int getBgColor() {
        return mBgColor;
    }

    public void setBgColor(int mBgColor) {
        this.mBgColor = mBgColor;
    }

    public String getText() {
        return mDisplay;
    }

    public void setText(String text) {
        this.mDisplay = text;
    }

    /**
     * A null topic is replaced with an empty string and stored, so later calls return the same
     * empty string.
     */
    public String getTopic() {
        if (mTopic == null) {
            mTopic = "";
        }

        return mTopic;
    }

    public void setTopic(String topic) {
        if (topic == null) {
            this.mTopic = "";
        } else {
            this.mTopic = topic;
        }
    }

    public String getFrom() {
        return mFrom;
    }

    public void setFrom(String mFrom) {
        this.mFrom = mFrom;
    }

    public boolean isEmpty() {
        return TextUtils2.isEmpty(mDisplay, mTopic);
    }

    /**
     * The other tip's topic is read through getTopic, so a null there becomes empty.
     */
    public boolean isSameTip(WaTopicTipModel topicTipModel) {
        return mDisplay.equals(topicTipModel.getText()) && mTopic.equals(topicTipModel.getTopic());
    }

    /**
     * For example, "#news_sports#" loses every # to become "news_sports" and keeps "sports".
     * "#news#" has no underscore and stays "#news#", # marks included. Text that does not both
     * start and end with # is left unchanged.
     */
    private void formatText() {

        if(StringUtils.isEmpty(mDisplay)) {
            return;
        }

        if (mDisplay.startsWith("#") && mDisplay.endsWith("#")) {
            String newText = mDisplay.replaceAll("#", "");
            String[] tmpTextArr = newText.split("_");
            if (tmpTextArr.length > 1) {
                mDisplay = tmpTextArr[tmpTextArr.length - 1];
            }
        }
    }

    public int getTopicId() {
        return mTopicId;
    }

    public void setTopicId(int mTopicId) {
        this.mTopicId = mTopicId;
    }

    /**
     * Null or empty falls back to a fixed default root topic, which WaTopicHorizontalListItem uses
     * to look up its accent color.
     */
    public String getRootTopic() {

        if ( mRootTopic == null || mRootTopic.equals("")) {
            return "休闲";
        }

        return mRootTopic;
    }

    public void setRootTopic(String mRootTopic) {
        this.mRootTopic = mRootTopic;
    }
}
