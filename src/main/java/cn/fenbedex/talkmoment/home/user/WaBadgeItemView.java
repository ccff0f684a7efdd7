/*
 * Draws one badge cell in a recycler list: an icon chosen from the badge name, with the name shown
 * beneath it. Binding sets the drawable and the text. Measuring fixes the cell at 152dp tall
 * across the full given width, and layout stacks the icon and title in one horizontally centered
 * column.
 */
package cn.fenbedex.talkmoment.home.user;

import android.content.Context;
import android.support.annotation.NonNull;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.TextView;

import cn.fenbedex.talkmoment.framework.yang.recycleview.WaBaseRecycleItem;

import unnamed.UiUtils;

import zmcn.fenbedex.zm.R;

public class WaBadgeItemView extends WaBaseRecycleItem<BadgeModel> {

    private int mHeight = UiUtils.dpToPx(152);
    private int mIconSize = UiUtils.dpToPx(80);
    private int mTitleHeight = UiUtils.dpToPx(20);
    private int mTimeHeight = UiUtils.dpToPx(18);
    private int mOffSetY = UiUtils.dpToPx(28);
    private int mTitleToIconDistance = UiUtils.dpToPx(7);

    private ImageView mImageView;
    private TextView mTitle;


    public WaBadgeItemView(@NonNull Context context) {
        super(context);

        mImageView = new ImageView(context);
        addView(mImageView);

        mTitle = new TextView(context);
        mTitle.setTextColor(0xff424242);
        mTitle.setTextSize(13f);
        mTitle.setGravity(Gravity.CENTER);
        addView(mTitle);

    }

    @Override
    protected void onModelChanged(BadgeModel badge) {
        String name = badge.getName();

        // Only these four fixed names pick a drawable. Any other name clears the icon.
        if(name.equals("内测老鸟")){
            mImageView.setImageResource(R.drawable.badge_inner_test);
        }else if(name.equals("种子用户")){
            mImageView.setImageResource(R.drawable.badge_public_test);
        }else if(name.equals("成为KOL")){
            mImageView.setImageResource(R.drawable.badge_kol);
        }else if(name.equals("内容官")){
            mImageView.setImageResource(R.drawable.badge_desc);
        }else{
            mImageView.setImageDrawable(null);
        }

        mTitle.setText(name);

    }

    @Override
    protected void onMeasure(int wSpec, int hSpec) {
        int w = MeasureSpec.getSize(wSpec);
        // The height ignores the parent's spec, so every cell is 152dp tall whatever it is
        // offered.
        int h = mHeight;

        UiUtils.measureExact(mImageView, mIconSize, mIconSize);
        // The title gets the icon's width, so both share one column and the text's center gravity
        // lines it up under the icon.
        UiUtils.measureExact(mTitle, mIconSize, mTitleHeight);

        setMeasuredDimension(w, h);
    }

    @Override
    protected void onLayout(boolean c, int l, int t, int r, int b) {

        // Centers the 80dp column. For example, a 360dp-wide cell gives x = (360 - 80) / 2 =
        // 140dp.
        int x = (getMeasuredWidth() - mIconSize) / 2;

        int y = mOffSetY;

        UiUtils.layoutAt(mImageView, x , y);

        // The title's top is 28dp offset + 80dp icon + 7dp gap = 115dp. With its 20dp height it
        // ends at 135dp, inside the 152dp cell.
        y += (mImageView.getMeasuredHeight() + mTitleToIconDistance);

        UiUtils.layoutAt(mTitle, x , y);
    }

    
    
}
