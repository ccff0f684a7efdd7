/*
 * Debug row with a description on the left and a switch on the right, registered as view type 2.
 * The model's payload carries the initial checked state and the listener to call when it changes,
 * and binding installs both. The description shows the model's text.
 */
package cn.fenbedex.talkmoment.debug.list;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v4.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.Switch;
import android.widget.TextView;

import java.util.Observable;
import java.util.Observer;

import unnamed.ObservableText;
import unnamed.UiUtils;

import zmcn.fenbedex.zm.R;

public class WaSwitchItem extends WaBaseDebugItem  implements Observer {
    private Switch mSwitch;
    private TextView mDesText;
    private SwitchContentView mToggleContent;
    private ObservableText mModel;

    public WaSwitchItem(@NonNull Context context) {
        super(context, 2);
    }

    @Override protected View getContent() {
        mToggleContent = new SwitchContentView(getContext());
        return mToggleContent;
    }

    @Override protected void onModelChanged(ObservableText debugItem) {
        if (mModel != null) {
            mModel.deleteObserver(this);
        }
        mModel = debugItem;
        debugItem.addObserver(this);
        mDesText.setText(debugItem.text);

        // The payload must be a Pair of the initial state and a listener; a null Boolean in first
        // fails when it is unboxed below.
        Pair<Boolean, CompoundButton.OnCheckedChangeListener> controlInfo = (Pair<Boolean, CompoundButton.OnCheckedChangeListener>) debugItem.payload;

        // Detach the old listener first so that setting the bound state does not fire the previous
        // item's listener.
        mSwitch.setOnCheckedChangeListener(null);
        mSwitch.setChecked(controlInfo.first);
        mSwitch.setOnCheckedChangeListener(controlInfo.second);
    }

    @Override public void update(Observable o, Object arg) {

    }

    private class SwitchContentView extends FrameLayout {

        public SwitchContentView(@NonNull Context context) {
            super(context);

            mDesText = getCommentTextView();
            addView(mDesText);

            // Inflated without a parent, so the layout attributes on its root are not applied;
            // onMeasure measures it unconstrained.
            mSwitch = (Switch) LayoutInflater.from(getContext()).inflate(R.layout.debug_switch, null);
            addView(mSwitch);
        }

        @Override protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            int totalWidth = MeasureSpec.getSize(widthMeasureSpec);
            mSwitch.measure(0, 0);

            // The height wraps the switch with mPadding above and below, and the switch is placed
            // mPadding down, so it sits centered vertically.
            int height = mPadding * 2 + mSwitch.getMeasuredHeight();

            UiUtils.measureExact(mDesText, totalWidth - mSwitch.getMeasuredWidth(), height);
            setMeasuredDimension(totalWidth, height);
        }

        @Override protected void onLayout(boolean changed, int l, int t, int r, int b) {
            UiUtils.layoutAt(mDesText, 0, 0);
            UiUtils.layoutAt(mSwitch, getMeasuredWidth() - mSwitch.getMeasuredWidth(), mPadding);
        }
    }
}
