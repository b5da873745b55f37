/*
 * Shows a labelled numeric stepper: a minus button, an editable number field and a plus button
 * under a text label. A tap steps the float value by the increment once, and a long press starts
 * RepeatTask, which keeps stepping through a Handler with a shrinking delay until the finger lifts
 * or a bound is reached. Typed text is read back by syncFromField before each step, when the field
 * loses focus and in getfieldValue. setPICfield must run before use: it parses min, max, increment
 * and decimal places from the field's info string, then sets the label, the value and the enabled
 * state.
 */
package app.editor;

import android.content.Context;
import android.os.Handler;
import android.text.InputType;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.appcompat.widget.AppCompatEditText;

import dk.belnolor.PICmobile.R;
import dk.belnolor.PICmobile.fields.common.PicFieldView;

import app.dal.AppUtils;
import app.dal.PicField;

import java.math.BigDecimal;
import java.net.URLDecoder;

public class FloatWheel extends LinearLayout implements PicFieldView {
	/**
	 * The direction RepeatTask steps in; STOP makes its next run step nothing and end the repeat.
	 */
	private enum StepDirection {
		SUBTRACT, ADD, STOP
	}

	final private TextView label;
	final private Button minusButton;
	final private Button plusButton;
	final public EditText valueField;

	/**
	 * Current value; getRoundedValue writes the rounded form back here, so after any refresh it
	 * holds what the field shows.
	 */
	private float value;
	private float increment;
	private float maxValue;
	private float minValue;
	private int decimalPlaces;

	private PicField picfield;

	/**
	 * Read by RepeatTask on each run, so setting STOP from a touch event ends a running repeat.
	 */
	private StepDirection direction = StepDirection.STOP;
	private RepeatTask repeatTask = new RepeatTask();
	/**
	 * Milliseconds before the next repeat; RepeatTask lowers it by 20 per run down to 1 and
	 * restores 200 when the repeat stops.
	 */
	private int repeatDelay = 200;

	private class AddAction implements StepListener {
		@Override
		public void step() {
			stepUp();
		}
	}

	private class SubtractAction implements StepListener {
		@Override
		public void step() {
			stepDown();
		}
	}

	/**
	 * Single-step callback given to each button for plain clicks, so one createStepButton serves
	 * both directions.
	 */
	public interface StepListener {
		public void step();
	}

	public FloatWheel(Context context) {
		this(context, null);
	}

	public FloatWheel(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.setOrientation(LinearLayout.VERTICAL);
		this.setLayoutParams(new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT));
		this.setPadding(0, 0, 0, 0);

		label = new AppCompatTextView(context, null, R.attr.TextView);

		LinearLayout wheelLayout = new LinearLayout(context);

		AddAction addAction = new AddAction();
		SubtractAction subtractAction = new SubtractAction();

		minusButton = createStepButton(context, "-",
				StepDirection.SUBTRACT, subtractAction);
		plusButton = createStepButton(context, "+", StepDirection.ADD,
				addAction);


		// Created while value and decimalPlaces are still 0, so the field starts out showing 0.
		valueField = createValueField(context);


		wheelLayout.addView(minusButton);
		wheelLayout.addView(valueField);
		wheelLayout.addView(plusButton);

		this.addView(label);
		this.addView(wheelLayout);
	}

	/**
	 * Rounds value to decimalPlaces half-even, stores the rounded float back into value and
	 * returns its text; for example 1.25 with one decimal place becomes 1.2, since the tie goes to
	 * the even digit.
	 */
	private String getRoundedValue() {
		BigDecimal roundedValue = new BigDecimal(value).setScale(decimalPlaces, BigDecimal.ROUND_HALF_EVEN);
		value = roundedValue.floatValue();
		return roundedValue.toString();
	}

	private void stepUp() {
		float oldValue = value;
		// Clamped to maxValue; with max 10, value 9.5 and increment 1 the result is 10, and a
		// further step leaves it unchanged so the field is not rewritten.
		value = Math.min(maxValue, value + increment);
		if (oldValue != value)
			refreshField();
	}

	private Button createStepButton(Context context, String text,
			final StepDirection stepDirection, final StepListener listener) {
		AppCompatButton b = new AppCompatButton(context, null, R.attr.ButtonWheel);

		b.setText(text);

		int height = AppUtils.dipToScaledPx(50);
		LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, height);
		params.weight = 1.0f;
		params.gravity = Gravity.CENTER;
		b.setLayoutParams(params);

		// A long press starts repeating; returning true consumes it so the click listener does not
		// also add a single step.
		b.setOnLongClickListener(new OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				setRepeatMode(stepDirection);

				// Sync.
				syncFromField();

				return true;
			}
		});

		b.setOnClickListener(new OnClickListener () {
			@Override
			public void onClick(View v) {
				// A click ends any repeat, takes in typed text, then steps once from that value.
				setRepeatMode(StepDirection.STOP);

				// Sync.
				syncFromField();

				listener.step();
			}
		});

		// Handle stop repeating
		b.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_CANCEL
						|| event.getAction() == MotionEvent.ACTION_UP) {
					setRepeatMode(StepDirection.STOP);
				}
				// Returning false lets the button still handle the event, so clicks and long
				// presses keep working.
				return false;
			}
		});

		return b;
	}

	/**----------------------------------------------
	 *
	 * @param context
	 * @return EditText using style
	 */
	private EditText createValueField(Context context) {
		AppCompatEditText e = new AppCompatEditText(context, null, R.attr.EditTextWheel);

		int height = AppUtils.dipToScaledPx(50);
		int margin = AppUtils.dipToScaledPx(5);
		LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, height);
		params.weight = 1.0f;
		params.gravity = Gravity.CENTER;
		params.leftMargin = margin;
		params.rightMargin = margin;
		e.setLayoutParams(params);

		e.setText(getRoundedValue());
		e.setGravity(Gravity.CENTER);
		e.setFocusable(true);
		e.setClickable(true);
		e.setInputType(InputType.TYPE_CLASS_NUMBER
				| InputType.TYPE_NUMBER_FLAG_SIGNED
				| InputType.TYPE_NUMBER_FLAG_DECIMAL);

		// Sync when the field loses focus.
		e.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				syncFromField();
			}
		});

		return e;
	}

	private void syncFromField() {
		// Empty text, or a lone sign or point that holds no number yet, falls back to minValue.
		// Other text is parsed as a float, and setValue clamps it into range.
		float newValue = minValue;
		String fieldValue = valueField.getText().toString();
		if (!fieldValue.isEmpty()) {
			try {
				newValue = Float.parseFloat(fieldValue);
			} catch (NumberFormatException e) {
				newValue = minValue;
			}
		}
		// Equal values leave the typed text as it stands, so 1.20 typed over 1.2 is not rewritten.
		if (newValue != value) {
			setValue(newValue);
		}
	}

	private void stepDown() {
		float oldValue = value;
		// Clamped to minValue, mirroring stepUp.
		value = Math.max(minValue, value - increment);
		if (oldValue != value)
			refreshField();
	}

	private void refreshField() {
		valueField.setText(getRoundedValue());
	}

	private void setRepeatMode(StepDirection direction) {
		this.direction = direction;

		if (direction != StepDirection.STOP) {
			// The first repeat waits 200 ms whatever repeatDelay holds; later waits come from
			// RepeatTask.
			new Handler().postDelayed(repeatTask, 200);
		}
	}

	private class RepeatTask implements Runnable {
		/**
		 * One step in the current direction; landing on either bound switches to STOP so run ends
		 * the repeat.
		 */
		private void applyStep() {
			switch (direction) {
			case ADD:
				stepUp();
				break;
			case SUBTRACT:
				stepDown();
				break;
			}
			if (value == maxValue || value == minValue) {
				setRepeatMode(StepDirection.STOP);
			}
		}

		@Override
		public void run() {
			applyStep();

			// Keep repeating with a shrinking delay until stopped.
			if (direction != StepDirection.STOP) {
				// Posts with 200, 180 and so on down to 20 ms; from the tenth run repeatDelay is
				// held at 1 and each run also steps an extra time.
				new Handler().postDelayed(repeatTask, repeatDelay);
				repeatDelay -= 20;
				if (repeatDelay < 1) {
					repeatDelay = 1;
					applyStep();
				}
			} else {
				// Restores the starting delay so the next long press begins slow again.
				repeatDelay = 200;
			}
		}
	}

	@Override
	public void reset() {
	}

	@Override
	public PicField getPICfield() {
		return picfield;
	}

	public float getValue() {
		return value;
	}

	/**
	 * Takes in typed text first, so the result reflects the field's current text after clamping
	 * and rounding to decimalPlaces.
	 */
	public String getfieldValue() {
		if (valueField != null)
			syncFromField();
		return String.valueOf(getRoundedValue());
	}

	public void setDecimalPlaces(int decimalPlaces) {
		this.decimalPlaces = decimalPlaces;
	}

	/**
	 * Parses info as min#max#increment#decimals, for example 0#10#0.5#1; null or empty info means
	 * all zero. Parsing stops at the first bad or missing part, leaving it and later ones at 0, so
	 * 5#20 gives min 5, max 20, increment 0 and 0 decimals.
	 */
	public void setDefaults(String info) {
		if (info==null || "".equals(info))
			info="0#0#0#0";
		String[] parts = info.split("#");
		float minVal = 0;
		float maxVal = 0;
		float inc = 0;
		int dec=0;

		try {
			minVal = Float.parseFloat(parts[0]);
			maxVal = Float.parseFloat(parts[1]);
			inc = Float.parseFloat(parts[2]);
			dec = Integer.parseInt(parts[3]);
		} catch (Exception e) {
			e.printStackTrace();
		}
		setMaxValue(maxVal);
		setMinValue(minVal);
		setIncrement(inc);
		setDecimalPlaces(dec);

	}

	public void setIncrement(float increment) {
		this.increment = increment;
	}

	/**
	 * Sets value without clamping to the range, unlike setValue, and rounds it into the field.
	 */
	public void setInitialValue(float value) {
		this.value = value;
		refreshField();
	}

	public void setLabel(String l) {
		try {
			l=URLDecoder.decode(l, "ISO-8859-1");
		} catch (Exception e) {
			Log.d("PICmobile.PICfloatwheel", e.getMessage());
		}
		label.setText(l);
	}

	public void setMaxValue(float maxValue) {
		this.maxValue = maxValue;
	}

	public void setMinValue(float minValue) {
		this.minValue = minValue;
	}

	@Override
	public void setPICfield(PicField picfield) {
		this.picfield = picfield;
		// Defaults come first so decimalPlaces is known when the initial value is rounded into the
		// field.
		setDefaults(picfield.getInfo());
		setLabel(picfield.getLabel());
		setPICfieldValue(picfield.getValue());
		this.setEnabled(picfield.getEnabled());
		this.valueField.setEnabled(picfield.getEnabled());
		this.minusButton.setEnabled(picfield.getEnabled());
		this.plusButton.setEnabled(picfield.getEnabled());
	}

	@Override
	public void setPICfieldValue(String value) {
		// Empty text means 0; other text must parse as a float.
		float v = 0;
		if (!value.isEmpty())
			v = Float.parseFloat(value);
		setInitialValue(v);
	}

	/**
	 * Max is applied before min, so if min exceeds max the result is min; with min 10, max 5 and 7
	 * the value becomes 10.
	 */
	public void setValue(float value) {
		if (value > maxValue) {
			value = maxValue;
		}
		if (value < minValue) {
			value = minValue;
		}
		this.value = value;

		valueField.setText(getRoundedValue());
	}


	@Override
	public void setVisibility(int visibility) {
		super.setVisibility(visibility);
	}

}
