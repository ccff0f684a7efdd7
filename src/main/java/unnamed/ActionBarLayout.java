/*
 * Builds a toolbar bar, pushed below the status bar by its base container, that can carry extra
 * views on its right. The inner frame becomes the base container's content and holds the toolbar
 * and the added children, sharing the outer toolbar field, spacing and entry list. Measuring
 * shrinks the toolbar by the width each visible child takes, and layout places the children from
 * the right edge leftward in add order, so the first one added sits rightmost.
 */
package unnamed;

import android.content.Context;
import android.support.annotation.NonNull;
import android.view.View;
import android.widget.FrameLayout;

import java.util.ArrayList;

public class ActionBarLayout extends ContentContainer2 {

    private ToolbarView toolbar;
    private int itemSpacing = UiUtils.dpToPx(8);
    private ArrayList<ChildEntry> children = new ArrayList<>();

    private ActionBarContent actionBarContent;

    /**
     * Field initializers run before this body, so the entry list exists when the inner frame is
     * built; that frame's constructor assigns the toolbar the setters below use.
     */
    public ActionBarLayout(@NonNull Context context) {
        super(context);
        actionBarContent = new ActionBarContent(context);
        setContent(actionBarContent);
    }

    public void setTitle(String title)
    {
        toolbar.setTitle(title);
    }
    public View getTitleView(){return toolbar.getTitle();}

    public void setSubtitle(String title) {
        toolbar.setSubTitle(title);
    }

    public void setTitleColor(int color)
    {
        toolbar.setTitleColor(color);
    }

    public void setArrowColor(boolean changeColor)
    {
        toolbar.setArrowColor(changeColor);
    }

    public void addChild(View view, int width, int height) {
        actionBarContent.addChild(view, width, height);
    }

    class ActionBarContent extends FrameLayout {

        public ActionBarContent(@NonNull Context context) {
            super(context);
            toolbar = new ToolbarView(context);
            addView(toolbar);
        }

        /**
         * A view already in the frame is ignored, so repeated adds make no second entry. The width
         * goes into the entry's left and the height into its top.
         */
        public void addChild(View view, int width, int height) {
            if (indexOfChild(view) == -1) {
                children.add(new ChildEntry(view, width, height));
                addView(view);
            }
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            int size = MeasureSpec.getSize(widthMeasureSpec);

            int titleSize = size;
            boolean leftmostIsOverlay = false;
            for (ChildEntry entry : new ArrayList<>(children)) {
                View view = entry.view;
                if (view.getVisibility() != VISIBLE) {
                    continue;
                }

                // With both stored sizes zero the child is measured with unspecified specs and
                // picks its own size; otherwise each nonzero stored size is passed on as an exact
                // one.
                if (entry.left == 0 && entry.top == 0) {
                    view.measure(0, 0);
                } else if (entry.left == 0) {
                    UiUtils.measureExactHeight(view, entry.top);
                } else if (entry.top == 0) {
                    UiUtils.measureExactWidth(view, entry.left);
                } else {
                    UiUtils.measureExact(view, entry.left, entry.top);
                }

                // For example, 360dp minus a 48dp ImageOverlayView minus a 60dp text view (the
                // leftmost) minus 8dp spacing leaves 244dp for the toolbar. ImageOverlayView
                // children take no spacing.
                titleSize -= view.getMeasuredWidth();
                leftmostIsOverlay = view instanceof ImageOverlayView;
                if (!(view instanceof ImageOverlayView)) {
                    titleSize -= itemSpacing;
                }
            }
            // Layout keeps an edge margin; with an ImageOverlayView leftmost, no spacing covers it.
            if (leftmostIsOverlay) {
                titleSize -= itemSpacing;
            }

            // The toolbar gets exactly the leftover width, while the frame keeps the full offered
            // width at the toolbar's height.
            UiUtils.measureExactWidth(toolbar, titleSize);
            setMeasuredDimension(size, toolbar.getMeasuredHeight());
        }

        @Override
        protected void onLayout(boolean changed, int l, int t, int r, int b) {
            UiUtils.layoutAt(toolbar, 0, 0);

            // Placement starts one spacing in from the right edge and steps left by the same
            // widths and spacings that onMeasure deducted.
            int right = getMeasuredWidth() - itemSpacing;
            for (ChildEntry entry : new ArrayList<>(children)) {
                View view = entry.view;
                if (view.getVisibility() != VISIBLE) {
                    continue;
                }
                right -= view.getMeasuredWidth();
                UiUtils.alignVertically(view, this, right);

                if (!(view instanceof ImageOverlayView)) {
                    right -= itemSpacing;
                }
            }
        }
    }

    /**
     * left carries the child's width and top its height, as given to addChild.
     */
    class ChildEntry {
        private View view;
        private int left, top;

        public ChildEntry(View view, int left, int top) {
            this.view = view;
            this.left = left;
            this.top = top;
        }
    }
}
