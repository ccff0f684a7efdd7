package unnamed;

import android.content.Context;
import android.view.View;

/**
 * Empty space at the top of a page: the status bar (when content is drawn under it) and the
 * title bar.
 */
public class BlankHeaderView extends View {
    private static final int TITLE_HEIGHT_DP = 48;

    public BlankHeaderView(Context context) {
        super(context);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int height = UiUtils.dpToPx(TITLE_HEIGHT_DP);
        if (StatusBarUtil.isImmersive()) {
            height += UiUtils.getStatusBarHeight();
        }
        setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), height);
    }
}
