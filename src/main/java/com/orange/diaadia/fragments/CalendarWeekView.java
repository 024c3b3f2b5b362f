/*
 * Shows one Monday-to-Sunday week of diary entries inside CalendarActivity: the day numbers, a
 * highlight on today, and for each day either a marker icon or, on tablets, a photo thumbnail per
 * entry. The calendar field fixes the week. From it, refreshDays derives the day labels and
 * setWeekSelected derives the highlight, then ends by calling loadEvents to fetch and place the
 * entries. onNextWeek and onPreviousWeek move calendar by seven days and redraw through
 * updateCurrentWeek, and a tap on a day cell reports that date to the activity through setDay.
 * calendarActivity is set in onAttach and must be set before anything reads the activity's type,
 * filters or views.
 */
package com.orange.diaadia.fragments;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.orange.diaadia.R;
import com.orange.diaadia.activity.CalendarActivity;
import com.orange.diaadia.constants.DDConstants;
import com.orange.diaadia.database.DBManager;
import com.orange.diaadia.model.DDEntry;
import com.orange.diaadia.utils.DDMonthUtils;
import com.orange.diaadia.utils.PreferenceUtil;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;

/**
 * Fragment built with a calendar-taking constructor, which lint flags for fragments. When Android
 * recreates the fragment it calls the no-argument constructor instead, so the shown week then
 * falls back to the current date.
 */
@SuppressLint("ValidFragment")
public class CalendarWeekView extends Fragment implements View.OnClickListener {

	/**
	 * Host activity, cast in onAttach. It supplies the filter type and values for loadEvents and
	 * the header views that refreshDays writes. It also receives the setDay, setDate and
	 * setLoadingVisible calls.
	 */
	private CalendarActivity calendarActivity;

	/**
	 * Scratch calendar rebuilt from calendar on each refreshDays and onClick. After refreshDays it
	 * rests on the week's Sunday, which updateCurrentWeek relies on, and addDate moves it forward.
	 */
	private GregorianCalendar calendarWeek;

	/**
	 * Day-of-month labels, one per weekday, filled by refreshDays and recoloured by
	 * setWeekSelected.
	 */
	private TextView txtCalencarMonday;
	private TextView txtCalencarTuesday;
	private TextView txtCalencarWednesday;
	private TextView txtCalencarThursday;
	private TextView txtCalencarFriday;
	private TextView txtCalencarSaturday;
	private TextView txtCalencarSunday;

	/**
	 * Clickable day cells. Their ids pick the day offset in onClick, and their backgrounds show
	 * today or the weekend colour.
	 */
	private View rLayoutCalendarMonday;
	private View rLayoutCalendarTuesday;
	private View rLayoutCalendarWednesday;
	private View rLayoutCalendarThursday;
	private View rLayoutCalendarFriday;
	private View rLayoutCalendarSaturday;
	private View rLayoutCalendarSunday;

	/**
	 * Per-day containers that loadEvents hides and empties before showEventsDay adds markers or
	 * thumbnails and makes them visible.
	 */
	private LinearLayout lLayoutMondayEvent;
	private LinearLayout lLayoutTuesdayEvent;
	private LinearLayout lLayoutWednesdayEvent;
	private LinearLayout lLayoutThursdayEvent;
	private LinearLayout lLayoutFridayEvent;
	private LinearLayout lLayoutSaturdayEvent;
	private LinearLayout lLayoutSundayEvent;

	/**
	 * One marker view per day, which showEventsDay places into the matching container on phones.
	 */
	private ImageView imgCalendarMondayEvent;
	private ImageView imgCalendarTuesdayEvent;
	private ImageView imgCalendarWednesdayEvent;
	private ImageView imgCalendarThursdayEvent;
	private ImageView imgCalendarFridayEvent;
	private ImageView imgCalendarSaturdayEvent;
	private ImageView imgCalendarSundayEvent;
	
	private static final int PAGE_LEFT = 0;
	private static final int PAGE_MIDDLE = 1;
	private static final int PAGE_RIGHT = 2;

	/**
	 * Any date inside the week being shown. It is the object given to the constructor, not a copy,
	 * so onNextWeek and onPreviousWeek also move the calendar the caller holds.
	 */
	private Calendar calendar;

	/**
	 * WEEK_OF_YEAR of calendar, stored by onCreateView and updateCurrentWeek. setWeekSelected
	 * compares it with today's week to decide whether to highlight today.
	 */
	private int currentWeek;

	/**
	 * Builds the fragment for the week containing cal. cal should use Monday as its first day of
	 * week, because every DAY_OF_WEEK jump in this class assumes a Monday-to-Sunday week.
	 */
	static CalendarWeekView newInstance(Calendar cal) {
		CalendarWeekView f = new CalendarWeekView(cal);
		return f;
	}

	/**
	 * Copy of the starting calendar taken at construction; later week moves change calendar, not
	 * this copy.
	 */
	private final Calendar itemWeek;

	public CalendarWeekView(Calendar cal) {
		this.calendar = cal;
		itemWeek = (Calendar) calendar.clone();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@SuppressWarnings("unused")
	public CalendarWeekView() {

		calendar = Calendar.getInstance();
		// Weeks start on Monday here too, as in the calendars the week fragment hands in.
		calendar.setFirstDayOfWeek(Calendar.MONDAY);
		itemWeek = (Calendar) calendar.clone();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		// Inflated without attaching; the fragment manager adds rootView to container.
		ViewGroup rootView = (ViewGroup) inflater.inflate(
				R.layout.fragment_view_week, container, false);
		
		// initComponents also fills the day numbers and calls setWeekSelected, so setWeekSelected,
		// and with it loadEvents, runs once inside it and again below after currentWeek is set.
		initComponents(rootView);
		
		// The font asset named in the string resource is read on every view creation and applied
		// only to the seven day-number labels.
		Typeface fontFace = Typeface.createFromAsset(
				getActivity().getApplicationContext().getAssets(),
				getString(R.string.font_name));

		txtCalencarMonday.setTypeface(fontFace);
		txtCalencarTuesday.setTypeface(fontFace);
		txtCalencarWednesday.setTypeface(fontFace);
		txtCalencarThursday.setTypeface(fontFace);
		txtCalencarFriday.setTypeface(fontFace);
		txtCalencarSaturday.setTypeface(fontFace);
		txtCalencarSunday.setTypeface(fontFace);

		// Must come before setWeekSelected, which compares currentWeek with today's week.
		currentWeek = calendar.get(Calendar.WEEK_OF_YEAR);
		setWeekSelected();

		// All seven cells share onClick, which tells them apart by view id.
		rLayoutCalendarMonday.setOnClickListener(this);
		rLayoutCalendarTuesday.setOnClickListener(this);
		rLayoutCalendarWednesday.setOnClickListener(this);
		rLayoutCalendarThursday.setOnClickListener(this);
		rLayoutCalendarFriday.setOnClickListener(this);
		rLayoutCalendarSaturday.setOnClickListener(this);
		rLayoutCalendarSunday.setOnClickListener(this);

		return rootView;
	}
	
	/**
	 * load the entries of the week
	 */
	private void loadEvents() {

		// Obtenemos el rango semanal
		Calendar calendarStart = (GregorianCalendar) calendar.clone();
		// Setting DAY_OF_WEEK keeps the week, so the day chosen lies in the week as the calendar's
		// first-day-of-week defines it. DBManager's bounds are exclusive, so the start is one
		// millisecond before Monday 00:00:00.000 and the end one after Sunday 23:59:59.999; the
		// lenient calendar carries -1 and 1000 over into the neighbouring days.
		calendarStart.set(Calendar.DAY_OF_WEEK, Calendar.MONDAY);
		calendarStart.set(Calendar.MINUTE, 0);
		calendarStart.set(Calendar.SECOND, 0);
		calendarStart.set(Calendar.HOUR_OF_DAY, 0);
		calendarStart.set(Calendar.MILLISECOND, -1);

		// Example: with calendar on Wednesday 10 and Monday as first day, the start is Sunday 8
		// 23:59:59.999 and the end is Monday 16 00:00:00.000. Entries from Monday 9 through Sunday
		// 15 fall strictly between them.
		Calendar calendarEnd = (GregorianCalendar) calendar.clone();
		calendarEnd.set(Calendar.DAY_OF_WEEK, Calendar.SUNDAY);
		calendarEnd.set(Calendar.MINUTE, 59);
		calendarEnd.set(Calendar.SECOND, 59);
		calendarEnd.set(Calendar.HOUR_OF_DAY, 23);
		calendarEnd.set(Calendar.MILLISECOND, 1000);

		// The manager is opened for this load only and closed right after the query, before any
		// view work.
		DBManager dbmanager = new DBManager(getActivity());

		ArrayList<DDEntry> entries = new ArrayList<DDEntry>();

		// REQUEST_SELECT_PLACES selects the place-filtered query and REQUEST_SELECT_PEOPLE the
		// people-filtered one, both with the activity's filters. Any other type reads every entry
		// in the range.
		switch (calendarActivity.getType()) {
		case DDConstants.REQUEST_SELECT_PLACES:
			entries = dbmanager.readEntriesByDatesAndPlaces(
					calendarStart.getTimeInMillis(),
					calendarEnd.getTimeInMillis(), calendarActivity.getFilters());
			break;
		case DDConstants.REQUEST_SELECT_PEOPLE:
			entries = dbmanager.readEntriesByDatesAndPeople(
					calendarStart.getTimeInMillis(),
					calendarEnd.getTimeInMillis(), calendarActivity.getFilters());
			break;
		default:
			entries = dbmanager.readEntriesByDates(
					calendarStart.getTimeInMillis(),
					calendarEnd.getTimeInMillis());
			break;
		}

		dbmanager.close();

		// Every day is hidden and emptied first, so a day with no entries stays hidden and a
		// reload never stacks views left from the previous week.
		lLayoutMondayEvent.setVisibility(View.GONE);
		lLayoutTuesdayEvent.setVisibility(View.GONE);
		lLayoutWednesdayEvent.setVisibility(View.GONE);
		lLayoutThursdayEvent.setVisibility(View.GONE);
		lLayoutFridayEvent.setVisibility(View.GONE);
		lLayoutSaturdayEvent.setVisibility(View.GONE);
		lLayoutSundayEvent.setVisibility(View.GONE);

		// Default-zone calendar reused for each entry only to read its weekday. DAY_OF_WEEK does
		// not depend on first-day-of-week, so the Monday-first setting is not needed here.
		Calendar cal = GregorianCalendar.getInstance();

		// One icon drawable for the whole load, picked from the marker preference. If the
		// preference matches none of the four markers, getMarkerIcon returns -1 and getDrawable
		// throws. The exception then reaches setWeekSelected's catch, leaving the containers
		// hidden but not yet emptied.
		Drawable myIcon = getResources().getDrawable(getMarkerIcon());

		lLayoutMondayEvent.removeAllViews();
		lLayoutTuesdayEvent.removeAllViews();
		lLayoutWednesdayEvent.removeAllViews();
		lLayoutThursdayEvent.removeAllViews();
		lLayoutFridayEvent.removeAllViews();
		lLayoutSaturdayEvent.removeAllViews();
		lLayoutSundayEvent.removeAllViews();

		// Entries are routed by weekday. DAY_OF_WEEK is always 1 to 7, so the default branch does
		// nothing in practice.
		for (DDEntry entry : entries) {

			cal.setTimeInMillis(entry.getDateSelected());

			switch (cal.get(GregorianCalendar.DAY_OF_WEEK)) {
			case GregorianCalendar.MONDAY:
				showEventsDay(myIcon, entry, lLayoutMondayEvent, imgCalendarMondayEvent);
				break;
			case GregorianCalendar.TUESDAY:
				showEventsDay(myIcon, entry, lLayoutTuesdayEvent, imgCalendarTuesdayEvent);
				break;
			case GregorianCalendar.WEDNESDAY:
				showEventsDay(myIcon, entry, lLayoutWednesdayEvent, imgCalendarWednesdayEvent);
				break;
			case GregorianCalendar.THURSDAY:
				showEventsDay(myIcon, entry, lLayoutThursdayEvent, imgCalendarThursdayEvent);
				break;
			case GregorianCalendar.FRIDAY:
				showEventsDay(myIcon, entry, lLayoutFridayEvent, imgCalendarFridayEvent);
				break;
			case GregorianCalendar.SATURDAY:
				showEventsDay(myIcon, entry, lLayoutSaturdayEvent, imgCalendarSaturdayEvent);
				break;
			case GregorianCalendar.SUNDAY:
				showEventsDay(myIcon, entry, lLayoutSundayEvent, imgCalendarSundayEvent);
				break;
			default:
				break;
			}
		}
	}

	/**
	 * Shows one entry in a day's container: on tablets as a new thumbnail view per entry,
	 * otherwise through the day's single marker view. Any exception is printed and dropped, so one
	 * bad entry does not stop the rest of the week from loading.
	 */
	private void showEventsDay(Drawable myIcon, DDEntry entry, LinearLayout linear, ImageView image) {
		try {
			// Made visible before any view is built, so a failure below still leaves the day shown
			// even if nothing was added to it.
			linear.setVisibility(View.VISIBLE);

			if (PreferenceUtil.getTablet(getActivity())) {

				ImageView thumbnail = new ImageView(getActivity());

				// Cell width is the screen width minus two medium paddings, split into seven
				// columns with integer division. Example: a 1280 px screen with 16 px padding
				// gives (1280 - 32) / 7 = 178 px.
				int width = getActivity().getApplicationContext().getResources().getDisplayMetrics().widthPixels
								
								- (int) getActivity()
										.getApplicationContext()
										.getResources()
										.getDimension(R.dimen.padding_medium)
								- (int) getActivity()
										.getApplicationContext()
										.getResources()
										.getDimension(R.dimen.padding_medium);				
					
				width = width / 7;

				// The 5 dp margins and padding become pixels through density. At density 2.0 that
				// is 10 px, so the thumbnail in the example is 178 - 10 = 168 px high and fills
				// the container's width.
				float scale = getActivity().getApplicationContext().getResources().getDisplayMetrics().density;

				LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, width- (int)(5.0f * scale));
				layoutParams.setMargins((int)(5.0f * scale), (int)(5.0f * scale), (int)(5.0f * scale), (int)(5.0f * scale));
				thumbnail.setLayoutParams(layoutParams);
				thumbnail.setPadding((int)(5.0f * scale), (int)(5.0f * scale), (int)(5.0f * scale), (int)(5.0f * scale));
				thumbnail.setScaleType(ImageView.ScaleType.FIT_XY);
				thumbnail.setBackgroundDrawable(getActivity().getResources().getDrawable(R.drawable.rounded_panel_event)); 

				if (thumbnail != null) {
					// The placeholder shows until ImageLoader loads the entry's first image from
					// its local file path. If get(0) finds no image the call throws, and the catch
					// below handles it after the container was already made visible.
					thumbnail.setImageResource(R.drawable.ic_thumbnail_photo);
					ImageLoader.getInstance().displayImage(
							"file://" + entry.getImages().get(0).getFile(),
							thumbnail);
				}

				linear.addView(thumbnail);
			} else {
				// The same day view serves every entry of that day. Once it has a parent, a
				// further addView throws and the catch swallows it, so a day shows at most one
				// marker.
				image.setImageDrawable(myIcon);
				linear.addView(image);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Maps the marker preference to one of four drawables; any other value yields -1, which is not
	 * a resource id.
	 */
	private int getMarkerIcon() {
		
		int res = -1;
		int marker = PreferenceUtil.getMarker(getActivity());
		
		switch (marker) {
		case DDConstants.MARKER_RED:
			res = R.drawable.ic_calendar_marker_red;
			break;
		case DDConstants.MARKER_ORANGE:
			res = R.drawable.ic_calendar_marker_orange;
			break;
		case DDConstants.MARKER_BLUE:
			res = R.drawable.ic_calendar_marker_blue;
			break;
		case DDConstants.MARKER_GREEN:
			res = R.drawable.ic_calendar_marker_green;
			break;
		default:
			break;
		}
		
		return res;
	}

	/**
	 * Colours the day cells, then reloads the entries. Any exception, including one from
	 * loadEvents, is logged, and the view keeps whatever state it had reached.
	 */
	private void setWeekSelected() {

		try {
			// Today in the same week numbering as calendar (weeks from Monday)
			Calendar today = (Calendar) calendar.clone();
			today.setTimeInMillis(System.currentTimeMillis());
			// Today is highlighted only when both year and week number match, so week 10 of
			// another year gets no highlight.
			if ((calendar.get(Calendar.YEAR) == today.get(
					Calendar.YEAR))
					&& currentWeek == today.get(
							Calendar.WEEK_OF_YEAR)) {

				// Only today's cell is recoloured; the other cells keep whatever colours they
				// already had.
				switch (Calendar.getInstance().get(Calendar.DAY_OF_WEEK)) {
				case Calendar.MONDAY:
					rLayoutCalendarMonday.setBackgroundColor(getResources()
							.getColor(R.color.calendar_today));
					txtCalencarMonday.setTextColor(getResources().getColor(
							android.R.color.white));
					break;
				case Calendar.TUESDAY:
					rLayoutCalendarTuesday.setBackgroundColor(getResources()
							.getColor(R.color.calendar_today));
					txtCalencarTuesday.setTextColor(getResources().getColor(
							android.R.color.white));
					break;
				case Calendar.WEDNESDAY:
					rLayoutCalendarWednesday.setBackgroundColor(getResources()
							.getColor(R.color.calendar_today));
					txtCalencarWednesday.setTextColor(getResources().getColor(
							android.R.color.white));
					break;
				case Calendar.THURSDAY:
					rLayoutCalendarThursday.setBackgroundColor(getResources()
							.getColor(R.color.calendar_today));
					txtCalencarThursday.setTextColor(getResources().getColor(
							android.R.color.white));
					break;
				case Calendar.FRIDAY:
					rLayoutCalendarFriday.setBackgroundColor(getResources()
							.getColor(R.color.calendar_today));
					txtCalencarFriday.setTextColor(getResources().getColor(
							android.R.color.white));
					break;
				case Calendar.SATURDAY:
					rLayoutCalendarSaturday.setBackgroundColor(getResources()
							.getColor(R.color.calendar_today));
					txtCalencarSaturday.setTextColor(getResources().getColor(
							android.R.color.white));
					break;
				case Calendar.SUNDAY:
					rLayoutCalendarSunday.setBackgroundColor(getResources()
							.getColor(R.color.calendar_today));
					txtCalencarSunday.setTextColor(getResources().getColor(
							android.R.color.white));
					break;
				}

			} else {
				// Any other week gets the plain scheme: white weekday cells with blue numbers, and
				// weekend cells in the weekend colour with white numbers.
				rLayoutCalendarMonday.setBackgroundColor(getResources()
						.getColor(android.R.color.white));
				txtCalencarMonday.setTextColor(getResources().getColor(
						R.color.bj_blue));
				rLayoutCalendarTuesday.setBackgroundColor(getResources()
						.getColor(android.R.color.white));
				txtCalencarTuesday.setTextColor(getResources().getColor(
						R.color.bj_blue));
				rLayoutCalendarWednesday.setBackgroundColor(getResources()
						.getColor(android.R.color.white));
				txtCalencarWednesday.setTextColor(getResources().getColor(
						R.color.bj_blue));
				rLayoutCalendarThursday.setBackgroundColor(getResources()
						.getColor(android.R.color.white));
				txtCalencarThursday.setTextColor(getResources().getColor(
						R.color.bj_blue));
				rLayoutCalendarFriday.setBackgroundColor(getResources()
						.getColor(android.R.color.white));
				txtCalencarFriday.setTextColor(getResources().getColor(
						R.color.bj_blue));
				rLayoutCalendarSaturday.setBackgroundColor(getResources()
						.getColor(R.color.calendar_day_weekend));
				txtCalencarSaturday.setTextColor(getResources().getColor(
						android.R.color.white));
				rLayoutCalendarSunday.setBackgroundColor(getResources()
						.getColor(R.color.calendar_day_weekend));
				txtCalencarSunday.setTextColor(getResources().getColor(
						android.R.color.white));

			}

			// Runs on every call, so each redraw path that reaches here also re-queries the
			// database.
			loadEvents();
		} catch (Exception e) {
			Log.e("DiaADia", "Error week: " + e.getMessage());
		}
	}

	/**
	 * Initialice the components
	 */
	private void initComponents(ViewGroup rootView) {
		
		// Views are looked up by id in the inflated week layout; all of them must be set before
		// refreshDays writes the labels.
		imgCalendarMondayEvent = (ImageView) rootView.findViewById(R.id.imgCalendarMondayEvent);
		imgCalendarTuesdayEvent = (ImageView) rootView.findViewById(R.id.imgCalendarTuesdayEvent);
		imgCalendarWednesdayEvent = (ImageView) rootView.findViewById(R.id.imgCalendarWednesdayEvent);
		imgCalendarThursdayEvent = (ImageView) rootView.findViewById(R.id.imgCalendarThursdayEvent);
		imgCalendarFridayEvent = (ImageView) rootView.findViewById(R.id.imgCalendarFridayEvent);
		imgCalendarSaturdayEvent = (ImageView) rootView.findViewById(R.id.imgCalendarSaturdayEvent);
		imgCalendarSundayEvent = (ImageView) rootView.findViewById(R.id.imgCalendarSundayEvent);
		
		lLayoutMondayEvent = (LinearLayout) rootView.findViewById(R.id.lLayoutMondayEvent);
		lLayoutTuesdayEvent = (LinearLayout) rootView.findViewById(R.id.lLayoutTuesdayEvent);
		lLayoutWednesdayEvent = (LinearLayout) rootView.findViewById(R.id.lLayoutWednesdayEvent);
		lLayoutThursdayEvent = (LinearLayout) rootView.findViewById(R.id.lLayoutThursdayEvent);
		lLayoutFridayEvent = (LinearLayout) rootView.findViewById(R.id.lLayoutFridayEvent);
		lLayoutSaturdayEvent = (LinearLayout) rootView.findViewById(R.id.lLayoutSaturdayEvent);
		lLayoutSundayEvent = (LinearLayout) rootView.findViewById(R.id.lLayoutSundayEvent);
		
		rLayoutCalendarMonday = (View) rootView.findViewById(R.id.rLayoutCalendarMonday);
		rLayoutCalendarTuesday = (View) rootView.findViewById(R.id.rLayoutCalendarTuesday);
		rLayoutCalendarWednesday = (View) rootView.findViewById(R.id.rLayoutCalendarWednesday);
		rLayoutCalendarThursday = (View) rootView.findViewById(R.id.rLayoutCalendarThursday);
		rLayoutCalendarFriday = (View) rootView.findViewById(R.id.rLayoutCalendarFriday);
		rLayoutCalendarSaturday = (View) rootView.findViewById(R.id.rLayoutCalendarSaturday);
		rLayoutCalendarSunday = (View) rootView.findViewById(R.id.rLayoutCalendarSunday);
		
		txtCalencarMonday = (TextView) rootView.findViewById(R.id.txtCalencarMonday);
		txtCalencarTuesday = (TextView) rootView.findViewById(R.id.txtCalencarTuesday);
		txtCalencarWednesday = (TextView) rootView.findViewById(R.id.txtCalencarWednesday);
		txtCalencarThursday = (TextView) rootView.findViewById(R.id.txtCalencarThursday);
		txtCalencarFriday = (TextView) rootView.findViewById(R.id.txtCalencarFriday);
		txtCalencarSaturday = (TextView) rootView.findViewById(R.id.txtCalencarSaturday);
		txtCalencarSunday = (TextView) rootView.findViewById(R.id.txtCalencarSunday);

		// false leaves the activity header untouched on first build. setWeekSelected runs here
		// while currentWeek still holds its earlier value, and onCreateView repeats it afterwards.
		refreshDays(false);
		
		setWeekSelected();
	}

	/**
	 * Writes the seven day numbers from Monday to Sunday. When setMonth is true and the activity
	 * is still running, it also writes the header's month, year and month image from the Monday.
	 * If the Sunday falls in another month, a second month block is shown. Leaves calendarWeek on
	 * the Sunday.
	 */
	public void refreshDays(boolean setMonth) {

		calendarWeek = (GregorianCalendar) (calendar.clone());
		calendarWeek.set(GregorianCalendar.DAY_OF_WEEK, GregorianCalendar.MONDAY);// lunes

		// The header views belong to the activity, so they are skipped when the fragment is
		// detached or the activity is finishing.
		if (setMonth && getActivity() != null && !getActivity().isFinishing()) {

			TextView txtMonth = ((TextView) calendarActivity.findViewById(R.id.lblMonth));
			TextView txtYear = ((TextView) calendarActivity.findViewById(R.id.lblYear));

			// actualizar el mes en el layout de la parte superior.

			calendarWeek.set(GregorianCalendar.DAY_OF_WEEK, GregorianCalendar.MONDAY);// lunes

			int monthID = calendarWeek.get(Calendar.MONTH);

			// Indexed by Calendar.MONTH, which runs from 0 for January to 11 for December.
			int[] monthIds = new int[]{R.string.january, R.string.february, 
					R.string.march, R.string.april, R.string.may, R.string.june, 
					R.string.july, R.string.august, R.string.september, 
					R.string.october, R.string.november,R.string.december };

			txtMonth.setText("" + getString(monthIds[monthID]));

			txtYear.setText(""
					+ calendarWeek.get(GregorianCalendar.YEAR));
			
			((ImageView) calendarActivity.findViewById(R.id.imgMonth)).setImageDrawable(DDMonthUtils.getMonthDrawable(getActivity(), calendarWeek.get(GregorianCalendar.MONTH)));			

			// Ahora Domingo para controlar si cambia de mes
			Calendar calendarTemp = (GregorianCalendar) (calendar.clone());
			calendarTemp.set(GregorianCalendar.DAY_OF_WEEK,	GregorianCalendar.SUNDAY);

			// Example: a week of Monday 29 January to Sunday 4 February gives monthID 0 and
			// lastMonthID 1, so February appears in the second block while the year label keeps
			// the Monday's year.
			int lastMonthID = calendarTemp.get(Calendar.MONTH);

			if (monthID != lastMonthID) {
				
				calendarActivity.findViewById(R.id.lLayoutData2).setVisibility(View.VISIBLE);

				TextView txtMonth2 = ((TextView) calendarActivity.findViewById(R.id.lblMonth2));
				txtMonth2.setText("" + getString(monthIds[lastMonthID]));
				
				((ImageView) calendarActivity.findViewById(R.id.imgMonth2)).setImageDrawable(DDMonthUtils.getMonthDrawable(getActivity(), calendarTemp.get(GregorianCalendar.MONTH)));
				
			} else {
				calendarActivity.findViewById(R.id.lLayoutData2).setVisibility(View.GONE);
			}
		}

		// Adding to DAY_OF_YEAR carries over month and year ends, so the labels read, for example,
		// 29, 30, 31, 1, 2, 3, 4.
		txtCalencarMonday.setText("" + calendarWeek.get(GregorianCalendar.DAY_OF_MONTH));

		// Tue
		calendarWeek.add(Calendar.DAY_OF_YEAR, 1);
		txtCalencarTuesday.setText("" + calendarWeek.get(GregorianCalendar.DAY_OF_MONTH));

		// Wed
		calendarWeek.add(Calendar.DAY_OF_YEAR, 1);
		txtCalencarWednesday.setText("" + calendarWeek.get(GregorianCalendar.DAY_OF_MONTH));
		// Thu
		calendarWeek.add(Calendar.DAY_OF_YEAR, 1);
		txtCalencarThursday.setText("" + calendarWeek.get(GregorianCalendar.DAY_OF_MONTH));

		// Fri
		calendarWeek.add(Calendar.DAY_OF_YEAR, 1);
		txtCalencarFriday.setText("" + calendarWeek.get(GregorianCalendar.DAY_OF_MONTH));

		// Sat
		calendarWeek.add(Calendar.DAY_OF_YEAR, 1);
		txtCalencarSaturday.setText("" + calendarWeek.get(GregorianCalendar.DAY_OF_MONTH));

		// Sun
		calendarWeek.add(Calendar.DAY_OF_YEAR, 1);
		txtCalencarSunday.setText("" + calendarWeek.get(GregorianCalendar.DAY_OF_MONTH));

	}

	/**
	 * Returns the next day number and moves calendarWeek to the first of the next month when
	 * wrapping past the length of calendarWeek's month.
	 */
	public int addDate(int currentDayNumber) {

		int value = currentDayNumber + 1;

		// Example: day 31 with calendarWeek in January gives 32 > 31, so the result is 1 and
		// calendarWeek moves to 1 February. The month length comes from calendarWeek, so it must
		// sit in the month that currentDayNumber belongs to.
		if (value > calendarWeek.getActualMaximum(Calendar.DAY_OF_MONTH)) {
			value = 1;
			calendarWeek.add(Calendar.MONTH, 1);
			calendarWeek.set(Calendar.DAY_OF_MONTH, 1);
		}

		return value;
	}

	/**
	 * Stores the host as CalendarActivity. Any other host fails at attach with a
	 * ClassCastException naming it, rather than later in loadEvents or onClick.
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
	public void onDetach() {
		super.onDetach();
	}

	/**
	 * Turns a tapped cell into its date: the shown week's Monday plus the cell's offset, which is
	 * 0 for Monday because its id matches no case. Example: Sunday of the week starting 29 January
	 * is 29 + 6 days = 4 February. MONTH is passed 0-based, as Calendar returns it.
	 */
	@Override
	public void onClick(View v) {

		calendarWeek = (GregorianCalendar) (calendar.clone());
		calendarWeek.set(GregorianCalendar.DAY_OF_WEEK,
				GregorianCalendar.MONDAY);// lunes

		switch (v.getId()) {
		case R.id.rLayoutCalendarTuesday:
			calendarWeek.add(Calendar.DAY_OF_YEAR, 1);
			break;
		case R.id.rLayoutCalendarWednesday:
			calendarWeek.add(Calendar.DAY_OF_YEAR, 2);
			break;
		case R.id.rLayoutCalendarThursday:
			calendarWeek.add(Calendar.DAY_OF_YEAR, 3);
			break;
		case R.id.rLayoutCalendarFriday:
			calendarWeek.add(Calendar.DAY_OF_YEAR, 4);
			break;
		case R.id.rLayoutCalendarSaturday:
			calendarWeek.add(Calendar.DAY_OF_YEAR, 5);
			break;
		case R.id.rLayoutCalendarSunday:
			calendarWeek.add(Calendar.DAY_OF_YEAR, 6);
			break;
		}
		
		calendarActivity.setDay(calendarWeek.get(Calendar.DAY_OF_MONTH), 
				calendarWeek.get(Calendar.MONTH), calendarWeek.get(Calendar.YEAR));
	}

	/**
	 * Update with the current week.
	 */
	protected void updateCurrentWeek(boolean setMonth) {

		// Recomputed first so that setWeekSelected below sees the new week.
		this.currentWeek = calendar.get(Calendar.WEEK_OF_YEAR);

		refreshDays(setMonth);

		// Actualizar la cabecera: refreshDays leaves calendarWeek on the week's Sunday
		Calendar calendarTemp = (Calendar) calendarWeek.clone();
		calendarTemp.add(Calendar.DAY_OF_YEAR, -6);
		
		// The header date is the week's Monday, with its month 0-based.
		calendarActivity.setDate(calendarTemp.get(Calendar.DAY_OF_MONTH), calendarTemp.get(Calendar.MONTH), calendarTemp.get(Calendar.YEAR));

		setWeekSelected();

		// Hiding the loading indicator is posted through runOnUiThread, so the indicator is only
		// touched on the activity's UI thread.
		calendarActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				calendarActivity.setLoadingVisible(false);
			}
		});
	}

	protected final void onNextWeek() {
		// Adding one WEEK_OF_YEAR moves calendar seven days, across month and year ends, and
		// onPreviousWeek mirrors it. false skips refreshDays' header update, leaving the header to
		// setDate.
		calendar.add(Calendar.WEEK_OF_YEAR, +1);
		updateCurrentWeek(false);
	}

	protected final void onPreviousWeek() {
		calendar.add(Calendar.WEEK_OF_YEAR, -1);
		updateCurrentWeek(false);
	}

	/**
	 * Returns the live calendar, not a copy; changing it changes the week shown on the next
	 * redraw.
	 */
	public Calendar getCalendar() {
		return calendar;
	}

	/**
	 * Replaces the calendar without redrawing; updateCurrentWeek must run for currentWeek and the
	 * views to follow it.
	 */
	public void setCalendar(Calendar calendar) {
		this.calendar = calendar;
	}


}
