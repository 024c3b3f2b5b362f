/*
 * Shows one year as twelve month cells, each made of an icon, a label and a container view, and
 * marks the cell of the real current month. The year comes from a Calendar handed in at
 * construction and kept by reference. The parent pager steps it with onNextYear and
 * onPreviousYear, which recompute currentYear and repaint the mark through updateCurrentYear.
 * Painting only reaches the cells after onCreateView has run initComponents, which fills the view
 * fields. When the month view preference is on, tapping a cell shows the activity's loading
 * indicator and, through an AsyncTask, hands the chosen month and the shown year to the activity.
 */
package com.orange.diaadia.fragments;

import android.app.Activity;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.orange.diaadia.R;
import com.orange.diaadia.activity.CalendarActivity;
import com.orange.diaadia.utils.DDMonthUtils;
import com.orange.diaadia.utils.PreferenceUtil;
import com.orange.diaadia.utils.TargetAPI;

import java.util.Calendar;

public class CalendarYearView extends Fragment implements View.OnClickListener {

    /*
     * text views
     */
    private TextView txtJanuary;
    private TextView txtFebruary;
    private TextView txtMarch;
    private TextView txtApril;
    private TextView txtMay;
    private TextView txtJune;
    private TextView txtJuly;
    private TextView txtAugust;
    private TextView txtSeptember;
    private TextView txtOctober;
    private TextView txtNovember;
    private TextView txtDecember;
    /*
     * image views
     */
    private ImageView imgJanuary;
    private ImageView imgFebruary;
    private ImageView imgMarch;
    private ImageView imgApril;
    private ImageView imgMay;
    private ImageView imgJune;
    private ImageView imgJuly;
    private ImageView imgAugust;
    private ImageView imgSeptember;
    private ImageView imgOctober;
    private ImageView imgNovember;
    private ImageView imgDecember;
    /*
     * views
     */
    private View viewJanuary;
    private View viewFebruary;
    private View viewMarch;
    private View viewApril;
    private View viewMay;
    private View viewJune;
    private View viewJuly;
    private View viewAugust;
    private View viewSeptember;
    private View viewOctober;
    private View viewNovember;
    private View viewDecember;

    /**
     * The shown year, held by reference: for the parent's middle page it is the parent's curYear,
     * and onNextYear and onPreviousYear change it in place.
     */
    private Calendar calendar;
    private static final int PAGE_LEFT = 0;
    private static final int PAGE_MIDDLE = 1;
    private static final int PAGE_RIGHT = 2;
    /**
     * Clone taken at construction, so it keeps the starting year while calendar is stepped.
     */
    private final Calendar itemYear;
    /**
     * Year that setMonthSelected compares with the real current year; refreshed from calendar
     * before every repaint.
     */
    private int currentYear;
    /**
     * Set in onAttach; the preference lookup, the click handling and updateCurrentYear all go
     * through it.
     */
    private CalendarActivity calendarActivity;

    /**
     * Builds a page around the given calendar; the page keeps that object itself, so a change made
     * by either the page or the caller is seen by both.
     */
    static CalendarYearView newInstance(Calendar cal) {
        CalendarYearView f = new CalendarYearView(cal);
        return f;
    }

    public CalendarYearView(Calendar cal) {
        this.calendar = cal;
        itemYear = (Calendar) cal.clone();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * No-argument constructor, which the framework uses when it re-creates a fragment; a page
     * built this way shows the year of the moment it is created.
     */
    public CalendarYearView() {

        calendar = Calendar.getInstance();
        itemYear = (Calendar) calendar.clone();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        ViewGroup rootView = (ViewGroup) inflater.inflate(R.layout.fragment_view_year, container, false);
        // Has to come before the font setup and setMonthSelected, which use the fields it fills;
        // it also calls getActivity(), so the fragment has to be attached.
        initComponents(rootView);
        /*
         * Utility to set our font in to the text views.
		 */
        Typeface face = Typeface.createFromAsset(getActivity().getApplicationContext().getAssets(), getString(R.string.font_name));

        txtJanuary.setTypeface(face);
        txtFebruary.setTypeface(face);
        txtMarch.setTypeface(face);
        txtApril.setTypeface(face);
        txtMay.setTypeface(face);
        txtJune.setTypeface(face);
        txtJuly.setTypeface(face);
        txtAugust.setTypeface(face);
        txtSeptember.setTypeface(face);
        txtOctober.setTypeface(face);
        txtNovember.setTypeface(face);
        txtDecember.setTypeface(face);

        // Read only now, so a year step made before the view existed still shows once the view is
        // built.
        currentYear = calendar.get(Calendar.YEAR);
        // Paints the current-month mark. The click wiring below depends on the month view
        // preference; without it the cells get no listener and onClick never runs.
        setMonthSelected();
        /*
         * if view month is active, we put a on-click listener to the view.
		 */
        if (PreferenceUtil.getViewMonthActive(calendarActivity)) {

			/*
			 * We put the on-click listener.
			 */
            rootView.findViewById(R.id.viewYearJanuary).setOnClickListener(this);
            rootView.findViewById(R.id.viewYearFebruary).setOnClickListener(this);
            rootView.findViewById(R.id.viewYearMarch).setOnClickListener(this);
            rootView.findViewById(R.id.viewYearApril).setOnClickListener(this);
            rootView.findViewById(R.id.viewYearMay).setOnClickListener(this);
            rootView.findViewById(R.id.viewYearJune).setOnClickListener(this);
            rootView.findViewById(R.id.viewYearJuly).setOnClickListener(this);
            rootView.findViewById(R.id.viewYearAugust).setOnClickListener(this);
            rootView.findViewById(R.id.viewYearSeptember).setOnClickListener(this);
            rootView.findViewById(R.id.viewYearOctober).setOnClickListener(this);
            rootView.findViewById(R.id.viewYearNovember).setOnClickListener(this);
            rootView.findViewById(R.id.viewYearDecember).setOnClickListener(this);
        }

        return rootView;
    }

    /**
     * Update viewed month.
     */
    @SuppressWarnings("deprecation")
    private void setMonthSelected() {

        // The catch ignores any exception: called before onCreateView, the view fields are still
        // null, the first dereference throws and nothing is painted, and onCreateView paints again
        // once the fields exist.
        try {

            // Example: today in March 2024, the 2024 page gives March a bj_blue background and the
            // selected text colour, while the 2023 and 2025 pages give March the
            // button_calendar_year drawable and bj_blue text.
            if (currentYear == Calendar.getInstance().get(Calendar.YEAR)) {

                // The cell is picked from today's month, not from calendar, so every page styles
                // the same cell and only the style differs. Each call overwrites that cell's
                // background and text colour, so a year step replaces the old style instead of
                // adding to it; other cells are never touched.
                switch (Calendar.getInstance().get(Calendar.MONTH)) {

                    case Calendar.JANUARY:

                        // A solid colour fill with the selected text colour marks the month as the
                        // present one.
                        this.viewJanuary.setBackgroundColor(this.getResources().
                                getColor(R.color.bj_blue));
                        this.txtJanuary.setTextColor(this.getResources().
                                getColor(R.color.text_calendar_selected));
                        break;
                    case Calendar.FEBRUARY:

                        this.viewFebruary.setBackgroundColor(this.getResources().
                                getColor(R.color.bj_blue));
                        this.txtFebruary.setTextColor(this.getResources().
                                getColor(R.color.text_calendar_selected));
                        break;
                    case Calendar.MARCH:

                        this.viewMarch.setBackgroundColor(this.getResources().
                                getColor(R.color.bj_blue));
                        this.txtMarch.setTextColor(this.getResources().
                                getColor(R.color.text_calendar_selected));
                        break;
                    case Calendar.APRIL:

                        this.viewApril.setBackgroundColor(this.getResources().
                                getColor(R.color.bj_blue));
                        this.txtApril.setTextColor(this.getResources().
                                getColor(R.color.text_calendar_selected));
                        break;
                    case Calendar.MAY:

                        this.viewMay.setBackgroundColor(this.getResources().
                                getColor(R.color.bj_blue));
                        this.txtMay.setTextColor(this.getResources().
                                getColor(R.color.text_calendar_selected));
                        break;
                    case Calendar.JUNE:

                        this.viewJune.setBackgroundColor(this.getResources().
                                getColor(R.color.bj_blue));
                        this.txtJune.setTextColor(this.getResources().
                                getColor(R.color.text_calendar_selected));
                        break;
                    case Calendar.JULY:

                        this.viewJuly.setBackgroundColor(this.getResources().
                                getColor(R.color.bj_blue));
                        this.txtJuly.setTextColor(this.getResources().
                                getColor(R.color.text_calendar_selected));
                        break;
                    case Calendar.AUGUST:

                        this.viewAugust.setBackgroundColor(this.getResources().
                                getColor(R.color.bj_blue));
                        this.txtAugust.setTextColor(this.getResources().
                                getColor(R.color.text_calendar_selected));
                        break;
                    case Calendar.SEPTEMBER:

                        this.viewSeptember.setBackgroundColor(this.getResources().
                                getColor(R.color.bj_blue));
                        this.txtSeptember.setTextColor(this.getResources().
                                getColor(R.color.text_calendar_selected));
                        break;
                    case Calendar.OCTOBER:

                        this.viewOctober.setBackgroundColor(this.getResources().
                                getColor(R.color.bj_blue));
                        this.txtOctober.setTextColor(this.getResources().
                                getColor(R.color.text_calendar_selected));
                        break;
                    case Calendar.NOVEMBER:

                        this.viewNovember.setBackgroundColor(this.getResources().
                                getColor(R.color.bj_blue));
                        this.txtNovember.setTextColor(this.getResources().
                                getColor(R.color.text_calendar_selected));
                        break;
                    case Calendar.DECEMBER:

                        this.viewDecember.setBackgroundColor(this.getResources().
                                getColor(R.color.bj_blue));
                        this.txtDecember.setTextColor(this.getResources().
                                getColor(R.color.text_calendar_selected));
                        break;
                }
            } else {

                // Any other year: the same month cell gets a drawable background and bj_blue text
                // instead of the solid fill.
                switch (Calendar.getInstance().get(Calendar.MONTH)) {

                    case Calendar.JANUARY:

                        // Resources.getDrawable(int) and getColor(int) are the deprecated forms
                        // that the method's SuppressWarnings covers.
                        TargetAPI.setBackground(viewJanuary,
                                this.getResources().getDrawable(R.drawable.button_calendar_year));
                        this.txtJanuary.setTextColor(this.getResources().
                                getColor(R.color.bj_blue));
                        break;
                    case Calendar.FEBRUARY:

                        TargetAPI.setBackground(viewFebruary,
                                this.getResources().getDrawable(R.drawable.button_calendar_year));
                        this.txtFebruary.setTextColor(this.getResources().
                                getColor(R.color.bj_blue));
                        break;
                    case Calendar.MARCH:

                        TargetAPI.setBackground(viewMarch,
                                this.getResources().getDrawable(R.drawable.button_calendar_year));
                        this.txtMarch.setTextColor(this.getResources().
                                getColor(R.color.bj_blue));
                        break;
                    case Calendar.APRIL:

                        TargetAPI.setBackground(viewApril,
                                this.getResources().getDrawable(R.drawable.button_calendar_year));
                        this.txtApril.setTextColor(this.getResources().
                                getColor(R.color.bj_blue));
                        break;
                    case Calendar.MAY:

                        TargetAPI.setBackground(viewMay,
                                this.getResources().getDrawable(R.drawable.button_calendar_year));
                        this.txtMay.setTextColor(this.getResources().
                                getColor(R.color.bj_blue));
                        break;
                    case Calendar.JUNE:

                        TargetAPI.setBackground(viewJune,
                                this.getResources().getDrawable(R.drawable.button_calendar_year));
                        this.txtJune.setTextColor(this.getResources().
                                getColor(R.color.bj_blue));
                        break;
                    case Calendar.JULY:

                        TargetAPI.setBackground(viewJuly,
                                this.getResources().getDrawable(R.drawable.button_calendar_year));
                        this.txtJuly.setTextColor(this.getResources().
                                getColor(R.color.bj_blue));
                        break;
                    case Calendar.AUGUST:

                        TargetAPI.setBackground(viewAugust,
                                this.getResources().getDrawable(R.drawable.button_calendar_year));
                        this.txtAugust.setTextColor(this.getResources().
                                getColor(R.color.bj_blue));
                        break;
                    case Calendar.SEPTEMBER:

                        TargetAPI.setBackground(viewSeptember,
                                this.getResources().getDrawable(R.drawable.button_calendar_year));
                        this.txtSeptember.setTextColor(this.getResources().
                                getColor(R.color.bj_blue));
                        break;
                    case Calendar.OCTOBER:

                        TargetAPI.setBackground(viewOctober,
                                this.getResources().getDrawable(R.drawable.button_calendar_year));
                        this.txtOctober.setTextColor(this.getResources().
                                getColor(R.color.bj_blue));
                        break;
                    case Calendar.NOVEMBER:

                        TargetAPI.setBackground(viewNovember,
                                this.getResources().getDrawable(R.drawable.button_calendar_year));
                        this.txtNovember.setTextColor(this.getResources().
                                getColor(R.color.bj_blue));
                        break;
                    case Calendar.DECEMBER:

                        // Last case; in both switches, each case sets only that month's container
                        // view and label, never its icon.
                        TargetAPI.setBackground(viewDecember,
                                this.getResources().getDrawable(R.drawable.button_calendar_year));
                        this.txtDecember.setTextColor(this.getResources().
                                getColor(R.color.bj_blue));
                        break;
                }
            }

        } catch (Exception e) {

            // Ignore.
        }
    }

    /**
     * Initialize components.
     */
    private void initComponents(ViewGroup rootView) {

        // Looks up the icons, container views and labels by id in the inflated layout; an id
        // missing from the layout leaves a null field, and the next call on it throws.
        this.imgJanuary = (ImageView) rootView.findViewById(R.id.imgViewYearJanuary);
        this.imgFebruary = (ImageView) rootView.findViewById(R.id.imgViewYearFebruary);
        this.imgMarch = (ImageView) rootView.findViewById(R.id.imgViewYearMarch);
        this.imgApril = (ImageView) rootView.findViewById(R.id.imgViewYearApril);
        this.imgMay = (ImageView) rootView.findViewById(R.id.imgViewYearMay);
        this.imgJune = (ImageView) rootView.findViewById(R.id.imgViewYearJune);
        this.imgJuly = (ImageView) rootView.findViewById(R.id.imgViewYearJuly);
        this.imgAugust = (ImageView) rootView.findViewById(R.id.imgViewYearAugust);
        this.imgSeptember = (ImageView) rootView.findViewById(R.id.imgViewYearSeptember);
        this.imgOctober = (ImageView) rootView.findViewById(R.id.imgViewYearOctober);
        this.imgNovember = (ImageView) rootView.findViewById(R.id.imgViewYearNovember);
        this.imgDecember = (ImageView) rootView.findViewById(R.id.imgViewYearDecember);

        // Each icon gets the DDMonthUtils drawable for its Calendar month constant, JANUARY
        // through DECEMBER, using the application context.
        this.imgJanuary.setImageDrawable(DDMonthUtils.
                getMonthDrawable(getActivity().getApplicationContext(), Calendar.JANUARY));
        this.imgFebruary.setImageDrawable(DDMonthUtils.
                getMonthDrawable(getActivity().getApplicationContext(), Calendar.FEBRUARY));
        this.imgMarch.setImageDrawable(DDMonthUtils.
                getMonthDrawable(getActivity().getApplicationContext(), Calendar.MARCH));
        this.imgApril.setImageDrawable(DDMonthUtils.
                getMonthDrawable(getActivity().getApplicationContext(), Calendar.APRIL));
        this.imgMay.setImageDrawable(DDMonthUtils.
                getMonthDrawable(getActivity().getApplicationContext(), Calendar.MAY));
        this.imgJune.setImageDrawable(DDMonthUtils.
                getMonthDrawable(getActivity().getApplicationContext(), Calendar.JUNE));
        this.imgJuly.setImageDrawable(DDMonthUtils.
                getMonthDrawable(getActivity().getApplicationContext(), Calendar.JULY));
        this.imgAugust.setImageDrawable(DDMonthUtils.
                getMonthDrawable(getActivity().getApplicationContext(), Calendar.AUGUST));
        this.imgSeptember.setImageDrawable(DDMonthUtils.
                getMonthDrawable(getActivity().getApplicationContext(), Calendar.SEPTEMBER));
        this.imgOctober.setImageDrawable(DDMonthUtils.
                getMonthDrawable(getActivity().getApplicationContext(), Calendar.OCTOBER));
        this.imgNovember.setImageDrawable(DDMonthUtils.
                getMonthDrawable(getActivity().getApplicationContext(), Calendar.NOVEMBER));
        this.imgDecember.setImageDrawable(DDMonthUtils.
                getMonthDrawable(getActivity().getApplicationContext(), Calendar.DECEMBER));

        // These container views take the month mark and, through the same ids, are the click
        // targets matched in onClick.
        this.viewJanuary = rootView.findViewById(R.id.viewYearJanuary);
        this.viewFebruary = rootView.findViewById(R.id.viewYearFebruary);
        this.viewMarch = rootView.findViewById(R.id.viewYearMarch);
        this.viewApril = rootView.findViewById(R.id.viewYearApril);
        this.viewMay = rootView.findViewById(R.id.viewYearMay);
        this.viewJune = rootView.findViewById(R.id.viewYearJune);
        this.viewJuly = rootView.findViewById(R.id.viewYearJuly);
        this.viewAugust = rootView.findViewById(R.id.viewYearAugust);
        this.viewSeptember = rootView.findViewById(R.id.viewYearSeptember);
        this.viewOctober = rootView.findViewById(R.id.viewYearOctober);
        this.viewNovember = rootView.findViewById(R.id.viewYearNovember);
        this.viewDecember = rootView.findViewById(R.id.viewYearDecember);

        // Labels used by the font setup and by the mark's text colour.
        this.txtJanuary = (TextView) rootView.findViewById(R.id.txtViewYearJanuary);
        this.txtFebruary = (TextView) rootView.findViewById(R.id.txtViewYearFebruary);
        this.txtMarch = (TextView) rootView.findViewById(R.id.txtViewYearMarch);
        this.txtApril = (TextView) rootView.findViewById(R.id.txtViewYearApril);
        this.txtMay = (TextView) rootView.findViewById(R.id.txtViewYearMay);
        this.txtJune = (TextView) rootView.findViewById(R.id.txtViewYearJune);
        this.txtJuly = (TextView) rootView.findViewById(R.id.txtViewYearJuly);
        this.txtAugust = (TextView) rootView.findViewById(R.id.txtViewYearAugust);
        this.txtSeptember = (TextView) rootView.findViewById(R.id.txtViewYearSeptember);
        this.txtOctober = (TextView) rootView.findViewById(R.id.txtViewYearOctober);
        this.txtNovember = (TextView) rootView.findViewById(R.id.txtViewYearNovember);
        this.txtDecember = (TextView) rootView.findViewById(R.id.txtViewYearDecember);

    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {

            // Any host that is not a CalendarActivity fails at attach with a ClassCastException
            // carrying the activity's description.
            this.calendarActivity = (CalendarActivity) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " Not MainActivity class instance");
        }
    }

    @Override
    public void onClick(final View v) {

        // The loading indicator is shown first; the task below ends on the UI thread by calling
        // setMonth.
        this.calendarActivity.setLoadingVisible(true);

        // doInBackground runs off the UI thread and only maps the tapped view's id to a month;
        // onPostExecute receives that month on the UI thread.
        new AsyncTask<Void, Void, Integer>() {


            @Override
            protected Integer doInBackground(Void... params) {

                Integer month;

                // Each container id maps to its Calendar month constant, for example viewYearMarch
                // gives MARCH, which is 2; any id not listed falls back to JANUARY.
                switch (v.getId()) {

                    case R.id.viewYearJanuary:

                        month = Calendar.JANUARY;
                        break;
                    case R.id.viewYearFebruary:

                        month = Calendar.FEBRUARY;
                        break;
                    case R.id.viewYearMarch:

                        month = Calendar.MARCH;
                        break;
                    case R.id.viewYearApril:

                        month = Calendar.APRIL;
                        break;
                    case R.id.viewYearMay:

                        month = Calendar.MAY;
                        break;
                    case R.id.viewYearJune:

                        month = Calendar.JUNE;
                        break;
                    case R.id.viewYearJuly:

                        month = Calendar.JULY;
                        break;
                    case R.id.viewYearAugust:

                        month = Calendar.AUGUST;
                        break;
                    case R.id.viewYearSeptember:

                        month = Calendar.SEPTEMBER;
                        break;
                    case R.id.viewYearOctober:

                        month = Calendar.OCTOBER;
                        break;
                    case R.id.viewYearNovember:

                        month = Calendar.NOVEMBER;
                        break;
                    case R.id.viewYearDecember:

                        month = Calendar.DECEMBER;
                        break;
                    default:

                        month = Calendar.JANUARY;
                        break;
                }

                return month;
            }

            @Override
            protected void onPostExecute(Integer result) {

                // The year is read from calendar when the task finishes, so it is the year this
                // page shows at that moment; a tap on viewYearJune on the 2023 page calls
                // setMonth(5, 2023).
                CalendarYearView.this.calendarActivity.setMonth(result, calendar.get(Calendar.YEAR));
            }
        }.execute((Void) null, (Void) null, (Void) null);


    }

    /**
     * Update current year.
     */
    protected void updateCurrentYear() {

        // Works only through calendar, so callers change or replace calendar first, as onNextYear,
        // onPreviousYear and the parent's setToday do.
        currentYear = calendar.get(Calendar.YEAR);
        setMonthSelected();
        // runOnUiThread runs the action at once when already on the UI thread, as in the parent's
        // scroll listener, and posts it otherwise.
        calendarActivity.runOnUiThread(new Runnable() {

            public void run() {

                calendarActivity.setLoadingVisible(false);
            }
        });
    }

    /**
     * Update in next year.
     */
    protected final void onNextYear() {
        // Changes the shared Calendar in place, so the parent's curYear moves too when this is its
        // middle page; 2024 becomes 2025 and the page repaints for 2025.
        calendar.set(Calendar.YEAR, calendar.get(Calendar.YEAR) + 1);
        updateCurrentYear();
    }

    /**
     * Update in previous year.
     */
    protected final void onPreviousYear() {
        // Same as onNextYear but one year back, for example 2024 to 2023.
        calendar.set(Calendar.YEAR, calendar.get(Calendar.YEAR) - 1);
        updateCurrentYear();
    }

    /**
     * Returns the live object, not a copy; the parent's adapter builds replacement pages on it, so
     * a replacement shares its year with the page it replaces.
     */
    public Calendar getCalendar() {
        return calendar;
    }

    /**
     * Swaps the reference only; nothing repaints until updateCurrentYear runs.
     */
    public void setCalendar(Calendar calendar) {
        this.calendar = calendar;
    }
}
