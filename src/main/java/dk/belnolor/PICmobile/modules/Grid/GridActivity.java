/*
 * Shows a tappable grid of menu items that GridPageLoader builds from the string in selectedValue,
 * and hands the chosen item back to the caller as the action of the result Intent. onCreate sets
 * up the grid, parses the page and attaches the click listener. A tap on an item with a submenu
 * swaps the adapter in place, while a tap on a leaf sets RESULT_OK and finishes. The Back toolbar
 * button, the back press and an unparsable page all go through finishWithCancel.
 */
package dk.belnolor.PICmobile.modules.Grid;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;

import dk.belnolor.PICmobile.R;

import app.dal.AppUtils;
import app.dal.DrawerActivity;

import app.menu.GridItem;
import app.menu.GridPage;
import app.menu.GridPageLoader;

@SuppressWarnings("deprecation")
public class GridActivity extends DrawerActivity {

	/**
	 * Static so a caller can set the menu XML before starting the activity; onCreate reads it, and
	 * every exit path resets it to empty.
	 */
	public static String selectedValue = "";
	
	private GridView gridView;
	private ImageLoader imageLoader;
	
	/**
	 * The result Intent carries the action "PICGridActivity.Cancel" along with RESULT_CANCELED.
	 */
	private void finishWithCancel() {
		setResult(RESULT_CANCELED, new Intent("PICGridActivity.Cancel"));
		finish();
		GridActivity.selectedValue = "";
	}
	
	/**
	 * Builds a fresh adapter for each page and keeps no history of earlier pages, so back from a
	 * submenu cancels the whole grid rather than returning to its parent page.
	 */
	private void showPage(GridPage page, ImageLoader imageLoader) {
		setTitle(page.getTitle());
		GridItemAdapter gridItemAdapter = new GridItemAdapter(getApplicationContext(), page.getItems(), imageLoader);
		gridView.setAdapter(gridItemAdapter);
	}
	
	@Override
	protected boolean consumeBackPress() {
		finishWithCancel();
		return true;
	}

	@Override
	protected boolean onBottomMenuItem(MenuItem item) {
		int id = item.getItemId();
		
		// 1000 is the id that setupMenu gives the Back item.
		if(id == 1000)
			finishWithCancel();
		
		return true;
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		int columns;
		
		// Same rule as in onCreate, 6 columns in landscape and 3 otherwise, so the two must be
		// changed together.
		if(app.getOrientation() == Configuration.ORIENTATION_LANDSCAPE)
			columns = 6;
		else
			columns = 3;
		
		gridView.setNumColumns(columns);
	}
	
	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		hideContentViews();
		
		gridView = findViewById(R.id.content_grid);
		
		if(gridView != null) {
			gridView.setVisibility(View.VISIBLE);
			gridView.setGravity(Gravity.CENTER);
			gridView.setHorizontalSpacing(0);
			gridView.setVerticalSpacing(AppUtils.dipToScaledPx(15));
			gridView.setStretchMode(GridView.STRETCH_COLUMN_WIDTH);
			gridView.setBackgroundColor(AppUtils.getColorCompat(R.color.picbackground));
			
			int columns;
			if(app.getOrientation() == Configuration.ORIENTATION_LANDSCAPE)
				columns = 6;
			else
				columns = 3;
			
			gridView.setNumColumns(columns);
		
			// A third of the screen width is both the target bitmap size for every tile and, at 10
			// percent, the grid's top padding; for example 1080 px gives 360 px tiles and 36 px of
			// padding.
			int width = getWindowManager().getDefaultDisplay().getWidth()/3;
			imageLoader = new ImageLoader(getApplicationContext(), "/images/mobile/compressed/", width, width);
			String selected = GridActivity.selectedValue;
			
			gridView.setPadding(0, (int)(width*0.1) /* margin */, 0, 0);
			
			GridPage page = GridPageLoader.parse(getApplicationContext(), selected);
			// A reply the loader cannot read ends the grid as its back does.
			if (page == null) {
				finishWithCancel();
				return;
			}
			showPage(page, imageLoader);
		
			gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					// Items are fetched from the adapter by position, because the adapter's
					// getItemId returns 0 for every item.
					GridItem item = (GridItem) parent.getAdapter().getItem(position);
					if(item.getSubMenu() != null) {
						showPage(item.getSubMenu(), imageLoader);
					} else {
						// A leaf item returns its id as the Intent action.
						setResult(RESULT_OK, new Intent(item.getId()));
						GridActivity.selectedValue = "";
						finish();
					}
				}
			});
		}
		
		// Runs even when the layout has no content_grid, so the loading state and the toolbar are
		// still set.
		setLoading(false);
		setupMenu();
	}
	
	protected void setupMenu() {
		Menu m = bottomToolbar.getMenu();
        
		m.clear();
		
		m.add(0, 1000, 0, "Back");
        
		MenuItem back = m.findItem(1000);
		back.setIcon(R.drawable.ic_arrow_back_white_36dp);
        back.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
	}
}
