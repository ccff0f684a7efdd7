/*
 * Lays out a fixed-height settings row with an optional icon at the left, a title label after it
 * and a switch at the right edge. The constructor builds the children, inflating the switch from a
 * layout resource, and forwards the switch's checked changes to whichever listener is set at that
 * moment. onMeasure gives each child a fixed size and onLayout places them from left to right,
 * with the switch right-aligned.
 */
package unnamed;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;

import cn.fenbedex.corelib.core.ui.ViewUtil;
import zmcn.fenbedex.zm.R;

public class SwitchSettingItem extends ViewGroup {

    private TextView label;
    private ImageView icon;

    private Switch switchView;

    private int iconSize;
    private int padding;

    private CompoundButton.OnCheckedChangeListener checkedListener;

    public SwitchSettingItem(Context context,String title) {
        this(context, 0, title);
    }

    public SwitchSettingItem(Context context, int iconRes,String title) {
        super(context);
        setBackgroundColor(Color.WHITE);

        iconSize = ViewUtil.dpToPx(getContext(), 32);
        padding = ViewUtil.dpToPx(getContext(), 12);

        // A resource id of 0 means no icon and leaves icon null; measure and layout check for that
        // and start the label right after the padding.
        if (iconRes != 0) {
            icon = new ImageView(this.getContext());
            icon.setBackgroundResource(R.drawable.setting_icon_bg);
            icon.setImageResource(iconRes);
            icon.setScaleType(ImageView.ScaleType.CENTER);
            this.addView(icon);
        }

        label = new TextView(this.getContext());
        label.setTextSize(15);
        label.setTextColor(getResources().getColor(R.color.c_text_black));
        label.setText(title);
        label.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
        this.addView(label);

        switchView = (Switch) LayoutInflater.from(context).inflate(R.layout.setting_switch,null);
        // The forwarding listener is installed once, so setOnCheckedChangeListener can swap or
        // clear the target later; while no target is set, changes are ignored.
        switchView.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if(checkedListener != null) {
                    checkedListener.onCheckedChanged(buttonView,isChecked);
                }
            }
        });
        addView(switchView);
    }

    public Switch getSwitch(){
        return switchView;
    }

    public void setOnCheckedChangeListener(CompoundButton.OnCheckedChangeListener checkedListener) {
        this.checkedListener = checkedListener;
    }

    /**
     * A state change made here also reaches the forwarded listener, because the switch fires its
     * listener whenever its checked state changes.
     */
    public void setChecked(boolean checked) {
        switchView.setChecked(checked);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = ViewUtil.dpToPx(getContext(), 60);

        if (icon != null) {
            ViewUtil.setSize(icon, iconSize, iconSize);
        }

        // The switch gets an UNSPECIFIED width spec, so it takes its natural width, and an exact
        // height of 31 dp.
        switchView.measure(0,MeasureSpec.makeMeasureSpec(UiUtils.dpToPx(31),MeasureSpec.EXACTLY));
        // The label is a fixed 240 dp wide and spans the full 60 dp row, so its vertically
        // centered gravity centers the text within the row.
        ViewUtil.setSize(label, ViewUtil.dpToPx(getContext(), 240), height);
        this.setMeasuredDimension(width, height);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        int x = padding;

        if (icon != null) {
            int y = (this.getMeasuredHeight() - icon.getMeasuredHeight()) / 2;

            ViewUtil.setPosition(icon, x, y);
            x += icon.getMeasuredWidth();
        }

        x += ViewUtil.dpToPx(getContext(), 4);
        ViewUtil.setPosition(label, x, 0);

        // The switch is placed from the right edge: with a 1080-pixel row, a 150-pixel switch and
        // 36-pixel padding, x = 894.
        x = this.getMeasuredWidth() - switchView.getMeasuredWidth() - padding;
        int y = (this.getMeasuredHeight() - switchView.getMeasuredHeight()) / 2;
        ViewUtil.setPosition(switchView, x, y);
    }
}
