/*
 * Draws an icon with a progress arc over it, measured against a five-minute period. A static list
 * of attached instances lets pauseAll and resumeAll reach every view on screen. Views join the
 * list when attached and leave it when detached, and detaching also cancels any timer.
 */
package cn.fenbedex.talkmoment.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.view.View;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;

import cn.fenbedex.corelib.core.ResultCallback;

public class CountdownRingView extends View {
    /**
     * Shared by all instances; only attach and detach change its contents.
     */
    public static List<CountdownRingView> instances = new ArrayList<>();

    private long elapsed;
    private Drawable icon;
    private Paint arcPaint;
    private float strokeWidth;
    private long resumeTime;
    private boolean paused;
    private Timer timer;
    private ResultCallback<Long> updateListener;

    public CountdownRingView(Context context) {
        super(context);
    }

    public static void pauseAll() {
        for (CountdownRingView view : instances) {
            view.pause();
        }
    }

    public static void resumeAll() {
        for (CountdownRingView view : instances) {
            view.resume();
        }
    }

    public void setOnUpdate(ResultCallback<Long> updateListener) {
        this.updateListener = updateListener;
    }

    public void pause() {
        paused = true;
    }

    public void resume() {
        // Records when counting restarted, along with clearing the paused flag.
        resumeTime = System.currentTimeMillis();
        paused = false;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        icon.setBounds(0, 0, icon.getIntrinsicWidth(), icon.getIntrinsicHeight());
        icon.draw(canvas);

        canvas.save();
        // Rotating by -90 degrees about the icon centre moves angle 0 from three o'clock to twelve
        // o'clock, and restore() undoes this after the arc. With elapsed at 75000 ms the sweep is
        // 90 - 360 = -270, so the arc runs 270 degrees anticlockwise from the top.
        canvas.rotate(-90, icon.getIntrinsicWidth() / 2, icon.getIntrinsicHeight() / 2);
        // Arc shows the part of a five-minute period that is still left
        canvas.drawArc(new RectF(
                strokeWidth / 2,
                strokeWidth / 2,
                icon.getIntrinsicWidth() - strokeWidth / 2,
                icon.getIntrinsicHeight() - strokeWidth / 2),
                0, elapsed * 1f / 300000 * 360 - 360, false, arcPaint);
        canvas.restore();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        instances.add(this);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        instances.remove(this);

        if (timer != null) {
            timer.cancel();
        }
    }
}
