/*
 * Lists the user's entries grouped by calendar day. On every onResume and every refresh, it reads
 * entries from DBManager according to the activity's request type and filters, folds them into one
 * DDDayEntry per local day, sorts the entries inside each day and then the days, and hands the
 * result to a new DayListAdapter. setToday scrolls that list to today or the first later day and
 * hides the activity's loading overlay.
 */
package com.orange.diaadia.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.orange.diaadia.R;
import com.orange.diaadia.activity.CalendarActivity;
import com.orange.diaadia.adapter.DayListAdapter;
import com.orange.diaadia.constants.DDConstants;
import com.orange.diaadia.database.DBManager;
import com.orange.diaadia.model.DDDayEntry;
import com.orange.diaadia.model.DDEntry;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;

public class CalendarListFragment extends Fragment {

	private CalendarActivity calendarActivity;
	
	private ListView listView;
	private DayListAdapter mAdapter;
	
	ArrayList<DDDayEntry> dayEntries;
	/**
	 * Maps each day's local midnight to its DDDayEntry; cleared on each load before regrouping.
	 */
	private HashMap<Date, DDDayEntry> hshDays;
	
	public CalendarListFragment() {
		this.hshDays = new HashMap<Date, DDDayEntry>();
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
		// Inflate the layout for this fragment
        ViewGroup rootView =
            (ViewGroup) inflater.inflate(R.layout.fragment_view_list, container, false);
	    
	    listView = (ListView) rootView.findViewById(R.id.calendarList);
	    
	    // The host must be a CalendarActivity or this cast throws.
	    calendarActivity = (CalendarActivity) getActivity();
	    
        return rootView;
    }
	
	@Override
	public void onResume() {
		super.onResume();
		
		initAdapter();
	}
	
	private void initAdapter() {
		// Prep data
		
		DBManager dbManager = new DBManager(getActivity().getApplicationContext());
		ArrayList<DDEntry> entries = new ArrayList<DDEntry>();

		// REQUEST_SELECT_PLACES limits entries to the activity's place filters and
		// REQUEST_SELECT_PEOPLE to its people filters. Any other type lists everything.
		switch (calendarActivity.getType()) {
		case DDConstants.REQUEST_SELECT_PLACES:
			if (calendarActivity != null)
				entries = dbManager.readEntriesByPlaces(calendarActivity.getFilters());
			break;
		case DDConstants.REQUEST_SELECT_PEOPLE:
			if (calendarActivity != null)
				entries = dbManager.readEntriesByPeople(calendarActivity.getFilters());
			break;
		default:
			entries = dbManager.readEntries();
			break;
		}
		
		// The database is closed before grouping; only the returned list is used afterwards.
		dbManager.close();
		
		hshDays.clear();
		if (dayEntries == null)
			dayEntries = new ArrayList<DDDayEntry>();
		else
			dayEntries.clear();
		
		
		// One calendar in the default time zone is reused for every entry, and getTime hands out a
		// new Date for each key.
		Calendar cal = GregorianCalendar.getInstance();
		for (DDEntry entry : entries) {
			cal.setTime(new Date(entry.getDateSelected()));
			// Clearing hour, minute, second and millisecond maps entries of one day to one key:
			// 09:15 and 18:40 both become that day's 00:00:00.000, and Date equality compares
			// milliseconds.
			cal.set(Calendar.MINUTE, 0);
			cal.set(Calendar.HOUR_OF_DAY, 0);
			cal.set(Calendar.SECOND, 0);
			cal.set(Calendar.MILLISECOND, 0);
			
			DDDayEntry day = hshDays.get(cal.getTime());
			if (day == null) {
				day = new DDDayEntry();
				day.setDateSelected(cal.getTimeInMillis());
				hshDays.put(cal.getTime(), day);
			}
			
			day.getEntries().add(entry);
		}
		
		// Update day entries list to be displayed by list view
		dayEntries.addAll(hshDays.values());
		
		// Sort entries
		for (DDDayEntry day : dayEntries) {
			ArrayList<DDEntry> l = day.getEntries();
			// Entries and days are ordered by the natural order of DDEntry and DDDayEntry.
			Collections.sort(l);
			day.setEntries(l);
		}
		
		// Sort day list
		Collections.sort(dayEntries);;
		
		mAdapter = new DayListAdapter(getActivity(), R.layout.item_day_list, dayEntries);
		listView.setAdapter(mAdapter);
	}

	/**
	 * Hides the overlay, then counts the days before today. Example: days on the 1st, 3rd and 9th
	 * with today the 5th; the 1st and 3rd match neither test, the 9th is after now, so position is
	 * 2 and the list scrolls to the 9th. If every day is earlier, position equals the list size.
	 */
	public void setToday() {
		
		calendarActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				calendarActivity.setLoadingVisible(false);
			}
		});
		
		int position = 0;
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd");
		String dateString = sdf.format(new Date(System.currentTimeMillis())).toString();
		
		for (DDDayEntry day : dayEntries) {
			String date = sdf.format(new Date(day.getDateSelected())).toString();
			
			// A day stored at today's midnight is not after now, so today is caught here by
			// comparing formatted dates.
			if (dateString.equalsIgnoreCase(date))
				break;
			
			if (new Date(day.getDateSelected())
					.after(new Date(System.currentTimeMillis())))
				break;
			
			++position;
		}
		
		listView.smoothScrollToPosition(position);
	}

	public void refresh() {
		initAdapter();
	}
}
