/*
 * Gives every item in a RecyclerView a gap of mSpace pixels on exactly one side, chosen at
 * construction, so items are spaced apart without changing their own layout.
 */
package cn.fenbedex.talkmoment.framework.yang.recycleview;

import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * Used to add margin around item in RecyclerView
 */
public class SpaceItemDecoration extends RecyclerView.ItemDecoration {
    private final int mSpace;
    private final int mOrientation;

    public SpaceItemDecoration(int space, int orientation) {
        this.mSpace = space;
        this.mOrientation = orientation;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        // The base call zeroes outRect, so the other three sides stay 0, and an orientation value
        // outside 0 to 3 leaves all four sides at 0.
        super.getItemOffsets(outRect, view, parent, state);

        // orientation: 0 top, 1 right, 2 bottom, 3 left
        switch (mOrientation) {
            case 3:
                outRect.left = mSpace;
                break;

            case 0:
                outRect.top = mSpace;
                break;

            case 1:
                outRect.right = mSpace;
                break;

            case 2:
                outRect.bottom = mSpace;
                break;
        }
    }
}
