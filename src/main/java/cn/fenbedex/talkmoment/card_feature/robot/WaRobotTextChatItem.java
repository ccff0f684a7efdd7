/*
 * Chat row whose content is a tinted, 16 sp, padded text bubble, on the left side by default;
 * binding copies the message text into it.
 */
package cn.fenbedex.talkmoment.card_feature.robot;

import android.content.Context;
import android.support.annotation.NonNull;
import android.view.View;
import android.widget.TextView;

import unnamed.UiUtils;

import zmcn.fenbedex.zm.R;

public class WaRobotTextChatItem extends WaRobotChatBaseItem{

    private TextChatView mContentView;

    public WaRobotTextChatItem(@NonNull Context context) {
        super(context, 1);
        // Only a default; the base onModelChanged replaces it with the model's isLeft.
        mIsLeft = true;
    }

    @Override
    View getContent() {
        // Created on first call because the base constructor calls this before this class's
        // constructor body; later calls return the same view.
        if(mContentView==null){
            mContentView = new TextChatView(getContext());
            return mContentView;
        }else {
            return mContentView;
        }
    }

    @Override
    protected void onModelChanged(RobotMessage model) {
        super.onModelChanged(model);

        // Runs after the base bind; requestLayout makes the row remeasure the bubble for the new
        // text.
        mContentView.setText(model.text);
        mContentView.requestLayout();
    }

    class TextChatView extends TextView {

        public TextChatView(Context context) {
            super(context);
            setTextColor(0xff96ecff);
            setTextSize(16);
            setBackgroundResource(R.drawable.robot_chat_text_bg);

            int paddingX = UiUtils.dpToPx(12);
            int paddingY = UiUtils.dpToPx(7);
            setPadding(paddingX, paddingY, paddingX, paddingY);
        }
    }
}
