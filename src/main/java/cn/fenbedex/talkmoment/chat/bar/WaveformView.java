/*
 * Draws an animated volume indicator that keeps redrawing itself. Depending on style, each onDraw
 * draws either a horizontal baseline with eight phase-shifted sine curves or a scrolling row of
 * rectangles, then schedules the next frame. setVolume raises a target height when the volume
 * passes a threshold. The per-frame updates grow waveHeight toward that target and then shrink it
 * back to a floor of 10, so the drawn size follows recent loudness. The curves change phase only
 * after frameIntervalMs has passed, while the dots move their offset on every draw.
 */
package cn.fenbedex.talkmoment.chat.bar;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.view.View;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import unnamed.UiUtils;

import zmcn.fenbedex.zm.R;

public class WaveformView extends View {

    private int style = 0;

    private int fillColor = 0xFF000000;
    private int strokeColor = 0xFF000000;

    private float barHeight = 4;
    private Paint fillPaint;

    private int sensitivity = 4; // 灵敏度
    private float maxVolume = 100; // 最大音量

    private Paint strokePaint;
    private float phase = 0;

    private boolean loud = false;
    private float amplitude = 1.0f;
    private float waveHeight = 10;
    private int step = 1;
    private float targetHeight = 1;

    /**
     * One Path per curve, eight of them, created by the constructor's curve-style branch.
     */
    List<Path> wavePaths = null;

    /**
     * Horizontal scroll of the dots in px; it grows by 6 on each dot frame.
     */
    private long offset = 50;

    private float dotGap = 25;
    private float dotWidth = 5;
    private float dotHeight = 4;

    /*
     帧时间间隔
      */
    private long lastFrameTime = 0;
    /**
     * Minimum time in ms between wave updates; draws in between reuse the previous phase and
     * height.
     */
    private int frameIntervalMs = 90;

    private List<Rect> dotRects;

    private final int lowLevel = 0;

    private final int highLevel = 1;

    public WaveformView(Context context) {
        super(context);
        setBackgroundColor(0x99FFFFFF);

        strokeColor = UiUtils.getColorCompat(R.color.theme_green);
        maxVolume = 20;
        sensitivity = 4;
        // The dot style converts its sizes to px, while the curve style sets a 1dp baseline and
        // allocates its paths.
        if (style == highLevel) {
            dotGap = UiUtils.dpToPx(25);
            dotWidth = UiUtils.dpToPx(5);
            dotHeight = UiUtils.dpToPx(4);
        } else {
            fillColor = UiUtils.getColorCompat(R.color.theme_green);
            barHeight = UiUtils.dpToPx(1);
            frameIntervalMs = 90;
            step = 1;
            wavePaths = new ArrayList<>();
            for (int i = 0; i < 8; i++) {
                wavePaths.add(new Path());
            }
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (style == highLevel) {
            drawDots(canvas);

        } else {
            drawBaseline(canvas);
            drawWave(canvas);
        }
        // Every draw schedules the next one, so the view keeps animating as long as it is drawn.
        requestNextFrame();
    }

    private void drawBaseline(Canvas canvas) {
        if (fillPaint == null) {
            fillPaint = new Paint();
            fillPaint.setColor(fillColor);
            fillPaint.setAntiAlias(true);
        }
        canvas.save();
        // Bar barHeight thick, centred vertically across the full width.
        canvas.drawRect(0,getHeight()/2 - (barHeight)/2,getWidth(), getHeight()/2 + (barHeight)/2, fillPaint);
        canvas.restore();
    }

    private void drawWave(Canvas canvas) {
        // Phase and height are updated before the paths are rebuilt from them.
        updateWave();
        if (strokePaint == null) {
            strokePaint = new Paint();
            strokePaint.setColor(strokeColor);
            strokePaint.setAntiAlias(true);
            strokePaint.setStyle(Paint.Style.STROKE);
            strokePaint.setStrokeWidth(2);
        }

        canvas.save();
        int mid = getHeight() / 2;
        float max = waveHeight;
        // 绘制
        for (int i = 0; i < wavePaths.size(); i++) {
            wavePaths.get(i).reset();
            wavePaths.get(i).moveTo(getWidth(), getHeight()/2);
        }

        float x = getWidth() - 1;

        //所有曲线都是同一个函数，所以用同一个循环绘制
        while (x >= 0) {
            // Parabolic envelope 4·max·(x/w)·(1−x/w), zero at both ends and max in the middle;
            // with w=400 and max=10, x=200 gives 10 and x=100 gives 7.5.
            amplitude = (4 * max * x / getWidth()) - (4 * max * x * x / getWidth() / getWidth());
            for (int i = 1; i <= wavePaths.size(); i++) {
                // x is treated as degrees and shifted by 1.22^i per curve, while phase is
                // subtracted in radians.
                float y = amplitude * (float) Math.sin((x - Math.pow(1.22, i)) * Math.PI / 180 - phase);
                // The vertical scale is (2i−15)/n; with n=8, curve 1 gets −13/8 of y and curve 8
                // gets +1/8, which spreads the curves to both sides of mid.
                wavePaths.get(i - 1).lineTo(x, 2 * i * y / wavePaths.size() - 15 * y / wavePaths.size() + mid);
            }
            x -= step;
        }
        for (int i = 0; i < wavePaths.size(); i++) {
            // The last path is fully opaque and the others get alpha i·130/8, so path 0 has alpha
            // 0 and the check below skips it.
            if (i == wavePaths.size() - 1) {
                strokePaint.setAlpha(255);
            } else {
                strokePaint.setAlpha(i * 130 / wavePaths.size());
            }
            if(strokePaint.getAlpha() > 0) {
                canvas.drawPath(wavePaths.get(i), strokePaint);
            }
        }
        canvas.restore();
    }

    private void drawDots(Canvas canvas) {

        if (strokePaint == null) {
            strokePaint = new Paint();
            strokePaint.setColor(strokeColor);
            strokePaint.setAntiAlias(true);
            strokePaint.setStyle(Paint.Style.STROKE);
            strokePaint.setStrokeWidth(2);
        }

        if (dotRects == null) {
            dotRects = new LinkedList<>();
        }

        // The dot pitch is e.g. 5 + 25 = 30px; offset grows by 6 per frame, so a dot is added
        // about once per pitch.
        int dotPitch = (int) (dotWidth + dotGap);
        // A dot is added only when offset is less than 6 past a multiple of the pitch; starting at
        // 50 and stepping by 6 with pitch 30, offsets 62, 92, 122 and so on qualify.
        if (offset % dotPitch < 6) {

            // After the translate by offset, the rect spans from −dotGap−10 to −10 plus the
            // remainder, which is left of the view, so each dot scrolls in from the left; unless
            // waveHeight is 10, half of it is added above and below.
            Rect rect = new Rect((int) (-dotGap - 10 - offset + offset % dotPitch),
                    (int) (getHeight() / 2 - dotHeight / 2 - (waveHeight == 10 ? 0 : waveHeight / 2)),
                    (int) (-10 - offset + offset % dotPitch),
                    (int) (getHeight() / 2 + dotHeight / 2 + (waveHeight == 10 ? 0 : waveHeight / 2))
            );

            // Keeps about two more dots than pitches that fit the width, dropping the oldest one
            // at the head of the list.
            if (dotRects.size() > (getWidth() / (dotWidth + dotGap) + 2)) {
                dotRects.remove(0);
            }
            dotRects.add(rect);
        }

        // All dots share one translate, so older dots, created at smaller offsets, sit further
        // right.
        canvas.translate(offset, 0);
        for (int i = dotRects.size() - 1; i >= 0 ; i -- ) {
            canvas.drawRect(dotRects.get(i), strokePaint);
        }

        advanceDots();
    }

    public void setVolume(int volume) {
        // The threshold is maxVolume·sensitivity/25, 3.2 with the constructor values, so volume 4
        // and above counts as loud; the target is volume/maxVolume of half the height, so volume
        // 10 in a 200px view gives 50.
        if (volume > maxVolume * sensitivity / 25) {
            loud = true;
            targetHeight = getHeight() * volume / 2 / maxVolume;
        }
    }

    private void updateWave() {
        // The first call updates at once; later calls return early until more than frameIntervalMs
        // has passed.
        if (lastFrameTime == 0) {
            lastFrameTime = System.currentTimeMillis();
            phase += 1.5;
        } else {
            if (System.currentTimeMillis() - lastFrameTime > frameIntervalMs) {
                lastFrameTime = System.currentTimeMillis();
                phase += 1.5;
            } else {
                return;
            }
        }

        // While loud and below target, the height grows by height/30 (integer division, 6 for a
        // 200px view); otherwise loud is cleared and the height decays toward the floor of 10.
        if (waveHeight < targetHeight && loud) {
            waveHeight += getHeight() / 30;
        } else {
            loud = false;
            if (waveHeight <= 10) {
                waveHeight = 10;
            } else if (waveHeight < getHeight() / 30) {
                waveHeight -= getHeight() / 60;
            } else {
                waveHeight -= getHeight() / 30;
            }
        }
    }

    private void advanceDots() {
        // Unlike updateWave, there is no time check here, so offset and height change on every dot
        // draw.
        offset += 6;

        if (waveHeight < targetHeight && loud) {
            waveHeight += getHeight() / 30;
        } else {
            loud = false;
            if (waveHeight <= 10) {
                waveHeight = 10;
            } else if (waveHeight < getHeight() / 30) {
                waveHeight -= getHeight() / 60;
            } else {
                waveHeight -= getHeight() / 30;
            }
        }
    }

    public void requestNextFrame() {
        if (style == highLevel) {
            // Dots redraw every 30ms, while the curve style invalidates at once and relies on
            // updateWave's interval to pace its changes.
            postInvalidateDelayed(30);
        } else {
            invalidate();
        }
    }
}
