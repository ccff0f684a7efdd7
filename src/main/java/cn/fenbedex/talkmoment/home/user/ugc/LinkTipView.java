/*
 * A fixed 180x70dp tip bubble, invisible at first, that shows a title over up to two lines of a
 * detected link or web fragment. setLink fills in the text, makes the tip visible with an 800 ms
 * fade-in, and posts a task through TalkUiManager that starts a 600 ms fade-out 5 seconds later
 * and sets the view GONE when it ends. setWebContent swaps the title and then calls setLink.
 */
package cn.fenbedex.talkmoment.home.user.ugc;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.TextView;

import cn.fenbedex.corelib.core.BaseTask;
import cn.fenbedex.talkmoment.TalkUiManager;
import unnamed.UiUtils;

import zmcn.fenbedex.zm.R;

public class LinkTipView extends ViewGroup {
    private TextView titleView;
    private TextView linkView;

    public LinkTipView(Context context) {
        super(context);

        setBackgroundResource(R.drawable.greet_tip);

        titleView = new TextView(getContext());
        titleView.setTextColor(0xffffffff);
        titleView.setText("检测到可提取的链接：");
        titleView.setTextSize(12);
        addView(titleView);

        linkView = new TextView(getContext());
        linkView.setTextColor(0x99ffffff);
        linkView.setText("");
        linkView.setTextSize(12);
        linkView.setMaxLines(2);
        addView(linkView);

        // INVISIBLE keeps the view in layout without drawing it. After a fade-out it becomes GONE
        // instead.
        setVisibility(INVISIBLE);
    }

    public void setLink(String link) {
        linkView.setText(link);
        setVisibility(View.VISIBLE);

        // Fade in animation
        AlphaAnimation alpha = new AlphaAnimation(0, 1);
        alpha.setDuration(800);
        startAnimation(alpha);

        // Fade out animation
        TalkUiManager.getInstance().postDelayed(new BaseTask() {
            @Override
            public void execute() {
                AlphaAnimation alpha = new AlphaAnimation(1, 0);
                alpha.setDuration(600);
                alpha.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        // GONE is set only when the animation ends, so the fade stays visible
                        // until then.
                        setVisibility(View.GONE);
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }
                });
                startAnimation(alpha);
            }
        }, 5000);
    }

    public void setWebContent(String link) {
        // The new title is kept for later setLink calls.
        titleView.setText("检测到网页片段：");
        setLink(link);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The size ignores the parent's specs.
        int width = UiUtils.dpToPx(180);
        int height = UiUtils.dpToPx(70);

        // 8dp of inset on each side leaves 164dp for the text.
        int textWidth = width - UiUtils.dpToPx(16);
        titleView.measure(MeasureSpec.makeMeasureSpec(textWidth, MeasureSpec.EXACTLY), MeasureSpec.UNSPECIFIED);
        linkView.measure(MeasureSpec.makeMeasureSpec(textWidth, MeasureSpec.EXACTLY), MeasureSpec.UNSPECIFIED);

        setMeasuredDimension(width, height);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        int x =  UiUtils.dpToPx(8);
        int y = UiUtils.dpToPx(8);
        UiUtils.layoutAt(titleView, x, y);

        // The link is placed 4dp below the title.
        y += titleView.getMeasuredHeight() + UiUtils.dpToPx(4);
        UiUtils.layoutAt(linkView, x, y);
    }
}
