/*
 * Hosts a three-page ViewPager of CalendarYearView pages for the previous, shown and next year,
 * and makes it scroll without end. onCreateView builds the three pages around the activity's date.
 * When a swipe settles on an outer page, the scroll listener moves every page one year that way
 * and jumps back to the middle page without animation, so the user always rests on page 1. The
 * middle page holds curYear itself as its calendar, so shifting the pages also shifts curYear,
 * which then feeds the year label and the activity's date. InfinitePagerAdapter adds and removes
 * the page fragments through this fragment's child manager and works on the same fragList array as
 * the outer class.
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
import android.widget.TextView;

import com.orange.diaadia.R;
import com.orange.diaadia.activity.CalendarActivity;

import java.util.Calendar;

public class CalendarYearFragment extends Fragment {

    /**
     * The year on the middle page; it is the same Calendar object that page holds, so year steps
     * made on that page show here without being copied back.
     */
    public Calendar curYear;
    ViewPager yearPage;
    InfinitePagerAdapter yearPageAdapter;
    /**
     * Index of the page the user rests on; pages 0 and 2 are only reached by a swipe.
     */
    private static final int PAGE_MIDDLE = 1;
    /**
     * Last page the pager selected; compared with PAGE_MIDDLE once scrolling goes idle to pick the
     * direction of the year shift.
     */
    private int mSelectedPageIndex = PAGE_MIDDLE;
    /**
     * Pages in the order previous, shown, next year; the adapter works on this same array and
     * nulls the entries it destroys.
     */
    final CalendarYearView[] fragList = new CalendarYearView[3];
    /**
     * Set in onAttach, which runs before onCreateView reads the date from it.
     */
    private CalendarActivity calendarActivity;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        ViewGroup rootView = (ViewGroup) inflater.inflate(
                R.layout.activity_calendar_view, container, false);

        // Starts from now and takes month and year from the activity's date; the day and time stay
        // those of now.
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.MONTH, calendarActivity.getDate().get(Calendar.MONTH));
        calendar.set(Calendar.YEAR, calendarActivity.getDate().get(Calendar.YEAR));

        // Fills fragList and points curYear at this calendar, so it has to run before the adapter
        // is built on the array.
        initYearsViews(fragList, calendar);

        yearPage = (ViewPager) rootView.findViewById(R.id.pager);

        // The pages live in this fragment's own manager, so a re-added tab builds them anew
        // instead of restoring keys of the manager that went with its old view.
        yearPage.setSaveEnabled(false);
        // All three pages stay built, so the pager never lets one go (destroyItem nulls its
        // entry) before the scroll listener below moves all three a year.
        yearPage.setOffscreenPageLimit(2);
        yearPageAdapter = new InfinitePagerAdapter(getChildFragmentManager(), fragList);
        yearPage.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            public void onPageScrollStateChanged(int arg0) {

                try {
                    // Acts only once the swipe has settled, when mSelectedPageIndex holds the page
                    // the user landed on.
                    if (arg0 == ViewPager.SCROLL_STATE_IDLE) {

                        // Example: pages show 2023, 2024 and 2025, and the user lands on page 0;
                        // each page steps back to 2022, 2023 and 2024, and the jump to page 1
                        // below shows 2023, the year swiped to. Landing on page 1 again moves
                        // nothing.
                        if (mSelectedPageIndex < PAGE_MIDDLE) {
                            fragList[0].onPreviousYear();
                            fragList[1].onPreviousYear();
                            fragList[2].onPreviousYear();
                        } else if (mSelectedPageIndex > PAGE_MIDDLE) {
                            fragList[0].onNextYear();
                            fragList[1].onNextYear();
                            fragList[2].onNextYear();
                        }

                        // No animation, so the content swap and the position change look like one
                        // page; when the item changes, onPageSelected sets mSelectedPageIndex back
                        // to 1.
                        yearPage.setCurrentItem(PAGE_MIDDLE, false);
                        TextView txtYear = (TextView) getActivity().findViewById(
                                R.id.lblYear);
                        // curYear already carries the shift made above, since the middle page
                        // stepped that same object.
                        final int yearID = curYear.get(Calendar.YEAR);
                        txtYear.setText("" + yearID);

                        // Puts the activity on 1 January of the shown year.
                        calendarActivity.setDate(1, Calendar.JANUARY, yearID);

                    }

                } catch (Exception e) {
                    // A failure during the shift still falls through to recentring the pager and
                    // syncing the label and the activity's date with curYear.
                    Log.e("DiaADia", "Error page scroll: " + e.getMessage());
                    yearPage.setCurrentItem(PAGE_MIDDLE, false);
                    TextView txtYear = (TextView) getActivity().findViewById(
                            R.id.lblYear);
                    final int yearID = curYear.get(Calendar.YEAR);
                    txtYear.setText("" + yearID);
                    calendarActivity.setDate(1, Calendar.JANUARY, yearID);

                }

            }

            public void onPageScrolled(int arg0, float arg1, int arg2) {

            }

            // Only records the page; the year shift waits for onPageScrollStateChanged to report
            // the idle state.
            public void onPageSelected(int arg0) {
                mSelectedPageIndex = arg0;
            }
        });
        yearPage.setAdapter(yearPageAdapter);
        // Opening on page 1 leaves one year on each side to swipe to.
        yearPage.setCurrentItem(PAGE_MIDDLE, false);

        return rootView;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // The host activity has to be a CalendarActivity; any other host fails at attach with
            // a ClassCastException carrying the activity's description.
            calendarActivity = (CalendarActivity) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " Not MainActivity class instance");
        }
    }

    /**
     * Initialize views.
     *
     * @param fragList Year views to fill (previous, current, next).
     * @param cal      Calendar year.
     */
    private void initYearsViews(CalendarYearView[] fragList, Calendar cal) {
        // curYear becomes the given object, not a copy, and the middle page gets that same object
        // below.
        curYear = cal;
        Calendar prevYear = (Calendar) curYear.clone();
        Calendar nextYear = (Calendar) curYear.clone();
        // The year arithmetic runs on clones, so curYear is untouched; for 2024 this gives 2023
        // and 2025.
        prevYear.set(Calendar.YEAR, prevYear.get(Calendar.YEAR) - 1);
        nextYear.set(Calendar.YEAR, nextYear.get(Calendar.YEAR) + 1);
        fragList[0] = CalendarYearView.newInstance(prevYear);
        fragList[1] = CalendarYearView.newInstance(curYear);
        fragList[2] = CalendarYearView.newInstance(nextYear);
    }

    /**
     * Update all date in all views with today date.
     */
    public void setToday() {
        // Restarts from the current moment, and the new curYear goes to the middle page so the two
        // share one object again.
        curYear = Calendar.getInstance();
        Calendar prevYear = (Calendar) curYear.clone();
        Calendar nextYear = (Calendar) curYear.clone();
        prevYear.set(Calendar.YEAR, prevYear.get(Calendar.YEAR) - 1);
        nextYear.set(Calendar.YEAR, nextYear.get(Calendar.YEAR) + 1);
        // setCalendar only swaps the reference; of the three pages, only the middle one is
        // repainted below.
        fragList[0].setCalendar(prevYear);
        fragList[1].setCalendar(curYear);
        fragList[2].setCalendar(nextYear);
        yearPageAdapter = new InfinitePagerAdapter(getChildFragmentManager(), fragList);
        // Back to the middle page without animation, which now holds today's year.
        yearPage.setCurrentItem(PAGE_MIDDLE, false);
        // Re-reads the year from the new calendar, repaints the month mark and hides the
        // activity's loading indicator.
        fragList[1].updateCurrentYear();

        TextView txtYear = (TextView) getActivity().findViewById(R.id.lblYear);
        final int yearID = curYear.get(Calendar.YEAR);
        txtYear.setText("" + yearID);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Fixed at three positions; it overrides instantiateItem and destroyItem without calling
     * super, so it runs its own add and remove transactions.
     */
    private class InfinitePagerAdapter extends FragmentStatePagerAdapter {
        /**
         * Shallow copy of the array taken at construction, so it keeps the first page objects
         * after fragList entries are nulled, and getItem reuses their calendars.
         */
        CalendarYearView[] oldFragList;
        CalendarYearView[] fragList;

        public InfinitePagerAdapter(FragmentManager fm, CalendarYearView[] lList) {
            super(fm);
            this.fragList = lList;
            this.oldFragList = lList.clone();
        }

        @Override
        public Fragment getItem(int position) {
            // A null entry means destroyItem removed that page; the new page is built on the same
            // Calendar object the first page at that position held, so year steps carry over.
            if (fragList[position] == null) {
                fragList[position] = CalendarYearView.newInstance(oldFragList[position].getCalendar());
            }
            return fragList[position];
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Checked only when assertions are enabled.
            assert position >= 0 && position < fragList.length;
            // Pages are removed and added through this fragment's child manager, the one passed to
            // super too. These commits run asynchronously.
            FragmentManager manager = CalendarYearFragment.this.getChildFragmentManager();
            FragmentTransaction trans = manager.beginTransaction();
            trans.remove(fragList[position]);
            trans.commit();
            // This null makes getItem rebuild the position the next time instantiateItem asks for
            // it.
            fragList[position] = null;
        }

        @Override
        public Fragment instantiateItem(ViewGroup container, int position) {
            Fragment fragment = getItem(position);
            FragmentManager manager = CalendarYearFragment.this.getChildFragmentManager();
            FragmentTransaction trans = manager.beginTransaction();
            // Tagged by position, for example fragment:1 for the middle page, and committed
            // asynchronously like the removals.
            trans.add(container.getId(), fragment, "fragment:" + position);
            trans.commit();
            return fragment;
        }

        @Override
        public int getCount() {
            // Always 3, the length of fragList.
            return fragList.length;
        }
    }
}
