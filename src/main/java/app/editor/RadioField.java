/*
 * Shows a label above a group of radio buttons bound to a PicField. The info string lists the
 * options as label;value pairs joined by '#', and each button keeps its value as a tag under
 * R.id.picvalue. setPICfield builds the options, checks the one matching the field's value, then
 * installs a listener that writes the checked button's value back into the PicField on every
 * change.
 */
package app.editor;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatRadioButton;
import androidx.appcompat.widget.AppCompatTextView;

import dk.belnolor.PICmobile.R;
import dk.belnolor.PICmobile.fields.common.PicFieldView;

import app.dal.AppUtils;
import app.dal.PicField;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.StringTokenizer;

public class RadioField extends LinearLayout implements PicFieldView {
	private final TextView labelView;
	private final RadioGroup radioGroup;
	private ArrayList<RadioButton> radioButtons = new ArrayList<>();
	private PicField picField;

	public RadioField(Context context) {
		this(context, null);
	}

	public RadioField(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.setOrientation(LinearLayout.VERTICAL);

		labelView = new AppCompatTextView(context, null, R.attr.TextView);
		radioGroup = new RadioGroup(context);

		this.addView(labelView);
		this.addView(radioGroup);
	}

	@Override
	public void reset() {
	}

	public void loadOptions(String vals) {
		// The list and the buttons of an earlier call are cleared, so a field bound again shows
		// its own options once.
		radioButtons.clear();
		radioGroup.removeAllViews();
		// StringTokenizer skips empty tokens, so Yes;1##No;0 gives two buttons, Yes with value 1
		// and No with value 0; parts past the second are ignored.
		StringTokenizer st = new StringTokenizer(vals, "#");
		while (st.hasMoreTokens()) {
			String tok = st.nextToken();
			String[] parts = tok.split(";");
			if (parts[0] == null)
				continue;
			// A token with no ';' is an option with an empty value.
			if (parts.length < 2)
				parts = new String[] {parts[0], ""};
			RadioButton rb = new AppCompatRadioButton(this.getContext());
			String label = parts[0];
			try {
				// '+' turns into a space and percent escapes are read as ISO-8859-1; text that
				// fails to decode is shown as given.
				label = URLDecoder.decode(label, "ISO-8859-1");
			} catch (Exception e) {
				Log.d("PICradiobox", e.getMessage());
			}
			rb.setText(label);
			rb.setTag(R.id.picvalue, parts[1]);
			rb.setTextColor(AppUtils.getColorCompat(R.color.pictextcolor));
			radioButtons.add(rb);
			radioGroup.addView(rb);
		}

	}

	@Override
	public PicField getPICfield() {
		return picField;
	}

	public String getfieldValue() {

		// Returns the first checked button's value, or an empty string when none is checked.
		for (int i = 0; i < radioButtons.size(); i++) {
			if (radioButtons.get(i).isChecked()) {
				String val = (String) radioButtons.get(i).getTag(R.id.picvalue);
				if (val != null) {
					return val;
				}
			}
		}
		return "";
	}

	public void setLabel(String l) {
		// A null or empty label hides the text view so it takes no space.
		if (l == null || l.length() < 1) {
			labelView.setVisibility(View.GONE);
		} else {
			labelView.setVisibility(View.VISIBLE);
			try {
				l = URLDecoder.decode(l, "ISO-8859-1");
			} catch (Exception e) {
				Log.d("PICradiobox", e.getMessage());
			}
			labelView.setText(l);
		}
	}

	@Override
	public void setPICfield(PicField picField) {
		this.picField = picField;
		// The listener of a field bound before would take this field's choice as its value.
		radioGroup.setOnCheckedChangeListener(null);
		setLabel(picField.getLabel());
		loadOptions(picField.getInfo());
		// Checking happens while no listener is set, so binding does not write the value back into
		// the PicField.
		setPICfieldValue(picField.getValue());
		radioGroup.setOnCheckedChangeListener((g, id) -> picField.setValue(getfieldValue()));
	}

	@Override
	public void setPICfieldValue(String value) {
		// Matches values ignoring case and unchecks the rest; when nothing matches, all buttons
		// end unchecked.
		for (int i = 0; i < radioButtons.size(); i++) {
			if (((String) radioButtons.get(i).getTag(R.id.picvalue))
					.equalsIgnoreCase(value)) {
				radioButtons.get(i).setChecked(true);
			} else {
				radioButtons.get(i).setChecked(false);
			}
		}
	}

	@Override
	public void setVisibility(int visibility) {
		super.setVisibility(visibility);
	}

	@Override
	public String toString() {
		return "PICradiobox [picfield=" + picField + ", radiobuttons="
				+ radioButtons + ", radiogroup=" + radioGroup
				+ ", radiolabelText=" + labelView + "]";
	}

}
