package dk.belnolor.PICmobile.modules.ResourcePager;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import app.dal.AppUtils;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

/**
 * One page of the resource pager: the week from monday 00:00 to the next monday, with every
 * resource (name on its colour) and the blocks that overlap the week. A tap on a clickable or
 * editable resource or block returns it to the server through ResourcePagerActivity.returnResult.
 */
public class WeekFragment extends Fragment {
	/**
	 * Same format as the rp XML dates; used for the returned data.
	 */
	private static final String DATE_FORMAT = "yyyy-MM-dd'T'HH:mm";
	private ResourceXmlParser data;
	
	public static WeekFragment newInstance(Calendar monday, ResourceXmlParser data) {
		WeekFragment fragment = new WeekFragment();
		Bundle args = new Bundle();
		args.putLong("monday", monday.getTimeInMillis());
		fragment.setArguments(args);
		fragment.data = data;
		return fragment;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// A page restored by the pager has no parser of its own, so it takes the activity's.
		if(data == null)
			data = ((ResourcePagerActivity) requireActivity()).resourceData;
		Calendar monday = Calendar.getInstance();
		monday.setTimeInMillis(requireArguments().getLong("monday"));
		Calendar nextMonday = (Calendar) monday.clone();
		nextMonday.add(Calendar.WEEK_OF_YEAR, 1);
		
		SimpleDateFormat format = new SimpleDateFormat(DATE_FORMAT, Locale.ENGLISH);
		SimpleDateFormat shown = new SimpleDateFormat("EEE dd/MM HH:mm", Locale.getDefault());
		int pad = AppUtils.dipToScaledPx(8);
		LinearLayout list = new LinearLayout(inflater.getContext());
		list.setOrientation(LinearLayout.VERTICAL);
		
		for(final Resource resource : data.resources) {
			final boolean resourceTap = data.editable || resource.editable || resource.clickable;
			TextView name = new TextView(inflater.getContext());
			name.setText(resource.name);
			name.setPadding(pad, pad, pad, pad);
			try {
				if(resource.color != null)
					name.setBackgroundColor(Color.parseColor(resource.color));
			} catch(IllegalArgumentException e) {
				// an unknown colour leaves the row uncoloured
			}
			if(resourceTap) {
				name.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						((ResourcePagerActivity) requireActivity()).returnResult(resource.name);
					}
				});
			}
			list.addView(name);
			
			for(final Resource.Block block : resource.blocks) {
				// Only blocks that overlap this week are shown.
				if(block.start == null || block.end == null || !block.start.before(nextMonday) || !block.end.after(monday))
					continue;
				
				final String result = resource.name + "," + format.format(block.start.getTime()) + ","
						+ format.format(block.end.getTime()) + "," + (block.text == null ? "" : block.text);
				TextView line = new TextView(inflater.getContext());
				line.setText(shown.format(block.start.getTime()) + " - " + shown.format(block.end.getTime())
						+ "  " + (block.text == null ? "" : block.text));
				line.setPadding(pad * 3, pad / 2, pad, pad / 2);
				if(resourceTap || block.editable) {
					line.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							((ResourcePagerActivity) requireActivity()).returnResult(result);
						}
					});
				}
				list.addView(line);
			}
		}
		
		ScrollView scroll = new ScrollView(inflater.getContext());
		scroll.addView(list);
		return scroll;
	}
}
