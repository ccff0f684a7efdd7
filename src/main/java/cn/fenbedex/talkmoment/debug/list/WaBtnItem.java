/*
 * Debug row with a description on the left and a fixed-size action button on the right, registered
 * as view type 1. Binding puts the model's text in the description and its title on the button,
 * hiding the title row. The payload becomes the button's click listener.
 */
package cn.fenbedex.talkmoment.debug.list;

import android.content.Context;
import android.graphics.Color;
import android.support.annotation.NonNull;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.util.Observable;
import java.util.Observer;

import unnamed.ObservableText;
import unnamed.StyledButton;
import unnamed.UiUtils;

public class WaBtnItem extends WaBaseDebugItem  implements Observer{
    /**
     * Assigned by BtnContentView while the base constructor runs, so these fields carry no
     * initializer.
     */
    private TextView mDesc;
    private StyledButton mActionBtn;
    private ObservableText mObservedItem;

    public WaBtnItem(@NonNull Context context) {
        super(context, 1);
    }

    @Override protected View getContent() {
        return new BtnContentView(getContext());
    }

    @Override protected void onModelChanged(ObservableText debugItem) {
        // Stop observing the previously bound item so a recycled row does not react to it;
        // addObserver ignores an item that is already registered.
        if (mObservedItem != null) {
            mObservedItem.deleteObserver(this);
        }
        mObservedItem = debugItem;
        debugItem.addObserver(this);
        mDesc.setText(debugItem.text);

        // A non-null title moves onto the button and hides the title row; without one, the button
        // shows the default label.
        if (debugItem.title != null) {
            mTitleView.setVisibility(GONE);

            mActionBtn.setText(debugItem.title);
        } else {
            mActionBtn.setText("确定");
        }

        // The payload must be an OnClickListener or null; any other type fails this cast.
        mActionBtn.setOnClickListener((OnClickListener) debugItem.payload);
    }

    @Override public void update(Observable o, Object arg) {

    }

    private class BtnContentView extends FrameLayout {
        private int actionWidth = UiUtils.dpToPx(48);
        private int actionHeight = UiUtils.dpToPx(32);

        public BtnContentView(@NonNull Context context) {
            super(context);

            mDesc = getCommentTextView();
            addView(mDesc);

            mActionBtn = new StyledButton(context);
            mActionBtn.setTextColor(Color.WHITE);
            mActionBtn.setText("确定");
            mActionBtn.setTextSize(14);
            addView(mActionBtn);
        }

        @Override protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            int totalWidth = MeasureSpec.getSize(widthMeasureSpec);
            UiUtils.measureExact(mActionBtn, actionWidth, actionHeight);

            // The height is padding above and below the button: 16dp + 32dp + 16dp = 64dp. The
            // description gets the width left of the 48dp button, e.g. 312dp in a 360dp row.
            int height = mPadding * 2 + mActionBtn.getMeasuredHeight();

            UiUtils.measureExact(mDesc, totalWidth - mActionBtn.getMeasuredWidth(), height);
            setMeasuredDimension(totalWidth, height);
        }

        @Override protected void onLayout(boolean changed, int l, int t, int r, int b) {
            UiUtils.layoutAt(mDesc, 0, 0);
            // A y of mPadding centers the 32dp button in the 64dp height.
            UiUtils.layoutAt(mActionBtn, getMeasuredWidth() - mActionBtn.getMeasuredWidth(), mPadding);
        }
    }
}
