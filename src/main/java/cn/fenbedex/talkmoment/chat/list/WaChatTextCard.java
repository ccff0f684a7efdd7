/*
 * Chat-list text card whose text is padded by mPaddingX equally on every side.
 */
package cn.fenbedex.talkmoment.chat.list;

import android.content.Context;

public class WaChatTextCard extends WaTextCard {

    public WaChatTextCard(Context context) {
        super(context);
        this.mText.setPadding(this.mPaddingX, this.mPaddingX, this.mPaddingX, this.mPaddingX);
    }
}
