/*
 * Displays a topic chip whose width wraps its text and whose height comes from the parent. Known
 * categories, and one fixed label, get a fill in their root topic's accent color with white text.
 * Other topics get an empty fill, an accent border and accent text. setViewType and setBgColor let
 * callers change size and color outside binding.
 */
package cn.fenbedex.talkmoment.card_feature.comb;

import android.content.Context;
import android.support.annotation.NonNull;
import android.view.Gravity;
import android.widget.TextView;

import cn.fenbedex.talkmoment.chat.list.CategoryManager;
import cn.fenbedex.talkmoment.framework.yang.recycleview.WaBaseRecycleItem;

import unnamed.UiUtils;

public class WaTopicHorizontalListItem extends WaBaseRecycleItem<WaTopicTipModel> {

    private TextView mTextView;
    private int mPaddingX = UiUtils.dpToPx(10);
    private int mCornerSize = UiUtils.dpToPx(6);

    public WaTopicHorizontalListItem(@NonNull Context context) {
        super(context);

        mTextView = new TextView(context);
        mTextView.setTextSize(11);
        mTextView.setGravity(Gravity.CENTER);
        mTextView.setPadding(mPaddingX, 0, mPaddingX, 0);

        addView(mTextView);
    }

    @Override
    protected void onModelChanged(WaTopicTipModel model) {
        mTextView.setText(model.getText());
        mTextView.requestLayout();

        // The branch is chosen by the display text, while the accent color is looked up by the
        // root topic.
        if (CategoryManager.getInstance().isKnownCategory(model.getText()) || model.getText().equals("娱乐")){
            int backgroundColor = CategoryManager.getInstance().getAccentColor(
                model.getRootTopic());
            // Fill and press both use the accent. The nonzero stroke value makes
            // buildStateDrawable add a 1px border.
            setBackground(CombDrawables.buildStateDrawable(mCornerSize, backgroundColor, backgroundColor, 0xffffff, true));
            mTextView.setTextColor(0xffffffff);
        }else{
            //普通的话题
            int backgroundColor = CategoryManager.getInstance().getAccentColor(
                    model.getRootTopic());
            //边界颜色
            setBackground(CombDrawables.buildStateDrawable(mCornerSize, 0, 0, backgroundColor, true));
            // The text takes the accent color instead of white because the fill is 0.
            mTextView.setTextColor(backgroundColor);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Empty text gives zero width, so an empty chip takes no space. Otherwise the text is
        // measured to exactly the parent height and the chip takes the text's width.
        int MeasureHeight = MeasureSpec.getSize(heightMeasureSpec);
        int MeasureWidth = 0;

        if (mTextView.getText().toString().length() > 0){
            mTextView.measure(MeasureSpec.UNSPECIFIED,MeasureSpec.makeMeasureSpec(MeasureHeight, MeasureSpec.EXACTLY));
            MeasureWidth = mTextView.getMeasuredWidth();
        }

        setMeasuredDimension(MeasureWidth ,MeasureHeight);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
       // The text sits at the top-left and fills the chip, since the chip's size was taken from
       // it.
       UiUtils.layoutAt(mTextView, 0 ,0);
    }




    /**
     * setTextSize(float) treats fontSize as sp, and the other values are used as given, not
     * converted from dp. The corner size takes effect at the next background build, while the
     * padding applies at once.
     */
    public void setViewType(int fontSize, int cornerSize , int paddingX){
        mTextView.setTextSize( fontSize);
        mCornerSize = cornerSize;
        mPaddingX = paddingX;
        mTextView.setPadding(mPaddingX, 0, mPaddingX, 0);
    }

    /**
     * Uses one color for fill, press and border, with white text. The next onModelChanged replaces
     * it.
     */
    public void setBgColor(int color){
        setBackground(CombDrawables.buildStateDrawable(mCornerSize, color, color, color, true));
        mTextView.setTextColor(0xffffffff);
    }


}
