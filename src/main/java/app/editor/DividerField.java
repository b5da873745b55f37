/*
 * A padded horizontal strip with a single label that heads a group of fields. The label text may
 * carry a background colour before a comma, and the field's event type can start a pulsing
 * background. setPICfield first clears any earlier pulse, then applies the label, then picks a
 * target colour from "alarm", "warning" or "flash#<hex>". A repeating ValueAnimator fades the
 * background between its current colour and that target. The window attach and detach callbacks
 * stop and restart the same animator. The strip holds no value.
 */
package app.editor;

import android.animation.ArgbEvaluator;
import android.animation.ValueAnimator;
import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatTextView;

import dk.belnolor.PICmobile.R;
import dk.belnolor.PICmobile.fields.common.PicFieldView;

import app.dal.AppUtils;
import app.dal.PicField;

import java.net.URLDecoder;

public class DividerField extends LinearLayout implements PicFieldView
{
	private PicField field;
	private final TextView labelView;
	/**
	 * This animator drives the pulse. It is null when the bound field has no pulsing event type.
	 */
	private ValueAnimator colorAnim;
	
	public DividerField(final Context context) {
		this(context, null);
	}
	
	public DividerField(final Context context,
			final AttributeSet attrs) {
		super(context,attrs);
		
		this.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

		this.labelView=new AppCompatTextView(context, null, R.attr.TextView);
		labelView.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, 1.0f));
		labelView.setGravity(Gravity.CENTER_VERTICAL);
		
		final int pm = AppUtils.dipToScaledPx(6);
		
		this.setPadding(pm,pm,pm,pm);

		this.addView(labelView);
	}
	
	@Override
	public PicField getPICfield() {
		return this.field;
	}
	
	public String getfieldValue()
	{
	    return "";
	}
	
	@Override
	public void setPICfield(PicField field) {
		this.field=field;
		// A view bound again stops the pulse of its earlier field and drops the colour it left.
		if (colorAnim != null) {
			colorAnim.cancel();
			colorAnim = null;
			setBackground(null);
		}
		
		setLabel(field.getLabel());
		
		if(field.getEventType().equalsIgnoreCase("alarm")) {
			setAnimationWithColor("#FF0000");
		} else if(field.getEventType().equalsIgnoreCase("warning")) {
			setAnimationWithColor("#FF7F00");
		} else if (field.getEventType().toLowerCase().startsWith("flash#")) {
		    // "flash#00FF00" splits into "flash" and "00FF00", which gives "#00FF00". The prefix
		    // is matched without regard to case, but the colour part is used as written.
		    String[] flashcolor=field.getEventType().split("#");
			setAnimationWithColor("#"+flashcolor[1]);
		}
	}

	@Override
	public void setPICfieldValue(String val)
	{
	}
	
	private void setAnimationWithColor(String color) {
		int begin;
		// The pulse starts from the background set by setLabel's colour prefix, which runs first
		// in setPICfield. With no background it starts from a fixed light colour.
		ColorDrawable backgroundColor = (ColorDrawable) this.getBackground();
		
		if(backgroundColor == null) {
			begin = Color.parseColor("#FFFFE7");
		} else {
			begin = backgroundColor.getColor();
		}

		colorAnim = ValueAnimator.ofObject(new ArgbEvaluator(), begin, Color.parseColor(color));
		colorAnim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

			@TargetApi(Build.VERSION_CODES.HONEYCOMB)
			@Override
			public void onAnimationUpdate(ValueAnimator animator) {
				// Each frame writes the blended colour as the background, so the colour left by
				// the last frame stays until it is cleared.
				int c = (Integer) animator.getAnimatedValue();
				DividerField.this.setBackgroundColor(c);
			}
		});
		// The animator runs 2 seconds each way and reverses until the view leaves the window or
		// is bound again.
		colorAnim.setDuration(2000);
		colorAnim.setRepeatCount(ValueAnimator.INFINITE);
		colorAnim.setRepeatMode(ValueAnimator.REVERSE);
		colorAnim.start();
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		// A pulse stopped when the view left the window starts again when it comes back.
		if (colorAnim != null && !colorAnim.isStarted()) {
			colorAnim.start();
		}
	}

	@Override
	protected void onDetachedFromWindow() {
		if (colorAnim != null) {
			colorAnim.cancel();
		}
		super.onDetachedFromWindow();
	}

	public void setLabel(String label) 	{
		// "336699,Section%20A" sets the background to #336699, uses a contrasting text colour and
		// shows "Section A". Only the first two comma parts are used, so "a,b,c" shows "b". A
		// label without a comma is used whole and changes no colours.
		String[] labelColor=label.split(",");
		String labelClean=label;
		
		int foreground=0;
		
		if(labelColor.length>1) {
			String color = labelColor[0];
			
			if(!color.startsWith("#")) {
				color="#"+color;
			}

			try {
			    int back=Color.parseColor(color);
			    this.setBackgroundColor(back);
				foreground= AppUtils.contrastingTextColor(back);

			} catch (Exception e) {
				e.printStackTrace();
			}
			
			labelClean=labelColor[1];
		}

		try {
			labelClean=URLDecoder.decode(labelClean, "ISO-8859-1");
		} catch(Exception e) {
			Log.d("PICdivider", e.getMessage());
		}

		// Zero means "no colour chosen", so the text keeps its theme colour when there is no valid
		// colour prefix.
		if(foreground!=0)
		{
			labelView.setTextColor(foreground);
		}
		
		this.labelView.setText(labelClean);
	}

	@Override
	public void refresh() {
		;
	}
}
