/*
 * Shows a news entry as a white card holding one NewsCard view, inset 8dp on each side, with the
 * title taken from the item's ChatCardModel; its height is the content height plus the base gap.
 */
package cn.fenbedex.talkmoment.group.combination;

import android.content.Context;
import android.graphics.Color;
import android.view.View;

import cn.fenbedex.talkmoment.chat.ChatItem;
import cn.fenbedex.talkmoment.chat.data.ChatCardModel;
import cn.fenbedex.talkmoment.chat.list.ChatListModel;

import unnamed.UiUtils;

public class WaGroupStreamCombinationNewsCard extends WaGroupStreamCombinationBasicCard {



    private NewsCard mContentView;

    public WaGroupStreamCombinationNewsCard(Context context) {
        super(context);
        setBackgroundColor(Color.WHITE);

        mContentView = new NewsCard(context);
        addView(mContentView);
    }

    @Override
    protected void onModelChanged(ChatListModel model) {
        // Stores the model and forwards it to the content view, which renders the card.
        mModel = model;


        mContentView.setModel(model);
    }

    @Override
    public View getContent() {
        return mContentView;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);

        // 两边各8的护城河（
        UiUtils.measureExact(mContentView, width - UiUtils.dpToPx( 16), 0);
        int contentHeight = mContentView.getMeasuredHeight();

        // 加上间隔
        contentHeight += mGap;

        setMeasuredDimension(width, contentHeight);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // 两边各8的护城河（
        UiUtils.layoutAt(mContentView, UiUtils.dpToPx( 8), 0);
    }

    @Override
    public void setModel(ChatListModel model) {
        super.setModel(model);

        // The casts assume the list model wraps a ChatItem whose data model is a ChatCardModel;
        // anything else throws ClassCastException.
        ChatItem item = (ChatItem) model.getModel();
        ChatCardModel cardModel = (ChatCardModel) item.getDataModel();

        // A null title leaves whatever text the content view already has.
        if(cardModel.title != null){
            mContentView.setText(cardModel.title);
        }
    }

    @Override
    public void release() {
        super.release();
        mContentView.clearImage();
    }
}
