/*
 * Wraps a single content view, sizes itself to that view's measured width and a fixed 36dp height,
 * and centers the view inside. setContentView must be called before the first measure pass,
 * because onMeasure and onLayout read contentView directly.
 */
package unnamed;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import cn.fenbedex.corelib.core.ui.ViewUtil;

public class CenteredContainer extends ViewGroup {
    View contentView;

    public CenteredContainer(Context context) {
        super(context);
    }

    public void setContentView(View contentView) {
        this.contentView = contentView;
        addView(this.contentView);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int maxWidth = MeasureSpec.getSize(widthMeasureSpec) - ViewUtil.dipToPx(getContext(), 32);
        int contentHeightSpec = ViewUtil.dipToPx(getContext(), 36);
        contentView.measure(maxWidth, contentHeightSpec);
        // If the content is wider than the available width minus 32dp, it is measured again with
        // that width forced exactly, so it never exceeds the limit.
        if (contentView.getMeasuredWidth() > maxWidth) {
            contentView.measure(MeasureSpec.makeMeasureSpec(maxWidth, MeasureSpec.EXACTLY),
                    contentHeightSpec);
        }
        setMeasuredDimension(contentView.getMeasuredWidth(), contentHeightSpec);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // The container width equals the content width, so left is 0; the vertical offset matters
        // instead. For example, a 108px container with 60px content gives a top of (108-60)/2 =
        // 24.
        int contentLeft = (getMeasuredWidth() - contentView.getMeasuredWidth()) / 2;
        int contentTop = (getMeasuredHeight() - contentView.getMeasuredHeight()) / 2;
        ViewUtil.layout(contentView, contentLeft, contentTop);
    }
}
