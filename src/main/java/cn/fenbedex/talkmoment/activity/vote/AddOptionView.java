/*
 * Builds a tappable row with an add icon and a grey text label, and reports each tap to a
 * ResultCallback. The row takes the full offered width and a fixed height, sizes the icon in
 * onMeasure and places both children in onLayout. Touches are also fed to the icon so it can draw
 * its pressed look.
 */
package cn.fenbedex.talkmoment.activity.vote;

import android.content.Context;
import android.support.annotation.NonNull;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import cn.fenbedex.corelib.core.ResultCallback;

import unnamed.ImageOverlayView;
import unnamed.UiUtils;

import zmcn.fenbedex.zm.R;

public class AddOptionView extends FrameLayout implements View.OnClickListener {
    private ImageOverlayView addIcon;
    private TextView label;
    private final ResultCallback listener;
    private int iconSize;

    public AddOptionView(@NonNull Context context, ResultCallback listener) {
        super(context);
        this.listener = listener;
        iconSize = UiUtils.dpToPx(18);

        addIcon = new ImageOverlayView(context);
        addIcon.setImageResource(R.drawable.vote_add_btn);
        addView(addIcon);

        label = new TextView(context);
        label.setTextColor(0xffA9A9A9);
        label.setTextSize(14);
        label.setText("添加选项");
        addView(label);

        setOnClickListener(this);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        // Both specs are 0, which is UNSPECIFIED, so the label sizes itself to its own text.
        label.measure(0, 0);

        UiUtils.measureExact(addIcon, iconSize, iconSize);

        // The height is the 18dp icon plus 12dp above and 12dp below, 42dp in all, whatever height
        // the parent offers.
        setMeasuredDimension(width, iconSize + UiUtils.dpToPx(12) * 2);
    }

    @Override
    protected void onLayout(boolean b, int i, int i1, int i2, int i3) {
        UiUtils.alignVertically(addIcon, this, UiUtils.dpToPx(16));
        // The label starts 8dp right of the icon, so the icon must be laid out first for
        // getRight() to hold its current edge.
        UiUtils.alignVertically(label, this, addIcon.getRight() + UiUtils.dpToPx(8));

    }

    @Override
    public void onClick(View view) {
        // The tap carries no data, so the callback always gets null as its result.
        if(listener == null) {
            return;
        } else {
            listener.onResult(null);
        }
    }

    // Forward touches so the icon shows its pressed state
    @Override
    public boolean dispatchTouchEvent(MotionEvent motionEvent) {
        addIcon.dispatchTouchEvent(motionEvent);
        // The result of super is returned so the row's own click handling still runs.
        return super.dispatchTouchEvent(motionEvent);
    }
}
