/*
 * Draws a section header row for the fans-group list, showing a FansGroup's title in bold 15sp
 * grey text, 4dp from the left and vertically centred in a 40dp row that spans the given width.
 */
package cn.fenbedex.talkmoment.home.user.fansgroup;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import cn.fenbedex.talkmoment.framework.yang.recycleview.WaBaseRecycleItem;

import unnamed.UiUtils;

public class WaFansGroupListHeaderView extends WaBaseRecycleItem<FansGroup> {

    private TextView mTitle;

    public WaFansGroupListHeaderView(Context context) {
        super(context);
        mTitle = new TextView(context);
        mTitle.setTextColor(0xFF424242);
        mTitle.setTextSize(15);
        mTitle.getPaint().setFakeBoldText(true);
        addView(mTitle);
    }

    @Override
    protected void onModelChanged(FansGroup model) {
        // Shows the model's title; setData can also set the text directly.
        setData(model.title);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = View.MeasureSpec.getSize(widthMeasureSpec);
        int height = UiUtils.dpToPx(40);
        // The title is measured unconstrained so it takes its natural text size, and onLayout
        // centres it using that height.
        mTitle.measure(MeasureSpec.UNSPECIFIED, MeasureSpec.UNSPECIFIED);
        setMeasuredDimension(width, height);
    }

    public void setData(String data) {
        mTitle.setText(data);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int left = UiUtils.dpToPx(4);
        int top = (getMeasuredHeight() - mTitle.getMeasuredHeight()) / 2;
        UiUtils.layoutAt(mTitle, left, top);
    }
}
