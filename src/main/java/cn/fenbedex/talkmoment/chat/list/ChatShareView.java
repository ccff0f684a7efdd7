/*
 * A view group that starts hidden, with a card background; its onLayout places no children, and
 * minHeight holds 80dp in pixels.
 */
package cn.fenbedex.talkmoment.chat.list;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import unnamed.UiUtils;

import zmcn.fenbedex.zm.R;

public class ChatShareView extends ViewGroup{
    protected int minHeight = UiUtils.dpToPx(80);
    public ChatShareView(Context context) {
        super(context);
        setBackgroundResource(R.drawable.card_chat_share_bg);
        setVisibility(View.GONE);
    }

    @Override
    protected void onLayout(boolean b, int i, int i1, int i2, int i3) {

    }
}
