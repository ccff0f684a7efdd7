/*
 * Holds a member's title as read from JSON: its name, type and level. getColor picks the tag
 * background from these, and getHostTitle builds the fixed host title.
 */
package cn.fenbedex.talkmoment.home.user.fans.detail.member;

import cn.fenbedex.talkmoment.framework.yang.json.JsonField;
import cn.fenbedex.talkmoment.framework.yang.json.WaJSONModel;

public class WaMemberTitleModel extends WaJSONModel {

    @JsonField(key = "name") public String mTitle;
    @JsonField(key = "type") public String mType;
    @JsonField(key = "level") public int mLevel;

    public boolean isCalc(){
        // Returns true only when the type is exactly "calc".
        return "calc".equals(mType);
    }

    public int getColor(){

        // The award type wins over any level. Levels 1–6, 100 and 101 have their own colors; any
        // other level, such as 0 or 7, falls back to the level-1 blue.
        if ("award".equals(mType)){
            return 0xFFB395EF;
        }

        switch (mLevel){
            case 1:
                return 0xFF8DB5EF;
            case 2:
                return 0xFF6CD9A3;
            case 3:
                return 0xFFFF988A;
            case 4:
                return 0xFF61B8F2;
            case 5:
                return 0xFFF3A277;
            case 6:
                return 0xFFEE63B0;
            default:
        }

        switch (mLevel){

            case 100:
                return 0xFFF3BF20;

            case 101:
                return 0xFF3AD3E9;

        }

        return 0xFF8DB5EF;
    }

    public static WaMemberTitleModel getHostTitle(){
        WaMemberTitleModel model = new WaMemberTitleModel();
        // With type "award" the host tag always gets the award color; getColor never reads the
        // level of 0 in this case.
        model.mType = "award";
        model.mLevel = 0;
        model.mTitle = "圈主";
        return model;
    }
}
