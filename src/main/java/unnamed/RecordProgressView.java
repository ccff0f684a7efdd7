/*
 * Each frame draws a background bar, the filled progress up to getProgressTime, a white mark at
 * each stored section end, and a tick at the first point while progress is still short of it. The
 * caller must call init with the maximum time before any progress shows. The caller also pushes a
 * mark when a section ends, pops it when a section is deleted, and switches the state. While in
 * START the view keeps scheduling redraws until the bar reaches maxTime.
 */
package unnamed;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.SystemClock;
import android.view.View;

import java.util.Stack;

/**
 * Segmented progress bar of the short-video recorder. While START it grows from the last section
 * mark by the elapsed time divided by the proceeding speed; each closed section leaves a mark.
 * A tick shows the first point, the shortest length that may be submitted.
 */
public class RecordProgressView extends View {

    public enum ProgressState {
        START, PAUSE
    }

    private static final int PROGRESS_COLOR = 0xFFFFCC42;
    private static final int BACKGROUND_COLOR = 0x33000000;
    private static final int MARK_COLOR = 0xFFFFFFFF;

    private final Paint paint = new Paint();
    /**
     * Section end times in recorded time, oldest at the bottom. peek gives the point where the
     * next section starts.
     */
    private final Stack<Long> sectionMarks = new Stack<>();
    private final int markWidth;

    private long maxTime;
    private long firstPointTime;
    /**
     * Converts elapsed time into recorded time. At speed 2, 1000 ms of recording add 500 ms to the
     * bar.
     */
    private double proceedingSpeed = 1;
    private ProgressState currentState = ProgressState.PAUSE;
    private long sectionStartTime;

    public RecordProgressView(Context context) {
        super(context);
        markWidth = UiUtils.dpToPx(2);
    }

    public void init(Context context, long maxTime) {
        this.maxTime = maxTime;
        invalidate();
    }

    public void setFirstPointTime(long firstPointTime) {
        this.firstPointTime = firstPointTime;
        invalidate();
    }

    public void setProceedingSpeed(double proceedingSpeed) {
        this.proceedingSpeed = proceedingSpeed;
    }

    public void addSectionMark(long time) {
        sectionMarks.push(time);
        invalidate();
    }

    public void removeLastSectionMark() {
        if (!sectionMarks.isEmpty()) {
            sectionMarks.pop();
        }
        invalidate();
    }

    public void setCurrentState(ProgressState state) {
        currentState = state;
        if (state == ProgressState.START) {
            // The current section starts here on the uptime clock. Only START resets it, so going
            // from PAUSE back to START times the new section from the last mark.
            sectionStartTime = SystemClock.uptimeMillis();
        }
        invalidate();
    }

    private long getProgressTime() {
        long lastMark = sectionMarks.isEmpty() ? 0 : sectionMarks.peek();
        if (currentState != ProgressState.START) {
            return lastMark;
        }
        // Example: last mark 3000, with 1500 ms since START at speed 0.5, gives 3000 + 3000 =
        // 6000, then clamped to maxTime.
        long progress = lastMark + (long) ((SystemClock.uptimeMillis() - sectionStartTime) / proceedingSpeed);
        return Math.min(progress, maxTime);
    }

    private float toX(long time) {
        // Example: with width 600 and maxTime 15000, a time of 5000 maps to 200 px. Times past
        // maxTime stay at the right edge, and a maxTime of 0 puts everything at 0.
        return maxTime <= 0 ? 0 : getWidth() * Math.min(time, maxTime) / (float) maxTime;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int height = getHeight();

        paint.setColor(BACKGROUND_COLOR);
        canvas.drawRect(0, 0, getWidth(), height, paint);

        long progressTime = getProgressTime();
        paint.setColor(PROGRESS_COLOR);
        canvas.drawRect(0, 0, toX(progressTime), height, paint);

        paint.setColor(MARK_COLOR);
        for (Long mark : sectionMarks) {
            float x = toX(mark);
            // Each mark ends exactly at its section boundary and extends to the left, while the
            // first-point tick below extends to the right.
            canvas.drawRect(x - markWidth, 0, x, height, paint);
        }
        // The tick disappears once progress reaches the first point.
        if (progressTime < firstPointTime) {
            float x = toX(firstPointTime);
            canvas.drawRect(x, 0, x + markWidth, height, paint);
        }

        // Schedules the next frame, so the bar animates only while recording and stops redrawing
        // once it is full.
        if (currentState == ProgressState.START && progressTime < maxTime) {
            postInvalidateOnAnimation();
        }
    }
}
