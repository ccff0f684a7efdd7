/*
 * White row of fixed height with a description at the left and a Switch inflated from a layout at
 * the right. Both are vertically centred, each inset by the default padding from its edge.
 */
package cn.fenbedex.talkmoment.activity;

import android.content.Context;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.Switch;
import android.widget.TextView;

import unnamed.UiUtils;

import zmcn.fenbedex.zm.R;

public class SwitchRowView extends FrameLayout {

    private TextView descView;
    private final Switch switchView;
    private int height;

    public SwitchRowView(@NonNull Context context) {
        super(context);
        setBackgroundColor(0xFFFFFFFF);
        height = UiUtils.dpToPx(58);

        descView = new TextView(context);
        descView.setTextSize(15);
        descView.setTextColor(0xFF808080);
        addView(descView);

        LayoutInflater inflater = LayoutInflater.from(context);
        switchView = (Switch) inflater.inflate(R.layout.setting_switch, null);
        addView(switchView);
    }

    /**
     * Switch.setChecked notifies a set OnCheckedChangeListener when the state changes. Set the
     * initial state before adding the listener if no callback is wanted.
     */
    public void setChecked(boolean checked) {
        switchView.setChecked(checked);
    }

    public void setDesc(String desc) {
        descView.setText(desc);
    }

    public void setOnCheckedChangeListener(CompoundButton.OnCheckedChangeListener listener) {
        switchView.setOnCheckedChangeListener(listener);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int maxWidth = MeasureSpec.getSize(widthMeasureSpec);
        descView.measure(0, 0);
        // The switch is forced to 50x30 dp, whatever size the layout file gives it.
        UiUtils.measureExact(switchView, UiUtils.dpToPx(50), UiUtils.dpToPx(30));
        setMeasuredDimension(maxWidth, height);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        UiUtils.alignVertically(descView, this, UiUtils.getDefaultPadding());
        // The switch's right edge sits the default padding in from the row's right edge.
        UiUtils.alignVertically(switchView, this, getMeasuredWidth() - switchView.getMeasuredWidth() - UiUtils.getDefaultPadding());
    }

    public boolean isSwitchOn() {
        return switchView.isChecked();
    }
}
