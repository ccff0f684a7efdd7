/*
 * Hosts a single content view below a strip the height of the status bar. setContent swaps the
 * content, measuring hands the content the incoming specs and adds the offset to its height, and
 * layout places it at that offset.
 */
package unnamed;

import android.content.Context;
import android.support.annotation.NonNull;
import android.view.View;
import android.widget.FrameLayout;

public class ContentContainer2 extends FrameLayout {
    private int topOffset = UiUtils.getStatusBarHeight();
    private View content;

    public ContentContainer2(@NonNull Context context) {
        super(context);
    }

    public void setContent(View content) {
        // The old view is removed only while it is still a child, so replacing content that was
        // detached elsewhere does not fail.
        if (this.content != null && indexOfChild(this.content) != -1) {
            removeView(this.content);
        }
        this.content = content;
        addView(this.content);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int selfWidth = MeasureSpec.getSize(widthMeasureSpec);
        int selfHeight = topOffset;
        if (content != null) {
            content.measure(widthMeasureSpec, heightMeasureSpec);
            selfHeight += content.getMeasuredHeight();
        }
        setMeasuredDimension(selfWidth, selfHeight);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {

        if (content != null) {
            UiUtils.layoutAt(content, 0, topOffset);
        }
    }


}
