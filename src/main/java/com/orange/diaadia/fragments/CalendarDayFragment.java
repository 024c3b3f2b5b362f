/*
 * Shows one day at a time in a ViewPager that seems endless while holding only three
 * CalendarDayView pages in fragList: the day before, the shown day and the day after, served by
 * InfinitePagerAdapter. When a swipe settles on an outer page, the listener drops the page on the
 * far side, adds a new neighbour, rebuilds the pager and jumps back to the middle index without
 * animation. It then copies the shown day into the activity's month, year and weekday header.
 * setToday and setDay replace all three pages and need onCreateView to have set dayPage first,
 * while onAttach must supply a CalendarActivity.
 */
package com.orange.diaadia.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.orange.diaadia.R;
import com.orange.diaadia.activity.CalendarActivity;
import com.orange.diaadia.utils.DDMonthUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Locale;

public class CalendarDayFragment extends Fragment {

	ViewPager dayPage;
	InfinitePagerAdapter dayPageAdapter;
	
	/**
	 * Index of the shown day; between swipes fragList keeps three pages, so index 0 is the day
	 * before and 2 the day after.
	 */
	private static final int PAGE_MIDDLE = 1;
    /**
     * Last page the user selected; read when scrolling goes idle to tell which way the user moved.
     */
    private int mSelectedPageIndex = PAGE_MIDDLE;
	
	final ArrayList<CalendarDayView> fragList = new ArrayList<CalendarDayView>(3);

	/**
	 * The day at the middle when the pages were last built; swipes don't update it.
	 */
	public Calendar curDay;
	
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
        
        initDayViews();
		    
	    dayPage = (ViewPager) rootView.findViewById(R.id.pager);
		    
	    // The pages live in this fragment's own manager, so a re-added tab builds them anew
	    // instead of restoring keys of the manager that went with its old view.
	    dayPage.setSaveEnabled(false);
	    
	    dayPageAdapter = new InfinitePagerAdapter(getChildFragmentManager());
	    dayPage.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
	    	
			@Override
			public void onPageSelected(int position) {
				mSelectedPageIndex = position;
			}
			
			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {
				
			}
			
			@Override
			public void onPageScrollStateChanged(final int state) {
				synchronized (dayPage) {
					Log.i("DiaADia", "View pager stat: " + state);
					
					// The overlay is shown on every scroll state change, idle included; in this
					// listener only the branch for staying on the middle page hides it.
					calendarActivity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							calendarActivity.setLoadingVisible(true);
						}
					});
					
					if (state == ViewPager.SCROLL_STATE_IDLE) {
						// Swiped back to index 0. Example: pages Mon, Tue, Wed and the user lands
						// on Mon; Wed is removed from the list and the child manager, Sun is put
						// in front, giving Sun, Mon, Tue, and the pager jumps to index 1, which is
						// Mon.
						if (mSelectedPageIndex < PAGE_MIDDLE) {
							Fragment f = fragList.remove(2);
							
							FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
							transaction.remove(f);
							transaction.commit();
							
							// After the removal, index 0 is still the day just shown, so the new
							// page is one day before it; the clone leaves that page's own calendar
							// unchanged.
							Calendar cal = (Calendar) fragList.get(0).getCalendar().clone();

							cal.add(Calendar.DAY_OF_YEAR, -1);
							fragList.add(0, 
								    CalendarDayView.newInstance(cal));
							// getItemPosition returns POSITION_NONE, so this makes the pager drop
							// and rebuild every page from the new list.
							dayPageAdapter.notifyDataSetChanged();
							
							// After the insert, index 0 holds the new earlier day; moving to 1
							// without animation keeps the shown day on screen.
							dayPage.setCurrentItem(PAGE_MIDDLE, false);
						}
						else if (mSelectedPageIndex > PAGE_MIDDLE) {
							// Swiped forward to index 2, the mirror case: Mon, Tue, Wed with Wed
							// shown become Tue, Wed, Thu, and after removing index 0 the shown day
							// sits at index 1, which is why the new day is built from get(1).
							Fragment f = fragList.remove(0);
							
							FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
							transaction.remove(f);
							transaction.commit();
							
							Calendar cal = (Calendar) fragList.get(1).getCalendar().clone();

							cal.add(Calendar.DAY_OF_YEAR, +1);
							fragList.add(
								    CalendarDayView.newInstance(cal));
							dayPageAdapter.notifyDataSetChanged();
							
							dayPage.setCurrentItem(PAGE_MIDDLE, false);
						}
						// Back on the same day no new page loads to hide the overlay.
						else
							calendarActivity.setLoadingVisible(false);
						
						if (calendarActivity != null) {
							TextView txtMonth = (TextView) calendarActivity.findViewById(R.id.lblMonth);					
							TextView txtYear = (TextView) calendarActivity.findViewById(R.id.lblYear);

							
							// Read after any rotation, so the header shows the day now on screen.
							Calendar calendar = fragList.get(PAGE_MIDDLE).getCalendar();
				    		int monthID = calendar.get(Calendar.MONTH);
				    		
				    		// Calendar.MONTH runs from 0 for January to 11, matching the order of
				    		// this array.
				    		txtMonth.setText(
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
				    				}[monthID]) + "");
				    		txtYear.setText(calendar.get(Calendar.YEAR) + "");
				    		((ImageView) calendarActivity.findViewById(R.id.imgMonth)).setImageDrawable(
				    				DDMonthUtils.getMonthDrawable(getActivity(), calendar.get(Calendar.MONTH)));
				    		
				    		// Update date
				    		SimpleDateFormat sdfDay = new SimpleDateFormat("EEEE", Locale.getDefault());
				    		SimpleDateFormat sdfDayNumber = new SimpleDateFormat("dd", Locale.getDefault());
				    		// Weekday name in the default locale, upper-cased, plus the two-digit
				    		// day of month, for example 05.
				    		String text = sdfDay.format(calendar.getTime()).toUpperCase();
				    		String dayNumber = sdfDayNumber.format(calendar.getTime()).toUpperCase();
				    		calendarActivity.setDayVisible(text, dayNumber, calendar.get(Calendar.DAY_OF_WEEK));
				    		
				    		calendarActivity.setDate(calendar);
						}
					}
				}
			}
		});
	    dayPage.setAdapter(dayPageAdapter);
	    dayPage.setCurrentItem(PAGE_MIDDLE, false);
	    
        return rootView;
    }
	
	/**
	 * Builds the first three pages around the current moment; it only fills fragList, and
	 * onCreateView shows them once the adapter is set.
	 */
	private void initDayViews() {
		
		curDay = Calendar.getInstance();
		Calendar prevDay = (Calendar) curDay.clone();
		Calendar nextDay = (Calendar) curDay.clone();
		
		// add carries into month and year, so on the first day of a year the previous page is the
		// last day of the year before.
		prevDay.add(Calendar.DAY_OF_YEAR, -1);
		nextDay.add(Calendar.DAY_OF_YEAR, +1);
		
		fragList.clear();
    	fragList.add(CalendarDayView.newInstance(prevDay));
	    fragList.add(CalendarDayView.newInstance(curDay));
	    fragList.add(CalendarDayView.newInstance(nextDay));
	}
	
	/**
	 * Rebuilds all three pages around now and shows the middle one with a new adapter; it needs
	 * onCreateView to have run since it uses dayPage.
	 */
	public void setToday() {
		
		curDay = Calendar.getInstance();
		Calendar prevDay = (Calendar) curDay.clone();
		Calendar nextDay = (Calendar) curDay.clone();
		
		// Relies on the lenient calendar: day of year 0 normalizes to the last day of the previous
		// year when fields are next computed.
		prevDay.set(Calendar.DAY_OF_YEAR, curDay.get(Calendar.DAY_OF_YEAR) - 1);
		nextDay.set(Calendar.DAY_OF_YEAR, curDay.get(Calendar.DAY_OF_YEAR) + 1);
		
		fragList.clear();
    	fragList.add(CalendarDayView.newInstance(prevDay));
	    fragList.add(CalendarDayView.newInstance(curDay));
	    fragList.add(CalendarDayView.newInstance(nextDay));
		
	    dayPageAdapter = new InfinitePagerAdapter(getChildFragmentManager());
	    dayPage.setAdapter(dayPageAdapter);
	    dayPage.setCurrentItem(PAGE_MIDDLE, false);
	}
	
	/**
	 * month is zero-based as in Calendar.MONTH; a day or year of 0 keeps today's date, and the
	 * time of day stays the current one.
	 */
	public void setDay(int day, int month, int year) {
		// Any IllegalStateException from this block is dropped; fragList may already hold the new
		// pages by then.
		try {
			curDay = (GregorianCalendar) GregorianCalendar.getInstance(Locale.getDefault());
			if (day != 0 && year != 0) {
				// The fields are resolved together on the next get, so day 31 with month 3, which
				// is April with 30 days, rolls into 1 May.
				curDay.set(Calendar.YEAR, year);
				curDay.set(Calendar.MONTH, month);
				curDay.set(Calendar.DAY_OF_MONTH, day);
			}
			
			GregorianCalendar prevDay = (GregorianCalendar) curDay.clone();
			GregorianCalendar nextDay = (GregorianCalendar) curDay.clone();
			
			nextDay.set(Calendar.DAY_OF_YEAR, nextDay.get(Calendar.DAY_OF_YEAR) + 1);
			prevDay.set(Calendar.DAY_OF_YEAR, prevDay.get(Calendar.DAY_OF_YEAR) - 1);
			
			fragList.clear();
	    	fragList.add(CalendarDayView.newInstance(prevDay));
		    fragList.add(CalendarDayView.newInstance(curDay));
		    fragList.add(CalendarDayView.newInstance(nextDay));
			
		    // A fresh adapter on the same child manager makes the pager ask getItem for all three
		    // pages again.
		    dayPageAdapter = new InfinitePagerAdapter(getChildFragmentManager());
		    dayPage.setAdapter(dayPageAdapter);
		    dayPage.setCurrentItem(PAGE_MIDDLE, false);
		} catch (IllegalStateException e) {
			
		}
	}
	
	/**
	 * Serves fragList by index; with POSITION_NONE every notifyDataSetChanged discards the old
	 * pages, so pages shift with the list rather than staying at their old indices.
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

	/**
	 * Asks each of the three pages to reload its day; it needs fragList to hold three pages.
	 */
	public void refresh() {
		fragList.get(PAGE_MIDDLE).updateCurrentDay();
		fragList.get(PAGE_MIDDLE - 1).updateCurrentDay();
		fragList.get(PAGE_MIDDLE + 1).updateCurrentDay();
	}

	/**
	 * Keeps the host for header and overlay updates; any other host fails here with a
	 * ClassCastException naming it.
	 */
	@Override
	public void onAttach(Activity activity) {
	    super.onAttach(activity);
	    try {
	    	calendarActivity = (CalendarActivity) activity;
	    } catch (ClassCastException e) {
	        throw new ClassCastException(activity.toString()
	                + " Not MainActivity class instance");
	    }
	}
	
	@Override
	public void onResume() {
		super.onResume();
	}
	
	@Override
	public void onDestroyView() {
		super.onDestroyView();
	}
	
}
