/*
 * Frame that holds at most one content view inside a scroll view. setContent replaces whatever was
 * shown and clearContent empties it. hasContent reports whether a view is present, which the debug
 * panel uses to decide whether the detail pane can be shown.
 */
package unnamed;

import android.content.Context;
import android.support.annotation.NonNull;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import zmcn.fenbedex.zm.R;

class DebugDetailView extends FrameLayout {

    private ScrollView scrollView;
    private LinearLayout contentLayout;
    private View currentView;
    private int padding;

    public DebugDetailView(@NonNull Context context) {
        super(context);
        setBackgroundResource(R.drawable.debug_bg);
        padding = UiUtils.dpToPx(8);
        scrollView = new ScrollView(context);
        addView(scrollView);
        contentLayout = new LinearLayout(context);
        scrollView.addView(contentLayout, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));
    }

    public void setContent(View view) {
        contentLayout.removeAllViews();
        // A view can have only one parent, and addView throws if it still has one, so the view is
        // first detached from wherever it sits.
        ViewParent parent = view.getParent();
        if (parent instanceof ViewGroup) {
            ((ViewGroup) parent).removeView(view);
        }
        currentView = view;
        contentLayout.addView(view);
        contentLayout.requestLayout();
    }

    public void clearContent() {
        contentLayout.removeAllViews();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Resizing through setRight or setBottom skips a layout pass, so the scroll view is
        // stretched here to keep covering the new width and height.
        scrollView.layout(scrollView.getLeft(), scrollView.getTop(), w, h);
    }

    public boolean hasContent() {
        if (contentLayout.getChildCount() > 0) {
            return true;
        }
        return false;
    }

}
