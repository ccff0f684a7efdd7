/*
 * Shows one date-time value as a clickable row and lets the user change it through a date dialog.
 * When hour-minute mode is on, a time dialog follows. The chosen day is held in pickedDate until
 * the time arrives, then the sum goes through setTime, which is also the path for values set from
 * code. setTime both relabels the row and fires the change listener, so listeners hear
 * programmatic changes as well as user picks.
 */
package cn.fenbedex.talkmoment.activity;

import android.app.Activity;
import android.content.Context;
import android.support.annotation.NonNull;
import android.view.View;

import cn.fenbedex.corelib.core.ResultCallback;
import cn.fenbedex.corelib.core.utils.DateUtils;

import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;
import com.wdullaer.materialdatetimepicker.time.TimePickerDialog;

import java.util.Calendar;
import java.util.Date;

import unnamed.UiUtils;

import zmcn.fenbedex.zm.R;

public class DateTimeField extends ArrowItemView implements View.OnClickListener, DatePickerDialog.OnDateSetListener, TimePickerDialog.OnTimeSetListener {
    /**
     * 86,400,000 ms, which fits in an int before being widened to long.
     */
    private final long dayMillis = 24 * 3600 * 1000;
    private long time;
    private ResultCallback<Long> changeListener;
    /**
     * Held for callers, who read it back through getInitTime.
     */
    private long initTime;
    private boolean hourMinuteMode;
    private long pickedDate;

    public long getTime() {
        return time;
    }

    public DateTimeField(@NonNull Context context) {
        super(context);
        valueView.setOnClickListener(this);
        arrowView.setOnClickListener(this);
    }

    public void setTimeChangedListener(ResultCallback<Long> listener) {
        this.changeListener = listener;
    }

    /**
     * Formatting depends on hourMinuteMode, so setEnableHM must come before the first setTime for
     * the label to include the time of day.
     */
    public void setTime(long initTime) {
        time = initTime;
        if (hourMinuteMode) {
            valueView.setText(DateUtils.formatDateTime(time));
        } else {
            valueView.setText(DateUtils.formatDate(time));
        }
        if (changeListener != null) {
            changeListener.onResult(time);
        }
    }

    public void setInitTime(long initTime) {
        this.initTime = initTime;
    }

    public long getInitTime() {
        return initTime;
    }

    @Override
    public void onClick(View v) {
        Calendar calendar = Calendar.getInstance();
        // The date dialog opens on the day of the current value.
        calendar.setTime(new Date(time));

        long defaultStartTime = time - 365 * dayMillis;
        Calendar min = Calendar.getInstance();
        min.setTime(new Date(defaultStartTime));

        long defaultEndTime = time + 365 * dayMillis;
        Calendar max = Calendar.getInstance();
        max.setTime(new Date(defaultEndTime));

        DatePickerDialog dpd = DatePickerDialog.newInstance(this, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));

        dpd.setVersion(DatePickerDialog.Version.VERSION_1);
        dpd.setAccentColor(UiUtils.getColorCompat(R.color.theme_color));
        dpd.setCancelText("取消");
        dpd.setOkText("确定");

        // Requires the view's context to be an Activity; the cast throws otherwise.
        dpd.show(((Activity) getContext()).getFragmentManager(), "Datepickerdialog");
    }

    public void setEnableHM(boolean mode) {
        hourMinuteMode = mode;
    }

    @Override
    public void onDateSet(DatePickerDialog view, int year, int monthOfYear, int dayOfMonth) {
        // The dialog was seeded from Calendar.MONTH, which counts from 0, so the month is shifted
        // to one-based for DateUtils.toMillis.
        pickedDate = DateUtils.toMillis(year, monthOfYear + 1, dayOfMonth);

        if (hourMinuteMode) {
            TimePickerDialog dpd = TimePickerDialog.newInstance(this, true);
            dpd.setVersion(TimePickerDialog.Version.VERSION_1);
            dpd.setAccentColor(UiUtils.getColorCompat(R.color.theme_color));
            dpd.setCancelText("取消");
            dpd.setOkText("确定");

            dpd.show(((Activity) getContext()).getFragmentManager(), "Timepickerdialog");
        } else {
            setTime(pickedDate);
        }
    }

    @Override
    public void onTimeSet(TimePickerDialog view, int hourOfDay, int minute, int second) {
        // Adds the time of day to the picked day's millis. For example, 09:30:00 adds 9×3,600,000
        // + 30×60,000 = 34,200,000 ms; setTime then relabels the row and notifies the listener.
        time = pickedDate + hourOfDay * 60 * 60 * 1000 + minute * 60 * 1000 + second * 1000;
        setTime(time);
    }
}
