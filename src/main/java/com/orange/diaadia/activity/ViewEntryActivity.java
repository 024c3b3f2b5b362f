/*
 * Shows one diary entry, read from the database by the intent's "id" extra, as a date header above
 * a drag-sort list of the entry's sections. onCreate finds the views and loads the entry, which
 * also fills the header. It then builds the list from the saved section order, leaving out
 * sections that preferences turn off or that this entry has no data for. If the entry cannot be
 * read, the activity finishes. Each onResume after the first re-reads the entry and rebuilds the
 * list and header, and onPause stops the adapter's media player.
 */
package com.orange.diaadia.activity;

import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.orange.diaadia.R;
import com.orange.diaadia.adapter.EntryViewAdapter;
import com.orange.diaadia.constants.DDConstants;
import com.orange.diaadia.database.DBManager;
import com.orange.diaadia.model.DDEntry;
import com.orange.diaadia.utils.DDMonthUtils;
import com.orange.diaadia.utils.PreferenceUtil;

import es.inmovens.libs.dslv.DragSortListView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

public class ViewEntryActivity extends DDBaseActivity {

	private View lLayoutBack;
	private DragSortListView list;
	private DDEntry entry;
	private Calendar mCalendar;
	private EntryViewAdapter mAdapter;
	private ArrayList<Integer> entryViewList;
	private boolean firstTime = true;
	private int idEntry;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_view_entry);

		// Must run before initListView, which sets its adapter on the list field found here.
		initComponents();
		
		// A missing extra gives -1; if readEntry returns null for the id, initEntry throws and the
		// activity finishes below.
		idEntry = getIntent().getIntExtra("id", -1);
		
		try {
			// Any exception, including a database failure, lands in the catch. The return stops
			// onCreate from setting fonts, the list and listeners for an entry that was never
			// loaded.
			initEntry(idEntry);
		} catch (Exception e) {
			finish();
			return;
		}
		
		Typeface face = Typeface.createFromAsset(getApplicationContext().getAssets(), getString(R.string.font_name));
    	
    	((TextView) findViewById(R.id.txtBack)).setTypeface(face);
    	((TextView) findViewById(R.id.lblDay)).setTypeface(face);
    	((TextView) findViewById(R.id.lblDayNumber)).setTypeface(face);
    	((TextView) findViewById(R.id.lblMonth)).setTypeface(face);
    	((TextView) findViewById(R.id.lblYear)).setTypeface(face);
    	
		initListView();
		initListeners();
	}


	/**
	 * Loads the entry into the entry field and sets mCalendar to its selected date in
	 * milliseconds, then fills the header from mCalendar. The database is closed in finally, so it
	 * is closed even when the entry is missing and the exception is thrown.
	 */
	private void initEntry(int idEntry) throws Exception {
		DBManager db = new DBManager(getApplicationContext());
		try {
			entry = db.readEntry(idEntry);
			if(entry == null) {
				throw new Exception();
			} 
			
			mCalendar = Calendar.getInstance();
			mCalendar.setTimeInMillis(entry.getDateSelected());

			initHeaderDay();
		} finally {
			db.close();
		}
	}
	
	private void initListView() {
		// Drops hidden sections and returns the rest in the saved order. Example: an order of
		// [description, audio, people] with an empty audio path and no people leaves
		// [description].
		ArrayList<Integer> viewList = PreferenceUtil.getEntryViewsOrder(getApplicationContext());
		
		// Removals go to the clone so the loop's index over viewList is never shifted.
		entryViewList = (ArrayList<Integer>) viewList.clone();
		
		int size = viewList.size();
		
		for (int i = 0; i < size; i++) {
			Integer view = viewList.get(i);
			
			if(view == DDConstants.ENTRY_DESCRIPTION && (!PreferenceUtil.getFieldTextActive(getApplicationContext())
					|| entry.getTitle().length() < 1)) {
				// The cast makes remove match by value; with a bare int it would remove by index
				// instead.
				entryViewList.remove((Integer) DDConstants.ENTRY_DESCRIPTION);
			}
			
			if(view == DDConstants.ENTRY_AUDIO && (!PreferenceUtil.getFieldAudioActive(getApplicationContext())
					|| entry.getAudio() == null
					|| entry.getAudio().getPath() == null
					|| entry.getAudio().getPath().length() == 0)) {
				entryViewList.remove((Integer) DDConstants.ENTRY_AUDIO);
			}
			
			if(view == DDConstants.ENTRY_VIDEO && (!PreferenceUtil.getFieldVideoActive(getApplicationContext())
					|| entry.getVideo() == null 
					|| entry.getVideo().getPath() == null
					|| entry.getVideo().getPath().length() == 0)) {
				entryViewList.remove((Integer) DDConstants.ENTRY_VIDEO);
			}
			
			// The time section depends only on its preference, not on the entry's data.
			if(view == DDConstants.ENTRY_TIME && !PreferenceUtil.getFieldMomentActive(getApplicationContext())) {
				entryViewList.remove((Integer) DDConstants.ENTRY_TIME);
			}
			
			if (view == DDConstants.ENTRY_PEOPLE && (entry.getPeople() == null 
					|| entry.getPeople().size() == 0
					|| !PreferenceUtil.getPeopleActive(getApplicationContext()))) {
				entryViewList.remove((Integer) DDConstants.ENTRY_PEOPLE);
			}
			
			if (view == DDConstants.ENTRY_PLACES && (entry.getPlaces() == null 
					|| entry.getPlaces().size() == 0
					|| !PreferenceUtil.getPlacesActive(getApplicationContext()))) {
				entryViewList.remove((Integer) DDConstants.ENTRY_PLACES);
			}	
		}
		
		mAdapter = new EntryViewAdapter(this, R.layout.item_entry_list, entryViewList, entry);
		list.setAdapter(mAdapter);
	}
	
	/**
	 * Fills the header from mCalendar: the full weekday name and two-digit day number in the
	 * default locale, uppercased, a weekday image chosen from DAY_OF_WEEK, the year, and a month
	 * image and name.
	 */
	private void initHeaderDay(){
		SimpleDateFormat sdfDay = new SimpleDateFormat("EEEE", Locale.getDefault());
		SimpleDateFormat sdfDayNumber = new SimpleDateFormat("dd", Locale.getDefault());
		
		String text = sdfDay.format(mCalendar.getTime()).toUpperCase();
		String number = sdfDayNumber.format(mCalendar.getTime()).toUpperCase();
		int day = mCalendar.get(Calendar.DAY_OF_WEEK);
		
		((LinearLayout)findViewById(R.id.lLayoutDay)).setVisibility(View.VISIBLE);
		((TextView)findViewById(R.id.lblDay)).setText(text);
		((TextView)findViewById(R.id.lblDayNumber)).setText(number);
		
		switch (day) {
		case Calendar.SUNDAY:
			((ImageView)findViewById(R.id.imgDay)).setImageResource(R.drawable.weekday_sunday_monthview);
			break;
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
		default:
			break;
		}
		
		((TextView)findViewById(R.id.lblYear)).setText(""+mCalendar.get(Calendar.YEAR));
		
		((ImageView)findViewById(R.id.imgMonth)).setImageDrawable(DDMonthUtils.getMonthDrawable(this, 
				mCalendar.get(Calendar.MONTH)));
		
		// %tB with a Calendar argument gives the full month name in the given locale.
		String month = String.format(Locale.getDefault(), "%tB", mCalendar);
		
		((TextView)findViewById(R.id.lblMonth)).setText(month.toUpperCase());
	}
	
	private void initComponents() {
		lLayoutBack = findViewById(R.id.lLayoutBack);
		list = (DragSortListView) findViewById(R.id.listEntry);
	
		((TextView)findViewById(R.id.txtViewTitle)).setText("");
	}
	
	private void initListeners() {
		lLayoutBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		
		if (!firstTime) {
			
			try {
				initEntry(idEntry);
				initListView();
			} catch (Exception e) {
				finish();
				return;
			}
		
			initHeaderDay();
		} else {
			firstTime = false;
		}		
	}


	@Override
	protected void onPause() {
		super.onPause();
		// mAdapter is still null when onCreate finished early because the entry could not be read.
		if(mAdapter != null) {
			mAdapter.stopMediaPlayer();
		}
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// Runs after super so that the closing activity uses the slide-down exit animation.
		overridePendingTransition(R.anim.nothing, R.anim.leave_down);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if(mAdapter != null) {
			mAdapter.notifyDataSetInvalidated();
		}
	}
}
