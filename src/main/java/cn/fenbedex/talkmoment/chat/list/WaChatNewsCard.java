/*
 * Chat-list news card whose text uses the list item title color and is padded evenly by mPaddingX.
 */
package cn.fenbedex.talkmoment.chat.list;

import android.content.Context;

import zmcn.fenbedex.zm.R;

public class WaChatNewsCard extends WaNewsCard {

    public WaChatNewsCard(Context context) {
        super(context);
        this.mText.setTextColor(this.getColor(R.color.lv_item_title));

        this.mText.setPadding(this.mPaddingX, this.mPaddingX, this.mPaddingX, this.mPaddingX);

    }
}
