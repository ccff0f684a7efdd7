/*
 * Draws a horizontal bar: a background shape filled with bgColor and a gradient foreground whose
 * width is progress percent (0 to 100) of the view width. The ends are square, or pill-shaped when
 * round is set. setStepProgress or setPercentProgress store the percent and the label text, and
 * animateProgress then sweeps the foreground from 0 up to that value. The label becomes visible
 * only after setIsRound is called, with either argument.
 */
package cn.fenbedex.talkmoment.widget;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import unnamed.UiUtils;
import unnamed.UserManager;

public class ProgressView extends FrameLayout{

    int width = UiUtils.dpToPx(280);
    /**
     * Percent of the width to fill. It starts full at 100 until a setter changes it.
     */
    float progress = 100f;
    Paint fillPaint;
    Paint progressPaint;
    private  int bgColor = 0;
    private TextView labelView;
    private boolean round = false;
    LinearGradient gradient = null;
    private int padding;
    int viewHeight;
    ValueAnimator animator;

    public ProgressView(Context context) {
        super(context);
        // FrameLayout skips onDraw by default, and without this call the bar would not be painted.
        this.setWillNotDraw(false);
        padding = UiUtils.dpToPx(4);
        initPaints();
    }

    public void setWidth(int width) {

        this.width = width;

    }

    public void setIsRound(boolean isRound) {

        round = isRound;

        labelView.setVisibility(View.VISIBLE);
    }

    public void setBgColor(int color) {

        bgColor = color;
        fillPaint.setColor(bgColor);
    }

    public void setStepProgress(int progress, int step) {

        this.progress = progress;

        // A value of 0 returns before the label is updated, leaving any earlier text in place.
        if (progress == 0) {

            return;
        }
        // The label shows progress within the current level. If step is 150, the previous level's
        // threshold is 100 and this level's is 300, it reads "50  /  200". The progress argument
        // itself is used directly as the percent.
        int level = UserManager.getInstance().getLevelFromDistance(step);

        int levelStart = UserManager.getInstance().getLevelThreshold(level - 1);

        int currentLevelScore = step - levelStart;

        int nextLeve = UserManager.getInstance().getLevelThreshold(level);

        String content = (currentLevelScore) + "  /  " + (nextLeve - levelStart);

        labelView.setText(content);
    }

    public void setPercentProgress(int progress, int total) {


        // Converts counts to a percent: 3 of 12 gives 25.0 and the label "3  /  12".
        this.progress = progress * 100f / total;
        if (this.progress == 0) {

            return;
        }
       String content = progress + "  /  " + total ;
        labelView.setText(content);
    }

    public void animateProgress() {
        // keep the bar at least as wide as its rounded end
        if (progress / 100 * width <= viewHeight / 2f) {
            // For example, a width of 280 and a height of 20 give a 10px cap. At 2% the bar would
            // be 5.6px, so progress becomes 10 / 280 * 100, about 3.57%. This relies on viewHeight
            // and width from an earlier measure.
            progress = (viewHeight / 2f) / width * 100;
        }
        animator = ValueAnimator.ofFloat(0f, progress);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {

                // Each frame overwrites progress, so after the 500ms run it holds the final value
                // again.
                progress = (Float) animation.getAnimatedValue();
                invalidate();
            }
        });
        animator.setDuration(500);
        animator.start();
    }

    private void initPaints() {

        // The gradient spans 0 to the width at construction time, 280dp by default, and later
        // width changes do not rebuild it.
        gradient = new LinearGradient(0, 0, width, 0,
                new int[]{0xFF117BFD, 0xFF18A5FF}, null, Shader.TileMode.CLAMP);

        fillPaint = new Paint();
        fillPaint.setColor(bgColor);
        fillPaint.setAntiAlias(true);
        fillPaint.setStyle(Paint.Style.FILL);

        progressPaint = new Paint();

        progressPaint.setShader(gradient);
        progressPaint.setAntiAlias(true);
        progressPaint.setStyle(Paint.Style.FILL);

        labelView = new TextView(getContext());
        labelView.setTextColor(Color.WHITE);
        labelView.setTextSize(8);
        labelView.setGravity(Gravity.RIGHT|Gravity.CENTER);
        labelView.setVisibility(GONE);
        addView(labelView);


    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {



        viewHeight = MeasureSpec.getSize(heightMeasureSpec);
        width = MeasureSpec.getSize(widthMeasureSpec);

        if (labelView.getVisibility() != View.GONE) {
            // The label is as wide as the bar minus padding on both sides, and a height spec of 0
            // lets it size to its text. Gravity RIGHT puts the text at the right end.
            labelView.measure(MeasureSpec.makeMeasureSpec(width - padding * 2, MeasureSpec.EXACTLY), 0);
        }

        setMeasuredDimension(width, viewHeight);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {

        UiUtils.layoutAt(labelView,padding,(getMeasuredHeight()-labelView.getMeasuredHeight())/2);

    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        width = getMeasuredWidth();
        viewHeight = getMeasuredHeight();


        if (round) {
            // A corner radius of half the height, using integer division, gives semicircular ends.
            canvas.drawRoundRect(new RectF(0f, 0f, width, viewHeight), viewHeight / 2, viewHeight / 2, fillPaint);


            canvas.drawRoundRect(new RectF(0f, 0f, (int)(width * progress / 100), viewHeight), viewHeight / 2, viewHeight / 2, progressPaint);

        } else {
            canvas.drawRect(new Rect(0, 0, width, viewHeight), fillPaint);


            canvas.drawRect(new Rect(0, 0, (int)(width * progress / 100), viewHeight), progressPaint);
        }


    }
}
