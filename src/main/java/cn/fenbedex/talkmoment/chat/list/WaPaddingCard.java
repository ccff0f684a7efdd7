/*
 * Adds an empty full-width spacer whose height in dp comes from the model's data. updatePadding
 * can resize it later.
 */
package cn.fenbedex.talkmoment.chat.list;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import unnamed.UiUtils;

public class WaPaddingCard extends WaChatBasicCard {
    private int mPadding;

    public WaPaddingCard(Context context) {
        super( context, "padding" );
    }

    @Override
    public void setModel(ChatListModel model) {
        String data = model.getData();
        // Empty data gives a height of 0. Any other data must be an integer string, because
        // Integer.valueOf throws otherwise.
        mPadding = UiUtils.dpToPx( "".equals( data ) ? 0 : Integer.valueOf( data ) );
        // Stores this card as the model's tag. The base setModel is not called here.
        model.tag = this;
        requestLayout();
    }

    public void updatePadding( int padding ) {
        mPadding = UiUtils.dpToPx( padding );
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize( widthMeasureSpec );
        // The spacer ignores the height spec; its height is exactly mPadding.
        setMeasuredDimension( width, mPadding );
    }

    @Override
    public ViewGroup getContent() {
        return null;
    }
}
