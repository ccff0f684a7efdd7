/*
 * Shows a white bar with a green PICK button and a red DISS button side by side. Each click
 * reports a boolean to one registered ResultCallback: true for PICK, false for DISS. Each button
 * stacks a label and a same-sized overlay view. The overlay shows a translucent rounded shade
 * while a touch is down, and the shade is cleared on release or cancel. The bar measures both
 * buttons to an equal width and takes its height from them.
 */
package cn.fenbedex.talkmoment.group.combination;

import android.content.Context;
import android.graphics.Color;
import android.support.annotation.NonNull;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import cn.fenbedex.corelib.core.ResultCallback;

import unnamed.UiUtils;

public class PickDissBar extends FrameLayout implements View.OnClickListener {
    /**
     * The label and the overlay are both measured and centred at the button's full size. The
     * overlay is added second, so it draws over the label.
     */
    class PickDissButton extends FrameLayout {
        private TextView label;
        private View overlay;
        /**
         * The height is fixed at 32 dp whatever height spec the parent passes.
         */
        private int buttonHeight;

        public PickDissButton(@NonNull Context context) {
            super(context);

            buttonHeight = UiUtils.dpToPx(32);

            label = new TextView(context);
            label.setTextSize(14);
            label.getPaint().setFakeBoldText(true);
            label.setGravity(Gravity.CENTER);
            label.setTextColor(Color.WHITE);
            addView(label);

            overlay = new View(getContext());

            addView(overlay);
        }

        /**
         * The state sets only the text and background colour. The constructor does not set it, so
         * the bar calls this once for each button.
         */
        public void setPickState(boolean pick) {
            if (pick) {
                label.setText("PICK");
                UiUtils.setRoundedBackground(label, 0xFF25BB0D, UiUtils.dpToPxRounded(6));
            } else {
                label.setText("DISS");
                UiUtils.setRoundedBackground(label, 0xFFFF614C, UiUtils.dpToPxRounded(6));
            }
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            // Only the overlay's background changes here. Returning the super result keeps the
            // normal press and click handling, which is what fires the bar's onClick.
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN: {
                    UiUtils.setRoundedBackground(overlay, 0x1a000000, UiUtils.dpToPxRounded(6));
                    break;
                }

                case MotionEvent.ACTION_CANCEL:
                case MotionEvent.ACTION_UP: {
                    overlay.setBackground(null);
                    break;
                }
            }
            return super.onTouchEvent(event);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            // Only the size of the width spec is read; its mode and the height spec are ignored.
            int w = MeasureSpec.getSize(widthMeasureSpec);
            UiUtils.measureExact(label, w, buttonHeight);
            UiUtils.measureExact(overlay, w, buttonHeight);
            setMeasuredDimension(w, buttonHeight);
        }

        @Override
        protected void onLayout(boolean changed, int l, int t, int r, int b) {
            UiUtils.centerIn(label, this);
            UiUtils.centerIn(overlay, this);
        }
    }

    private PickDissButton dissButton;
    private PickDissButton pickButton;
    private ResultCallback<Boolean> callback;

    private int gap = UiUtils.dpToPx(8);

    public PickDissBar(@NonNull Context context) {
        super(context);
        setBackgroundColor(Color.WHITE);
        // A clickable FrameLayout consumes touches that land on its own area, such as the gaps
        // between the buttons, so they do not reach views behind the bar.
        setClickable(true);

        dissButton = new PickDissButton(context);
        dissButton.setPickState(false);
        dissButton.setOnClickListener(this);
        addView(dissButton);

        pickButton = new PickDissButton(context);
        pickButton.setPickState(true);
        pickButton.setOnClickListener(this);
        addView(pickButton);
    }

    public void setCallback(ResultCallback<Boolean> callback) {
        this.callback = callback;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int w = MeasureSpec.getSize(widthMeasureSpec);

        // The 48 dp subtracted is three 16 dp margins: left, middle and right. For example, width
        // 1080 at density 3 gives (1080 - 144) / 2 = 468 per button.
        int buttonWidth = (w - UiUtils.dpToPxRounded(48)) / 2;

        // The raw width is passed as a measure spec with no mode bits. PickDissButton.onMeasure
        // reads it back with MeasureSpec.getSize, and it ignores the 0 height.
        dissButton.measure(buttonWidth, 0);

        pickButton.measure(buttonWidth, 0);

        setMeasuredDimension(w, dissButton.getMeasuredHeight());
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // PICK is placed first on the left and DISS after it. Continuing the 1080 example, PICK
        // sits at 48 and DISS at 48 + 468 + 48 = 564, ending 48 px from the right edge.
        int x = UiUtils.dpToPxRounded(16);
        UiUtils.layoutAt(pickButton, x, 0);
        x += pickButton.getMeasuredWidth() + UiUtils.dpToPxRounded(16);
        UiUtils.layoutAt(dissButton, x, pickButton.getTop());
    }

    @Override
    public void onClick(View v) {
        // Any view other than dissButton counts as PICK. Only the two buttons have this listener.
        boolean isDissButtonClicked = v == dissButton;

        // While no callback is set, clicks are ignored.
        if (callback != null) {
            callback.onResult(!isDissButtonClicked);
        }
    }
}
