/*
 * An image view that always reports a square size, with both sides set to 80 percent of the width
 * the parent measured; for example, a measured width of 200 gives a 160 by 160 view.
 */
package dk.belnolor.PICmobile.modules.Grid;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

public class SquareImageView extends AppCompatImageView {
	public SquareImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		int width = getMeasuredWidth();
		int height = (int)(width*0.8);
		
		setMeasuredDimension(height, height);
	}
}
