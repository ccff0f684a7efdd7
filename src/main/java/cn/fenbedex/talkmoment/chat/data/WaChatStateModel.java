package cn.fenbedex.talkmoment.chat.data;

import cn.fenbedex.talkmoment.chat.list.StateModel;
import cn.fenbedex.talkmoment.framework.yang.json.JsonField;
import cn.fenbedex.talkmoment.framework.yang.json.WaJSONModel;

/**
 * State for a chat entry that binds the "from" and "gravity_right" JSON keys. isGravityRight
 * reports the stored flag, while the lego id and like count are always 0 and isLiked is always
 * false.
 */
public class WaChatStateModel extends WaJSONModel implements StateModel {
    @JsonField(key = "from")
    private String mFrom;
    @JsonField(key = "gravity_right")
    private boolean mGravityRight;

    public void setGravityRight(boolean gravity_right) {
        this.mGravityRight = gravity_right;
    }

    public void setFrom(String from) {
        this.mFrom = from;
    }

    @Override
    public boolean isGravityRight() {
        return mGravityRight;
    }

    @Override
    public long getLegoId() {
        return 0L;
    }

    public long getLikeNum() {
        return 0L;
    }

    public boolean isLiked() {
        return false;
    }
}
