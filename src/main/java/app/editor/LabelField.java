/*
 * Shows read-only text bound to a PicField, styled from its info string of size#justification#text
 * colour#background. The size is multiplied by 1.5 or 2 when the app's font size setting is medium
 * or large. setLabel decodes the label, renders it from HTML and reapplies the stored size.
 */
package app.editor;

import android.content.Context;
import android.graphics.Color;
import android.text.Spanned;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.ViewGroup;

import androidx.appcompat.widget.AppCompatTextView;

import dk.belnolor.PICmobile.PICmobileApp;
import dk.belnolor.PICmobile.R;
import dk.belnolor.PICmobile.fields.common.PicFieldView;

import app.dal.AppUtils;
import app.dal.PicField;

import java.net.URLDecoder;

public class LabelField extends AppCompatTextView implements PicFieldView {

	private PicField picField;
	/**
	 * Size passed to setTextSize in sp; 15 stays when the info size fails to parse.
	 */
	private float textSize = 15;
	private String textColor;
	private String justification;

	public LabelField(Context context) {
		this(context, null, R.attr.TextView);
	}

	public LabelField(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.setLayoutParams(new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));
		this.setSingleLine(false);
	}

	@Override
	public void reset() {
	}

	@Override
	public PicField getPICfield() {
		return picField;
	}

	/**
	 * Returns the stored size, not the pixel size TextView would report.
	 */
	@Override
	public float getTextSize() {
		return textSize;
	}

	public String getTextcolor() {
		return textColor;
	}

	public String getTextjustification() {
		return justification;
	}

	public String getfieldValue() {
		return "";
	}

	public void setLabel(String l) {
		try {
			l = URLDecoder.decode(l, "ISO-8859-1");
		} catch (Exception e) {
			Log.d("PIClabel", e.getMessage());
		}

		Spanned f = AppUtils.fromHtml(l);
		this.setText(f);
		this.setTextSize(textSize);
	}

	@Override
	public void setPICfield(PicField picField) {
		this.picField = picField;
		this.setClickable(false);
		this.setFocusable(false);
		String info = picField.getInfo();
		String[] infoElms = info.split("#");

		// A non-numeric size is ignored silently, keeping the previous textSize and skipping the
		// font scaling.
		if (infoElms.length > 0) {
			try {
				textSize = Float.parseFloat(infoElms[0]);
				if (PICmobileApp.instance.getConfig().fontSize.equalsIgnoreCase("medium")) {
					// For example 12 becomes 18 at medium and 24 at large.
					textSize = textSize * 1.5f;
				} else if (PICmobileApp.instance.getConfig().fontSize.equalsIgnoreCase("large")) {
					textSize = textSize * 2f;
				}
				setTextSize(textSize);
			} catch (Exception e) {
			}
		}

		// An empty slot moves the next element into that role: 12#C##00FF00 splits as 12, C,
		// empty, 00FF00, so at index 2 the loop jumps to 00FF00, uses it as text colour and sets
		// no background. String.split drops trailing empty strings, so an empty slot is always
		// followed by an element.
		for (int i = 1; i < infoElms.length; i++) {
			switch (i) {
			case 1:
				setTextjustification(infoElms[i]);
				break;
			case 2:
				if (infoElms[i].isEmpty())
					i++;
				setTextcolor(infoElms[i]);
				break;
			case 3:
			// Both indexes 3 and 4 set the background, so with five elements the later one wins.
			case 4:
				if (infoElms[i].isEmpty())
					i++;
				if (i < infoElms.length) {
					String color = infoElms[i];
					if (!color.isEmpty()) {
						if (!color.startsWith("#")) {
							color = "#" + color;
						}
						try {
							setBackgroundColor(Color.parseColor(color));
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
				break;
			}
		}
		setLabel(picField.getLabel());
	}

	@Override
	public void setPICfieldValue(String value) {

	}

	public void setTextcolor(String textcolor) {
		// A missing '#' is added; a colour that Color.parseColor rejects leaves the text colour
		// unchanged but is still stored in textColor.
		if (!textcolor.startsWith("#")) {
			textcolor="#" +textcolor;
		}
		try {
			int color = Color.parseColor(textcolor);
			this.setTextColor(color);
		} catch (Exception ex) {
		}
		this.textColor = textcolor;
	}

	public void setTextjustification(String textjustification) {
		this.justification = textjustification;
		int grav;
		// Matching is case-insensitive, and any value other than R or C aligns like L.
		if (textjustification.equalsIgnoreCase("R")) {
			grav = Gravity.END | Gravity.CENTER;
		} else if (textjustification.equalsIgnoreCase("L")) {
			grav = Gravity.START | Gravity.CENTER;
		} else if (textjustification.equalsIgnoreCase("C")) {
			grav = Gravity.CENTER;
		} else {
			grav = Gravity.START | Gravity.CENTER;
		}
		this.setGravity(grav);
	}

	@Override
	public void setVisibility(int visibility) {
		super.setVisibility(visibility);
	}

	@Override
	public String toString() {
		return "PIClabel [picfield=" + picField + ", textSize="
				+ textSize + ", textcolor=" + textColor
				+ ", textjustification=" + justification + "]";
	}

}
