package cn.fenbedex.talkmoment.home.user.ugc;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;

public class UgcLimitedLinearLayout extends LinearLayout {
    public UgcLimitedLinearLayout(Context context) {
        super(context);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // A spec of 0 is UNSPECIFIED, so the first pass reports the content's natural height.
        // Taller content keeps that height.
        int size = View.MeasureSpec.getSize(heightMeasureSpec);
        // Measure with an unspecified height first; remeasure with the given spec if the content is shorter.
        super.onMeasure(widthMeasureSpec, 0);
        if (getMeasuredHeight() < size) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }
}
