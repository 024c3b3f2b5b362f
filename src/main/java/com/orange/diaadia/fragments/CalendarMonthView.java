/*
 * Shows one month as a grid of days, filled by a CalendarAdapter built from the host activity's
 * type and filters. Tapping a cell parses its year-month-day text and passes day, zero-based month
 * and year to the activity. onAttach must have run before onCreateView, since the activity
 * reference is used there. onNextMonth and onPreviousMonth only move the month field;
 * updateCurrentMonth then reloads the existing adapter or swaps in a new one.
 */
package com.orange.diaadia.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;

import com.orange.diaadia.R;
import com.orange.diaadia.activity.CalendarActivity;
import com.orange.diaadia.adapter.CalendarAdapter;

import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.Locale;

public class CalendarMonthView extends Fragment {
	
	private CalendarActivity calendarActivity;
	private CalendarAdapter adapter;
	private Handler handler;
	private GregorianCalendar month, itemmonth;// calendar instances

	private GridView gridview;
	private ArrayList<String> date;

	static CalendarMonthView newInstance(GregorianCalendar cal) {
		CalendarMonthView fragment = new CalendarMonthView(cal);
		return fragment;
	}
	

	public CalendarMonthView(GregorianCalendar cal) {
		
		// Cloned so that later month shifts do not change the caller's calendar.
		this.month = (GregorianCalendar) cal.clone();

	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
	/**
	 * Used when the fragment is created without a calendar; it starts at the current date in the
	 * default locale.
	 */
	public CalendarMonthView() {
		super();
		this.month = (GregorianCalendar) GregorianCalendar.getInstance(Locale.getDefault());

	}
	

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		ViewGroup rootView = (ViewGroup) inflater.inflate(
				R.layout.fragment_view_month, container, false);

		itemmonth = (GregorianCalendar) month.clone();
		// Relies on calendarActivity having been set in onAttach.
		adapter = CalendarAdapter.newInstance(getActivity(), month, calendarActivity.getType(), calendarActivity.getFilters());
		
		gridview = (GridView) rootView.findViewById(R.id.gridviewMonth);
		gridview.setAdapter(adapter);
		gridview.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			public void onItemClick(AdapterView<?> arg0, View v, int position, long arg3) {

				date = new ArrayList<String>();
				String selectedGridDate = (String) adapter.getItem(position);

				// Expects "yyyy-MM-dd" text, so "2013-03-09" splits into "2013", "03" and "09".
				String[] separatedTime = selectedGridDate.split("-");
				String gridvalueString = separatedTime[2].replaceFirst("^0*","");// taking last part of date. ie; 2 from 2012-12-02.
				int day = Integer.parseInt(gridvalueString);// parsing day to integer
				// Calendar months are zero-based, so "03" becomes 2.
				int month = Integer.parseInt(separatedTime[1]) - 1;
				int year = Integer.parseInt(separatedTime[0]);

				calendarActivity.setDay(day, month, year);
			}
		});
		
		return rootView;
	}
	
	@Override
	public void onResume() {
		super.onResume();
		refresh();
	}
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			// A host that is not a CalendarActivity fails here and is rethrown with a message
			// naming it.
			calendarActivity = (CalendarActivity) activity;
		} catch (ClassCastException exception) {
			throw new ClassCastException(activity.toString()
					+ " Not MainActivity class instance");
		}
	}
	
	/**
	 * Reloads the day data, redraws the grid, then hides the activity's loading indicator on the
	 * UI thread.
	 */
	protected void refresh() {
		adapter.refreshDays();
		adapter.notifyDataSetChanged();
		calendarActivity.runOnUiThread(new Runnable() {
			public void run() {
				calendarActivity.setLoadingVisible(false);
			}
		});
	}

	protected void updateCurrentMonth(final boolean refresh) {
		// The Handler binds to the calling thread's looper, so the work below runs on a later turn
		// of that loop.
		Handler mHandler = new Handler();

		mHandler.post(new Runnable() {

			@Override
			public void run() {
				if(refresh) {
					refresh();
				}
				else {
					// A new adapter picks up the current month, type and filters instead of only
					// reloading the old one.
					adapter = new CalendarAdapter(getActivity(), month, calendarActivity.getType(), calendarActivity.getFilters());
					gridview.setAdapter(adapter);
				}
			}
		});
	}

	protected final void onNextMonth() {
		try {
			// Adding rolls the year over, so December plus one gives January of the next year.
			month.add(GregorianCalendar.MONTH, 1);
		} catch (Exception ex) {
			Log.e("DiaADia", "Error on next month: " + ex.getMessage());
		}
	}

	protected final void onPreviousMonth() {
		try {
			month.add(GregorianCalendar.MONTH, -1);
		} catch (Exception ex) {
			Log.e("DiaADia", "Error on previous month: " + ex.getMessage());
		}
	}
	
	public GregorianCalendar getCalendar() {
		return month;
	}
	
	public void setCalendar(GregorianCalendar mCalendar) {
		// Keeps the given reference without cloning, unlike the constructor.
		this.month = mCalendar;
	}
	
	
}
