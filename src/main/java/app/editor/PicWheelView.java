/*
 * Shows a field as a label above a number wheel whose range, start value and optional entry labels
 * come from the field's info. currentValue remembers the last number taken from the field or
 * passed to updateValue. setNumbers prefers it over the start value in the info, which is why
 * setPICfield applies the value before the numbers. The wheel is given this view as its owner, and
 * getfieldValue reads the number back from the wheel itself.
 */
package app.editor;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatTextView;

import dk.belnolor.PICmobile.R;
import dk.belnolor.PICmobile.fields.common.PicFieldView;
import dk.belnolor.PICmobile.fields.common.PicWheel;

import app.dal.PicField;

import java.net.URLDecoder;

public class PicWheelView extends LinearLayout implements PicFieldView {
    private final TextView labelView;
    private final PicWheel wheelView;
    /**
     * -1 means no value yet, in which case setNumbers uses the start value from the info.
     */
    private int currentValue = -1;
    private PicField picField;

    public PicWheelView(Context context) {
        this(context, null);
    }

    public PicWheelView(Context context, AttributeSet attrs) {
        super(context, attrs);

        this.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        this.setOrientation(LinearLayout.VERTICAL);
        this.setPadding(0, 0, 0, 0);
        labelView = new AppCompatTextView(context, null, R.attr.TextView);
        wheelView = new PicWheel(context);
        // Gives the wheel a reference back to this view.
        wheelView.owner = this;

        addView(labelView);
        addView(wheelView);
    }

    public void updateValue(int value) {
        currentValue = value;
        // Writes the number into the bound field at once, so setPICfield must have run first.
        picField.setValue(String.valueOf(value));
    }

    @Override
    public void setPICfield(PicField field) {
        this.picField = field;
        setLabel(field.getLabel());
        setPICfieldValue(field.getValue());
        setNumbers(field.getInfo());
        this.setEnabled(field.getEnabled());
        wheelView.setEnabled(field.getEnabled());
    }

    @Override
    public PicField getPICfield() {
        return picField;
    }

    @Override
    public void setVisibility(int visibility) {
        super.setVisibility(visibility);
    }

    // label
    public void setLabel(String label) {
        try {
            label = URLDecoder.decode(label, "ISO-8859-1");
        } catch (Exception ignored) {
            Log.d("PICwheel", ignored.getMessage());
        }
        labelView.setText(label);
    }

    public void setNumbers(String value) {
        int min;
        int max;
        int curval;
        // Info "0#10#5" sets the range 0 to 10 starting at 5; "0#2#0#a;b;c" also passes a, b and c
        // as entry labels.
        String[] parts = value.split("#");
        try {
            min = Integer.parseInt(parts[0]);
            max = Integer.parseInt(parts[1]);
            // All numbers are parsed before the wheel is touched, so a missing or non-numeric part
            // leaves the wheel unchanged.
            curval = (currentValue == -1) ? Integer.parseInt(parts[2]) : currentValue;

            if (parts.length > 3) {
                String[] textIds = parts[3].split(";");
                wheelView.setRangeWithLabels(min, max, textIds);
            } else
                wheelView.setRange(min, max);
            wheelView.setCurrent(curval);
        } catch (Exception ignored) {
            return;
        }
    }

    @Override
    public void setPICfieldValue(String val) {
        int num = -1;
        try {
            num = Integer.parseInt(val);
        } catch (Exception ignored) {
        }

        // Negative or non-numeric values keep the previous currentValue.
        if (num > -1)
            currentValue = num;
    }

    @Override
    public void clearContent() {
    }

    public String getfieldValue() {
        return "" + wheelView.getCurrent();
    }
}
