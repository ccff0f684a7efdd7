/*
 * Hosts a WaTodoListView inside a card with 8 dp horizontal padding. setModel hands the list model
 * taken from the ChatListModel to the view. The card's height is the list's unbounded measured
 * height plus the inherited mGap.
 */
package cn.fenbedex.talkmoment.group.combination;

import android.content.Context;
import android.view.ViewGroup;

import cn.fenbedex.talkmoment.chat.list.ChatListModel;
import cn.fenbedex.talkmoment.home.user.ugc.WaTodoListView;

import unnamed.UiUtils;

public class WaGroupStreamCombinationTodoCard extends WaGroupStreamCombinationBasicCard {
    private WaTodoListView mContentView;
    public boolean mDidStartClick;

    public WaGroupStreamCombinationTodoCard(Context context) {
        super(context);

        int pxPadding = UiUtils.dpToPxRounded(8);

        setPadding(pxPadding, 0, pxPadding, 0);

        mContentView = new WaTodoListView(context);

        addView(mContentView);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int w = MeasureSpec.getSize(widthMeasureSpec);
        int h = 0;

        // The list is given the card width minus both paddings. For example, 1080 px at density 3
        // leaves 1080 - 48 = 1032 px.
        mContentView.measure(MeasureSpec.makeMeasureSpec(w - getPaddingLeft() - getPaddingRight(), MeasureSpec.EXACTLY), MeasureSpec.UNSPECIFIED);

        h += mContentView.getMeasuredHeight();

        h += mGap;

        setMeasuredDimension(w, h);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // The list is placed at the left padding and the top edge. Vertical padding is zero.
        UiUtils.layoutAt(mContentView, getPaddingLeft(), 0);
    }


    @Override
    public void setModel(ChatListModel model) {
        super.setModel(model);

        mDidStartClick = false;
        mModel = model;
        // getDataModel must hold a WaTodoListView.WaTodoListModel, or this cast throws
        // ClassCastException.
        mContentView.setModel((WaTodoListView.WaTodoListModel)model.getDataModel());
    }

    @Override
    public ViewGroup getContent() {
        return mContentView;
    }
}
