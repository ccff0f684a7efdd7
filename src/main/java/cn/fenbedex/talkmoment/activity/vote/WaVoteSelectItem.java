/*
 * List row for ThemeTemplate items that shows the template name on the left and a 16dp indicator
 * to its right. A tap calls switchSelect. onSelectChanged swaps the indicator between its selected
 * and unselected drawables for the given state. onModelChanged binds the text and the indicator
 * together from each new model.
 */
package cn.fenbedex.talkmoment.activity.vote;

import android.content.Context;
import android.graphics.Color;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import cn.fenbedex.talkmoment.activity.theme_select.ThemeTemplate;
import cn.fenbedex.talkmoment.framework.yang.recycleview.select.WaSelectBaseRecycleItem;

import unnamed.DebouncedClickListener;
import unnamed.UiUtils;

import zmcn.fenbedex.zm.R;

public class WaVoteSelectItem extends WaSelectBaseRecycleItem<ThemeTemplate> {

    private int mPadding;
    private TextView mTextView;
    private View mSelectView;
    private int mSelectIconSize;

    public WaVoteSelectItem(@NonNull Context context) {
        super(context);

        setBackgroundColor(Color.WHITE);

        mPadding = UiUtils.getDefaultPadding();
        mSelectIconSize = UiUtils.dpToPx(16);

        mTextView = new TextView(context);
        mTextView.setTextSize(15);
        mTextView.setTextColor(0xff424242);
        mTextView.setSingleLine();
        mTextView.setEllipsize(TextUtils.TruncateAt.END);
        addView(mTextView);

        mSelectView = new View(context);
        addView(mSelectView);

        // The row starts unselected until a model is bound.
        setItemSelected(false);

        setOnClickListener(new DebouncedClickListener(true) {
            @Override
            public void onSafeClick(View view) {
                switchSelect();
            }
        });
    }

    @Override
    protected void onModelChanged(ThemeTemplate model) {
        // Reapplies the indicator from the model, so a reused row shows the new model's state and
        // not the previous one's.
        mTextView.setText(model.name);
        onSelectChanged(model.isSelected());
    }

    @Override
    protected void onSelectChanged(boolean selected) {
        if(selected) {
            mSelectView.setBackgroundResource(R.drawable.fansgroup_select);
        } else {
            mSelectView.setBackgroundResource(R.drawable.fansgroup_select_un);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        // Three paddings are taken off: left of the text, between the text and the icon, and right
        // of the icon. For example, a width of 1080 px with a 48 px icon and 36 px padding leaves
        // 1080 - 48 - 108 = 924 px for the text.
        int textWidth = width - mSelectIconSize - mPadding * 3;
        // A height spec of 0 is UNSPECIFIED, so the single line sets its own height, and the row
        // adds one padding above and one below.
        mTextView.measure(MeasureSpec.makeMeasureSpec(textWidth, MeasureSpec.EXACTLY), 0);
        int height = mTextView.getMeasuredHeight() + mPadding * 2;

        UiUtils.measureExact(mSelectView, mSelectIconSize, mSelectIconSize);

        setMeasuredDimension(width, height);
    }

    @Override
    protected void onLayout(boolean b, int i, int i1, int i2, int i3) {
        UiUtils.layoutAt(mTextView, mPadding, mPadding);
        // The indicator sits one padding to the right of the text's end and is centred vertically.
        UiUtils.alignVertically(mSelectView, this, mTextView.getRight() + mPadding);
    }
}
