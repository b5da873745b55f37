package dk.belnolor.PICmobile.fields.common;

import android.content.Context;
import android.widget.NumberPicker;

import app.editor.PicWheelView;

/**
 * Number wheel of a wheel field. The wheel runs over 0..max-min and shows the number (or the
 * server's label) for each position, so negative ranges work too. Every change the user makes is
 * passed to the owner.
 */
public class PicWheel extends NumberPicker {
    public PicWheelView owner;
    private int min = 0;

    public PicWheel(Context context) {
        super(context);
        setOnValueChangedListener(new OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                if (owner != null) {
                    owner.updateValue(getCurrent());
                }
            }
        });
    }

    /**
     * Labels are shown in place of the numbers from min upwards; numbers without a label are
     * shown as they are.
     */
    public void setRangeWithLabels(int min, int max, String[] labels) {
        String[] shown = new String[max - min + 1];
        for (int i = 0; i < shown.length; i++) {
            shown[i] = i < labels.length ? labels[i] : String.valueOf(min + i);
        }
        this.min = min;
        // The old labels must go before the range changes, or they may be too few for it.
        setDisplayedValues(null);
        setMinValue(0);
        setMaxValue(shown.length - 1);
        setDisplayedValues(shown);
    }

    public void setRange(int min, int max) {
        setRangeWithLabels(min, max, new String[0]);
    }

    public void setCurrent(int value) {
        setValue(value - min);
    }

    public int getCurrent() {
        return getValue() + min;
    }
}
