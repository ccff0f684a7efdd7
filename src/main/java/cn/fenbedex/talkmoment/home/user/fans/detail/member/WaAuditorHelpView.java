/*
 * Lays out a compact row with a square icon, a 2dp gap and blue text that starts with a help
 * caption. The icon's size follows the text's measured height, and the view's size ignores the
 * constraints its parent passes in.
 */
package cn.fenbedex.talkmoment.home.user.fans.detail.member;

import android.content.Context;
import android.support.annotation.NonNull;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import unnamed.UiUtils;

import zmcn.fenbedex.zm.R;

public class WaAuditorHelpView extends FrameLayout {

    private int padding = UiUtils.dpToPx(2);

    private View icon;
    private TextView text;

    public WaAuditorHelpView(@NonNull Context context) {
        super(context);

        icon = new View(context);
        icon.setBackgroundResource(R.drawable.auditor_help);
        addView(icon);

        text = new TextView(context);
        text.setText("说明");
        text.setTextSize(14);
        text.setTextColor(0xFF117BFD);
        addView(text);
    }

    public void setText(String str){
        text.setText(str);
        text.requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Measuring with 0,0 is UNSPECIFIED, so the text takes its natural size. The icon is then
        // forced to a square of that height; for example, 20px-tall text gives a 20x20 icon and a
        // total width of textWidth + 20 + padding.
        text.measure(0, 0);

        int height = text.getMeasuredHeight();
        UiUtils.measureExact(icon, height, height);

        setMeasuredDimension(text.getMeasuredWidth() + icon.getMeasuredWidth() + padding, text.getMeasuredHeight());
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // The text is placed just right of the icon's right edge, plus the padding.
        UiUtils.layoutAt(icon, 0, 0);
        UiUtils.layoutAt(text, icon.getRight() + padding, 0);
    }

}
