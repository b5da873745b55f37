/*
 * Pages the parsed schedule one week per page, from the week holding the start date to the week
 * holding the end date. Each page is a WeekFragment for its Monday, titled with that week's
 * number.
 */
package dk.belnolor.PICmobile.modules.ResourcePager;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import java.util.Calendar;

public class ResourcePagerAdapter extends FragmentStatePagerAdapter {
	ResourceXmlParser data;
	
	public ResourcePagerAdapter(FragmentManager fm, ResourceXmlParser data) {
		super(fm);
		this.data = data;
	}

	@Override
	public int getCount() {
		Calendar start = (Calendar)data.start.clone();
		start.set(Calendar.HOUR_OF_DAY, 0);
		start.clear(Calendar.MINUTE);
		start.clear(Calendar.SECOND);
		start.clear(Calendar.MILLISECOND);
		start.set(Calendar.DAY_OF_WEEK, Calendar.MONDAY);
		
		Calendar end = (Calendar)data.end.clone();
		end.set(Calendar.HOUR_OF_DAY, 23);
		end.clear(Calendar.MINUTE);
		end.clear(Calendar.SECOND);
		end.clear(Calendar.MILLISECOND);
		
		/* Add one because the integer division rounds down */
		return (int)(Math.ceil((end.getTimeInMillis() - start.getTimeInMillis()) / (1000L * 60 * 60 * 24 * 7))) + 1;
	}
	
	@Override
	public int getItemPosition(Object object) {
		// no fixed position, so pages are always recreated
		return POSITION_NONE;
	}

	@Override
	public CharSequence getPageTitle(int position) {
		Calendar start = (Calendar)data.start.clone();
		start.set(Calendar.HOUR_OF_DAY, 0);
		start.clear(Calendar.MINUTE);
		start.clear(Calendar.SECOND);
		start.clear(Calendar.MILLISECOND);
		
		// Not moved to Monday, but adding whole weeks keeps the day inside the same Monday-first
		// week as getItem's page, so the number matches.
		start.add(Calendar.WEEK_OF_YEAR, position);
		
		return "Week " + start.get(Calendar.WEEK_OF_YEAR);
	}

	@Override
	public Fragment getItem(int position) {
		Calendar start = (Calendar)data.start.clone();
		start.set(Calendar.HOUR_OF_DAY, 0);
		start.clear(Calendar.MINUTE);
		start.clear(Calendar.SECOND);
		start.clear(Calendar.MILLISECOND);
		start.set(Calendar.DAY_OF_WEEK, Calendar.MONDAY);
		// Page 0 is the Monday of the start week, and each later page adds one week.
		start.add(Calendar.WEEK_OF_YEAR, position);
		
		return WeekFragment.newInstance(start, data);
	}

}
