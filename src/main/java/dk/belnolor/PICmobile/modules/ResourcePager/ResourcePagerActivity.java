/*
 * Shows the resource schedule passed in the "xml" extra as a swipeable series of week pages.
 * onCreate parses the XML with ResourceXmlParser and rejects missing data or an end before the
 * start. It then attaches a ResourcePagerAdapter and, when the data asks to start today, jumps to
 * the current week. The Back toolbar item cancels, and returnResult finishes with RESULT_OK and
 * the given string as the Intent action. The XML is saved in the instance state under the same
 * key.
 */
package dk.belnolor.PICmobile.modules.ResourcePager;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import androidx.viewpager.widget.ViewPager;

import dk.belnolor.PICmobile.R;

import app.dal.AppUtils;
import app.dal.DrawerActivity;

import java.util.Calendar;

public class ResourcePagerActivity extends DrawerActivity {
	String xmlData = null;
	ResourceXmlParser resourceData;
	ViewPager pager;

	@Override
	protected boolean consumeBackPress() {
		// Returns false, whereas the grid activity finishes itself here and returns true.
		return false;
	}

	@Override
	protected boolean onBottomMenuItem(MenuItem item) {
		int id = item.getItemId();
		
		// Only the Back item, id 100 from setupMenu, acts; every other id is consumed with no
		// effect.
		if(id != 100) {
			return true;
		} else {
			setResult(RESULT_CANCELED);
			
			if(!isFinishing()) {
				finish();
			}
			
			return true;
		}
	}
	
	@Override
	public void finish() {
		// Clears the pager's views and the parsed resources that the adapter shares before
		// finishing.
		if(pager != null) {
			pager.removeAllViews();
		}
		if(resourceData != null) {
			resourceData.resources.clear();
		}
		super.finish();
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		hideContentViews();
		
		Intent intent = getIntent();
		
		if(xmlData == null) {
			xmlData = intent.getStringExtra("xml");
		}
		
		// Any exception from parsing leaves resourceData null, which the check below turns into a
		// toast and a cancel.
		try {
			resourceData = ResourceXmlParser.parse(xmlData);
		} catch(Exception e) {}
		
		if(resourceData == null || resourceData.end.before(resourceData.start)) {
			AppUtils.showToast(this, "Invalid xml or date range", Toast.LENGTH_SHORT);
			setResult(RESULT_CANCELED);
			finish();
			return;
		}
		
		pager = findViewById(R.id.content_pager);
		
		if(pager != null) {
			pager.setVisibility(View.VISIBLE);
			pager.setAdapter(new ResourcePagerAdapter(getSupportFragmentManager(), resourceData));
			pager.getAdapter().notifyDataSetChanged();
			pager.setOffscreenPageLimit(0);

			if(resourceData.startToday) {
				// Posted so that it runs after onCreate, once the pager has its adapter.
				pager.post(new Runnable() {
					@Override
					public void run() {
						Calendar today = Calendar.getInstance();
						
						if(today.before(resourceData.end)) {
							Calendar start = (Calendar)resourceData.start.clone();
							start.set(Calendar.HOUR_OF_DAY, 0);
							start.clear(Calendar.MINUTE);
							start.clear(Calendar.SECOND);
							start.clear(Calendar.MILLISECOND);
							// Moves to the Monday of the start week, because the parser gave start
							// a Monday-first week; getCount and getItem use the same base.
							start.set(Calendar.DAY_OF_WEEK, Calendar.MONDAY);
							
							// Counts whole weeks from that Monday to now, so 10 days gives page 1.
							// A today before the start gives 0 or less, which ViewPager clamps to
							// the first page.
							int position = (int)Math.ceil((today.getTimeInMillis() - start.getTimeInMillis()) / (1000L * 60 * 60 * 24 * 7));
							pager.setCurrentItem(position, false);
						}
					}
				});
			}
		}
		
		setupMenu();
		
		setLoading(false);
		setSubtitle("");
		setTitle("Resource Viewer");
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		xmlData = savedInstanceState.getString("xml");
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		outState.putString("xml", xmlData);
		super.onSaveInstanceState(outState);
	}
	
	protected void setupMenu() {
		Menu m = bottomToolbar.getMenu();
		
		String menuBack = "Back";
		m.clear();
		int menuBackId = 100;
		
		m.add(0, menuBackId, 0, menuBack);
		
		MenuItem back = m.findItem(menuBackId);
		back.setIcon(R.drawable.ic_arrow_back_white_36dp);
		back.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
	}
	
	/**
	 * The isFinishing check keeps a second call from running finish again.
	 */
	protected void returnResult(String data) {
		setResult(RESULT_OK, new Intent(data));
		
		if(!isFinishing()) {
			finish();
		}
	}
}
