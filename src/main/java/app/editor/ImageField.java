/*
 * Shows a row with an image and a button-styled label bound to a PicField. setPICfield chooses the
 * image from the info string, first as a drawable resource name and otherwise through FileCache,
 * and hides the image when info is empty. setLabel then splits the width: with text the image
 * wraps its content and the label takes the rest, without text the image fills the row. A click
 * sends a request built from the field's event type and id.
 */
package app.editor;

import android.content.Context;
import android.text.Spanned;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatImageView;

import dk.belnolor.PICmobile.PICmobileApp;
import dk.belnolor.PICmobile.R;
import dk.belnolor.PICmobile.fields.common.PicFieldView;

import app.dal.AppUtils;
import app.dal.DrawerActivity;
import app.dal.FileCache;
import app.dal.PicField;

import java.net.URLDecoder;

public class ImageField extends LinearLayout implements PicFieldView,
		View.OnClickListener {
	private ImageView imageView;
	private Button labelView;
	private Context context;
	private PicField picField;
	private final int paddingBottom = AppUtils.dipToScaledPx(1);
	private final int paddingImage = AppUtils.dipToScaledPx(6);

	public ImageField(Context context) {
		this(context, null);
	}

	public ImageField(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.setOrientation(LinearLayout.HORIZONTAL);
		this.setPadding(0, paddingBottom, 0, paddingBottom);
		LayoutParams llp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		this.setLayoutParams(llp);

		this.context = context;

		buildImage();
		buildLabel();
	}

	/**
	 * Added first, so the image sits left of the label in the horizontal row.
	 */
	private void buildImage() {
		imageView = new AppCompatImageView(context);
		imageView.setPadding(paddingImage, paddingImage, paddingImage, paddingImage);
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		params.gravity = Gravity.CENTER_HORIZONTAL;
		imageView.setLayoutParams(params);
		imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
		this.addView(imageView);

	}

	private void buildLabel() {
		labelView = new AppCompatButton(context, null, R.attr.ButtonMenu);
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT);
		params.weight = 1.0f;

		labelView.setLayoutParams(params);
		this.addView(labelView);
	}

	@Override
	public void reset() {
		// Drops the old views, with their content and click listener, and builds empty ones;
		// setPICfield has to run again to fill them.
		this.removeAllViews();
		buildImage();
		buildLabel();
		imageView.setVisibility(View.VISIBLE);
		labelView.setVisibility(View.VISIBLE);
	}

	@Override
	public PicField getPICfield() {
		return picField;
	}

	public String getfieldValue() {
		return labelView.getText().toString();
	}

	@Override
	public void onClick(View v) {
		// The listener is attached when an event id is set, but a request is only sent when the
		// event type is also non-empty.
		if (picField.getEventType() != null
				&& picField.getEventType().length() > 0)
			PICmobileApp.getMainActivity().sendRequest(
					DrawerActivity.currentInstance.buildRequestXml(picField,
							picField.getEventType(), picField.getEventId()));
	}

	public void setImageResource(Integer resource) {
		if (resource != null)
			imageView.setImageResource(resource);
	}

	public void setLabel(String s) {
		if (s != null && s.length() > 0) {
			labelView.setVisibility(View.VISIBLE);
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
					LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
			params.weight = 0.0f;
			// Zero weight with wrapped width lets the label, weight 1 and width 0, take all
			// remaining space.
			imageView.setLayoutParams(params);
			// Decoding runs only once a field with an id is bound; '+' becomes a space, percent
			// escapes are read as ISO-8859-1, and text that fails to decode is shown as given.
			if (picField != null) {
				if (picField.getId() != null) {
					try {
						s = URLDecoder.decode(s, "ISO-8859-1");

					} catch (Exception e) {
						Log.d("PICimage", e.getMessage());
					}
				}
			}


			// Newlines are turned into br tags before the text is converted from HTML.
			s = s.replace("\n", "<br/>");
			Spanned f = AppUtils.fromHtml(s);
			labelView.setText(f);
		} else {
			labelView.setVisibility(View.GONE);
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
					LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
			params.weight = 1.0f;
			imageView.setLayoutParams(params);
		}
	}

	@Override
	public void setPICfield(PicField picfield) {
		this.picField = picfield;
		String imagesrc = picField.getInfo();
		if (imagesrc != null && imagesrc.length() > 0) {
			// The name is lowercased to match resource names; getIdentifier returns 0 when no
			// drawable has it, which sends the lookup to the file cache.
			Integer image = PICmobileApp.instance.getResources().getIdentifier(
					imagesrc.toLowerCase(), "drawable",
					PICmobileApp.instance.getPackageName());
			if (image != 0) {
				setImageResource(image);
			}else{
				FileCache fc = new FileCache("imagecache");
				fc.loadImage(imagesrc, imageView);
			}
		}else{
			imageView.setPadding(0, 0, 0, 0);
			imageView.setVisibility(View.GONE);
						
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
					LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
			params.weight = 1.0f;
			labelView.setLayoutParams(params);
		}
		if (picfield.getEventId() != null
				&& picfield.getEventId().length() > 0) {
			this.setOnClickListener(this);
			labelView.setOnClickListener(this);
		}
		this.setEnabled(picfield.getEnabled());
		// Runs last, after picField is assigned, so setLabel can decode the text and set the final
		// widths.
		setLabel(picfield.getLabel());
	}

	@Override
	public void setPICfieldValue(String value) {
	}

	@Override
	public void setVisibility(int visibility) {
		super.setVisibility(visibility);
	}

	@Override
	public String toString() {
		return "PICimage [imagefield=" + imageView + ", labelText="
				+ labelView + ", picfield=" + picField + "]";
	}

}
