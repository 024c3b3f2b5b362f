package com.orange.diaadia.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.orange.diaadia.R;
import com.orange.diaadia.activity.CalendarActivity;

import java.util.Calendar;

public class CalendarWeekFragment extends Fragment {

	/**
	 * This is the index of the middle of three pages. After each swipe the pager snaps back here,
	 * so both directions stay open.
	 */
	private static final int PAGE_MIDDLE = 1;

	//
	// ---------------------------- Fields ----------------------------
	// 
	/**
	 * Our base pager view.  This is the infinitely scrolling pager view
	 * holding the three week fragments (previous, current and next week).
	 */
	ViewPager weekPage;

	InfinitePagerAdapter weekPageAdapter;


	/**
	 * Keep track of the index of the currently selected page.  
	 * After we scroll,
	 * we compare where we are with where we were, and then shift all
	 * weeks to be the correct week before or after.
	 */
	private int mSelectedPageIndex = PAGE_MIDDLE;

	/**
	 * A <code>Calendar</code> object to keep track of the currently selected week.
	 */
	public Calendar curWeek;
	
	/**
	 * Our week fragments, it is initialize as a three element array with the current week as the centered.
	 */
	final CalendarWeekView[] fragList = new CalendarWeekView[3];

	/**
	 * Set in onAttach, which runs before onCreateView reads the activity's date.
	 */
	private CalendarActivity calendarActivity;
	
	//
	// --------------------------- Methods ----------------------------
	// 

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		ViewGroup rootView = (ViewGroup) inflater.inflate(
				R.layout.activity_calendar_view, container, false);

		//set initial week: the week, starting on Monday, of the activity's date
		Calendar calendar = calendarActivity.getDate();
		this.initWeeksViews(fragList, calendar);

	
		weekPage = (ViewPager) rootView.findViewById(R.id.pager);

		// The pages live in this fragment's own manager, so a re-added tab builds them anew
		// instead of restoring keys of the manager that went with its old view.
		weekPage.setSaveEnabled(false);
		
		this.initAdapter();
		
		return rootView;
	}

	private void initAdapter() {
		weekPageAdapter = 
				new InfinitePagerAdapter(getChildFragmentManager(), fragList);

		// <PageChange> This is called for each scroll, not just on a click or tap
		weekPage.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			/*
			 * (non-Javadoc)
			 * @see android.support.v4.view.ViewPager.OnPageChangeListener#onPageScrollStateChanged(int)
			 */
			public void onPageScrollStateChanged(int state) {

				// This runs for every state change, including dragging and settling, not only when
				// the pager stops.
				calendarActivity.runOnUiThread(new Runnable() {
					public void run() {
						calendarActivity.setLoadingVisible(true);
					}
				});
				
				// If it idle (rather than in motion), then we need to clean up
				if (state == ViewPager.SCROLL_STATE_IDLE) {
					// see where we stopped
					if (mSelectedPageIndex < PAGE_MIDDLE) {
						// left of PAGE_MIDDLE, so we need to move back one week
						fragList[0].onPreviousWeek();
						// All three pages move together, so they stay consecutive weeks centred on
						// the middle one.
						fragList[1].onPreviousWeek();
						fragList[2].onPreviousWeek();
						
					}
					else if (mSelectedPageIndex > PAGE_MIDDLE) {
						// right of PAGE_MIDDLE, so we need to move forward one week
						fragList[0].onNextWeek();
						fragList[1].onNextWeek();
						fragList[2].onNextWeek();
					} // else, it actually has not moved off PAGE_MIDDLE, so no updates!

					// reset to center, without animation (our second parameter)
					weekPage.setCurrentItem(PAGE_MIDDLE, false);

					// update main calendar view to reflect changes
					fragList[1].updateCurrentWeek(true);
				}
			}

			public void onPageScrolled(int arg0, float arg1, int arg2) {}

			// <PageSelected> This is called when a new page becomes selected.
			public void onPageSelected(int arg0) {
				// keep track of where we started
				mSelectedPageIndex = arg0;
			}
		});

		// set the pager adapter to the pager view
		weekPage.setAdapter(weekPageAdapter);
		// set the viewpager initial item to the center, so we can scroll left and right
		weekPage.setCurrentItem(PAGE_MIDDLE, false);
	}

	/**
	 * These are copies of curWeek one week before and after. add rolls across the year boundary
	 * when needed.
	 */
	private void initWeeksViews(final CalendarWeekView[] fragList, Calendar curWeek) {
		Calendar prevWeek = (Calendar) curWeek.clone();
		Calendar nextWeek = (Calendar) curWeek.clone();
		prevWeek.add(Calendar.WEEK_OF_YEAR, -1);
		nextWeek.add(Calendar.WEEK_OF_YEAR, 1);
		fragList[0] = CalendarWeekView.newInstance(prevWeek);
		fragList[1] = CalendarWeekView.newInstance(curWeek);
		fragList[2] = CalendarWeekView.newInstance(nextWeek);
	}
	
	//set today week
		public void setToday() {
			//set initial week
			curWeek = Calendar.getInstance();
			curWeek.setFirstDayOfWeek(Calendar.MONDAY);
			Calendar prevWeek = (Calendar) curWeek.clone();
			Calendar nextWeek = (Calendar) curWeek.clone();
			// add rolls across the year boundary when needed.
			prevWeek.add(Calendar.WEEK_OF_YEAR, -1);
			nextWeek.add(Calendar.WEEK_OF_YEAR, 1);
			fragList[0].setCalendar(prevWeek);
			fragList[1].setCalendar(curWeek);
			fragList[2].setCalendar(nextWeek);
			
			// Only the middle week is refreshed here. The new adapter below makes the pager read
			// all three fragments again.
			fragList[1].updateCurrentWeek(true);
			
			weekPageAdapter = 
					new InfinitePagerAdapter(getChildFragmentManager(), fragList);
			weekPage.setAdapter(weekPageAdapter);
			weekPage.setCurrentItem(PAGE_MIDDLE, false);
		}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			this.calendarActivity = (CalendarActivity) activity;
		} catch (ClassCastException exception) {
			throw new ClassCastException(activity.toString() + " Not MainActivity class instance");
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		calendarActivity.setDaysVisible(true);
	}

	@Override
	public void onDestroyView() {
		// Days visibility follows the view's lifetime: it is turned on in onResume and off before
		// the view is torn down.
		calendarActivity.setDaysVisible(false);
		super.onDestroyView();
	}

	/**
	 * Our subclass of <code>FragmentStatePagerAdapter</code> so we can load the individual
	 * fragments.
	 */
	private class InfinitePagerAdapter extends FragmentStatePagerAdapter {

		/**
		 * Shares the fragment's array, not a copy, so replacing elements in fragList changes what
		 * getItem returns.
		 */
		CalendarWeekView[] fragList;

		public InfinitePagerAdapter(FragmentManager fm, CalendarWeekView[] fragList) {
			super(fm);
			this.fragList = fragList;
		}

		public Fragment getItem(int position) {
			return fragList[position];
		}

		/**
		 * There are always three pages. Positions 0 to 2 map to the previous, current and next
		 * week.
		 */
		public int getCount() {
			return fragList.length;
		}
	}

	public void refresh() {
		Calendar calendar = calendarActivity.getDate();
		
		// Builds three new week fragments and a new adapter from the activity's current date.
		this.initWeeksViews(fragList, calendar);
		this.initAdapter();
	}
}
