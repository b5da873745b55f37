/*
 * Shows a field as a label above an on/off switch. setPICfield decodes the label, maps the field's
 * value onto the switch state and applies the field's enabled flag, and getfieldValue maps the
 * state back to "y" or "n".
 */
package app.editor;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.appcompat.widget.SwitchCompat;

import dk.belnolor.PICmobile.R;
import dk.belnolor.PICmobile.fields.common.PicFieldView;

import app.dal.AppUtils;
import app.dal.PicField;

import java.net.URLDecoder;

@SuppressLint("NewApi")
public class PicSwitchView extends LinearLayout implements PicFieldView {

    public final SwitchCompat switchView;
    private final TextView labelView;
    private PicField picField;

    public PicSwitchView(Context context) {
        this(context, null);
    }

    public PicSwitchView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // One scaled dip above and below separates consecutive field views.
        int margin = AppUtils.dipToScaledPx(1);
        final LayoutParams layoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        layoutParams.topMargin = margin;
        layoutParams.bottomMargin = margin;
        this.setOrientation(LinearLayout.VERTICAL);
        this.setLayoutParams(layoutParams);

        labelView = new AppCompatTextView(context, null, R.attr.TextView);
        labelView.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        switchView = new SwitchCompat(context);
        switchView.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        switchView.setChecked(false);

        addView(labelView);
        addView(switchView);
    }

    @Override
    public PicField getPICfield() {
        return picField;
    }

    @Override
    public void setPICfield(PicField field) {
        picField = field;
        setLabel(field.getLabel());
        setPICfieldValue(field.getValue());
        switchView.setEnabled(field.getEnabled());
    }

    @Override
    public void setVisibility(int visibility) {
        super.setVisibility(visibility);
    }

    // label
    public void setLabel(String label) {
        try {
            // URL-decoding as ISO-8859-1 also turns "+" into spaces; if it fails, the raw label is
            // shown and the error is logged.
            label = URLDecoder.decode(label, "ISO-8859-1");
        } catch (Exception ignored) {
            Log.d("PICmobile.PICswitch", ignored.getMessage());
        }
        labelView.setText(label);
    }


    @Override
    public void setPICfieldValue(String val) {
        // Only "y" and "yes", in any case, switch it on; every other value, including "n" and an
        // empty string, switches it off.
        if (val.equalsIgnoreCase("y") || val.equalsIgnoreCase("yes"))
            switchView.setChecked(true);
        else
            switchView.setChecked(false);

    }

    @Override
    public void clearContent() {
    }

    public String getfieldValue() {
        // Always "y" or "n", so a field value of "YES" reads back as "y".
        if (switchView.isChecked())
            return "y";
        else
            return "n";
    }
}
