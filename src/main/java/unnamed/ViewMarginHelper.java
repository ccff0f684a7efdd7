/*
 * Stores per-view margins in four maps keyed by the View object and sums them for layout math. A
 * side with no stored value reads as 0, and spacing is stored alongside the margins.
 */
package unnamed;

import android.view.View;

import java.util.HashMap;

public class ViewMarginHelper {

    private int spacing;

    public void setLeftMargin(View view, int margin) {
        // Overwrites any earlier value for the view; the map holds a reference to the view for as
        // long as the helper lives.
        leftMargins.put(view, margin);
    }

    public void setRightMargin(View view, int margin) {
        rightMargins.put(view, margin);
    }

    public void setTopMargin(View view, int margin) {
        topMargins.put(view, margin);
    }

    public void setBottomMargin(View view, int margin) {
        bottomMargins.put(view, margin);
    }

    public int getLeftMargin(View view) {
        Integer left = leftMargins.get(view);
        // A view never given a left margin reads as 0 rather than null.
        if (left != null) {
            return left;
        }
        return 0;
    }

    public int getRightMargin(View view) {
        Integer right = rightMargins.get(view);
        if (right != null) {
            return right;
        }
        return 0;
    }

    public int getHorizontalMargin(View view) {
        return getLeftMargin(view) + getRightMargin(view);
    }

    public int getVerticalMargin(View view) {
        return getTopMargin(view) + getBottomMargin(view);
    }

    public int getOuterWidth(View view) {
        // Measured width plus both horizontal margins, so 100 with left 8 and right 12 gives 120;
        // the measured width is only meaningful after the view has been measured.
        return view.getMeasuredWidth() + getHorizontalMargin(view);
    }

    public int getTopMargin(View view) {
        Integer top = topMargins.get(view);
        if (top != null) {
            return top;
        }
        return 0;
    }

    public int getBottomMargin(View view) {
        Integer bottom = bottomMargins.get(view);
        if (bottom != null) {
            return bottom;
        }
        return 0;
    }

    public int getSpacing() {
        return spacing;
    }

    public void setSpacing(int spacing) {
        this.spacing = spacing;
    }

    /**
     * One map per side, so each side can be set and read independently.
     */
    private HashMap<View, Integer> leftMargins = new HashMap<View, Integer>();
    private HashMap<View, Integer> rightMargins = new HashMap<View, Integer>();
    private HashMap<View, Integer> topMargins = new HashMap<View, Integer>();
    private HashMap<View, Integer> bottomMargins = new HashMap<View, Integer>();
}
