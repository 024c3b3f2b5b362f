/*
 * Pages through months in a ViewPager backed by only three CalendarMonthView pages held in
 * fragList: the month before, the shown month and the month after. When a swipe settles on an
 * outer page, the header and the activity's date change at once. About 100 ms later a posted task
 * drops the far page, adds the next neighbour and returns the pager to the middle index. The first
 * month comes from the activity's date, so onAttach must run before onCreateView, and setToday and
 * setMonth rebuild the three pages using the pager made by onCreateView. While its view exists it
 * turns the activity's days on through setDaysVisible.
 */
package com.orange.diaadia.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.orange.diaadia.R;
import com.orange.diaadia.activity.CalendarActivity;
import com.orange.diaadia.utils.DDMonthUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Locale;

public class CalendarMonthFragment extends Fragment {

	ViewPager monthPage;
	InfinitePagerAdapter monthPageAdapter;
	
	/**
	 * Index of the shown month; the outer pages are its neighbours.
	 */
	private static final int PAGE_MIDDLE = 1;
    /**
     * Set on each selection and read both when scrolling goes idle and again when the delayed task
     * runs.
     */
    private int mSelectedPageIndex = PAGE_MIDDLE;
	
	final ArrayList<CalendarMonthView> fragList = new ArrayList<CalendarMonthView>(3);

	/**
	 * Month the pages were last built around; swipes don't change it.
	 */
	public GregorianCalendar curMonth;

	private CalendarActivity calendarActivity;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
		// Inflate the layout for this fragment
        ViewGroup rootView =
            (ViewGroup) inflater.inflate(R.layout.activity_calendar_view, container, false);
        
        initMonthsViews();
        
	    monthPage = (ViewPager) rootView.findViewById(R.id.pager);
        
	    // The pages live in this fragment's own manager, so a re-added tab builds them anew
	    // instead of restoring keys of the manager that went with its old view.
	    monthPage.setSaveEnabled(false);
	    monthPageAdapter = new InfinitePagerAdapter(getChildFragmentManager());
	    monthPage.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
	    	
			@Override
			public void onPageSelected(int position) {
				mSelectedPageIndex = position;
			}
			
			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {
				
			}
			
			@Override
			public void onPageScrollStateChanged(int state) {
				// The overlay shows on every scroll state change; in this listener only the
				// delayed task for staying on the middle page hides it.
				calendarActivity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						calendarActivity.setLoadingVisible(true);
					}
				});
				
				if (state == ViewPager.SCROLL_STATE_IDLE) {
					// The header reads the page already on screen: index 0 after a backward swipe,
					// index 2 after a forward one.
					if (mSelectedPageIndex < PAGE_MIDDLE) {
						// Update month header
						Calendar cal = (Calendar) fragList.get(0).getCalendar().clone();

						// Update month
						updateCurrentMonth(cal);
					}
					else if (mSelectedPageIndex > PAGE_MIDDLE) {
						// Update month header
						Calendar cal = (Calendar) fragList.get(2).getCalendar().clone();

						// Update month
						updateCurrentMonth(cal);
					}
					
					// Made on the thread running the listener, so the task runs on that thread's
					// looper after 100 ms and reads mSelectedPageIndex then, not now.
					Handler handler = new Handler();
					handler.postDelayed(new Runnable() {
						
						@Override
						public void run() {
							// The screen may have been left during the delay.
							if (!isAdded()) {
								return;
							}
							if (mSelectedPageIndex < PAGE_MIDDLE) {
								// Backward: with pages Feb, Mar, Apr and Feb shown, Apr goes, Jan
								// is put in front and the pager jumps to index 1, still Feb.
								Fragment f = fragList.remove(2);
								
								FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
								transaction.remove(f);
								transaction.commit();
								
								Calendar cal = (Calendar) fragList.get(0).getCalendar().clone();

								// add with MONTH carries into the year, so January gives December
								// of the previous year.
								cal.add(Calendar.MONTH, -1);
								fragList.add(0, 
									    CalendarMonthView.newInstance((GregorianCalendar) cal));
								monthPageAdapter.notifyDataSetChanged();
								
								monthPage.setCurrentItem(PAGE_MIDDLE, false);
							}
							else if (mSelectedPageIndex > PAGE_MIDDLE) {
								// Forward: after removing index 0, the shown month is at index 1
								// and the new page is one month after it.
								Fragment f = fragList.remove(0);
								
								FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
								transaction.remove(f);
								transaction.commit();
								
								Calendar cal = (Calendar) fragList.get(1).getCalendar().clone();

								cal.add(Calendar.MONTH, +1);
								fragList.add(
									    CalendarMonthView.newInstance((GregorianCalendar) cal));
								monthPageAdapter.notifyDataSetChanged();
								
								monthPage.setCurrentItem(PAGE_MIDDLE, false);
							}
							else {
								calendarActivity.runOnUiThread(new Runnable() {
									@Override
									public void run() {
										calendarActivity.setLoadingVisible(false);
									}
								});
							}
						}
					}, 100);
				}
			}
		});
	    monthPage.setAdapter(monthPageAdapter);
	    monthPage.setCurrentItem(PAGE_MIDDLE, false);
	    
        return rootView;
    }
	
	/**
	 * Points the activity's date at day 1 of cal's month and year, then writes the month name,
	 * year and month image into the header; the array follows Calendar.MONTH, 0 for January to 11.
	 */
	protected void updateCurrentMonth(Calendar cal) {
		calendarActivity.setDate(1, cal.get(Calendar.MONTH), cal.get(Calendar.YEAR));
		
		int monthID = cal.get(Calendar.MONTH);
		((TextView) getActivity().findViewById(R.id.lblMonth)).setText(
				getString(
						new int[] { 
								R.string.january,
								R.string.february,
								R.string.march,
								R.string.april,
								R.string.may,
								R.string.june,
								R.string.july,
								R.string.august,
								R.string.september,
								R.string.october,
								R.string.november,
								R.string.december
				}[monthID]));
		
		((TextView) getActivity().findViewById(R.id.lblYear)).setText(cal.get(Calendar.YEAR) + "");
		((ImageView) getActivity().findViewById(R.id.imgMonth)).setImageDrawable(
				DDMonthUtils.getMonthDrawable(getActivity(), cal.get(Calendar.MONTH)));
	}

	@Override
	public void onResume() {
		super.onResume();
		
		// Paired with onDestroyView, which turns the days off again when this view goes.
		calendarActivity.setDaysVisible(true);
	}
	
	@Override
	public void onDestroyView() {
		calendarActivity.setDaysVisible(false);
		
		super.onDestroyView();
	}
	
	@Override
	public void onAttach(Activity activity) {
	    super.onAttach(activity);
	    try {
	    	// Any host other than CalendarActivity fails here with a ClassCastException naming it.
	    	calendarActivity = (CalendarActivity) activity;
	    } catch (ClassCastException e) {
	        throw new ClassCastException(activity.toString()
	                + " Not MainActivity class instance");
	    }
	}
	
	private void initMonthsViews() {
		
		curMonth = (GregorianCalendar) GregorianCalendar.getInstance();
		// Reads calendarActivity, so it relies on onAttach having run before onCreateView. Month
		// and year come from the activity's date, on the 1st; the time of day stays today's.
		curMonth.set(Calendar.DAY_OF_MONTH, 1);
		curMonth.set(Calendar.MONTH, calendarActivity.getDate().get(Calendar.MONTH));
		curMonth.set(Calendar.YEAR, calendarActivity.getDate().get(Calendar.YEAR));
		
		GregorianCalendar prevMonth = (GregorianCalendar) curMonth.clone();
		GregorianCalendar nextMonth = (GregorianCalendar) curMonth.clone();
		
		// Lenient set: month 11 + 1 = 12 normalizes to January of the next year, and 0 - 1 to
		// December of the previous one. Because day 1 is in place, no month overflows, whereas a
		// 31st moved into a 30-day month would roll into the month after.
		nextMonth.set(Calendar.MONTH, nextMonth.get(Calendar.MONTH) + 1);
		prevMonth.set(Calendar.MONTH, prevMonth.get(Calendar.MONTH) - 1);
		
		fragList.clear();
    	fragList.add(CalendarMonthView.newInstance(prevMonth));
	    fragList.add(CalendarMonthView.newInstance(curMonth));
	    fragList.add(CalendarMonthView.newInstance(nextMonth));
	}
	
	/**
	 * Rebuilds the pages around the activity's date, not the system clock, then resets the adapter
	 * as setMonth does.
	 */
	public void setToday() {
		initMonthsViews();
		
	    monthPageAdapter = new InfinitePagerAdapter(getChildFragmentManager());
	    monthPage.setAdapter(monthPageAdapter);
	    monthPage.setCurrentItem(PAGE_MIDDLE, false);
	}

	/**
	 * month is zero-based as in Calendar.MONTH. The day is the 1st; the time of day stays today's.
	 */
	public void setMonth(int month, int year) {
		curMonth = (GregorianCalendar) GregorianCalendar.getInstance(Locale.getDefault());
		curMonth.set(Calendar.DAY_OF_MONTH, 1);

		curMonth.set(Calendar.YEAR, year);
		curMonth.set(Calendar.MONTH, month);
		
		GregorianCalendar prevMonth = (GregorianCalendar) curMonth.clone();
		GregorianCalendar nextMonth = (GregorianCalendar) curMonth.clone();
		
		nextMonth.set(Calendar.MONTH, nextMonth.get(Calendar.MONTH) + 1);
		prevMonth.set(Calendar.MONTH, prevMonth.get(Calendar.MONTH) - 1);
		
		fragList.clear();
    	fragList.add(CalendarMonthView.newInstance(prevMonth));
	    fragList.add(CalendarMonthView.newInstance(curMonth));
	    fragList.add(CalendarMonthView.newInstance(nextMonth));
		
	    // A fresh adapter on the same child manager has the pager fetch all three pages from
	    // fragList again.
	    monthPageAdapter = new InfinitePagerAdapter(getChildFragmentManager());
	    monthPage.setAdapter(monthPageAdapter);
	    monthPage.setCurrentItem(PAGE_MIDDLE, false);
	}
	
	/**
	 * Serves fragList by index; POSITION_NONE makes each notifyDataSetChanged rebuild every page,
	 * so the pages follow the rotated list.
	 */
	private class InfinitePagerAdapter extends FragmentStatePagerAdapter {
		public InfinitePagerAdapter(FragmentManager fm) {
			super(fm);
		}
		
		@Override
		public Fragment getItem(int position) {
			return fragList.get(position);
		}
		
		@Override
		public int getCount() {
			return fragList.size();
		}
		
		@Override
		public int getItemPosition(Object object) {
			return POSITION_NONE;
		}
	}
}
