/*
 * A tip bar view, 48dp tall, that shows a centered message of up to two lines above a 1dp divider
 * at its bottom edge. It hides by sliding up out of sight. A tap on the bar, or running
 * hideRunnable, calls hide. The hiding flag makes sure only one slide-out animation runs at a
 * time. When the animation ends, the bar clears its text, sets itself GONE and stops taking
 * clicks.
 */
package cn.fenbedex.talkmoment.lab.chat;

import android.content.Context;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.TextView;

import cn.fenbedex.corelib.core.ui.ViewUtil;

public class LabChatTipBar extends ViewGroup {

    private TextView messageView;
    private View divider;
    private boolean shown = false;
    /**
     * Set during the slide-out animation so that repeated taps do not start a second animation.
     */
    private boolean hiding = false;

    public LabChatTipBar(Context context) {
        super(context);
        setBackgroundColor(0xFFFBF8C7);
        divider = new View(getContext());
        divider.setBackgroundColor(0xFFE5E5E5);
        addView(divider);

        messageView = new TextView(getContext());
        messageView.setTextSize(14.f);
        messageView.setTextColor(0xFF383838);
        messageView.setGravity(Gravity.CENTER);
        messageView.setEllipsize(TextUtils.TruncateAt.MIDDLE);
        messageView.setPadding(ViewUtil.dipToPx(getContext(), 24), 0, ViewUtil.dipToPx(getContext(), 24), 0);
        messageView.setMaxLines(2);
        addView(messageView);
        // Setting a click listener also makes the view clickable, which is why the end of hide
        // turns clicking off again.
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                hide();
            }
        });
    }

    private Runnable hideRunnable = new Runnable() {
        @Override
        public void run() {
            hide();
        }
    };

    public void hide() {
        if (hiding) {
            return;
        }
        hiding = true;
        // Moves the bar up by its own measured height, 48dp, so it ends just above its top edge.
        TranslateAnimation animation = new TranslateAnimation(0, 0, 0, -getMeasuredHeight());
        animation.setDuration(300);
        // Fill-after keeps the bar at the moved position until the end callback hides it, so it
        // does not jump back for a frame.
        animation.setFillAfter(true);
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                hiding = false;
                shown = false;
                messageView.setText("");
                setVisibility(GONE);
                setClickable(false);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        startAnimation(animation);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        // The height is always 48dp, whatever the parent's height spec asks for, and the width
        // takes the full size of the width spec.
        int height = ViewUtil.dipToPx(getContext(), 48);
        ViewUtil.measureView(messageView, width, height);
        ViewUtil.measureView(divider, width, ViewUtil.dipToPx(getContext(), 1));

        setMeasuredDimension(width, height);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        ViewUtil.layoutView(messageView, 0, 0);
        // The divider sits at the last 1dp row of the bar, on top of the bottom of the message
        // view, which fills the whole bar.
        ViewUtil.layoutView(divider, 0, getMeasuredHeight() - ViewUtil.dipToPx(getContext(), 1));
    }
}
