/*
 * Stacks a start, an optional middle and an end DateTimeField and keeps them in order. Theme mode
 * has only start and end; game mode puts the middle row between them. A TimeLinker chosen with the
 * mode moves any later time that is less than a minute ahead whenever the start or middle changes.
 * Every change reports all three values to the TimeChangeListener. Changing mode tears down and
 * rebuilds the rows, carrying the start value across.
 */
package cn.fenbedex.talkmoment.activity;

import android.content.Context;
import android.graphics.Color;
import android.support.annotation.NonNull;
import android.widget.LinearLayout;

import cn.fenbedex.corelib.core.ResultCallback;

import unnamed.UiUtils;

public class TimeRangePicker extends LinearLayout {
    /**
     * 86,400,000 ms.
     */
    private final long dayMillis = 24 * 3600 * 1000;
    private final long minuteMillis = 60 * 1000;

    private DateTimeField startPicker, middlePicker, endPicker;
    private boolean isThemeMode = true;

    private TimeChangeListener timeListener;

    /**
     * Chosen in setupMode to match the mode. The pickers' listeners call it, so it must be set
     * before any setTime.
     */
    private TimeLinker linker;

    public void setOnTimeChangedListener(TimeChangeListener listener) {
        this.timeListener = listener;
    }

    interface TimeChangeListener {
        void onTimeChanged(long start, long middle, long end);
    }

    public TimeRangePicker(@NonNull Context context, boolean isThemeMode) {
        super(context);
        setBackgroundColor(Color.WHITE);
        setOrientation(VERTICAL);

        setupMode(isThemeMode);
    }

    private void setupMode(boolean isThemeMode) {
        this.isThemeMode = isThemeMode;
        addStartPicker();

        // The linker and all rows are created before the start time is set below, because setTime
        // fires the start listener, which calls the linker and reads the end picker.
        if (!isThemeMode) {
            linker = new GameTimeLinker();
            addMiddlePicker();
        } else {
            linker = new ThemeTimeLinker();
            middlePicker = null;
        }

        addEndPicker();

        long now = System.currentTimeMillis();
        startPicker.setTime(now);
        startPicker.setInitTime(now);

        linker.onStartChanged(now);
    }

    public void switchMode(boolean isThemeMode) {
        // The start's value and initial time are saved because removeAllViews and setupMode
        // replace every picker with a new one started at now. Middle and end values are not
        // carried over; the linker derives them again from the start.
        long initTime = startPicker.getInitTime();
        long time = startPicker.getTime();
        this.removeAllViews();

        setupMode(isThemeMode);
        startPicker.setInitTime(initTime);
        startPicker.setTime(time);

        linker.onStartChanged(time);
    }

    private void addStartPicker() {
        startPicker = new DateTimeField(getContext());
        startPicker.setDesc("开始时间");

        startPicker.setEnableHM(true);
        startPicker.setTimeChangedListener(new ResultCallback<Long>() {
            @Override
            public void onResult(Long data) {
                // Reports first, then lets the linker move later rows; each move fires those rows'
                // own listeners, which report again.
                notifyTimeChanged();

                linker.onStartChanged(data);
            }
        });

        addView(startPicker, getLp());
    }

    private void addMiddlePicker() {
        middlePicker = new DateTimeField(getContext());
        middlePicker.setDesc("征集结束时间/投票开始时间");

        middlePicker.setEnableHM(true);
        middlePicker.setTimeChangedListener(new ResultCallback<Long>() {
            @Override
            public void onResult(Long data) {
                notifyTimeChanged();

                linker.onMiddleChanged(data);
            }
        });

        addView(middlePicker, getLp());
    }

    private void addEndPicker() {
        endPicker = new DateTimeField(getContext());
        endPicker.hideDivider();
        endPicker.setEnableHM(true);
        endPicker.setTimeChangedListener(new ResultCallback<Long>() {
            @Override
            public void onResult(Long data) {
                // End changes are only reported; nothing follows the end, so the linker is not
                // called.
                notifyTimeChanged();
            }
        });

        if (isThemeMode) {
            endPicker.setDesc("结束时间");
        } else {
            endPicker.setDesc("比赛结束时间");
        }

        addView(endPicker, getLp());
    }

    private LayoutParams getLp() {
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        lp.leftMargin = UiUtils.dpToPx(16);
        lp.rightMargin = UiUtils.dpToPx(16);
        return lp;
    }


    public void setStartTime(long time) {
        startPicker.setTime(time);

        linker.onStartChanged(time);
    }

    public long getStartTime() {
        // Returns 0 before any picker exists.
        if (startPicker == null)
            return 0;

        return startPicker.getTime();
    }

    public void setMiddleTime(long time) {
        // Theme mode has no middle row, so a deadline is ignored there.
        if (middlePicker == null)
            return;

        middlePicker.setInitTime(time);
        middlePicker.setTime(time);
        linker.onMiddleChanged(time);
    }

    public long getMiddleTime() {
        if (middlePicker == null)
            return 0;

        return middlePicker.getTime();
    }

    /**
     * Sets the end without running the linker, so the given value is kept as it is.
     */
    public void setEndTime(long time) {
        endPicker.setInitTime(time);
        endPicker.setTime(time);
    }

    public long getEndTime() {
        if (endPicker == null)
            return 0;

        return endPicker.getTime();
    }

    private void notifyTimeChanged() {
        if (timeListener != null) {
            long middle = 0;
            // Theme mode reports 0 as the middle value.
            if (!isThemeMode && middlePicker != null) {
                middle = middlePicker.getTime();
            }
            timeListener.onTimeChanged(startPicker.getTime(), middle, endPicker.getTime());
        }
    }

    public void setStartInitTime(long time) {
        startPicker.setInitTime(time);
    }

    // Pushes the later pickers forward when an earlier time changes
    interface TimeLinker {
        void onStartChanged(long time);

        void onMiddleChanged(long time);
    }

    class ThemeTimeLinker implements TimeLinker {

        @Override
        public void onStartChanged(long time) {
            // For example, with start 10:00 and end 10:00:30 the gap is 30,000 ms, under a minute,
            // so the end becomes start plus 30 days. An end a day later is left alone. In both
            // cases the end's initial time becomes start plus one minute.
            if (endPicker.getTime() - time < minuteMillis) {
                long maxEndTime = time + 30 * dayMillis;
                endPicker.setTime(maxEndTime);
            }
            endPicker.setInitTime(time + minuteMillis);
        }

        @Override
        public void onMiddleChanged(long time) {

        }
    }

    class GameTimeLinker implements TimeLinker {

        @Override
        public void onStartChanged(long time) {
            // The same rule is applied in two steps. A middle less than a minute after the start
            // moves to start plus 30 days. Then an end less than a minute after the possibly moved
            // middle moves to middle plus 7 days.
            if (middlePicker.getTime() - time < minuteMillis) {
                long maxMiddleTime = time + 30 * dayMillis;
                middlePicker.setTime(maxMiddleTime);
            }

            middlePicker.setInitTime(time + minuteMillis);

            if (endPicker.getTime() - middlePicker.getTime() < minuteMillis) {
                long maxEndTime = middlePicker.getTime() + 7 * dayMillis;
                endPicker.setTime(maxEndTime);
            }
            endPicker.setInitTime(middlePicker.getTime() + minuteMillis);
        }

        @Override
        public void onMiddleChanged(long time) {
            // A middle change only affects the end: if the end is less than a minute ahead, it
            // becomes middle plus 7 days.
            if (endPicker.getTime() - time < minuteMillis) {
                long maxEndTime = time + 7 * dayMillis;
                endPicker.setTime(maxEndTime);
            }
            endPicker.setInitTime(time + minuteMillis);
        }
    }
}
