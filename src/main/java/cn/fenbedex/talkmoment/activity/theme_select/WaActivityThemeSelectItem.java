/*
 * Builds one row of the theme picker: the template name on the left and a 16dp icon on the right
 * that shows a tick drawable only while the row is selected. Tapping the row calls switchSelect
 * from the base item, and selection changes come back through onSelectChanged. Binding a model
 * sets the name and syncs the icon with the model's selected flag.
 */
package cn.fenbedex.talkmoment.activity.theme_select;

import android.content.Context;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import cn.fenbedex.talkmoment.framework.yang.recycleview.select.WaSelectBaseRecycleItem;

import unnamed.DebouncedClickListener;
import unnamed.UiUtils;

import zmcn.fenbedex.zm.R;

public class WaActivityThemeSelectItem extends WaSelectBaseRecycleItem<ThemeTemplate> {

    private int mPadding;
    private int mSelectIconSize;
    private TextView mTextView;
    private View mSelectView;

    public WaActivityThemeSelectItem(@NonNull Context context) {
        super(context);

        setBackgroundColor(0xFFFFFFFF);


        mPadding = UiUtils.getDefaultPadding();
        mSelectIconSize = UiUtils.dpToPx(16);

        mTextView = new TextView(context);
        mTextView.setTextSize(15);
        mTextView.setTextColor(0xFF424242);
        mTextView.setSingleLine();
        mTextView.setEllipsize(TextUtils.TruncateAt.END);
        addView(mTextView);

        mSelectView = new View(context);
        addView(mSelectView);

        // The row starts unselected until a model is bound.
        setItemSelected(false);
        setOnClickListener(new DebouncedClickListener(true) {
            @Override
            public void onSafeClick(View v) {
                switchSelect();
            }
        });
    }

    @Override
    protected void onModelChanged(ThemeTemplate model) {
        mTextView.setText(model.name);
        onSelectChanged(model.isSelected());
    }

    @Override
    protected void onSelectChanged(boolean isSelect) {
        if (isSelect) {
            mSelectView.setBackgroundResource(R.drawable.activity_select);
        } else {
            mSelectView.setBackground(null);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);

        // The text width leaves room for the icon and three paddings: left, between text and icon,
        // and right. For example, a 360px width with 16px padding and a 16px icon gives 296px.
        int textWidth = widthSize - mSelectIconSize - mPadding * 3;

        mTextView.measure(MeasureSpec.makeMeasureSpec(textWidth, MeasureSpec.EXACTLY), 0);

        // The row's height is the text height plus one padding above and one below.
        int height = mTextView.getMeasuredHeight() + mPadding * 2;

        UiUtils.measureExact(mSelectView, mSelectIconSize, mSelectIconSize);

        setMeasuredDimension(widthSize, height);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        UiUtils.layoutAt(mTextView, mPadding, mPadding);
        // The icon is centred vertically, one padding to the right of the text's end.
        UiUtils.alignVertically(mSelectView, this, mTextView.getRight() + mPadding);
    }
}
