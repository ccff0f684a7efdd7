/*
 * Header row that shows a bold title in a TextView and ignores any model. It sizes itself to the
 * full width offered by its parent and to the height its text needs.
 */
package cn.fenbedex.talkmoment.framework.yang.recycleview;

import android.content.Context;
import android.support.annotation.NonNull;
import android.widget.TextView;

import cn.fenbedex.corelib.core.INoProGuard;
import cn.fenbedex.corelib.core.ui.ViewUtil;

public class WaRecycleHeaderItem extends WaBaseRecycleItem implements INoProGuard{
    TextView mTextView;

    public WaRecycleHeaderItem(Context context) {
        this(context, "");
    }

    public WaRecycleHeaderItem(@NonNull Context context, String title) {
        super(context);
        mTextView = new TextView(context);
        mTextView.setTextSize(16);
        mTextView.setText(title);
        mTextView.setTextColor(0xff212121);

        // Padding is 16dp on the left, top and right, with none at the bottom.
        final int padding = ViewUtil.dpToPx(context, 16);
        mTextView.setPadding(padding, padding, padding, 0);
        mTextView.getPaint().setFakeBoldText(true);

        addView(mTextView);
    }

    public void setTitle(String title){
        mTextView.setText(title);
    }

    @Override
    protected void onModelChanged(Object model) {
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthMode = MeasureSpec.EXACTLY;
        // The offered width is used as an exact width whatever the parent's mode, and the height
        // is left unconstrained. E.g. a 1080px width spec measures the text at exactly 1080px, and
        // the item takes the text's measured height.
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        mTextView.measure(MeasureSpec.makeMeasureSpec(widthSize, widthMode), MeasureSpec.UNSPECIFIED);
        setMeasuredDimension(widthSize, mTextView.getMeasuredHeight());
    }
}
