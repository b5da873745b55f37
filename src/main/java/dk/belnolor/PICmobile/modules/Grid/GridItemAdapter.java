/*
 * Turns a list of GridItem objects into grid tiles, each inflated from grid_item with a
 * SquareImageView picture and a caption. Pictures are filled in asynchronously by the ImageLoader
 * passed in.
 */
package dk.belnolor.PICmobile.modules.Grid;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import dk.belnolor.PICmobile.R;

import app.menu.GridItem;

import java.util.ArrayList;

public class GridItemAdapter extends BaseAdapter {
	private int count;
	private LayoutInflater inflater;
	private ArrayList<GridItem> items;
	private ImageLoader imageLoader;
	
	public GridItemAdapter(Context context, ArrayList<GridItem> items, ImageLoader imageLoader) {
		this.inflater = LayoutInflater.from(context);
		this.items = items;
		this.imageLoader = imageLoader;
		
		// The size is captured once, so getCount does not see items added to or removed from the
		// list later.
		this.count = items.size();
	}
	
	@Override
	public int getCount() {
		return count;
	}

	@Override
	public Object getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = convertView;
		
		if(v == null) {
			// Inflates only when no recycled view is offered; loadImage resets a reused tile's
			// picture.
			v = inflater.inflate(R.layout.grid_item, parent, false);
		}
		
		SquareImageView picture = v.findViewById(R.id.grid_picture);
		TextView text = v.findViewById(R.id.grid_text);
		GridItem item = items.get(position);
		String imagePath = item.getImage();
		
		imageLoader.loadImage(imagePath, picture);
		text.setText(item.getText());
		
		return v;
	}
}
