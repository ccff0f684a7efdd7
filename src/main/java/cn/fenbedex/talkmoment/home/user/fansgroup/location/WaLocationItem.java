/*
 * Shows one selectable location row: a pin icon on the left, the name above the address in the
 * middle, and a check icon on the right whose drawable follows the selection state. A tap anywhere
 * on the row calls the base class's switchSelect, and onSelectChanged swaps the check drawable.
 * onModelChanged lets the base class bind first, then fills both texts. The row height is fixed at
 * 62 dp.
 */
package cn.fenbedex.talkmoment.home.user.fansgroup.location;

import android.content.Context;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import cn.fenbedex.talkmoment.framework.yang.recycleview.select.WaSelectBaseRecycleItem;

import unnamed.DebouncedClickListener;
import unnamed.UiUtils;

import zmcn.fenbedex.zm.R;

public class WaLocationItem extends WaSelectBaseRecycleItem<LocationModel> {

    private View mLocationIcon;
    private TextView mTextView;
    private TextView mAddressView;
    private View mSelectIcon;

    private int mHeight = UiUtils.dpToPx(62);
    private int mSelectIconSize = UiUtils.dpToPx(20);
    private int mLocationIconSize = UiUtils.dpToPx(24);

    public WaLocationItem(@NonNull Context context) {
        super(context);
        mLocationIcon = new View(context);
        mLocationIcon.setBackgroundResource(R.drawable.location_black_icon);
        addView(mLocationIcon);

        mTextView = new TextView(context);
        mTextView.setSingleLine();
        mTextView.setEllipsize(TextUtils.TruncateAt.END);
        mTextView.setTextSize(16);
        mTextView.setTextColor(0xff424242);
        addView(mTextView);

        mAddressView = new TextView(context);
        mAddressView.setSingleLine();
        mAddressView.setEllipsize(TextUtils.TruncateAt.END);
        mAddressView.setTextSize(12);
        mAddressView.setTextColor(0xff808080);
        addView(mAddressView);

        mSelectIcon = new View(context);
        mSelectIcon.setBackgroundResource(R.drawable.location_select_false);
        addView(mSelectIcon);

        setOnClickListener(new DebouncedClickListener(true) {
            @Override
            public void onSafeClick(View v) {
                switchSelect();
            }
        });
    }

    @Override
    protected void onModelChanged(LocationModel model) {
        super.onModelChanged(model);

        mTextView.setText(model.getName());
        mAddressView.setText(model.getAddress());
    }

    @Override
    protected void onSelectChanged(boolean select) {
        // Only the drawable changes here; icon size and position stay the same, so no new layout
        // is needed.
        if (select) {
            mSelectIcon.setBackgroundResource(R.drawable.location_select_true);
        } else {
            mSelectIcon.setBackgroundResource(R.drawable.location_select_false);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);

        UiUtils.measureExact(mSelectIcon, mSelectIconSize, mSelectIconSize);
        UiUtils.measureExact(mLocationIcon, mLocationIconSize, mLocationIconSize);

        // Both text lines get exactly the row width minus a 48 dp left column and a 52 dp right
        // column; a 360 dp row, for example, leaves 260 dp for each line.
        mTextView.measure(MeasureSpec.makeMeasureSpec(width - UiUtils.dpToPx(48) - UiUtils.dpToPx(52), MeasureSpec.EXACTLY), UiUtils.dpToPx(22));
        mAddressView.measure(MeasureSpec.makeMeasureSpec(width - UiUtils.dpToPx(48) - UiUtils.dpToPx(52), MeasureSpec.EXACTLY), UiUtils.dpToPx(17));

        // The height ignores heightMeasureSpec, so every row is 62 dp tall whatever its parent
        // offers.
        setMeasuredDimension(width, mHeight);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int x = UiUtils.getDefaultPadding();
        // The pin uses the default padding as its left edge, while the texts start at a fixed 48
        // dp whatever that padding is.
        UiUtils.alignVertically(mLocationIcon, this, x);

        x = UiUtils.dpToPx(48);
        UiUtils.layoutAt(mTextView, x, UiUtils.dpToPx(9));
        // The address goes 4 dp below wherever the name's bottom ended, so the name must be laid
        // out first.
        UiUtils.layoutAt(mAddressView, x, mTextView.getBottom() + UiUtils.dpToPx(4));

        // The check icon's right edge sits one default padding in from the row's right side.
        x = getMeasuredWidth() - mSelectIconSize - UiUtils.getDefaultPadding();
        UiUtils.alignVertically(mSelectIcon, this, x);

    }
}
