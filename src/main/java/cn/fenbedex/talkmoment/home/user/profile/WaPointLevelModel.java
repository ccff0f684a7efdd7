/*
 * Maps a user's points-level JSON to four int fields, each tied by its JsonField annotation to the
 * key it reads.
 */
package cn.fenbedex.talkmoment.home.user.profile;

import cn.fenbedex.talkmoment.framework.yang.json.JsonField;
import cn.fenbedex.talkmoment.framework.yang.json.WaJSONModel;

public class WaPointLevelModel extends WaJSONModel {
    @JsonField(key = "level_score") public int mLevelScore;
    @JsonField(key = "level") public int mLevel;
    @JsonField(key = "total_score") public int mTotalScore;
    @JsonField(key = "level_delta") public int mLevelDelta;
}
