/*
 * Hosts one of five calendar views (year, month, week, day and list) in a single fragment frame,
 * below a row of tabs and a header. The field position (0 to 4) names the shown view. It is set
 * whenever a fragment is swapped in, and it then drives setTabStates, which disables the shown
 * tab, and setTabTitle, which fills the header. The fields day, month and year are the shared date
 * selection: setDate, setMonth, setDay, the Today button and setCurrentTab write them, while
 * getDate, the new-entry intent, the header code and onSaveInstanceState read them. A type and a
 * list of place or person ids come from the launching intent and, when present, fill a strip of
 * images read from the database, while tab clicks pick the next fragment inside an AsyncTask and
 * post the swap and header work back to the UI thread.
 */
package com.orange.diaadia.activity;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.meetme.android.horizontallistview.HorizontalListView;
import com.orange.diaadia.R;
import com.orange.diaadia.adapter.ImageFilterAdapter;
import com.orange.diaadia.constants.DDConstants;
import com.orange.diaadia.database.DBManager;
import com.orange.diaadia.fragments.CalendarDayFragment;
import com.orange.diaadia.fragments.CalendarListFragment;
import com.orange.diaadia.fragments.CalendarMonthFragment;
import com.orange.diaadia.fragments.CalendarWeekFragment;
import com.orange.diaadia.fragments.CalendarYearFragment;
import com.orange.diaadia.model.DDPerson;
import com.orange.diaadia.model.DDPlace;
import com.orange.diaadia.utils.DDMonthUtils;
import com.orange.diaadia.utils.LoadingIconUtil;
import com.orange.diaadia.utils.PreferenceUtil;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

/**
 * The five tab views use this class as their click listener; the Today, New and Back views use
 * their own anonymous listeners.
 */
public class CalendarActivity extends DDFragmentActivity implements View.OnClickListener {
    private View lLayoutBack;
    private HorizontalListView mHlvCustomListWithDividerAndFadingEdge;
    /**
     * Ids from the intent extra "selecteds"; null when the extra is absent, which is why callers
     * test for null before size.
     */
    private ArrayList<Integer> selecteds;
    /**
     * Intent extra "type", -1 when absent; setupCustomLists compares it with REQUEST_SELECT_PLACES
     * and REQUEST_SELECT_PEOPLE, and it is passed on to the new-entry screen.
     */
    private int type;
    /**
     * Each fragment field holds the instance last put in the frame for its view, or one found by
     * tag after recreation; the Today button and onActivityResult call into whichever one matches
     * position.
     */
    private CalendarYearFragment fragmentYear;
    private CalendarMonthFragment fragmentMonth;
    private CalendarWeekFragment fragmentWeek;
    private CalendarDayFragment fragmentDay;
    private CalendarListFragment fragmentList;
    private LinearLayout viewLoading;
    private LinearLayout lLayoutDays;
    private LinearLayout viewNew;
    private View loading;
    /**
     * Fixed view index, 0 year, 1 month, 2 week, 3 day, 4 list, whatever tabs are hidden; it is
     * not an index into tabs.
     */
    int position = 0;
    /**
     * Index into tabs restored from saved state; 0 means nothing to switch, because the first
     * visible tab is the one onCreate shows anyway.
     */
    int tab = 0;

    private View viewYear;
    private View viewMonth;
    private View viewWeek;
    private View viewList;

    /**
     * Visible tab views in the order year, month, week, day, list; hidden ones are left out and
     * day is always present. With year hidden the list is month, week, day, list, so week is
     * position 2 but index 1 here.
     */
    ArrayList<View> tabs = new ArrayList<>();

    /**
     * Zero-based month as in Calendar.MONTH. A fresh start leaves all three at 0, which getDate
     * and the header checks treat as no date, since day and year must be above 0.
     */
    private int day;
    private int month;
    private int year;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_calendar);

        // Devices not marked as tablets are locked to portrait; the second setRequestedOrientation
        // call replaces the first request.
        if(!PreferenceUtil.getTablet(getApplicationContext())) {
            PreferenceUtil.setTablet(getApplicationContext(), false);
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_NOSENSOR);
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        // Restores the selected date and the tab index written by onSaveInstanceState; without
        // saved state all four stay 0.
        if(savedInstanceState != null) {
            day = savedInstanceState.getInt("day");
            month = savedInstanceState.getInt("month");
            year = savedInstanceState.getInt("year");
            tab = savedInstanceState.getInt("tab");
        }

        findViewById(R.id.viewBlocked).setVisibility(PreferenceUtil.getEditingAllowed(getApplicationContext())?View.GONE:View.VISIBLE);

        // Type and filters are read here, before the filter strip and the new-entry listener set
        // up below use them.
        setType(getIntent().getIntExtra("type", -1));
        setFilters(getIntent().getIntegerArrayListExtra("selecteds"));

        lLayoutBack = findViewById(R.id.lLayoutBack);
        viewLoading = (LinearLayout) findViewById(R.id.viewSpinner);

        loading = findViewById(R.id.spinnerLoading);

        // After recreation the fragment manager has put back the fragments it held, so they are
        // found by the tags replaceFragment used; any not found stay null and are created when
        // needed.
        fragmentYear = (CalendarYearFragment) getSupportFragmentManager().findFragmentByTag("fragmentYear");
        fragmentMonth = (CalendarMonthFragment) getSupportFragmentManager().findFragmentByTag("fragmentMonth");
        fragmentWeek = (CalendarWeekFragment) getSupportFragmentManager().findFragmentByTag("fragmentWeek");
        fragmentDay = (CalendarDayFragment) getSupportFragmentManager().findFragmentByTag("fragmentDay");
        fragmentList = (CalendarListFragment) getSupportFragmentManager().findFragmentByTag("fragmentList");

        // Skip leading disabled views so the first active one is shown
        if(!PreferenceUtil.getViewYearActive(getApplicationContext())) {
            findViewById(R.id.viewYear).setVisibility(View.GONE);
            // Traced: year hidden gives 1; month hidden as well gives 2; week hidden as well gives
            // 3, the day view. A hidden view after a visible one leaves position alone, so year
            // shown and month hidden keeps 0. List is outside this chain because day always comes
            // before it.
            position++;
        }
        else
            tabs.add(findViewById(R.id.viewYear));
        if(!PreferenceUtil.getViewMonthActive(getApplicationContext())) {
            findViewById(R.id.viewMonth).setVisibility(View.GONE);
            if(position == 1)
                position++;
        }
        else
            tabs.add(findViewById(R.id.viewMonth));
        if(!PreferenceUtil.getViewWeekActive(getApplicationContext())) {
            findViewById(R.id.viewWeek).setVisibility(View.GONE);
            if(position == 2)
                position++;
        }
        else
            tabs.add(findViewById(R.id.viewWeek));

        // Day has no preference check, so tabs is never empty and the chain above never goes past
        // 3.
        tabs.add(findViewById(R.id.viewDay));

        if(!PreferenceUtil.getViewListActive(getApplicationContext()))
            findViewById(R.id.viewList).setVisibility(View.GONE);
        else
            tabs.add(findViewById(R.id.viewList));

        // Position 3 here means year, month and week are all hidden, so the day header is filled
        // from today: the full weekday name from "EEEE" in upper case and the two-digit day from
        // "dd", such as 07.
        if(position == 3) {
            SimpleDateFormat sdfDay = new SimpleDateFormat("EEEE", Locale.getDefault());
            SimpleDateFormat sdfDayNumber = new SimpleDateFormat("dd", Locale.getDefault());
            String text = sdfDay.format(Calendar.getInstance().getTime()).toUpperCase();
            String number = sdfDayNumber.format(Calendar.getInstance().getTime()).toUpperCase();
            setDayVisible(text, number, Calendar.getInstance().get(Calendar.DAY_OF_WEEK));
        }



        // Null month and year make the header show the current month and year.
        setTabStates(position);
        setTabTitle(position, null, null, null);

        // The font named by the font_name string is read from the assets once and set on every
        // header, weekday and button label below.
        Typeface face = Typeface.createFromAsset(getApplicationContext().getAssets(), getString(R.string.font_name));

        ((TextView)findViewById(R.id.lblYear)).setTypeface(face);
        ((TextView)findViewById(R.id.lblMonth)).setTypeface(face);
        ((TextView)findViewById(R.id.lblMonth2)).setTypeface(face);
        ((TextView)findViewById(R.id.lblDay)).setTypeface(face);
        ((TextView)findViewById(R.id.lblDayNumber)).setTypeface(face);

        ((TextView)findViewById(R.id.txtViewTitle)).setTypeface(face);

        ((TextView)findViewById(R.id.txtCalendarToday)).setTypeface(face);
        ((TextView)findViewById(R.id.txtCalendarAdd)).setTypeface(face);
        ((TextView)findViewById(R.id.txtCalendarMonday)).setTypeface(face);
        ((TextView)findViewById(R.id.txtCalendarTuesday)).setTypeface(face);
        ((TextView)findViewById(R.id.txtCalendarWednesday)).setTypeface(face);
        ((TextView)findViewById(R.id.txtCalendarThursday)).setTypeface(face);
        ((TextView)findViewById(R.id.txtCalendarFriday)).setTypeface(face);
        ((TextView)findViewById(R.id.txtCalendarSaturday)).setTypeface(face);
        ((TextView)findViewById(R.id.txtCalendarSunday)).setTypeface(face);
        ((TextView)findViewById(R.id.txtCalendarDay)).setTypeface(face);

        ((TextView)findViewById(R.id.txtBack)).setTypeface(face);


        // The filter strip appears only for a non-empty list; null is tested first because the
        // intent extra may be missing.
        if(getFilters() != null && getFilters().size() > 0)
            initFilters();

        initListeners();

        // onCreate already runs on the UI thread, so runOnUiThread runs this at once instead of
        // queueing it; the first fragment is therefore in the frame before the restored-tab check
        // below replaces it.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    Fragment nextFragment = null;
                    String nextFragmentTag = null;

                    // Reuses a fragment found by tag after recreation, otherwise creates one, for
                    // the position chosen by the chain above.
                    if (position == 0) {
                        if (fragmentYear == null)
                            fragmentYear = new CalendarYearFragment();
                        nextFragment = fragmentYear;
                        nextFragmentTag = "fragmentYear";
                    } else if (position == 1) {
                        if (fragmentMonth == null)
                            fragmentMonth = new CalendarMonthFragment();
                        nextFragment = fragmentMonth;
                        nextFragmentTag = "fragmentMonth";
                    } else if (position == 2) {
                        if (fragmentWeek == null)
                            fragmentWeek = new CalendarWeekFragment();
                        nextFragment = fragmentWeek;
                        nextFragmentTag = "fragmentWeek";
                    } else if (position == 3) {
                        if (fragmentDay == null)
                            fragmentDay = new CalendarDayFragment();
                        nextFragment = fragmentDay;
                        nextFragmentTag = "fragmentDay";
                    } else if (position == 4) {
                        if (fragmentList == null)
                            fragmentList = new CalendarListFragment();
                        nextFragment = fragmentList;
                        nextFragmentTag = "fragmentList";
                    }
                    // nextFragment stays null only for a position outside 0 to 4, and
                    // replaceFragment does nothing with null.
                    replaceFragment(nextFragment, nextFragmentTag, false);
                }
                catch(Exception e) {
                    // Any failure while swapping in the first fragment is only logged, and
                    // onCreate carries on.
                    Log.e("DiaADia", "Error create calendar fragments");

                }
            }
        });



        // A restored index of 0 needs no switch; any other index replaces the fragment placed
        // above.
        if(tab != 0) {
            setCurrentTab(tab);
        }
    }

    /**
     * Unlike onCreate, every branch creates a new fragment. The view is identified by the id of
     * tabs.get(tab), so tab must be a valid index into the current tabs list; the header is then
     * filled from the stored date when it is complete.
     */
    private void setCurrentTab(int tab) {
        Fragment nextFragment = null;
        String nextFragmentTag = null;

        if (tabs.get(tab).getId() == R.id.viewYear) {
            fragmentYear = new CalendarYearFragment();
            nextFragment = fragmentYear;
            nextFragmentTag = "fragmentYear";
            position = 0;
        } else if (tabs.get(tab).getId() == R.id.viewMonth) {
            fragmentMonth = new CalendarMonthFragment();
            nextFragment = fragmentMonth;
            nextFragmentTag = "fragmentMonth";
            position = 1;
        } else if (tabs.get(tab).getId() == R.id.viewWeek) {
            fragmentWeek = new CalendarWeekFragment();
            nextFragment = fragmentWeek;
            nextFragmentTag = "fragmentWeek";
            position = 2;
        } else if (tabs.get(tab).getId() == R.id.viewDay) {
            fragmentDay = new CalendarDayFragment();
            nextFragment = fragmentDay;
            nextFragmentTag = "fragmentDay";
            position = 3;

            // Choosing the day view this way first sets the stored date to today, so the day
            // header and the month header below both describe today.
            SimpleDateFormat sdfDay = new SimpleDateFormat("EEEE", Locale.getDefault());
            SimpleDateFormat sdfDayNumber = new SimpleDateFormat("dd", Locale.getDefault());
            String text = sdfDay.format(Calendar.getInstance().getTime()).toUpperCase();
            String number = sdfDayNumber.format(Calendar.getInstance().getTime()).toUpperCase();
            setDate(Calendar.getInstance());
            setDayVisible(text, number, Calendar.getInstance().get(Calendar.DAY_OF_WEEK));
        } else if (tabs.get(tab).getId() == R.id.viewList) {
            fragmentList = new CalendarListFragment();
            nextFragment = fragmentList;
            nextFragmentTag = "fragmentList";
            position = 4;
        }

        replaceFragment(nextFragment, nextFragmentTag, false);
        setTabStates(position);

        // month + 1 maps the zero-based month onto cases 1 to 12; for example month 0 gives the
        // january string, and a value outside 0 to 11 leaves m empty.
        if(day > 0 && month > -1 && year > 0) {
            String m = "";
            switch(month+1) {
                case 1:
                    m = getResources().getString(R.string.january);
                    break;
                case 2:
                    m = getResources().getString(R.string.february);
                    break;
                case 3:
                    m = getResources().getString(R.string.march);
                    break;
                case 4:
                    m = getResources().getString(R.string.april);
                    break;
                case 5:
                    m = getResources().getString(R.string.may);
                    break;
                case 6:
                    m = getResources().getString(R.string.june);
                    break;
                case 7:
                    m = getResources().getString(R.string.july);
                    break;
                case 8:
                    m = getResources().getString(R.string.august);
                    break;
                case 9:
                    m = getResources().getString(R.string.september);
                    break;
                case 10:
                    m = getResources().getString(R.string.october);
                    break;
                case 11:
                    m = getResources().getString(R.string.november);
                    break;
                case 12:
                    m = getResources().getString(R.string.december);
                    break;
            }

            String mUpper = m.toUpperCase();

            // The month drawable is looked up with the zero-based month.
            setTabTitle(position, mUpper, "" + year, DDMonthUtils.getMonthDrawable(CalendarActivity.this, month));
        }
        else {

            setTabTitle(position, null, null, null);
        }
    }

    /**
     * Makes the filter bar visible and binds its horizontal list before setupCustomLists fills it
     * from the database.
     */
    private void initFilters() {
        findViewById(R.id.lLayoutFilter).setVisibility(View.VISIBLE);
        mHlvCustomListWithDividerAndFadingEdge = (HorizontalListView) findViewById(R.id.hlvCustomListWithDividerAndFadingEdge);

        setupCustomLists();
    }

    private void initListeners() {
        findViewById(R.id.viewYear).setOnClickListener(this);
        findViewById(R.id.viewMonth).setOnClickListener(this);
        findViewById(R.id.viewWeek).setOnClickListener(this);
        findViewById(R.id.viewDay).setOnClickListener(this);
        findViewById(R.id.viewList).setOnClickListener(this);

        // Today first shows the spinner and resets the stored date, so every branch below, and any
        // later header update, works from today.
        findViewById(R.id.viewToday).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                setLoadingVisible(true);
                setDate(Calendar.getInstance());

                // Each branch calls setToday on the fragment field matching the shown view.
                switch(position) {
                    case 0:
                        fragmentYear.setToday();
                        break;
                    case 1:
                        fragmentMonth.setToday();
                        // Null month and year make the header show the current month and year.
                        setTabTitle(1, null, null, null);
                        break;
                    case 2:
                        findViewById(R.id.lLayoutData2).setVisibility(View.GONE);
                        fragmentWeek.setToday();
                        // The week view stores its Monday; Today keeps today itself.
                        setDate(Calendar.getInstance());
                        break;
                    case 3:
                        fragmentDay.setToday();
                        // The day header is built from a fresh Calendar for now, the same moment
                        // setDate stored above.
                        Calendar calendar = Calendar.getInstance();

                            SimpleDateFormat sdfDay = new SimpleDateFormat("EEEE", Locale.getDefault());

                            SimpleDateFormat sdfDayNumber = new SimpleDateFormat("dd", Locale.getDefault());
                            String text = sdfDay.format(calendar.getTime()).toUpperCase();

                            ((TextView)findViewById(R.id.lblDayNumber)).setText(text);

                            String number = sdfDayNumber.format(calendar.getTime()).toUpperCase();

                            ((TextView)findViewById(R.id.lblDay)).setText(text);
                            // setDayVisible sets lblDay to the weekday name and lblDayNumber to
                            // the day number, and picks the weekday icon.
                            setDayVisible(text, number, Calendar.getInstance().get(Calendar.DAY_OF_WEEK));

                        String m = "";
                        // Month name from today's zero-based month; for example 0 gives the
                        // january string.
                        switch(calendar.get(Calendar.MONTH)+1) {
                            case 1:
                                m = getResources().getString(R.string.january);
                                break;
                            case 2:
                                m = getResources().getString(R.string.february);
                                break;
                            case 3:
                                m = getResources().getString(R.string.march);
                                break;
                            case 4:
                                m = getResources().getString(R.string.april);
                                break;
                            case 5:
                                m = getResources().getString(R.string.may);
                                break;
                            case 6:
                                m = getResources().getString(R.string.june);
                                break;
                            case 7:
                                m = getResources().getString(R.string.july);
                                break;
                            case 8:
                                m = getResources().getString(R.string.august);
                                break;
                            case 9:
                                m = getResources().getString(R.string.september);
                                break;
                            case 10:
                                m = getResources().getString(R.string.october);
                                break;
                            case 11:
                                m = getResources().getString(R.string.november);
                                break;
                            case 12:
                                m = getResources().getString(R.string.december);
                                break;
                        }

                        setTabStates(3);

                        // month and year here are the fields setDate filled with today's values
                        // above.
                        setTabTitle(3, m.toUpperCase(), "" + year, DDMonthUtils.getMonthDrawable(CalendarActivity.this, month));
                        break;
                    case 4:
                        fragmentList.setToday();
                        break;
                }
            }
        });

        findViewById(R.id.viewNew).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The new entry gets the current type, filters and stored date; the result comes
                // back under REQUEST_ENTRY_EDIT.
                Intent i = new Intent(getApplicationContext(), NewEntryActivity.class);
                i.putExtra("type", getType());
                i.putExtra("selecteds", getFilters());
                i.putExtra("day", day);
                i.putExtra("month", month);
                i.putExtra("year", year);
                startActivityForResult(i, DDConstants.REQUEST_ENTRY_EDIT);
                overridePendingTransition(R.anim.enter_down, R.anim.nothing);
            }
        });

        // Back uses the normal back handling; replaceFragment empties the back stack and no call
        // here adds to it, so this finishes the activity.
        lLayoutBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
    }

    /**
     * REQUEST_SELECT_PLACES reads place images and REQUEST_SELECT_PEOPLE person images; any other
     * type gives an empty list. A failed read is logged and the adapter is not set. The database
     * is closed in every case.
     */
    private void setupCustomLists() {
        // Both callers test for null before calling, so only the size is checked here.
        if(getFilters().size() > 0) {
            ArrayList<String> al = new ArrayList<String>();

            DBManager db = new DBManager(getApplicationContext());

            try {
                // One image name per id, in the order of the ids; a repeated id gives a repeated
                // image.
                for(int id : getFilters()) {
                    switch(getType()) {
                        case DDConstants.REQUEST_SELECT_PLACES:
                            DDPlace place = db.readPlace(id);
                            al.add(place.getFile());
                            break;
                        case DDConstants.REQUEST_SELECT_PEOPLE:
                            DDPerson person = db.readPerson(id);
                            al.add(person.getFile());
                            break;
                    }
                }

                ImageFilterAdapter adapter = new ImageFilterAdapter(this, R.layout.item_filter, al);
                mHlvCustomListWithDividerAndFadingEdge.setAdapter(adapter);
            }
            catch(Exception e) {
                Log.e("DiaADia", "Error load filter images: " + e.getMessage());
            }
            finally {
                db.close();
            }
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    /**
     * Runs on every resume, so the filter strip is rebuilt with a fresh database read each time
     * the screen comes back.
     */
    @Override
    protected void onResumeFragments() {
        super.onResumeFragments();

        if(getFilters() != null && getFilters().size() > 0)
            initFilters();
    }

    /**
     * Switches to the month view for a zero-based month; for example setMonth(2, y) stores day 1,
     * month 2 and y, so getDate then points at the first of March in year y.
     */
    public void setMonth(int month, int year) {
        setDate(1, month, year);

        // The cached month fragment is reused when present, whereas a tab click always creates a
        // new one.
        if(fragmentMonth == null)
            fragmentMonth = new CalendarMonthFragment();

        position = 1;
        // replaceFragment executes pending transactions, so the fragment is already in the frame
        // when setMonth is called on it.
        replaceFragment(fragmentMonth, "fragmentMonth", false);
        fragmentMonth.setMonth(month, year);

        String m = "";
        // month + 1 maps 0 to 11 onto the twelve month strings; any other value leaves m empty and
        // the month label blank.
        switch(month+1) {
            case 1:
                m = getResources().getString(R.string.january);
                break;
            case 2:
                m = getResources().getString(R.string.february);
                break;
            case 3:
                m = getResources().getString(R.string.march);
                break;
            case 4:
                m = getResources().getString(R.string.april);
                break;
            case 5:
                m = getResources().getString(R.string.may);
                break;
            case 6:
                m = getResources().getString(R.string.june);
                break;
            case 7:
                m = getResources().getString(R.string.july);
                break;
            case 8:
                m = getResources().getString(R.string.august);
                break;
            case 9:
                m = getResources().getString(R.string.september);
                break;
            case 10:
                m = getResources().getString(R.string.october);
                break;
            case 11:
                m = getResources().getString(R.string.november);
                break;
            case 12:
                m = getResources().getString(R.string.december);
                break;
        }

        setTabStates(1);

        String monthText = m.toUpperCase();
        setTabTitle(1, monthText, "" + year, DDMonthUtils.getMonthDrawable(this, month));
        ((TextView)findViewById(R.id.txtViewTitle)).setVisibility(View.GONE);
    }

    /**
     * Shows the day view for a zero-based month. The spinner goes through runOnUiThread, which
     * runs at once on the UI thread and is queued from any other thread.
     */
    public void setDay(final int day, int month, int year) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                setLoadingVisible(true);
            }
        });

        setDate(day, month, year);

        if(fragmentDay == null)
            fragmentDay = new CalendarDayFragment();

        position = 3;
        // As in setMonth, the transaction has already run when fragmentDay.setDay is called.
        replaceFragment(fragmentDay, "fragmentDay", false);
        fragmentDay.setDay(day, month, year);

        String m = "";
        switch(month+1) {
            case 1:
                m = getResources().getString(R.string.january);
                break;
            case 2:
                m = getResources().getString(R.string.february);
                break;
            case 3:
                m = getResources().getString(R.string.march);
                break;
            case 4:
                m = getResources().getString(R.string.april);
                break;
            case 5:
                m = getResources().getString(R.string.may);
                break;
            case 6:
                m = getResources().getString(R.string.june);
                break;
            case 7:
                m = getResources().getString(R.string.july);
                break;
            case 8:
                m = getResources().getString(R.string.august);
                break;
            case 9:
                m = getResources().getString(R.string.september);
                break;
            case 10:
                m = getResources().getString(R.string.october);
                break;
            case 11:
                m = getResources().getString(R.string.november);
                break;
            case 12:
                m = getResources().getString(R.string.december);
                break;
        }

        setTabStates(3);

        setTabTitle(3, m.toUpperCase(), "" + year, DDMonthUtils.getMonthDrawable(CalendarActivity.this, month));

        // The date is set on a Calendar for now. Calendar is lenient by default, so a day past the
        // end of the month rolls over: day 31 with month 3 gives the first of May.
        Calendar calendar = Calendar.getInstance();

        calendar.set(Calendar.YEAR, year);
        calendar.set(Calendar.MONTH, month);
        calendar.set(Calendar.DAY_OF_MONTH, day);

        SimpleDateFormat sdfDay = new SimpleDateFormat("EEEE", Locale.getDefault());
        SimpleDateFormat sdfDayNumber = new SimpleDateFormat("dd", Locale.getDefault());
        String text = sdfDay.format(calendar.getTime()).toUpperCase();
        ((TextView)findViewById(R.id.lblDayNumber)).setText(text);
        String number = sdfDayNumber.format(calendar.getTime()).toUpperCase();

        ((TextView)findViewById(R.id.lblDay)).setText(text);
        setDayVisible(text, number, calendar.get(Calendar.DAY_OF_WEEK));
    }

    /**
     * Disables the tab container, bottom bar and icon of the shown view and enables those of the
     * other four. A disabled view does not fire its click listener, so tapping the shown tab does
     * nothing, and a position outside 0 to 4 enables all five.
     */
    private void setTabStates(int position) {
        findViewById(R.id.viewYear).setEnabled(position != 0);
        findViewById(R.id.viewBottomYear).setEnabled(position != 0);
        findViewById(R.id.imgViewYear).setEnabled(position != 0);
        findViewById(R.id.viewMonth).setEnabled(position != 1);
        findViewById(R.id.viewBottomMonth).setEnabled(position != 1);
        findViewById(R.id.imgViewMonth).setEnabled(position != 1);
        findViewById(R.id.viewWeek).setEnabled(position != 2);
        findViewById(R.id.viewBottomWeek).setEnabled(position != 2);
        findViewById(R.id.imgViewWeek).setEnabled(position != 2);
        findViewById(R.id.viewDay).setEnabled(position != 3);
        findViewById(R.id.viewBottomDay).setEnabled(position != 3);
        findViewById(R.id.imgViewDay).setEnabled(position != 3);
        findViewById(R.id.viewList).setEnabled(position != 4);
        findViewById(R.id.viewBottomList).setEnabled(position != 4);
        findViewById(R.id.imgViewList).setEnabled(position != 4);
    }

    /**
     * Hides the title text and the day, day-number and second-month blocks and shows the data row
     * before switching on position. Each case then turns back on only what it needs.
     */
    private void setTabTitle(int position, String month, String year, Drawable drawable) {
        findViewById(R.id.txtViewTitle).setVisibility(View.GONE);
        findViewById(R.id.lLayoutDay).setVisibility(View.GONE);
        ((TextView)findViewById(R.id.lblDayNumber)).setVisibility(View.GONE);
        findViewById(R.id.lLayoutData2).setVisibility(View.GONE);
        findViewById(R.id.rLayoutViewData).setVisibility(View.VISIBLE);

        // Case 0 shows only the year; cases 1 and 3 share the month-and-year header, and 3 also
        // shows the day number; case 4 leaves early with only the title text; case 2 takes its
        // months from the stored date.
        switch(position) {
            case 0:
                findViewById(R.id.lLayoutData).setVisibility(View.GONE);
                ((TextView)findViewById(R.id.lblYear)).setVisibility(View.VISIBLE);
                // A null year means the current year.
                if(year == null) {
                    ((TextView) findViewById(R.id.txtViewTitle)).setVisibility(View.GONE);
                    ((TextView) findViewById(R.id.lblYear)).setText("" + Calendar.getInstance().get(Calendar.YEAR));
                }
                else {
                    ((TextView) findViewById(R.id.lblYear)).setText(year);
                }
                break;
            case 1:
            case 3:
            case 4:
                // Cases 1 and 3 go on to the shared month header below; case 4 breaks out inside
                // this branch.
                if (position == 3) {
                    findViewById(R.id.lLayoutDay).setVisibility(View.GONE);
                    ((TextView) findViewById(R.id.lblDayNumber)).setVisibility(View.VISIBLE);
                }
                else if(position == 4) {
                    ((TextView) findViewById(R.id.txtViewTitle)).setVisibility(View.VISIBLE);
                    findViewById(R.id.lLayoutData).setVisibility(View.GONE);
                    ((TextView) findViewById(R.id.lblYear)).setVisibility(View.GONE);
                    findViewById(R.id.rLayoutViewData).setVisibility(View.GONE);
                    // Leaves the whole switch, so position 4 never reaches the month header below.
                    break;
                }

                ((TextView)findViewById(R.id.txtViewTitle)).setVisibility(View.GONE);

                // lblYear first gets the current year and is then rewritten in the month branch
                // below. Every caller in this file passes month and year together, both set or
                // both null.
                findViewById(R.id.lLayoutData).setVisibility(View.VISIBLE);

                ((TextView)findViewById(R.id.lblYear)).setVisibility(View.VISIBLE);

                ((TextView)findViewById(R.id.lblYear)).setText("" + Calendar.getInstance().get(Calendar.YEAR));

                if(drawable != null)
                    ((ImageView)findViewById(R.id.imgMonth)).setImageDrawable(drawable);
                else
                    ((ImageView)findViewById(R.id.imgMonth)).setImageDrawable(DDMonthUtils.getMonthDrawable(CalendarActivity.this, Calendar.getInstance().get(Calendar.MONTH)));
                if(month == null) {
                    // "%tB" formats the full month name of the current date in the default locale.
                    String s = String.format(Locale.getDefault(), "%tB", Calendar.getInstance());
                    ((TextView)findViewById(R.id.lblMonth)).setText(s.toUpperCase());
                    ((TextView)findViewById(R.id.lblYear)).setText("" + Calendar.getInstance().get(Calendar.YEAR));
                }
                else {
                    ((TextView)findViewById(R.id.lblMonth)).setText(month);
                    ((TextView)findViewById(R.id.lblYear)).setText(year);
                }

                break;
            case 2:
                findViewById(R.id.lLayoutData).setVisibility(View.VISIBLE);

                ((TextView)findViewById(R.id.lblYear)).setVisibility(View.VISIBLE);

                // getDate returns a fresh copy, so moving it to Monday does not touch the stored
                // date. Its weeks start on Monday whatever the default locale.
                Calendar calendarWeek = getDate();
                calendarWeek.set(Calendar.DAY_OF_WEEK, Calendar.MONDAY);

                // Zero-based, so it indexes monthIds directly: 0 for january through 11 for
                // december.
                int monthID = calendarWeek.get(Calendar.MONTH);

                int[] monthIds = {R.string.january, R.string.february, R.string.march, R.string.april, R.string.may, R.string.june, R.string.july, R.string.august, R.string.september, R.string.october, R.string.november, R.string.december};

                TextView txtMonth = (TextView)findViewById(R.id.lblMonth);
                txtMonth.setText("" + getString(monthIds[monthID]));

                TextView txtYear = (TextView)findViewById(R.id.lblYear);
                // The year is taken from the week's Monday, so a week running from December into
                // January shows the earlier year.
                txtYear.setText("" + calendarWeek.get(Calendar.YEAR));

                ((ImageView)findViewById(R.id.imgMonth)).setImageDrawable(DDMonthUtils.getMonthDrawable(CalendarActivity.this, calendarWeek.get(Calendar.MONTH)));

                    // A week spanning two months also shows the second month
                    Calendar calendarTemp = getDate();
                    // The same week's Sunday, its last day when weeks start on Monday. A stored
                    // Wednesday the 2nd has its Monday in the previous month and its Sunday on the
                    // 6th, so the two month ids differ and the second month block appears.
                    calendarTemp.set(Calendar.DAY_OF_WEEK, Calendar.SUNDAY);
                    int lastMonthID = calendarTemp.get(Calendar.MONTH);

                    if(monthID != lastMonthID) {
                        findViewById(R.id.lLayoutData2).setVisibility(View.VISIBLE);

                        TextView txtMonth2 = (TextView)findViewById(R.id.lblMonth2);
                        txtMonth2.setText("" + getString(monthIds[lastMonthID]));

                        ((ImageView)findViewById(R.id.imgMonth2)).setImageDrawable(DDMonthUtils.getMonthDrawable(CalendarActivity.this, calendarTemp.get(Calendar.MONTH)));
                    }
                    else
                        findViewById(R.id.lLayoutData2).setVisibility(View.GONE);
                break;
            // Any position outside 0 to 4 gets the month header without the day number.
            default:
                findViewById(R.id.lLayoutData).setVisibility(View.VISIBLE);

                ((TextView)findViewById(R.id.lblYear)).setVisibility(View.VISIBLE);

                ((TextView)findViewById(R.id.txtViewTitle)).setVisibility(View.GONE);

                ((TextView)findViewById(R.id.lblYear)).setText("" + Calendar.getInstance().get(Calendar.YEAR));

                if(drawable != null)
                    ((ImageView)findViewById(R.id.imgMonth)).setImageDrawable(drawable);
                else
                    ((ImageView)findViewById(R.id.imgMonth)).setImageDrawable(DDMonthUtils.getMonthDrawable(CalendarActivity.this, Calendar.getInstance().get(Calendar.MONTH)));

                if(month == null) {
                    String s = String.format(Locale.getDefault(), "%tB", Calendar.getInstance());
                    ((TextView)findViewById(R.id.lblMonth)).setText(s.toUpperCase());
                    ((TextView)findViewById(R.id.lblYear)).setText("" + Calendar.getInstance().get(Calendar.YEAR));
                }
                else {
                    ((TextView)findViewById(R.id.lblMonth)).setText(month);
                    ((TextView)findViewById(R.id.lblYear)).setText(year);
                }
                break;
        }
    }

    /**
     * The spinner is shown at once, and the next fragment is picked in doInBackground. The
     * fragment swap and every header change are posted back with runOnUiThread, and onPostExecute
     * hides the spinner on the UI thread. position is written on the worker thread before the
     * runnables that read it are posted.
     */
    @Override
    public void onClick(View v) {
        setLoadingVisible(true);
        new AsyncTask<Void,Void,Void>() {
            Fragment nextFragment = null;
            String nextFragmentTag = null;

            @Override
            protected Void doInBackground(Void... params) {
                // Each tab click builds a new fragment instead of reusing the cached one.
                if(v.getId() == R.id.viewYear) {
                    fragmentYear = new CalendarYearFragment();
                    nextFragment = fragmentYear;
                    nextFragmentTag = "fragmentYear";
                    position = 0;
                }
                else if(v.getId() == R.id.viewMonth) {
                    fragmentMonth = new CalendarMonthFragment();
                    nextFragment = fragmentMonth;
                    nextFragmentTag = "fragmentMonth";
                    position = 1;
                }
                else if(v.getId() == R.id.viewWeek) {
                    fragmentWeek = new CalendarWeekFragment();
                    nextFragment = fragmentWeek;
                    nextFragmentTag = "fragmentWeek";
                    position = 2;
                }
                else if(v.getId() == R.id.viewDay) {
                    fragmentDay = new CalendarDayFragment();
                    nextFragment = fragmentDay;
                    nextFragmentTag = "fragmentDay";
                    position = 3;


                    SimpleDateFormat sdfDay = new SimpleDateFormat("EEEE", Locale.getDefault());
                    SimpleDateFormat sdfDayNumber = new SimpleDateFormat("dd", Locale.getDefault());
                    // getDate yields the stored date, or today when no complete date is stored.
                    final String text = sdfDay.format(getDate().getTime()).toUpperCase();
                    final String number = sdfDayNumber.format(getDate().getTime()).toUpperCase();
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            setDayVisible(text, number, getDate().get(Calendar.DAY_OF_WEEK));
                        }
                    });


                }
                else if(v.getId() == R.id.viewList) {
                    fragmentList = new CalendarListFragment();
                    nextFragment = fragmentList;
                    nextFragmentTag = "fragmentList";
                    position = 4;
                }

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        setTabStates(position);
                        replaceFragment(nextFragment, nextFragmentTag, false);

                        // Only the day view is handed the date, as the stored fields, which are
                        // still 0 when no date has been set.
                        if(nextFragment instanceof CalendarDayFragment) {
                            fragmentDay.setDay(day, month, year);
                        }
                    }
                });

                // Same header rule as setCurrentTab: a complete stored date gives its month name
                // and year, otherwise the current month and year are shown.
                if(day > 0 && month > -1 && year > 0) {
                    String m = "";
                    switch(month+1) {
                        case 1:
                            m = getResources().getString(R.string.january);
                            break;
                        case 2:
                            m = getResources().getString(R.string.february);
                            break;
                        case 3:
                            m = getResources().getString(R.string.march);
                            break;
                        case 4:
                            m = getResources().getString(R.string.april);
                            break;
                        case 5:
                            m = getResources().getString(R.string.may);
                            break;
                        case 6:
                            m = getResources().getString(R.string.june);
                            break;
                        case 7:
                            m = getResources().getString(R.string.july);
                            break;
                        case 8:
                            m = getResources().getString(R.string.august);
                            break;
                        case 9:
                            m = getResources().getString(R.string.september);
                            break;
                        case 10:
                            m = getResources().getString(R.string.october);
                            break;
                        case 11:
                            m = getResources().getString(R.string.november);
                            break;
                        case 12:
                            m = getResources().getString(R.string.december);
                            break;
                    }

                    final String mUpper = m.toUpperCase();

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            setTabTitle(position, mUpper, "" + year, DDMonthUtils.getMonthDrawable(CalendarActivity.this, month));
                        }
                    });

                }
                else {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            setTabTitle(position, null, null, null);
                        }
                    });
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                setLoadingVisible(false);
            }
        }.execute(null, null, null);
    }

    /**
     * Empties the back stack, then puts fragment in the frame under tag. popBackStack is
     * asynchronous, so the entry count does not drop inside the loop and one pop is queued per
     * entry; executePendingTransactions then runs the pops and the replace before returning. A
     * null fragment leaves the frame untouched.
     */
    public void replaceFragment(Fragment fragment, String tag, boolean addBack) {
        if(fragment != null) {
            String backStateName = fragment.getClass().getName();

            FragmentManager manager = getSupportFragmentManager();
            for (int i = 0; i < manager.getBackStackEntryCount(); ++i) {
                manager.popBackStack();
            }


            FragmentTransaction ft = manager.beginTransaction();
            ft.replace(R.id.fragment_frame, fragment, tag);

            // Every call in this file passes false, so no back stack entry is recorded from here.
            if(addBack)
                ft.addToBackStack(backStateName);

            // commitAllowingStateLoss does not throw when the activity state has already been
            // saved, unlike commit.
            ft.commitAllowingStateLoss();
            manager.executePendingTransactions();
        }
    }

    public void setDaysVisible(boolean visible) {
        ((LinearLayout)findViewById(R.id.lLayoutDays)).setVisibility(visible?View.VISIBLE:View.GONE);
    }

    /**
     * day is a Calendar.DAY_OF_WEEK value, SUNDAY (1) to SATURDAY (7), which picks the weekday
     * icon; any other value keeps the previous icon. Null or empty text only hides lLayoutDay and
     * leaves the labels as they were.
     */
    public void setDayVisible(String text, String dayNumber, int day) {
        if(text != null && text.length() > 0) {
                ((LinearLayout) findViewById(R.id.lLayoutDay)).setVisibility(View.GONE);

                ((TextView)findViewById(R.id.lblDay)).setText(text);
                ((TextView)findViewById(R.id.lblDayNumber)).setText(dayNumber);

                switch(day) {
                    case Calendar.MONDAY:
                        ((ImageView)findViewById(R.id.imgDay)).setImageResource(R.drawable.weekday_monday_monthview);
                        break;
                    case Calendar.TUESDAY:
                        ((ImageView)findViewById(R.id.imgDay)).setImageResource(R.drawable.weekday_tuesday_monthview);
                        break;
                    case Calendar.WEDNESDAY:
                        ((ImageView)findViewById(R.id.imgDay)).setImageResource(R.drawable.weekday_wednesday_monthview);
                        break;
                    case Calendar.THURSDAY:
                        ((ImageView)findViewById(R.id.imgDay)).setImageResource(R.drawable.weekday_thursday_monthview);
                        break;
                    case Calendar.FRIDAY:
                        ((ImageView)findViewById(R.id.imgDay)).setImageResource(R.drawable.weekday_friday_monthview);
                        break;
                    case Calendar.SATURDAY:
                        ((ImageView)findViewById(R.id.imgDay)).setImageResource(R.drawable.weekday_saturday_monthview);
                        break;
                    case Calendar.SUNDAY:
                        ((ImageView)findViewById(R.id.imgDay)).setImageResource(R.drawable.weekday_sunday_monthview);
                        break;
                }
        }
        else
            ((LinearLayout)findViewById(R.id.lLayoutDay)).setVisibility(View.GONE);
    }

    /**
     * Touches views, so callers run it on the UI thread: directly from click handlers and
     * onPostExecute, or through runOnUiThread.
     */
    public void setLoadingVisible(boolean visible) {
        viewLoading.setVisibility(visible?View.VISIBLE:View.GONE);
        if(visible)
            LoadingIconUtil.startLoading(loading);
        else
            LoadingIconUtil.stopLoading(loading);
    }

    /**
     * REQUEST_ENTRY_EDIT is the new-entry screen. After a successful save, the day, list or week
     * view is refreshed; the year and month views are not.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Other request codes and results other than RESULT_OK are ignored.
        if (requestCode == DDConstants.REQUEST_ENTRY_EDIT) {
            if (resultCode == RESULT_OK) {
                if (position == 3) {
                    if (fragmentDay == null)
                        fragmentDay = new CalendarDayFragment();
                    fragmentDay.refresh();
                } else if (position == 4) {
                    if (fragmentList == null)
                        fragmentList = new CalendarListFragment();
                    fragmentList.refresh();
                } else if (position == 2) {
                    if (fragmentWeek == null)
                        fragmentWeek = new CalendarWeekFragment();
                    fragmentWeek.refresh();
                }
            }
        }
    }

    public int getType() {
        return type;
    }

    private void setType(int type) {
        this.type = type;
    }

    /**
     * Returns the list itself, or null when the intent carried no "selecteds" extra.
     */
    public ArrayList<Integer> getFilters() {
        return selecteds;
    }

    private void setFilters(ArrayList<Integer> selecteds) {
        this.selecteds = selecteds;
    }

    /**
     * Stores the values without checks; month is zero-based, and a day or year of 0 or less makes
     * getDate fall back to today.
     */
    public void setDate(int day, int month, int year) {
        this.day = day;
        this.month = month;
        this.year = year;
    }

    /**
     * Copies the day of month, zero-based month and year from the given Calendar; its time of day
     * is not kept.
     */
    public void setDate(Calendar calendar) {
        setDate(calendar.get(Calendar.DAY_OF_MONTH), calendar.get(Calendar.MONTH), calendar.get(Calendar.YEAR));
    }

    /**
     * Uses the stored date only when all three fields are valid; otherwise it is today. Either way
     * the time of day is the current one, and callers may change the returned Calendar freely.
     * Its weeks start on Monday, as in the month grid and the week view, and its fields are
     * recomputed, so setting DAY_OF_WEEK stays in the week of the date.
     */
    public Calendar getDate() {
        Calendar c = Calendar.getInstance();
        c.setFirstDayOfWeek(Calendar.MONDAY);
        // With the defaults 0, 0 and 0 after a fresh start, day is 0, so the check fails and the
        // result is today.
        if(year > 0 && month > -1 && day > 0) {
            c.set(Calendar.YEAR, year);
            c.set(Calendar.MONTH, month);
            c.set(Calendar.DAY_OF_MONTH, day);
        }
        c.getTimeInMillis();

        return (Calendar)c.clone();
    }

    /**
     * The shown view is saved under "tab" as its index in tabs, which onCreate hands to
     * setCurrentTab.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("day", day);
        outState.putInt("month", month);
        outState.putInt("year", year);
        // position picks the view id from the five in fixed order, then indexOf finds that view in
        // tabs. With year hidden and the week view shown, position 2 gives viewWeek at index 1,
        // which setCurrentTab later maps back to the week view.
        outState.putInt("tab", tabs.indexOf(findViewById(new int[]{R.id.viewYear, R.id.viewMonth, R.id.viewWeek, R.id.viewDay, R.id.viewList}[position])));
    }
}
