/*
 * Joins a DatePicker and a TimePicker, inflated as this view's children, into one date-and-time
 * view. onFinishInflate finds both children and routes their change callbacks to notifyChanged,
 * which reports all five values to the one listener. Methods that reach the pickers need inflation
 * to have finished first, because both fields stay null until then.
 */
package dk.belnolor.PICmobile.fields.common;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.TimePicker;

import dk.belnolor.PICmobile.R;

/**
 * A date picker above a time picker, in one view. Both pickers are its children in layout
 * datetimepicker2 (spinner modes, so both fit in one dialog). The month is 0-based, as in
 * Calendar.
 */
public class PICDateTimePicker extends LinearLayout {
    private DatePicker datePicker;
    private TimePicker timePicker;
    private OnDateTimeChangedListener listener;

    public interface OnDateTimeChangedListener {
        void onDateTimeChanged(PICDateTimePicker view, int year, int month, int day, int hour, int minute);
    }

    public PICDateTimePicker(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        datePicker = findViewById(R.id.datetimepicker_date);
        timePicker = findViewById(R.id.datetimepicker_time);
        // The picker's own current date is passed back in, so init only attaches the listener and
        // leaves the date as it is.
        datePicker.init(datePicker.getYear(), datePicker.getMonth(), datePicker.getDayOfMonth(), new DatePicker.OnDateChangedListener() {
            @Override
            public void onDateChanged(DatePicker view, int year, int month, int day) {
                notifyChanged();
            }
        });
        timePicker.setOnTimeChangedListener(new TimePicker.OnTimeChangedListener() {
            @Override
            public void onTimeChanged(TimePicker view, int hour, int minute) {
                notifyChanged();
            }
        });
    }

    /**
     * All five values are read fresh from both pickers, so a date change also reports the current
     * time. With no listener set, changes are dropped.
     */
    private void notifyChanged() {
        if (listener != null) {
            listener.onDateTimeChanged(this, getYear(), getMonth(), getDayOfMonth(), getCurrentHour(), getCurrentMinute());
        }
    }

    public void setOnDateTimeChangedListener(OnDateTimeChangedListener listener) {
        this.listener = listener;
    }

    public void setIs24HourView(boolean is24HourView) {
        timePicker.setIs24HourView(is24HourView);
    }

    /**
     * Each of the three calls can fire its picker's callback when it changes a value. The listener
     * may then be called up to three times, and the earlier calls see parts not yet updated.
     */
    public void updateDateTime(int year, int month, int day, int hour, int minute) {
        datePicker.updateDate(year, month, day);
        timePicker.setHour(hour);
        timePicker.setMinute(minute);
    }

    public int getYear() {
        return datePicker.getYear();
    }

    public int getMonth() {
        return datePicker.getMonth();
    }

    public int getDayOfMonth() {
        return datePicker.getDayOfMonth();
    }

    /**
     * getHour returns 0..23 even when the picker shows a 12-hour clock.
     */
    public int getCurrentHour() {
        return timePicker.getHour();
    }

    public int getCurrentMinute() {
        return timePicker.getMinute();
    }
}
