/*
 * Builds a 42-cell, Monday-first month grid for a GridView-style view, with one "yyyy-MM-dd"
 * string per cell, and marks the days that have diary entries. refreshDays must run before the
 * grid is shown: it fills dayString with trailing days of the previous month, the whole current
 * month and leading days of the next, then loadEvents queries the database for the current month's
 * range. Each entry found sets the matching cell in dayWithEvents and is stored in entries under
 * that cell's position. getView draws other-month cells as inactive filler, paints weekend columns
 * and today, and shows either a marker icon or, on tablets, the entry's first picture.
 */
package com.orange.diaadia.adapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.orange.diaadia.R;
import com.orange.diaadia.constants.DDConstants;
import com.orange.diaadia.database.DBManager;
import com.orange.diaadia.model.DDEntry;
import com.orange.diaadia.model.DDPicObject;
import com.orange.diaadia.utils.PreferenceUtil;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;

public class CalendarAdapter extends BaseAdapter {
	
	/**
	 * Column of the month's 1st counted from 1, Monday = 1 through Sunday = 7; cell firstDay-1
	 * holds the 1st.
	 */
	int firstDay;
	int maxWeeknumber;
	int maxP;
	int calMaxP;
	int lastWeekDay;
	int leftDays;
	int mnthlength;
	String itemvalue;
	/**
	 * Set by getMaxP to the 1st of the previous month.
	 */
	public GregorianCalendar pmonth; // calendar instance for previous month
	/**
	 * calendar instance for previous month for getting complete view
	 */
	public GregorianCalendar pmonthmaxset;
	private GregorianCalendar selectedDate;
	private ArrayList<String> items;
	DateFormat df;
	private int type;

	/**
	 * Entry shown for each grid position that has events, keyed by cell index, not by date.
	 */
	public SparseArray<DDEntry> entries = new SparseArray<DDEntry>();
	/**
	 * Holds the 42 cell dates as "yyyy-MM-dd" strings once refreshDays has run; getCount is its
	 * size, so the grid is empty before then.
	 */
	public List<String> dayString;
	private View rLayoutDayOfMonth;
	private Calendar month;
	private Context mContext;
	private Activity mActivity;
	/**
	 * Runs parallel to dayString: true where the cell's date has at least one entry.
	 */
	public List<Boolean> dayWithEvents;
	private boolean end;
	/**
	 * Usable grid height in pixels, set on the first inflation and reused for every cell after it.
	 */
	private int screenHeight;
	private ArrayList<Integer> filters;

	/**
	 * The caller's calendar is stored without a copy and set to day 1, so the caller sees that
	 * change. selectedDate is cloned before it. The context must be an Activity, because it is
	 * cast to one.
	 */
	public CalendarAdapter(Context c, GregorianCalendar monthCalendar, int type, ArrayList<Integer> filters) {
		dayString = new ArrayList<String>();
		dayWithEvents = new ArrayList<Boolean>();
		month = monthCalendar;
        selectedDate = (GregorianCalendar) monthCalendar.clone();
		mContext = c;
		mActivity = (Activity) c;
		month.set(GregorianCalendar.DAY_OF_MONTH, 1);
		items = new ArrayList<String>();
		df = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
		this.type = type;
		this.filters = filters;
	}
	
	public static CalendarAdapter newInstance(Context c, GregorianCalendar monthCalendar, int type, ArrayList<Integer> filters) {
		CalendarAdapter f = new CalendarAdapter(c, monthCalendar, type, filters);
		return f ;
	}

	@Override
	public void notifyDataSetInvalidated() {
		super.notifyDataSetInvalidated();
	}
	
	/**
	 * Pads one-character values to two, for example "7" becomes "07"; the passed list itself is
	 * changed and kept.
	 */
	public void setItems(ArrayList<String> items) {
		for (int i = 0; i != items.size(); i++) {
			if (items.get(i).length() == 1) {
				items.set(i, "0" + items.get(i));
			}
		}
		this.items = items;
	}
	
	public int getCount() {
		return dayString.size();
	}

	public Object getItem(int position) {
		return dayString.get(position);
	}

	public long getItemId(int position) {
		return 0;
	}

	// create a new view for each item referenced by the Adapter
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = convertView;

		if (convertView == null) {
			LayoutInflater vi = (LayoutInflater) mContext
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			v = vi.inflate(R.layout.item_calendar_month, null);
			// Subtracts the header, paddings and footer from the display height and divides the
			// rest by 7 to give each cell its minimum height. Example: 1280 px minus 280 px of
			// dimensions leaves 1000, so each cell is at least 142 px.
			screenHeight = ((Activity)mContext).getWindowManager().getDefaultDisplay().getHeight();
			float dateHeaderHeight = mContext.getResources().getDimension(R.dimen.title_height);
			float padding = mContext.getResources().getDimension(R.dimen.padding_large);
			float paddingDays = mContext.getResources().getDimension(R.dimen.padding_calendar_days);
			float footerHeight = mContext.getResources().getDimension(R.dimen.title_height);
			screenHeight = (int) (screenHeight - dateHeaderHeight - padding - paddingDays - footerHeight);
			v.setMinimumHeight(screenHeight/7);
		} 
		
		rLayoutDayOfMonth = v.findViewById(R.id.rLayoutDayOfMonth);
		TextView dayView = (TextView) v.findViewById(R.id.date);
		dayView.setMinimumHeight(screenHeight/7);
		
	
		String [] separatedTime = dayString.get(position).split("-");
		// Strips leading zeros from the day part, so a cell ending in "-05" shows "5".
		String gridvalue = separatedTime[2].replaceFirst("^0*", "");

		
		// Cells before firstDay showing a day above 1 belong to the previous month. Cells from
		// position 28 on showing a day up to 14 belong to the next month (the month's own days there
		// are 23 or later). Both are drawn as inactive filler.
		if ((Integer.parseInt(gridvalue) > 1) && (position < firstDay)) {
			dayView.setTextColor(Color.WHITE);
			dayView.setClickable(false);
			dayView.setFocusable(false);
			rLayoutDayOfMonth.setBackgroundColor(mContext.getResources().getColor(R.color.calendar_bg));
	
		} else if ((Integer.parseInt(gridvalue) < 15) && (position > 27)) {
			dayView.setTextColor(Color.WHITE);
			dayView.setClickable(false);
			dayView.setFocusable(false);
			rLayoutDayOfMonth.setBackgroundColor(mContext.getResources().getColor(R.color.calendar_bg));
			
		} else {
			// In the Monday-first grid, columns 5 and 6 are Saturday and Sunday.
			if (position == 5 || position == 6 || (position > 6 
					&& (position % 7 == 5 || position % 7 == 6))) {
				rLayoutDayOfMonth.setBackgroundColor(mContext.getResources().getColor(R.color.calendar_day_weekend));
				dayView.setTextColor(Color.WHITE);
			} else {
				dayView.setTextColor(mContext.getResources().getColor(R.color.calendar_today));
				rLayoutDayOfMonth.setBackgroundColor(Color.WHITE);
			}
			// Today is found by formatting the current date the same way as the cells and
			// comparing the strings.
			if (dayString.get(position).equals(df.format(GregorianCalendar
					.getInstance(Locale.getDefault()).getTime()))) {
				v = setSelected(v);
				dayView.setTextColor(Color.WHITE);
				rLayoutDayOfMonth.setBackgroundColor(mContext.getResources().getColor(R.color.calendar_today));
			}
		}
		
		
		dayView.setText(gridvalue);
		
		Typeface face = Typeface.createFromAsset(mContext.getApplicationContext().getAssets(), 	
				mContext.getString(R.string.font_name));
    	dayView.setTypeface(face);
    	
		ImageView image = (ImageView) v.findViewById(R.id.imgDateEvent);
		ImageView imgEvent = (ImageView) v.findViewById(R.id.imgEvent);
		LinearLayout lLayoutEvent = (LinearLayout) v.findViewById(R.id.lLayoutEvent);
		// A recycled cell's thumbnail carries the id of the image it showed last; it is the event
		// layout's only child.
		if (imgEvent == null) {
			imgEvent = (ImageView) lLayoutEvent.getChildAt(0);
		}

		if (dayWithEvents.get(position)) {
			Drawable myIcon = mContext.getResources().getDrawable(setMarkerSelected());

			if(PreferenceUtil.getTablet(mContext))	{
				image.setVisibility(View.GONE);
				lLayoutEvent.setVisibility(View.VISIBLE);
				
				DisplayMetrics metrics = mContext.getResources().getDisplayMetrics();
				int width = metrics.widthPixels;
				int height = metrics.heightPixels;
				
				float density = mContext.getResources().getDisplayMetrics().density;
				
				// The thumbnail box uses the smaller screen dimension, capped at screenHeight,
				// divided by 7 and less 5 dp. Example: 800x1280 at density 2 with screenHeight
				// 1000 gives 800/7 - 10 = 104.
				int size = width < height ? width : height;
				size = size > screenHeight ? screenHeight : size;
				
				size = size/7 - (int)(5 * density);
				
				RelativeLayout.LayoutParams p = new RelativeLayout.LayoutParams(size, size);
				p.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
				int margin = (int) (mContext.getResources().getDimension(R.dimen.padding_small));
				p.setMargins(margin, margin, margin, margin);
				lLayoutEvent.setLayoutParams(p);
				
				size = screenHeight/7 - (int) (2*mContext.getResources().getDimension(R.dimen.padding_small));
				if (imgEvent != null) {
					imgEvent.setLayoutParams(new LinearLayout.LayoutParams(size, size));
					DDEntry entry = entries.get(position);
					imgEvent.setId(entry.getImages().get(0).getId());	
					imgEvent.setImageResource(R.drawable.ic_thumbnail_photo);
					ImageLoader.getInstance().displayImage("file://"+entry.getImages().get(0).getFile(), imgEvent);
				}
				
			} else {
				image.setVisibility(View.VISIBLE);
				lLayoutEvent.setVisibility(View.GONE);
				image.setImageDrawable(myIcon);
			}
		} else {
			lLayoutEvent.setVisibility(View.GONE);
			image.setImageDrawable(null);
		}
	
		
		String date = dayString.get(position);
		if (date.length() == 1) {
			date = "0" + date;
		}
		String monthStr = "" + (month.get(GregorianCalendar.MONTH) + 1);
		if (monthStr.length() == 1) {
			monthStr = "0" + monthStr;
		}

		return v;
	}
	
	/**
	 * Maps the marker preference to a drawable id and returns -1 for any other value.
	 */
	private int setMarkerSelected() {
		int i;
		int marker = PreferenceUtil.getMarker(mContext);
		
		switch (marker) {
		case DDConstants.MARKER_RED:
			i = R.drawable.ic_calendar_marker_red;
			break;
		case DDConstants.MARKER_ORANGE:
			i = R.drawable.ic_calendar_marker_orange;
			break;
		case DDConstants.MARKER_BLUE:
			i = R.drawable.ic_calendar_marker_blue;
			break;
		case DDConstants.MARKER_GREEN:
			i = R.drawable.ic_calendar_marker_green;
			break;
		default:
			i = -1;
			break;
		}
		
		return i;
	}

	public View setSelected(View view) {
		return view;
	}

	/**
	 * Rebuilds all 42 cells and then reloads events, so it must be called again after the month
	 * changes.
	 */
	public void refreshDays() {
		// clear items
		items.clear();
		dayString.clear();
		dayWithEvents.clear();
		pmonth = (GregorianCalendar) month.clone();
		// month start day. ie; sun, mon, etc
		firstDay = month.get(GregorianCalendar.DAY_OF_WEEK);
		-- firstDay;
		if(firstDay == 0) {
			firstDay = 7;
		}
		// finding number of weeks in current month.
		maxWeeknumber = month.getActualMaximum(GregorianCalendar.WEEK_OF_MONTH);
		// allocating maximum row number for the gridview.
		mnthlength = 42;
		
		maxP = getMaxP(); // previous month maximum day 31,30....
		// Example: a month starting on Wednesday has firstDay 3; after a 31-day month, calMaxP is
		// 29, so the grid starts on the 30th. When the month starts on Monday, calMaxP + 1 is past
		// the end of the previous month, and the lenient calendar rolls it over to the 1st of the
		// current month.
		calMaxP = maxP - (firstDay != 0 ? firstDay - 1 : 6);// calendar offday starting 24,25 ...
		/**
		 * Calendar instance for getting a complete gridview including the three
		 * month's (previous,current,next) dates.
		 */
		pmonthmaxset = (GregorianCalendar) pmonth.clone();
		/**
		 * setting the start date as previous month's required date.
		 */
		pmonthmaxset.set(GregorianCalendar.DAY_OF_MONTH, calMaxP + 1);

		/**
		 * filling calendar gridview.
		 */
		for (int n = 0; n < mnthlength ; n++) {

			itemvalue = df.format(pmonthmaxset.getTime());
			// Advancing after formatting makes each cell exactly one day later than the one
			// before, across month and year boundaries.
			pmonthmaxset.add(GregorianCalendar.DATE, 1);
			dayString.add(itemvalue);
			dayWithEvents.add(false);

		}
		loadEvents();
	}
	
	
	/**
	 * carga los eventos almacenados para marcar como posibles en el calendario
	 */
	private void loadEvents() {
		Calendar cal = GregorianCalendar.getInstance();
		
		// Position firstDay-1 is always the 1st of the current month. DBManager's bounds are
		// exclusive, so the query range starts one millisecond before its 00:00:00.000.
		String date = dayString.get(firstDay-1);
		try {
			// df.parse yields midnight, so the milliseconds are already zero.
			cal.setTime(df.parse(date));
			cal.set(Calendar.HOUR_OF_DAY, 0);
			cal.set(Calendar.MINUTE, 0);
			cal.set(Calendar.SECOND, 0);
			long start = cal.getTimeInMillis() - 1;
			int day = dayString.size()-1;
			String [] separatedTime;
			String gridvalue;
			int i = 2;
			
			// Walks back from the last cell past next-month filler to the last day of the current
			// month. Example: cell 41 holds day 5, so 40 is tried next, then 39, and so on. The
			// range ends, exclusive, at the midnight after that day's 23:59:59.
			while (day > 27) {
				separatedTime = dayString.get(day).split("-");
				gridvalue = separatedTime[2].replaceFirst("^0*", "");
				if(Integer.parseInt(gridvalue) < 15){
					day = dayString.size()-i;
					++i;
				} else {
					break;
				}
			}
			
			date = dayString.get(day);
			cal.setTime(df.parse(date));
			cal.set(Calendar.HOUR_OF_DAY, 23);
			cal.set(Calendar.MINUTE, 59);
			cal.set(Calendar.SECOND, 59);
			// Adding 1000 ms to 23:59:59 gives the next midnight, which the exclusive bound leaves
			// out.
			long end = cal.getTimeInMillis() + 1000;
			
			DBManager dbManager = new DBManager(mContext);
			ArrayList<DDEntry> entries = new ArrayList<DDEntry>();
		

			// REQUEST_SELECT_PLACES filters by places and REQUEST_SELECT_PEOPLE by people, using the
			// filter ids. Any other type reads every entry in the range.
			switch (type) {
			case DDConstants.REQUEST_SELECT_PLACES:
				entries = dbManager.readEntriesByDatesAndPlaces(start, end, filters);
				break;
			case DDConstants.REQUEST_SELECT_PEOPLE:
				entries = dbManager.readEntriesByDatesAndPeople(start, end, filters);
				break;
			default:
				entries = dbManager.readEntriesByDates(start, end);
				break;
			}


			dbManager.close();
			
			int index;
			for (DDEntry entry : entries) {
				// Entries are matched to cells by formatting their date the same way; dates
				// outside the grid give -1 and are skipped.
				index = dayString.indexOf(df.format(new Date(entry.getDateSelected())));
				if (index >= 0) {
					if (dayWithEvents.get(index)) {
						// When a day already has an entry, the new one replaces it only if the
						// stored one's compareTo against it returns 1.
						if (this.entries.get(index).compareTo(entry) == 1) {
							this.entries.put(index, entry);
						}
					} else {
						dayWithEvents.set(index, true);
						this.entries.put(index, entry);
					}
				}
			}
			
		
		} catch (ParseException e) {
			// On a parse failure, the grid keeps every cell without events.
			e.printStackTrace();
		}	
		
	}
	
	/**
	 * Moves pmonth to the previous month, wrapping January to December of the year before, and
	 * returns that month's length, for example 28 or 29 when the current month is March.
	 * refreshDays clones pmonth only after this call, so its start date depends on this change.
	 */
	private int getMaxP() {
		int maxP;
		if (month.get(GregorianCalendar.MONTH) == month
				.getActualMinimum(GregorianCalendar.MONTH)) {
			pmonth.set((month.get(GregorianCalendar.YEAR) - 1),
					month.getActualMaximum(GregorianCalendar.MONTH), 1);
		} else {
			pmonth.set(GregorianCalendar.MONTH,
					month.get(GregorianCalendar.MONTH) - 1);
		}
		maxP = pmonth.getActualMaximum(GregorianCalendar.DAY_OF_MONTH);

		return maxP;
	}



}
