/*
 * Creates, edits or copies one diary entry for a chosen day and shows its fields as reorderable
 * rows. onCreate reads the date, the edit and copy flags, the entry id and preselected ids from
 * the intent or from saved state, then loads or copies the entry through DBManager. After that it
 * builds the date header, the footer and the drag-sortable list. EntryAdapter holds the working
 * entry; saving, state saving and child activity results all read and change it through
 * mAdapter.getEntry(). Leaving through back always goes through EntrySave, which stores the entry
 * only when it has at least one image.
 */
package com.orange.diaadia.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.orange.diaadia.R;
import com.orange.diaadia.adapter.EntryAdapter;
import com.orange.diaadia.constants.DDConstants;
import com.orange.diaadia.database.DBManager;
import com.orange.diaadia.listeners.DynamicGridListener;
import com.orange.diaadia.model.DDEntry;
import com.orange.diaadia.model.DDEntryAudio;
import com.orange.diaadia.model.DDEntryVideo;
import com.orange.diaadia.model.DDPerson;
import com.orange.diaadia.model.DDPicObject;
import com.orange.diaadia.model.DDPlace;
import com.orange.diaadia.utils.DDFileUtils;
import com.orange.diaadia.utils.DDMonthUtils;
import com.orange.diaadia.utils.PreferenceUtil;

import es.inmovens.libs.dslv.DragSortController;
import es.inmovens.libs.dslv.DragSortListView;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

/**
 * Screen state lives in these fields: mCalendar is the entry's date, edit and copy are the two
 * modes, and idEntry stays -1 for any entry not yet stored, including a fresh copy.
 */
public class NewEntryActivity extends DDBaseActivity {
 
	// UI components
	private DragSortListView list;
	/**
	 * Created in initListView and created again there on restore; it is null until then, so
	 * onResume, onPause and onDestroy check it first.
	 */
	private EntryAdapter mAdapter;
	private View lLayoutBack;
	/**
	 * Set twice: initComponents looks it up in the activity layout, then initFooter replaces it
	 * with the button inside the inflated footer, which is the one initListeners wires up.
	 */
	private LinearLayout btnEntryDelete;
	
	
	// Logic
	private Calendar mCalendar;
	/**
	 * Entry passed to the adapter in initListView, where null makes the adapter start from a new
	 * DDEntry. The delete dialog is given this field, while saving and child results work on
	 * mAdapter.getEntry().
	 */
	private DDEntry mEntry; // Entry object
	private boolean edit = false; // Edit mode active?
	private boolean copy = false; // Copy mode active?
	private int idEntry = -1; // Entry id
	private int type;
	/**
	 * Ids of places or people chosen before this screen opened; onCreate replaces a null with an
	 * empty list, so later code can loop over it freely.
	 */
	private ArrayList<Integer> filters; // temp selecteds
	/**
	 * Row codes now shown, in display order: the stored order minus fields turned off in
	 * preferences. onDrop clones it to build the order it saves.
	 */
	private ArrayList<Integer> entryViewList;
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_new_entry);
		initComponents();
		
		mCalendar = Calendar.getInstance();
		
		// Each date extra defaults to -1, so a missing one fails the check below and mCalendar
		// keeps the current date.
		int day = getIntent().getIntExtra("day", -1);
		int month = getIntent().getIntExtra("month", -1);
		int year = getIntent().getIntExtra("year", -1);
		edit = getIntent().getBooleanExtra("edit",false);
		copy = getIntent().getBooleanExtra("copy",false);
		idEntry = getIntent().getIntExtra("id",-1);
		type = getIntent().getIntExtra("type", -1);
		filters = getIntent().getIntegerArrayListExtra("selecteds");
		
		// Saved state wins over the intent; these keys are exactly the ones onSaveInstanceState
		// writes.
		if(savedInstanceState != null) {
			day = savedInstanceState.getInt("day");
			month = savedInstanceState.getInt("month");
			year = savedInstanceState.getInt("year");
			edit = savedInstanceState.getBoolean("edit", false);
			copy = savedInstanceState.getBoolean("copy", false);
			idEntry = savedInstanceState.getInt("id", -1);
			type = savedInstanceState.getInt("type", -1);
			filters = savedInstanceState.getIntegerArrayList("selecteds");
		}
		
		// Month is 0-based like Calendar.MONTH, so 0 passes; day and year must be positive, and
		// day 0 or -1 keeps today's date.
		if(day > 0 && month > -1 && year > 0) {
			mCalendar.set(year, month, day);
		}
		
		if(filters == null) {
			filters = new ArrayList<Integer>();
		}
		
		// Loading entry corresponding the ID
		if(idEntry >= 0) {
			// Each database use opens its own DBManager and closes it in finally, including when
			// the read throws.
			DBManager db = new DBManager(getApplicationContext());
			try {
				// Any exception here, including a failed file copy below, lands in the catch and
				// turns the screen into a new, empty entry.
				mEntry = db.readEntry(idEntry);
				// A loaded entry's own date overrides any day, month and year passed in, but not
				// the date saved before a recreation.
				mCalendar.setTimeInMillis(mEntry.getDateSelected());
				if(savedInstanceState != null) mCalendar.set(year, month, day);
				
				// Copy mode turns the loaded entry into an unsaved one (id -1). Each image, audio and
				// video file is duplicated so the copy never shares files with the source.
				if(copy) {
					idEntry = -1;
					mEntry.setId(-1);
					// Copied images get ids -1, -2, -3 and so on; negative ids mark images as not
					// stored, which exitAndClosePendingFiles uses to delete them and the
					// REQUEST_ENTRY_IMAGE id search continues below.
					int imageId = -1;
					for(DDPicObject image: mEntry.getImages()) {
						
						image.setFile(copyToUnusedName(image.getFile()));
						image.setId(imageId);
						imageId--;
						
					}
					if(mEntry.getAudio() != null && !mEntry.getAudio().getPath().isEmpty()) {
						mEntry.getAudio().setPath(copyToUnusedName(mEntry.getAudio().getPath()));
					}
					if(mEntry.getVideo() != null && !mEntry.getVideo().getPath().isEmpty()) {
						mEntry.getVideo().setPath(copyToUnusedName(mEntry.getVideo().getPath()));
					}
					TextView tv = (TextView)findViewById(R.id.txtViewTitle);
					tv.setText(getResources().getString(R.string.ttl_copy_entry));
				}
			} catch(Exception exc) {
				// With edit cleared, the footer button acts as back rather than delete.
				idEntry = -1;
				edit = false;
				// A copy that fails part way is dropped, so no entry keeps the source's files.
				mEntry = null;
			} finally {
				db.close();
			}
			
		}
		
		DBManager db = new DBManager(getApplicationContext());
		try {
			// REQUEST_SELECT_PLACES and REQUEST_SELECT_PEOPLE pre-fill places or people from the
			// "selecteds" ids. These are the same codes used as request codes in onActivityResult.
			// A failing read ends the loop but keeps what was already added.
			switch(type) {
			case DDConstants.REQUEST_SELECT_PLACES:
				// An entry loaded above keeps its own places, and the selected ones are appended
				// to it.
				if(mEntry == null) mEntry = new DDEntry();
				for(Integer ID:filters) {
					DDPlace place = db.readPlace(ID);
					mEntry.getPlaces().add(place);
				}
				break;
			case DDConstants.REQUEST_SELECT_PEOPLE:
				if(mEntry == null) mEntry = new DDEntry();
				for(Integer ID:filters) {
					DDPerson person = db.readPerson(ID);
					mEntry.getPeople().add(person);
				}
				break;
			}
		} catch (Exception e) {
		} finally {
			db.close();
		}
		
		
		// Print data day
		initHeaderDay();
		
		// Print footer
		initFooter();
		
		// Init buttons listeners
		initListeners();
		
		// Change typeFace
		String fontName = this.getString(R.string.font_name);
		// The font asset is loaded again here and in initFooter; each call builds its own
		// Typeface.
		Typeface typeFace=Typeface.createFromAsset(this.getApplicationContext().getAssets(), fontName);
		((TextView)this.findViewById(R.id.lblDay)).setTypeface(typeFace);
		((TextView)this.findViewById(R.id.lblDayNumber)).setTypeface(typeFace);
		((TextView)this.findViewById(R.id.lblMonth)).setTypeface(typeFace);
		((TextView)this.findViewById(R.id.lblYear)).setTypeface(typeFace);
		((TextView) findViewById(R.id.txtViewTitle)).setTypeface(typeFace);
		
		// Hide the title image in the header
		findViewById(R.id.imgViewTitle).setVisibility(View.GONE);
		
		// Print list view data
		initListView();
	}

	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		
		// Only the date, the ids, the flags and the entry JSON are written; onCreate reads all but
		// "entry", which onRestoreInstanceState reads.
		outState.putInt("day", mCalendar.get(Calendar.DAY_OF_MONTH));
		outState.putInt("month", mCalendar.get(Calendar.MONTH));
		outState.putInt("year", mCalendar.get(Calendar.YEAR));
		outState.putInt("id", idEntry);
		outState.putInt("type", type);
		outState.putBoolean("edit", edit);
		outState.putBoolean("copy", copy);
		outState.putIntegerArrayList("selecteds", filters);
		// Jackson serializes the adapter's entry, so unsaved edits made in the rows are kept; a
		// serialization failure is only logged and leaves "entry" out of the bundle.
		ObjectMapper mapper = new ObjectMapper();

		try {
			// convert entry object to json string and store it
			outState.putString("entry", mapper.writeValueAsString(mAdapter.getEntry()));
		}
		catch (JsonProcessingException e) {
			e.printStackTrace();
		}
	}
	
	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		
		// This runs after onCreate has already built the adapter from the database copy. It
		// replaces mEntry with the saved JSON copy and rebuilds the header and list, so rows show
		// the edited entry; if parsing fails, mEntry keeps what onCreate loaded.
		try {
	        // get the string from the saved state by using key 
	        String jsonString = savedInstanceState.getString("entry"); 
	        ObjectMapper mapper = new ObjectMapper();         
	        // convert json string to object
	        mEntry = mapper.readValue(jsonString, DDEntry.class);     
		}
		// catches for properly handle the json exceptions
		catch (JsonProcessingException e) {
			e.printStackTrace();
		}
		catch (IOException e) {
			e.printStackTrace();
		}
		
		// Print data day
		initHeaderDay();
		
		// Print list view data
		initListView();
	}
	
	
	/**
	 * Inflates the delete button footer with no parent and adds it to the list. onCreate calls
	 * this before initListView sets the adapter, the order ListView needed for footer views on
	 * older Android versions, and before initListeners, which needs the footer's button.
	 */
	private void initFooter() {
		String fontName = this.getString(R.string.font_name);
		Typeface typeFace=Typeface.createFromAsset(this.getApplicationContext().getAssets(), fontName);
		// inflate the footer view
		LayoutInflater inflater = (LayoutInflater) getApplicationContext()
		        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View v = inflater.inflate(
				    R.layout.footer_entry_buttons, null, false);
		TextView tv = (TextView)v.findViewById(R.id.txtEntryDelete);
		tv.setTypeface(typeFace);
		// txtBack belongs to the activity layout, not the footer, so it is found on the activity.
		TextView tvBack = (TextView)findViewById(R.id.txtBack);
		tvBack.setTypeface(typeFace);

		list.addFooterView(v);
		
		// Footer
		btnEntryDelete = (LinearLayout)v.findViewById(R.id.btnEntryDelete);
	}
	
	
	// Print entry information: text, places, people, audio, video, etc.
	private void initListView() {
		
		
		// Loops over the stored order but removes from a clone, so indexes in the loop never
		// shift. Example: stored order text, audio, video with audio turned off gives rows text,
		// video.
		ArrayList<Integer> entryViewsOrder = new ArrayList<Integer>(); 
		entryViewsOrder = PreferenceUtil.getEntryViewsOrder(getApplicationContext());
		entryViewList = (ArrayList<Integer>)entryViewsOrder.clone();
		int i = 0;
		int size = entryViewsOrder.size();
		for(i=0;i < size; i++) {
			Integer item = entryViewsOrder.get(i);
			if(item==DDConstants.ENTRY_DESCRIPTION) {
				boolean textActive = PreferenceUtil.getFieldTextActive(getApplicationContext());
				if(!textActive) entryViewList.remove(new Integer(DDConstants.ENTRY_DESCRIPTION));
			}
			if(item==DDConstants.ENTRY_AUDIO) {
				boolean audioActive = PreferenceUtil.getFieldAudioActive(getApplicationContext());
				if(!audioActive) entryViewList.remove(new Integer(DDConstants.ENTRY_AUDIO));
			}
			if(item==DDConstants.ENTRY_VIDEO) {
				boolean videoActive = PreferenceUtil.getFieldVideoActive(getApplicationContext());
				if(!videoActive) entryViewList.remove(new Integer(DDConstants.ENTRY_VIDEO));
			}
			if(item==DDConstants.ENTRY_TIME) {
				boolean momentActive = PreferenceUtil.getFieldMomentActive(getApplicationContext());
				if(!momentActive) entryViewList.remove(new Integer(DDConstants.ENTRY_TIME));
			}
			if(item==DDConstants.ENTRY_PEOPLE) {
				boolean peopleActive = PreferenceUtil.getPeopleActive(getApplicationContext());
				if(!peopleActive) entryViewList.remove(new Integer(DDConstants.ENTRY_PEOPLE));
			}
			if(item==DDConstants.ENTRY_PLACES) {
				boolean placesActive = PreferenceUtil.getPlacesActive(getApplicationContext());
				if(!placesActive) entryViewList.remove(new Integer(DDConstants.ENTRY_PLACES));
			}
		}
		
		// Dragging starts only from the view with id drag_handle inside a row; setSortEnabled
		// allows reordering, and onDrop receives the result.
		DragSortController mController = new DragSortController(list);

		list.setFloatViewManager(mController);
		list.setOnTouchListener(mController);
		list.setOnCreateContextMenuListener(this);
		
		
		
		 list.setOnItemClickListener(onItemClickCategoryListener);
	     mController.setDragHandleId(R.id.drag_handle);
	     mController.setSortEnabled(true);
	     list.setDropListener(onDrop);
		 
		 // The adapter gets entryViewList itself as its row list, and mEntry or a new DDEntry when
		 // nothing was loaded.
		 mAdapter = new EntryAdapter(this, R.layout.item_entry_list, entryViewList, (mEntry != null)?mEntry:new DDEntry());
		 // While the adapter reports a grid being edited, list scrolling is turned off so touches
		 // go to the grid; it is turned back on when editing ends.
		 mAdapter.setListener(new DynamicGridListener() {
				
				@Override
				public boolean onEditGrid(boolean active) {
					list.setScrollEnabled(!active);
					return false;
				}
			});
		 list.setAdapter(mAdapter);
	}
	
	
	/**
	 * Row clicks only log their position; editing happens inside each row.
	 */
	private AdapterView.OnItemClickListener onItemClickCategoryListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view,int position, long id) {
			Log.i("DiaADia", "DragSortList onClick at position: " + position);

		}
	};
	
	
	/**
	 * Moves one row code within the adapter, then saves the full order to preferences so the next
	 * initListView shows it.
	 */
	private DragSortListView.DropListener onDrop =
            new DragSortListView.DropListener() {
                @Override
                public void drop(int from, int to) {
                    Log.i("DiaADia","Drop row from " + from + " to " + to);
                    // from and to are row positions in the visible list, so the code is taken out
                    // by value and put back at the target index.
                    Integer item = mAdapter.getItem(from);
                    mAdapter.remove(item);
                    mAdapter.insert(item, to);

                    ArrayList<Integer> clone = (ArrayList<Integer>) entryViewList.clone();

                    // Checking if all layout elements are saved. This is due to "audio" "video" layouts
                    // doesnt exist in all case. there are 7 elements with place and people.
                    boolean controlText = false;
                    boolean controlAudio = false;
                    boolean controlVideo = false;
                    boolean controlTime = false;
                    boolean controlPlaces = false;
                    boolean controlPeople = false;

                    // The visible list lacks the disabled fields, so they are appended to keep the
                    // stored order at 7 codes. Each pass adds at most one, in the order text,
                    // audio, video, moment, places, people. With 5 rows visible, j runs 5 and 6, so
                    // two codes are appended.
                    for(int j = entryViewList.size();j<7;j++){

                        if(!controlText && !PreferenceUtil.getFieldTextActive(getApplicationContext())){
                            clone.add(j,DDConstants.ENTRY_DESCRIPTION);
                            controlText=true;
                        }else if(!controlAudio && !PreferenceUtil.getFieldAudioActive(getApplicationContext())){
                            clone.add(j,DDConstants.ENTRY_AUDIO);
                            controlAudio=true;
                        }else if(!controlVideo && !PreferenceUtil.getFieldVideoActive(getApplicationContext())){
                            clone.add(j,DDConstants.ENTRY_VIDEO);
                            controlVideo=true;
                        }else if(!controlTime && !PreferenceUtil.getFieldMomentActive(getApplicationContext())){
                            clone.add(j,DDConstants.ENTRY_TIME);
                            controlTime=true;
                        }else if(!controlPlaces && !PreferenceUtil.getPlacesActive(getApplicationContext())){
                            clone.add(j,DDConstants.ENTRY_PLACES);
                            controlPlaces=true;
                        }else if(!controlPeople && !PreferenceUtil.getPeopleActive(getApplicationContext())){
                            clone.add(j,DDConstants.ENTRY_PEOPLE);
                            controlPeople=true;
                        }


                    }
                    // Disabled fields are saved after the visible ones, so a field turned back on
                    // later shows up below the rows that were visible during this drop.
                    PreferenceUtil.setEntryViewsOrder(getApplicationContext(), clone);

                    // The refresh is posted to run 100 ms later rather than inside the drop
                    // callback; the Handler is created on the UI thread here, so it runs there.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            mAdapter.notifyDataSetChanged();
                        }
                    }, 100);


                }
            };
	
	
	// Print current day strings in header
	private void initHeaderDay() {
		// Day name and number use the default locale and are uppercased; DAY_OF_WEEK picks one of
		// seven weekday images.
		SimpleDateFormat sdfDay = new SimpleDateFormat("EEEE", Locale.getDefault());		
		SimpleDateFormat sdfDayNumber = new SimpleDateFormat("dd", Locale.getDefault());
		
		String nameDay = sdfDay.format(mCalendar.getTime()).toUpperCase(); 
		String number = sdfDayNumber.format(mCalendar.getTime()).toUpperCase(); 
		int weekDay = mCalendar.get(Calendar.DAY_OF_WEEK);

		LinearLayout lLayoutDay = (LinearLayout) findViewById(R.id.lLayoutDay);
		lLayoutDay.setVisibility(View.VISIBLE);

		((TextView) findViewById(R.id.lblDay)).setText(nameDay);
		((TextView) findViewById(R.id.lblDayNumber)).setText(number);
		// 	Week day image
		switch(weekDay) {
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
		}

		((TextView) findViewById(R.id.lblYear)).setText(mCalendar.get(Calendar.YEAR) + "");
		((ImageView)findViewById(R.id.imgMonth)).setImageDrawable(DDMonthUtils.getMonthDrawable(this, mCalendar.get(Calendar.MONTH)));
		// %tB gives the full month name in the default locale from the Calendar value.
		String month = String.format(Locale.getDefault(), "%tB", mCalendar);
		((TextView) findViewById(R.id.lblMonth)).setText(month.toUpperCase());
	}

	
	/**
	 * Must run first in onCreate, since initFooter adds its footer to list.
	 */
	private void initComponents() {
		lLayoutBack = (View) findViewById(R.id.lLayoutBack);
		btnEntryDelete = (LinearLayout)findViewById(R.id.btnEntryDelete);
        list = (DragSortListView) findViewById(R.id.listEntry);

	}
	
	
	// Buttons listeners
	private void initListeners() {
		// The back area goes through onBackPressed, so it saves exactly like the system back
		// button.
		lLayoutBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});

		
		// Listener is set on the footer's button, the one assigned in initFooter.
		btnEntryDelete.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// Delete is offered only for stored entries; for a new entry or a copy the button
				// behaves like back.
				if(edit && !copy) {
					showDeleteEntry(mEntry);
				} else {
					onBackPressed();
				}
			}
		});
				

		// Tapping the date area opens SelectDateActivity with the current date, month still
		// 0-based.
		findViewById(R.id.rLayoutViewData).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				Intent i = new Intent(getApplicationContext(), SelectDateActivity.class);
				i.putExtra("year", mCalendar.get(Calendar.YEAR));
				i.putExtra("month", mCalendar.get(Calendar.MONTH));
				i.putExtra("day", mCalendar.get(Calendar.DAY_OF_MONTH));
				// REQUEST_ENTRY_DATE returns the chosen date, handled in onActivityResult.
				startActivityForResult(i, DDConstants.REQUEST_ENTRY_DATE);
			}
		});
	}
	
	
	@Override
	protected void onResume() {
		super.onResume();
		// onPause let the audio player go; binding the rows again builds a new one.
		if(mAdapter != null) {
			mAdapter.notifyDataSetChanged();
		}
	}
	
	
	@Override
	protected void onPause() {
		super.onPause();
		// Playback stops whenever the screen leaves the foreground.
		if(mAdapter != null) {
			mAdapter.stopMediaPlayer();
		}
	}
	
	
	@Override
	public void onBackPressed() {
		// Never calls the parent directly: EntrySave either finishes, shows a dialog, or stores
		// the entry; only the dialog's exit path reaches super.onBackPressed.
		EntrySave();
	}

	
	// Saves if possible
	private void EntrySave() {
		// Reads all values from the adapter's entry. dateCreated 0 means the entry was never
		// stored, so it gets the current time once; dateSelected is always taken from mCalendar,
		// so a date picked through REQUEST_ENTRY_DATE is kept.
		DDEntry entry=mAdapter.getEntry();
		
		// Date created
		if(entry.getDateCreated()==0) {
			entry.setDateCreated(System.currentTimeMillis());
		}
		// Date selected
		entry.setDateSelected(mCalendar.getTimeInMillis());	
		// A description row never shown (text field off) leaves the title null; the viewer, the
		// calendar and sharing read it as text.
		if(entry.getTitle()==null) entry.setTitle("");
		// Image path
		if(entry.getImages().size()==0) {
			
			// Saving error no images
			if((entry.getPeople().size()>0) || (entry.getPlaces().size()>0) || (!(entry.getTitle()==null || entry.getTitle().isEmpty())) || entry.getAudio() != null || entry.getVideo() != null) {
				AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
		
				alertDialog.setTitle(getResources().getString(R.string.ttl_error));
				alertDialog.setMessage(getResources().getString(R.string.error_no_images));
		
				alertDialog.setPositiveButton(R.string.add_photo,new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.cancel();
						}
					});
				
				alertDialog.setNegativeButton(R.string.exit,new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						exitAndClosePendingFiles();
					}
				});
		
				alertDialog.show();
			} else {
				finish();
			}
			return;
		} else {
			
			// Save data into db
			DBManager dbManager = new DBManager(getApplicationContext());
			try {
				dbManager.updateEntry(entry);
			} finally {
				dbManager.close();
			}
			setResult(RESULT_OK);
			finish();
		}	

	}
	
	// Delete all pending files 
	private void exitAndClosePendingFiles() {
		// Finishes through the parent's back handling first, then deletes files. Audio and video
		// are deleted only when not in edit mode, because a stored entry's media is still in use;
		// images are deleted only when their id is negative, meaning added or copied on this
		// screen.
		super.onBackPressed();
		
		// Deleting temporal audio recorded
		if(mAdapter.getEntry().getAudio() != null && edit == false) {
			try {
				File f = new File(mAdapter.getEntry().getAudio().getPath());
				f.delete();
			} catch(Exception exc) {
			}
		}
		
		// Deleting temporal video recorded
		if(mAdapter.getEntry().getVideo() != null && edit == false) {
			try {
				File video = new File(mAdapter.getEntry().getVideo().getPath());
				video.delete();
			} catch(Exception exc) {
			}
		}
		
		// Deleting temporal images (id < 0)
		if(mAdapter.getEntry().getImages() != null && mAdapter.getEntry().getImages().size() > 0) {
			for(DDPicObject img:mAdapter.getEntry().getImages()) {
				if(img.getId() < 0) {
					try {
						File temp = new File(img.getFile());
						temp.delete();
					} catch(Exception exc) {
					}
				}
			}
		}
		
		// Deleting temporal audio (new)
		if(mAdapter.getEntry().getAudio() != null && edit == false) {
			try {
				File f = new File(mAdapter.getEntry().getAudio().getPath());
				f.delete();
			} catch(Exception exc) {
			}
		}
		// Plays the leave_down exit animation with no enter animation.
		this.overridePendingTransition(R.anim.nothing, R.anim.leave_down);
		this.overridePendingTransition(R.anim.nothing, R.anim.leave_down);
	}

	
	
	// Results from child activities
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if(requestCode==DDConstants.REQUEST_ENTRY_IMAGE) {
			// Activity image -> New or existing image viewer
			if(resultCode==RESULT_OK) {
				String file=data.getStringExtra("file");
				String name=data.getStringExtra("name");
				DDPicObject picObject=new DDPicObject();
				picObject.setFile(file);
				picObject.setName(name);

				// New image ids go one below the lowest negative id, while stored positive ids
				// never lower it. Example: ids 5, -1, -2 give -1 then -2 then -3, so the new image
				// gets -3; an entry with no images gets -1.
				int idImage=-1;
				ArrayList<DDPicObject> templates=mAdapter.getEntry().getImages();
				for(DDPicObject picParse:templates) {
					if(idImage>=picParse.getId()) {
						idImage=picParse.getId()-1;
					}
				}	
				picObject.setId(idImage);
				
				mAdapter.setImage(picObject);
			}
		}else if(requestCode==DDConstants.REQUEST_IMAGE) {
			// Activity Image -> Upload image
			if(resultCode==RESULT_OK) {
				// An image opened in the viewer comes back with its id; indexOf relies on
				// DDPicObject equality to find it, and a null file removes the image instead of
				// replacing it.
				Integer img= data.getIntExtra("id",0);
				String file=data.getStringExtra("file");
				String name=data.getStringExtra("name");
				DDPicObject picObject=new DDPicObject();
				picObject.setFile(file);
				picObject.setId(img);
				picObject.setName(name);

				ArrayList<DDPicObject> templates=mAdapter.getEntry().getImages();
				int index=templates.indexOf(picObject);
				mAdapter.getEntry().getImages().remove(index);
				if(picObject.getFile()!=null) {
					mAdapter.getEntry().getImages().add(index, picObject);
				}
				mAdapter.notifyDataSetChanged();
			}
		}else if(requestCode==DDConstants.REQUEST_ENTRY_PLACE) {
			if(resultCode==RESULT_OK) {
				// The edited place is written to the database, or deleted when its file is empty,
				// and then swapped in the entry. The replacement is appended at the end of the
				// list. The break right after the remove stops the for-each loop before it
				// continues over the changed list.
				Integer img= data.getIntExtra("id",0);
				String file=data.getStringExtra("file");
				String name=data.getStringExtra("name");
				DDPlace place=new DDPlace();
				place.setFile(file);
				place.setName(name);
				place.setId(img);
				
				// Updating current data into database
				DBManager db = new DBManager(getApplicationContext());
				try {
					if(file != null && !file.isEmpty()) {
						db.updatePlace(place);
					} else {
						db.deletePlace(place);
					}
				} catch (Exception e) {
					Log.e("DiaADia", "Error update place at adapter");
				}
				db.close();
				ArrayList<DDPlace> templates=mAdapter.getEntry().getPlaces();
				for(DDPlace parsePlace:templates) {
					if(parsePlace.getId()==img) {
						mAdapter.getEntry().getPlaces().remove(parsePlace); 
						if(file != null && !file.isEmpty()) {
							mAdapter.getEntry().getPlaces().add(place);
						} 
						break;
					}
				}
				mAdapter.notifyDataSetChanged();

			}
		}else if(requestCode==DDConstants.REQUEST_ENTRY_PERSON) {
			if(resultCode==RESULT_OK) {
				// Same flow as places: an empty file deletes the person from the database and the
				// entry, otherwise the entry's copy is replaced, appended at the end.
				Integer img= data.getIntExtra("id",0);
				String file=data.getStringExtra("file");
				String name=data.getStringExtra("name");
				DDPerson person=new DDPerson();
				person.setFile(file);
				person.setName(name);
				person.setId(img);
				// Updating current data into database
				DBManager db = new DBManager(getApplicationContext());
				try {
					if(file != null && !file.isEmpty()) {
						db.updatePerson(person);
					} else {
						db.deletePerson(person);
					}
				} catch (Exception e) {
					Log.e("DiaADia", "Error update person at adapter");
				}
				db.close();
				
				ArrayList<DDPerson> templates=mAdapter.getEntry().getPeople();
				for(DDPerson parsePerson:templates) {
					if(parsePerson.getId()==img) {
						mAdapter.getEntry().getPeople().remove(parsePerson);
						if(file != null && !file.isEmpty()) {
							mAdapter.getEntry().getPeople().add(person);
						} 
						break;
					}
				}
				mAdapter.notifyDataSetChanged();
			}
		}else if(requestCode==DDConstants.REQUEST_SELECT_PLACES) {
			if(resultCode==RESULT_OK) {
				// The selection replaces the entry's places completely. An id that reads as null
				// or throws is skipped, and the error is only logged.
				ArrayList<Integer> listIds=data.getIntegerArrayListExtra("selecteds");
				mAdapter.getEntry().getPlaces().clear();
				
				// Getting current data from database
				DBManager db = new DBManager(getApplicationContext());
				for(Integer ID:listIds) {
					try {
						DDPlace place = db.readPlace(ID);
						if(place != null) {
							mAdapter.getEntry().getPlaces().add(place);
						}
					} catch (Exception e) {
						Log.e("DiaADia", "Error get place at adapter");
					}
				}
				db.close();
				
				mAdapter.notifyDataSetChanged();
			}
		}else if(requestCode==DDConstants.REQUEST_SELECT_PEOPLE) {
			if(resultCode==RESULT_OK) {
				// Same replacement as places: the people list is cleared and rebuilt from the
				// returned ids, skipping nulls and failed reads.
				ArrayList<Integer> listIds=data.getIntegerArrayListExtra("selecteds");
				mAdapter.getEntry().getPeople().clear();
				
				// Getting current data from database
				DBManager db = new DBManager(getApplicationContext());
				for(Integer ID:listIds) {
					try {
						DDPerson person = db.readPerson(ID);
						if(person != null) {
							mAdapter.getEntry().getPeople().add(person);
						}
					} catch (Exception e) {
						Log.e("DiaADia", "Error get person at adapter");
					}
				}
				db.close();
				mAdapter.notifyDataSetChanged();
			}
		}else if(requestCode==DDConstants.REQUEST_ENTRY_DATE) {
			if(resultCode==RESULT_OK) {
				// A missing extra falls back to today's part, so only the header changes; the date
				// is written to the entry when it is saved.
				int year = data.getIntExtra("year", Calendar.getInstance().get(Calendar.YEAR));
				int month = data.getIntExtra("month", Calendar.getInstance().get(Calendar.MONTH));
				int day = data.getIntExtra("day", Calendar.getInstance().get(Calendar.DAY_OF_MONTH));
				mCalendar.set(year, month, day);
				initHeaderDay();
			}
		}else 
		if(resultCode==RESULT_OK) {
			// Audio-video recording
			int mAction = data.getIntExtra("action",0);
			String fileName = data.getStringExtra("fileName");
			
			// Audio
			if(requestCode==DDConstants.REQUEST_AUDIO) {			
				// Checking data and saving audio
				if(mAction > 0) {
					Log.i("DiaADia", "Audio file path: " + fileName);
					DDEntryAudio entryAudio = new DDEntryAudio();
					entryAudio.setPath(fileName);
					mAdapter.getEntry().setAudio(entryAudio);
				} else if(mAction < 0) {
					// Delete it
					Log.i("DiaADia", "Delete audio file: " + fileName);
					mAdapter.getEntry().setAudio(new DDEntryAudio());
				}
				mAdapter.notifyDataSetChanged();
			} else
				if (requestCode==DDConstants.REQUEST_VIDEO) {
					// Checking data and saving video
					if(mAction > 0) {
						Log.i("DiaADia", "Video file path: " + fileName);
						DDEntryVideo entryVideo = new DDEntryVideo();
						entryVideo.setPath(fileName);
						mAdapter.getEntry().setVideo(entryVideo);
					} else if(mAction < 0) {
						Log.i("DiaADia", "Delete video file: " + fileName);
						mAdapter.getEntry().setVideo(new DDEntryVideo());
					}
					mAdapter.notifyDataSetChanged();
				}
		}
	}
	
	
	// Scanner
	private String saveFile(String from, String dirImages, String fileName, String fileExt, boolean display) {
		// Optionally asks the media scanner to index the directory and file, then copies from to
		// external storage as dirImages/fileName.fileExt, and returns that path or null on
		// IOException.
		try {
			if(display) {
				MediaScannerConnection.scanFile(this,new String[] { Environment.getExternalStorageDirectory() + File.separator + dirImages }, null, new MediaScannerConnection.OnScanCompletedListener() {
					public void onScanCompleted(String path, Uri uri) {
						Log.d("DiaADia","scanned : " + path);
					}
				});
				try {
					sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED,Uri.parse(Environment.getExternalStorageDirectory() + File.separator + dirImages)));
					sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED,Uri.parse("file://" + Environment.getExternalStorageDirectory() + File.separator + dirImages + File.separator + fileName + "." + fileExt)));
				} catch (Exception e) {
				}
				MediaScannerConnection.scanFile(getApplicationContext(), new String[] { "file://" + Environment.getExternalStorageDirectory() + File.separator + dirImages + File.separator + fileName + "." + fileExt }, null, new MediaScannerConnection.OnScanCompletedListener() {
					public void onScanCompleted(String path, Uri uri) {
						Log.d("DiaADia","scanned : " + path);
					}
				});
			}
			// When fileName is empty the name becomes msg plus the entry id, e.g. id 7 and ext jpg
			// gives msg7.jpg; if from already equals the target, no copy is made.
			String fileTo = (("".equals(fileName))?Environment.getExternalStorageDirectory() + File.separator + dirImages + File.separator + "msg" + mAdapter.getEntry().getId()  + "." + fileExt:Environment.getExternalStorageDirectory() + File.separator + dirImages + File.separator + fileName + "." + fileExt);
			if(!from.equals(fileTo)) {
				// Copy file
				DDFileUtils.copyFile(new File(from),new File(fileTo));
			}
			return fileTo;
		} catch(IOException e) {
			e.printStackTrace();
		}
		return null;
	}

	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Invalidating lets list views drop rows that belonged to this entry.
		if(mAdapter != null) {
			mAdapter.notifyDataSetInvalidated();
		}
	}
	
	
	// Copies the file to an unused name beside it ("a.jpg Copy", then "a.jpg Copy Copy") and
	// returns the new path.
	private static String copyToUnusedName(String path) throws IOException {
		// Any IOException from the name search or the copy goes to the caller, which in onCreate
		// drops the copied entry.
		String fileName = DDFileUtils.unusedPath(path);
		DDFileUtils.copyFile(new File(path), new File(fileName));
		return fileName;
	}
	
	// Delete entry from database
	private void showDeleteEntry(final DDEntry entry) {
		// Cancelable confirmation; No just closes the dialog and the entry stays.
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setCancelable(true);
		builder.setTitle(getString(R.string.msg_alert));
		builder.setMessage(getString(R.string.msg_entry_eraser));
		builder.setPositiveButton(getString(R.string.yes),new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				DBManager db = new DBManager(getApplicationContext());
				try {
					// The database row is removed before the files. An exception stops the
					// remaining deletions, but the finally block still closes the database and
					// finishes with RESULT_OK, so the calendar reloads.
					db.deleteEntry(entry);
					// Image paths are used as stored; each delete returns false rather than
					// throwing when the file is already gone.
					for(DDPicObject pic:entry.getImages()) {
						File file = new File(pic.getFile());
						file.delete();
					}
					// Deleting audio file
					if(entry.getAudio() != null && entry.getAudio().getPath() != null && !entry.getAudio().getPath().isEmpty()) {
						File audio = new File(entry.getAudio().getPath());
						audio.delete();
					}
					// Deleting video file
					if(entry.getVideo() != null && entry.getVideo().getPath() != null && !entry.getVideo().getPath().isEmpty()) {
						File video = new File(entry.getVideo().getPath());
						video.delete();
					}
				} catch (Exception e) {
					Log.e("DiaADia", "Error deleting entry id: " + entry.getId());
				} finally {
					db.close();
					setResult(RESULT_OK);
					finish();
				}
			}
		});
		builder.setNegativeButton(getString(R.string.no), null);
		builder.show();
	}
	
}
