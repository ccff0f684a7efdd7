package cn.fenbedex.talkmoment.card_feature.talk.group_notification.data;

import cn.fenbedex.talkmoment.framework.yang.json.JsonField;
import cn.fenbedex.talkmoment.framework.yang.json.WaJSONModel;

/**
 * JSON-mapped content record. mR is the field each summary provider converts to plain text.
 */
public class WaLegoModel extends WaJSONModel {

    @JsonField(key = "id")
    public long mId;

    @JsonField(key = "uid")
    public long mUid;

    @JsonField(key = "T")
    public String mT;

    @JsonField(key = "C")
    public String mC;

    @JsonField(key = "R")
    public String mR;

    /**
     * Stays 0 until created_at is assigned.
     */
    @JsonField(key = "created_at")
    public long mCreated = 0;

    @JsonField(key = "brick_id")
    public long mBrickId;
}
