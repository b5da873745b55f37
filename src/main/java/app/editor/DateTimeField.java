/*
 * A vertical pair of a label and a non-focusable edit text that shows a PicField value held as
 * epoch milliseconds in a string. setPICfieldValue formats that value in UTC according to the
 * field type ("time", "date", anything else) and the screen's "DateMode" echo, then stores the raw
 * string back into the field. Tapping the text opens a picker that matches the type. Confirming a
 * pick builds a new UTC Calendar and passes its millis back through setPICfieldValue, so the
 * display and the field are updated together. setPICfield must be called first, since every other
 * path reads the field.
 */
package app.editor;

import android.annotation.SuppressLint;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.appcompat.app.AppCompatDialog;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.appcompat.widget.AppCompatTextView;

import dk.belnolor.PICmobile.R;
import dk.belnolor.PICmobile.fields.common.PICDateTimePicker;
import dk.belnolor.PICmobile.fields.common.PicFieldView;

import app.dal.AppUtils;
import app.dal.DrawerActivity;
import app.dal.PicField;

import java.net.URLDecoder;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.TimeZone;

@SuppressLint("SimpleDateFormat")
public class DateTimeField extends LinearLayout implements PicFieldView, View.OnClickListener {
	private PicField field;
	private final EditText valueView;
	private final TextView labelView;
	
	public DateTimeField(final Context context) {
		super(context);
		
		final LayoutParams llLP = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		this.setOrientation(LinearLayout.VERTICAL);
		this.setLayoutParams(llLP);

		labelView=new AppCompatTextView(context, null, R.attr.TextView);
		valueView = new AppCompatEditText(context, null, R.attr.EditText);
		valueView.setOnClickListener(this);
		// Because the text cannot take focus, no keyboard opens, and the value can only change
		// through the pickers started from onClick.
		valueView.setFocusable(false);

		this.addView(labelView);
		this.addView(valueView);
	}

	@Override
	public PicField getPICfield() {
		return this.field;
	}
	
	@Override
	public void setPICfield(PicField field) {
		this.field=field;
		this.setLabel(field.getLabel());
		this.setPICfieldValue(field.getValue());
		this.setEnabled(field.getEnabled());
	}
	
	public String getfieldValue()
	{
	   return this.field.getValue();
	}

	@Override
	public void setPICfieldValue(String datetime)  {
	    Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
		try {
			// If the value is not a number (empty, null or text), the calendar keeps the current
			// time, so "now" is shown, but the raw string is still stored at the end of this
			// method.
			cal.setTimeInMillis(Long.valueOf(datetime));
		} catch(Exception e) {
		    if((AppUtils.debugMode)) {
				Log.i("PICdatetime", "Using today on " + this.field.getId());
			}
		}
		DateFormat df;
		// Only "dmy" in any case selects day-first order; any other echo gives year-first order. A
		// "time" field ignores this setting.
		String dateMode= DrawerActivity.currentInstance.getEcho("DateMode");
		
	    if(this.field.getType().equalsIgnoreCase("time")) {
	        df = new SimpleDateFormat("HH:mm");
	    } else if(this.field.getType().equalsIgnoreCase("date")) {
	        if(dateMode.equalsIgnoreCase("dmy")) {
		        df = new SimpleDateFormat("dd/MM/yyyy");
	        } else {
		        df = new SimpleDateFormat("yyyy/MM/dd");
	        }
	    } else {
	        if(dateMode.equalsIgnoreCase("dmy")) {
		        df = new SimpleDateFormat("dd/MM/yyyy HH:mm");
	        } else {
		        df = new SimpleDateFormat("yyyy/MM/dd HH:mm");
	        }
	    }
		
		// The calendar and the formatter both use UTC, so the wall time shown is UTC and not
		// local: a time-field value of "3600000" is shown as "01:00".
		df.setTimeZone(TimeZone.getTimeZone("UTC"));
		this.setText(df.format(cal.getTime()));
		// The field keeps the millisecond string, not the formatted text.
		this.field.setValue(datetime);
	}
	
	public void setLabel(String label) {
		try {
			label = URLDecoder.decode(label, "ISO-8859-1");
		} catch (Exception e) {
			Log.d("PICdatetime", e.getMessage());
		}
		labelView.setText(label);
	}

	public void setText(String datetime) {
		valueView.setText(datetime);
	}
	
	@Override
	public void setEnabled(boolean val) {
	    // The edit text is disabled as well, because it, not this layout, carries the click
	    // listener.
	    super.setEnabled(val);
		valueView.setEnabled(val);
	}

    @Override
	public void setVisibility(int visibility) {
	    super.setVisibility(visibility);
	}

	@Override
	public void onClick(View v) {
		Calendar cal;
		ContextThemeWrapper wrapper;
		Dialog dialog;

		wrapper = new ContextThemeWrapper(this.getContext(), R.style.dialogDarkTheme);

		// Types are matched without regard to case, and a type outside these three returns without
		// opening a dialog.
		if (this.field.getType().equalsIgnoreCase("datetime")) {
			cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
			try {
				// If the stored value does not parse, the picker starts at the current UTC time.
				cal.setTimeInMillis(Long.valueOf(this.field.getValue()));
			} catch (Exception e) {
			}

			final Dialog d = new AppCompatDialog(wrapper);
			d.requestWindowFeature(Window.FEATURE_NO_TITLE);
			d.setContentView(R.layout.datetimepicker2);
			d.setCancelable(true);
			final Button dateAndTimeSetButton = d.findViewById(R.id.datetimepickersetbutton);
			final Button dateAndTimeCancelButton = d.findViewById(R.id.datetimepickercancelbutton);

			final PICDateTimePicker datetimepicker = d.findViewById(R.id.datetime_picker_activity_datetime_picker);

			datetimepicker.setIs24HourView(true);
			datetimepicker.updateDateTime(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH), cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE));
			datetimepicker.setOnDateTimeChangedListener(new PICDateTimePicker.OnDateTimeChangedListener() {
				@Override
				public void onDateTimeChanged(final PICDateTimePicker view,
										 final int year, final int month, final int day, final int hour, final int minute) {

					Calendar mycal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
					mycal.set(Calendar.YEAR, year);
					mycal.set(Calendar.MONTH, month);
					mycal.set(Calendar.DAY_OF_MONTH, day);
					mycal.set(Calendar.HOUR_OF_DAY, hour);
					mycal.set(Calendar.MINUTE, minute);
					mycal.set(Calendar.SECOND, 0);

				}
			});


			dateAndTimeSetButton.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(final View v) {
					// Every date and time part is overwritten from the picker, and seconds and
					// milliseconds are zeroed, so the stored value is an exact minute in UTC.
					Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
					calendar.set(Calendar.YEAR, datetimepicker.getYear());
					calendar.set(Calendar.MONTH, datetimepicker.getMonth());
					calendar.set(Calendar.DAY_OF_MONTH, datetimepicker.getDayOfMonth());
					calendar.set(Calendar.HOUR_OF_DAY, datetimepicker.getCurrentHour());
					calendar.set(Calendar.MINUTE, datetimepicker.getCurrentMinute());
					calendar.set(Calendar.SECOND, 0);
					calendar.set(Calendar.MILLISECOND, 0);

					setPICfieldValue("" + calendar.getTimeInMillis());
					d.dismiss();
				}
			});

			// Both Cancel and the dialog's own cancel (it is cancelable) close it without changing
			// the value.
			dateAndTimeCancelButton.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(final View v) {
					d.dismiss();
				}
			});

			dialog = d;
		} else if (this.field.getType().equalsIgnoreCase("date")) {
			cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
			try {
				cal.setTimeInMillis(Long.valueOf(this.field.getValue()));
			} catch(Exception e) {}

			// Calendar months and DatePickerDialog months both count from zero, so the month is
			// passed on unchanged in both directions.
			dialog = new DatePickerDialog(wrapper,
			      new DatePickerDialog.OnDateSetListener() {
					public void onDateSet(DatePicker view, int year, int month, int day) {
                      Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
                      cal.set(Calendar.YEAR, year);
                      cal.set(Calendar.MONTH, month);
                      cal.set(Calendar.DAY_OF_MONTH, day);
                      // A date value is stored as UTC midnight of the chosen day.
                      cal.set(Calendar.HOUR_OF_DAY, 0);
                      cal.set(Calendar.MINUTE, 0);
                      cal.set(Calendar.SECOND,0);
                      cal.set(Calendar.MILLISECOND, 0);

                     setPICfieldValue("" + cal.getTimeInMillis());
                }
            },cal.get(Calendar.YEAR),cal.get(Calendar.MONTH),cal.get(Calendar.DAY_OF_MONTH));
		} else if (this.field.getType().equalsIgnoreCase("time")) {
			cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
			try {
				cal.setTimeInMillis(Long.valueOf(this.field.getValue()));
			} catch(Exception e) {
			}
			
			dialog = new TimePickerDialog(wrapper, new TimePickerDialog.OnTimeSetListener() {
				public void onTimeSet(TimePicker view, int h,int m) {
					// Only the hour and minute are set, so the stored millis keep today's UTC
					// date: picking 14:30 gives today's UTC midnight plus 52200000 ms. The display
					// shows only "14:30".
					Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
					cal.set(Calendar.HOUR_OF_DAY, h);
					cal.set(Calendar.MINUTE, m);
					cal.set(Calendar.SECOND, 0);
					cal.set(Calendar.MILLISECOND, 0);
					DateTimeField.this.setPICfieldValue(""+cal.getTimeInMillis());
				}
				} , cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE), true);
		} else {
			return;
		}
		
		dialog.show();
	}

	@Override
	public void refresh() {
    ;
	}
}
