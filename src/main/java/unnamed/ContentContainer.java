/*
 * Hosts one content view at a time, swapped in with setContent, and places each child at its
 * top-left corner.
 */
package unnamed;

import android.content.Context;
import android.support.annotation.NonNull;
import android.view.View;
import android.widget.FrameLayout;

public class ContentContainer extends FrameLayout {

    public ContentContainer(@NonNull Context context) {
        super(context);
    }

    public void setContent(View view) {
        removeAllViews();
        addView(view);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Reports a 0 by 0 size for itself, while each child is measured again at the width and
        // height it already had from its last measure.
        setMeasuredDimension(0, 0);
        for (int i = 0; i < getChildCount(); i++) {
            View childAt = getChildAt(i);
            UiUtils.measureExact(childAt, childAt.getMeasuredWidth(), childAt.getMeasuredHeight());
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        for (int i = 0; i < getChildCount(); i++) {
            View childAt = getChildAt(i);
            UiUtils.layoutAt(childAt, 0, 0);
        }
    }

}
