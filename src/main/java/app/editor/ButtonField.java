/*
 * A full-width button that stands for a PicField: it shows the field's decoded label and, when
 * tapped, has the main activity send a request XML. The screen definition currently shown by
 * DrawerActivity builds that XML from the field, its event type and its event id. The button
 * carries no value, so getfieldValue returns an empty string, and setPICfieldValue and refresh do
 * nothing. setPICfield must run before the first tap because onClick reads the bound field.
 */
package app.editor;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.appcompat.widget.AppCompatButton;

import dk.belnolor.PICmobile.PICmobileActivity;
import dk.belnolor.PICmobile.PICmobileApp;

import dk.belnolor.PICmobile.fields.common.PicFieldView;

import app.dal.AppUtils;
import app.dal.DrawerActivity;
import app.dal.PicField;
import app.dal.PicScreenDef;

import java.net.URLDecoder;

public class ButtonField extends AppCompatButton implements PicFieldView, View.OnClickListener {
	private PicField field;
	
	public ButtonField(final Context context, AttributeSet attr, int defStyle) {
		super(context,attr,defStyle);
		
		// With no transformation method, the label is shown exactly as given and not changed by
		// the theme, for example to all caps.
		this.setTransformationMethod(null);
		this.setOnClickListener(this);
		
		// Sizes are given in dip and scaled to pixels: the button is 40 tall, with a margin of 2
		// above and below.
		final int pmVer = AppUtils.dipToScaledPx(2);
		final int hPix = AppUtils.dipToScaledPx(40);
		
		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, hPix);
		layoutParams.setMargins(0, pmVer, 0, pmVer);
		this.setLayoutParams(layoutParams);
	}

	@Override
	public PicField getPICfield() {
		return field;
	}

	@Override
	public void setPICfield(PicField field) {
		this.field=field;
		this.setLabel(field.getLabel());
		this.setEnabled(field.getEnabled());
	}

	public String getfieldValue()
	{
		return "";
	}

	@Override
	public void setPICfieldValue(String val)
	{
	}

	@Override
	public void setVisibility(int visibility) {
	    super.setVisibility(visibility);

	}

	public void setLabel(String label) {
		String labelClean;
		
		// Only one leading "#" is removed, so "#Save%20all" is shown as "Save all".
		if(label.startsWith("#")) {
			labelClean = label.substring(1);
		} else {
			labelClean = label;
		}
		
		try {
			// If decoding fails, for example on a broken % escape, the undecoded text is shown and
			// the error is only logged.
			labelClean = URLDecoder.decode(labelClean, "ISO-8859-1");
		} catch(Exception e) {
			Log.d("PICbutton", e.getMessage());
		}
		
		this.setText(labelClean);
	}

	@Override
	public void onClick(View v) {
		PICmobileActivity da=PICmobileApp.getMainActivity();
		PicScreenDef caller=DrawerActivity.currentInstance;
		da.sendRequest(caller.buildRequestXml(this.field,this.field.getEventType(),this.field.getEventId()));
	}


	@Override
	public void refresh() {
		;
	}
}
