/*
 * Shows one calendar day's diary entries as a scrolling list of sections, and offers delete, edit,
 * copy and share on a long press. onCreateView inflates the layout only once, styles the day
 * background in setDaySelected and starts a background thread that runs loadEvents. loadEvents
 * reads the day's entries from DBManager, drops the sections that preferences or missing data rule
 * out, and builds each entry's sections with the add*View helpers on that thread; only the final
 * addView is posted to the UI thread. Every section carries its DDEntry as a view tag, so
 * onLongClick can find which entry the options dialog acts on. The loader thread and the UI thread
 * share the entry field and imageAdapterList, and all audio sections share mPlayer and mTimer.
 */
package com.orange.diaadia.fragments;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.media.MediaPlayer;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore.Images;
import android.support.v4.app.Fragment;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.orange.diaadia.R;
import com.orange.diaadia.activity.CalendarActivity;
import com.orange.diaadia.activity.NewEntryActivity;
import com.orange.diaadia.adapter.PictureAdapter;
import com.orange.diaadia.constants.DDConstants;
import com.orange.diaadia.database.DBManager;
import com.orange.diaadia.model.DDEntry;
import com.orange.diaadia.model.DDPerson;
import com.orange.diaadia.model.DDPicObject;
import com.orange.diaadia.model.DDPlace;
import com.orange.diaadia.utils.DDMonthUtils;
import com.orange.diaadia.utils.DDShareUtils;
import com.orange.diaadia.utils.PreferenceUtil;
import com.orange.diaadia.utils.TargetAPI;
import com.orange.diaadia.utils.Utils;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;
import java.util.TimeZone;

/**
 * Lint's ValidFragment check is suppressed because the class declares a constructor that takes
 * arguments. newInstance uses that constructor so a fragment can start on a given day.
 */
@SuppressLint("ValidFragment")
public class CalendarDayView extends Fragment implements View.OnClickListener,
		View.OnLongClickListener, AdapterView.OnItemLongClickListener {

	/**
	 * The day this fragment shows. newInstance or setCalendar supplies it, and the no-argument
	 * constructor uses the current moment. loadEvents clones it, so the range it builds never
	 * changes this field.
	 */
	private Calendar calendar;
	/**
	 * DAY_OF_YEAR of calendar, taken in onCreateView before setDaySelected compares it with
	 * today's day of the year.
	 */
	private int currentDay;
	/**
	 * Each addPhotoView call replaces this field, so after a load it holds the photo adapter of
	 * the last entry built.
	 */
	private PictureAdapter imagePhotoAdapter;
	private LinearLayout llayoutLoading;
	private View loading;
	private ImageView imgCalendarDayBackground;

	private View vCalendarDayBackground;
	private ViewGroup rootView;
	/**
	 * Assigned in onCreateView. Until then loadEvents does nothing and updateTitle skips its work.
	 */
	private CalendarActivity calendarActivity;

	private boolean init = false;

	/**
	 * The entry the options dialog and its listeners act on. loadEvents writes each entry into it
	 * as it builds, and onLongClick replaces it with the tag of the view that was pressed.
	 */
	private DDEntry entry;
	/**
	 * Entries keyed by their id, filled while loading. showDeleteEntry removes a key when a delete
	 * fails.
	 */
	private SparseArray<DDEntry> hshEntries = new SparseArray<DDEntry>();

	private LinearLayout layout;
	/**
	 * Synchronized because the add*View helpers append to it on the loader thread while onDetach
	 * walks it on the UI thread.
	 */
	private List<PictureAdapter> imageAdapterList = Collections.synchronizedList(new ArrayList<PictureAdapter>());
	private ScrollView scroll;

	/**
	 * The three section heights below are passed to resizeGrid as layoutHeightSize. No code here
	 * assigns them, so they stay 0, and resizeGrid then takes its measured-height fallback for
	 * empty sections.
	 */
	private int layoutPeopleHeightSize;
	private int layoutPhotoHeightSize;
	/**
	 * Scratch width that resizeGrid recomputes on every call before it builds the container's
	 * layout params.
	 */
	private int layoutPhotoSize;
	private int layoutPlacesHeightSize;

	/**
	 * The player of the audio section built or tapped most recently. The seek bar TimerTask reads
	 * this field, not a captured player.
	 */
	private MediaPlayer mPlayer;

	/**
	 * At most one seek bar timer is kept. It is cancelled when a new one starts, on pause, on
	 * completion and in onDetach.
	 */
	protected Timer mTimer;

	/**
	 * The framework re-creates fragments through this constructor, so without a given day it shows
	 * the current date.
	 */
	public CalendarDayView() {
		super();
		calendar = Calendar.getInstance();
	}

	private CalendarDayView(Calendar cal) {
		super();
		calendar = cal;
	}

	/**
	 * Package-level factory. It uses the argument constructor, so the given day is kept only in
	 * the field and not in the fragment's arguments.
	 */
	static CalendarDayView newInstance(Calendar cal) {
		CalendarDayView f = new CalendarDayView(cal);
		return f;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onDetach() {

		super.onDetach();

		// Invalidates every grid adapter this day created. The loader thread may still be adding
		// to the list, so it is held while it is walked.
		synchronized (imageAdapterList) {
			for (PictureAdapter mAdapter : imageAdapterList) {
				mAdapter.notifyDataSetInvalidated();
			}
		}
		// The seek bar timer ends with the view; a tap on play starts a new one.
		if (mTimer != null) {
			mTimer.cancel();
			mTimer = null;
		}

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		// The view is built only once per fragment instance. On later calls the existing tree is
		// detached from its old parent before it is returned, because a view may have only one
		// parent and adding it again would throw.
		if (rootView == null) {
			rootView = (ViewGroup) inflater.inflate(R.layout.fragment_view_day,
					container, false);
			initComponents(rootView);
			calendarActivity = (CalendarActivity) getActivity();

			// Must be set before setDaySelected, which compares it with today's DAY_OF_YEAR.
			currentDay = calendar.get(Calendar.DAY_OF_YEAR);
			setDaySelected();
		} else {

			ViewGroup parent = (ViewGroup) rootView.getParent();
			if (parent != null) {
				parent.removeView(rootView);
			}
		}

		return rootView;
	}

	private void setDaySelected() {

		// Any exception here is logged, and the loader thread is then never started for this call.
		try {
			// Children Cover
			int childrenCoverIcon = R.drawable.ic_boy_grey;

			// Both the year and the day of the year must match today. Day 45 of last year, for
			// example, gets the weekend or weekday style.
			if (calendar.get(Calendar.YEAR) == Calendar.getInstance().get(
					Calendar.YEAR)
					&& currentDay == Calendar.getInstance().get(
							Calendar.DAY_OF_YEAR)) {
				// Today

				// Style background
				TargetAPI
						.setBackground(
								vCalendarDayBackground,
								getResources()
										.getDrawable(
												R.drawable.background_calendar_day_selected));

				imgCalendarDayBackground
						.setImageDrawable(getResources()
								.getDrawable(
										!PreferenceUtil
												.getChildrenCoverActive(calendarActivity) ? R.drawable.ic_diaadia_grey
												: childrenCoverIcon));

			} else {

				// Others days

				// Style background
				if (calendar.get(Calendar.DAY_OF_WEEK) == Calendar.SATURDAY
						|| calendar.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY) {
					// Weekend
					TargetAPI
							.setBackground(
									vCalendarDayBackground,
									getResources()
											.getDrawable(
													R.drawable.background_calendar_day_weekend));
				} else {
					// Week
					TargetAPI
							.setBackground(
									vCalendarDayBackground,
									getResources()
											.getDrawable(
													R.drawable.background_info));
				}

				// Both branches pick the same cover image: the children icon when that preference
				// is on, otherwise the app icon.
				imgCalendarDayBackground
						.setImageDrawable(getResources()
								.getDrawable(
										!PreferenceUtil
												.getChildrenCoverActive(calendarActivity) ? R.drawable.ic_diaadia_grey
												: childrenCoverIcon));

			}

			// The database read and the view building run off the UI thread. loadEvents posts only
			// the attach and visibility changes back to it.
			new Thread(new Runnable() {

				@Override
				public void run() {
					loadEvents();

				}
			}, "load Entries").start();

		} catch (Exception e) {
			Log.e("DiaADia", "Error set day selected: " + e.getMessage());
		}

	}

	/**
	 * Loads the entries from 00:00:00.000 to 23:59:59.999 of the calendar's day. DBManager's bounds
	 * are exclusive, so the range passed runs one millisecond further each way. The casts
	 * need calendar to be a GregorianCalendar. Runs on a background thread; only the view
	 * additions are posted to the UI thread.
	 */
	private void loadEvents() {
		Calendar calendarStart = (GregorianCalendar) calendar.clone();
		calendarStart.set(Calendar.MINUTE, 0);
		calendarStart.set(Calendar.SECOND, 0);
		calendarStart.set(Calendar.HOUR_OF_DAY, 0);
		// The lenient Calendar normalises the out-of-range fields. A MILLISECOND of -1 becomes
		// 23:59:59.999 of the previous day, and 1000 on calendarEnd becomes 00:00:00.000 of the
		// next day.
		calendarStart.set(Calendar.MILLISECOND, -1);

		Calendar calendarEnd = (GregorianCalendar) calendar.clone();
		calendarEnd.set(Calendar.MINUTE, 59);
		calendarEnd.set(Calendar.SECOND, 59);
		calendarEnd.set(Calendar.HOUR_OF_DAY, 23);
		calendarEnd.set(Calendar.MILLISECOND, 1000);

		// If the fragment has no activity yet, nothing is read and the activity's loading
		// indicator is never hidden here.
		if (calendarActivity != null) {
			DBManager dbmanager = new DBManager(calendarActivity);

			ArrayList<DDEntry> entries = new ArrayList<DDEntry>();
			// REQUEST_SELECT_PLACES narrows the day by the activity's place filters, and
			// REQUEST_SELECT_PEOPLE by its people filters. Any other type uses the dates alone.
			switch (calendarActivity.getType()) {
			case DDConstants.REQUEST_SELECT_PLACES:
				entries = dbmanager.readEntriesByDatesAndPlaces(
						calendarStart.getTimeInMillis(),
						calendarEnd.getTimeInMillis(),
						calendarActivity.getFilters());
				break;

			case DDConstants.REQUEST_SELECT_PEOPLE:
				entries = dbmanager.readEntriesByDatesAndPeople(
						calendarStart.getTimeInMillis(),
						calendarEnd.getTimeInMillis(),
						calendarActivity.getFilters());
				break;

			default:
				entries = dbmanager.readEntriesByDates(
						calendarStart.getTimeInMillis(),
						calendarEnd.getTimeInMillis());
				break;
			}

			// The connection is closed before sorting and building, because every entry is already
			// in memory.
			dbmanager.close();

			// Entries are ordered by DDEntry's own compareTo, and their sections are appended in
			// that order.
			Collections.sort(entries);

			if (entries.size() > 0) {
				
				// The preferred order holds section ids, the DDConstants.ENTRY_* codes, matching the
				// switch below. Photos are never filtered out, so an entry with no images still shows
				// the empty photo placeholder.
				ArrayList<Integer> viewList = new ArrayList<Integer>();
				viewList = PreferenceUtil.getEntryViewsOrder(calendarActivity
						.getApplicationContext());
				// The loop below walks the original preference list, while removals go to each
				// entry's copy.
				int size = viewList.size();
				
				for (DDEntry entry : entries) {
					// Views shown for this entry, in the user's preferred order
					ArrayList<Integer> entryViewList = (ArrayList<Integer>) viewList
							.clone();

					for (int i = 0; i < size; i++) {						
						Integer view = viewList.get(i);
						// The Integer is unboxed for the comparison. The description is dropped
						// when the text field is off in preferences or the title is empty.
						if (view == DDConstants.ENTRY_DESCRIPTION
								&& (!PreferenceUtil
										.getFieldTextActive(calendarActivity
												.getApplicationContext()) || entry
										.getTitle().length() < 1)) {

							// Integer.valueOf makes remove(Object) delete by value. remove(int)
							// would delete by position instead.
							entryViewList
									.remove(Integer.valueOf(DDConstants.ENTRY_DESCRIPTION));

						}
						
						// Audio is dropped when the field is off or the entry has no audio path.
						// An empty path counts the same as none.
						if (view == DDConstants.ENTRY_AUDIO && 
								(!PreferenceUtil.getFieldAudioActive(calendarActivity.getApplicationContext())
										|| entry.getAudio() == null || entry
										.getAudio().getPath() == null || entry
										.getAudio().getPath().length() == 0)){

							entryViewList.remove(Integer.valueOf(DDConstants.ENTRY_AUDIO));

						}
						
						if (view == DDConstants.ENTRY_VIDEO && 
								(!PreferenceUtil.getFieldVideoActive(calendarActivity.getApplicationContext())
										|| entry.getVideo() == null || entry
										.getVideo().getPath() == null || entry
										.getVideo().getPath().length() == 0)){

							entryViewList.remove(Integer.valueOf(DDConstants.ENTRY_VIDEO));

						}
						
						
						// The time mark depends only on the preference. Every entry has one, so no
						// data check is needed.
						if (view == DDConstants.ENTRY_TIME
								&& !PreferenceUtil.getFieldMomentActive(calendarActivity
												.getApplicationContext())) {

							entryViewList.remove(Integer.valueOf(DDConstants.ENTRY_TIME));

						}
						
						

						// People are dropped when the list is null or empty, or when the people
						// preference is off. addPeopleView can therefore iterate the list without
						// a null check.
						if (view == DDConstants.ENTRY_PEOPLE
								&& ((entry.getPeople() == null)
										|| (entry.getPeople().size() == 0) || !PreferenceUtil
											.getPeopleActive(calendarActivity
													.getApplicationContext()))) {

							entryViewList
									.remove(Integer.valueOf(DDConstants.ENTRY_PEOPLE));

						}
						
						
						if (view == DDConstants.ENTRY_PLACES
								&& ((entry.getPlaces() == null)
										|| (entry.getPlaces().size() == 0) || !PreferenceUtil
											.getPlacesActive(calendarActivity
													.getApplicationContext()))) {

							entryViewList
									.remove(Integer.valueOf(DDConstants.ENTRY_PLACES));

						}
					}
					LayoutInflater vi = (LayoutInflater) calendarActivity
							.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
					// The shared field ends up on the last entry of the day. onLongClick later
					// replaces it with the pressed view's tag.
					this.entry = entry;
					hshEntries.put(
							entry.getId(), entry);
					// Inflating against layout with attach set to false gives the row its parent's
					// layout params. It is attached later, on the UI thread.
					final LinearLayout l = (LinearLayout) vi.inflate(R.layout.item_entry_layout, layout, false);

					// The row's own tag, so long presses on the row area resolve to this entry.
					l.findViewById(R.id.lLayoutEntry).setTag(entry);
					
					for (Integer itemIndex : entryViewList) {
						// Each section is built inside its own try, so one failing section is
						// logged and the entry's other sections still appear.
						try {
							switch (itemIndex) {
							case DDConstants.ENTRY_TIME:
								addTimeView(vi, l, entry);
								break;
							case DDConstants.ENTRY_DESCRIPTION:
								addDescriptionView(vi, l, entry);
								break;
							case DDConstants.ENTRY_PHOTO:
								addPhotoView(vi, l, entry);
								break;
							case DDConstants.ENTRY_AUDIO:
								addAudioView(vi, l, entry);
								break;
							case DDConstants.ENTRY_VIDEO:
								addVideoView(vi, l, entry);
								break;
							case DDConstants.ENTRY_PLACES:
								addPlacesView(vi, l, entry);
								break;
							case DDConstants.ENTRY_PEOPLE:
								addPeopleView(vi, l, entry);
								break;
							}
						} catch (Exception e) {
							Log.e("DiaADia", "Error load view: " + e.getMessage());
						}
					}

					// Each entry is posted separately, so rows appear one by one. The first row to
					// arrive shows the list and hides the empty-day image.
					calendarActivity.runOnUiThread(new Runnable() {

						@Override
						public void run() {
							layout.addView(l);
							scroll.setVisibility(View.VISIBLE);
							imgCalendarDayBackground.setVisibility(View.GONE);
						}
					});
				}
			} else {
				// A day with no matching entries shows only the background image.
				calendarActivity.runOnUiThread(new Runnable() {

					@Override
					public void run() {
						scroll.setVisibility(View.GONE);
						imgCalendarDayBackground.setVisibility(View.VISIBLE);
					}
				});
			}

			// runOnUiThread queues this behind the row posts from this thread, so the loading
			// indicator goes away after the last row is added.
			calendarActivity.runOnUiThread(new Runnable() {

				@Override
				public void run() {
					calendarActivity.setLoadingVisible(false);
				}
			});

		}
	}

	/**
	 * Builds the people section as a grid of pictures sized by resizeGrid. The adapter is
	 * registered in imageAdapterList so onDetach can invalidate it. Long presses on the grid, on a
	 * grid item and on the section's container all carry this entry to onLongClick.
	 */
	private void addPeopleView(LayoutInflater inflater,
			LinearLayout layout, final DDEntry entry) {

		// Inflating with a null parent means the root's XML layout params are not applied. The
		// section gets default params when it is added.
		LinearLayout l = (LinearLayout) inflater.inflate(
				R.layout.item_entry_people, null);
		

		// The font is loaded from assets on each call. Every section helper does the same for its
		// title.
		Typeface face = Typeface.createFromAsset(calendarActivity.getAssets(),
				getString(R.string.font_name));
		((TextView) l.findViewById(R.id.txtNewEntryTtlPeople))
				.setTypeface(face);
		
		ImageView imgPeopleEmpty = ((ImageView) l.findViewById(R.id.imgPeopleEmpty));

		GridView gridPeople = (GridView) l.findViewById(R.id.gridPeople);
		

		// The people are copied into a list typed as DDPicObject because PictureAdapter and
		// resizeGrid take ArrayList<DDPicObject>, and Java generics do not accept
		// ArrayList<DDPerson> in its place.
		ArrayList<DDPicObject> people = new ArrayList<DDPicObject>();
		for (DDPerson person : entry.getPeople()) {
			people.add(person);
		}

		// The type argument matches the section id used in loadEvents.
		PictureAdapter imagePeopleAdapter = new PictureAdapter(calendarActivity,
				R.layout.item_picture, entry.getId(), people,
				DDConstants.ENTRY_PEOPLE, false);
		
		imageAdapterList.add(imagePeopleAdapter);
		
		gridPeople.setAdapter(imagePeopleAdapter);

		resizeGrid(imagePeopleAdapter, people, gridPeople,
				imgPeopleEmpty, (LinearLayout) l
				.findViewById(R.id.llPeopleTtl),
				(RelativeLayout) l.findViewById(R.id.rLayoutPeople),
				layoutPeopleHeightSize);

		// The grid's tag is the entry. onItemLongClick copies it onto the pressed item so
		// onLongClick can read it.
		gridPeople.setTag(entry);
		gridPeople.setOnLongClickListener(this);
		gridPeople.setOnItemLongClickListener(this);

		
		l.findViewById(R.id.llPeople).setOnLongClickListener(this);

		l.findViewById(R.id.llPeople).setTag(entry);

		layout.addView(l);

	}

	/**
	 * Same pattern as addPeopleView, for places. The whole body is wrapped in its own try, so a
	 * failure here is logged under this method's name and the section is skipped.
	 */
	private void addPlacesView(LayoutInflater inflater,
			LinearLayout layout, final DDEntry entry) {

		try {
			
			LinearLayout l = (LinearLayout) inflater.inflate(
					R.layout.item_entry_places, null);
			Typeface face = Typeface.createFromAsset(calendarActivity.getAssets(),
					getString(R.string.font_name));
			((TextView) l.findViewById(R.id.txtNewEntryTtlPlaces))
					.setTypeface(face);

			GridView gridPlaces = (GridView) l.findViewById(R.id.gridPlaces);
			ImageView imgPlacesEmpty = (ImageView) l
					.findViewById(R.id.imgPlacesEmpty);

			ArrayList<DDPicObject> places = new ArrayList<DDPicObject>();
			// Copied into a DDPicObject list for the same generic-typing reason as the people
			// grid.
			for (DDPlace place : entry.getPlaces()) {
				places.add(place);
			}

			PictureAdapter imagePlacesAdapter = new PictureAdapter(
					calendarActivity, R.layout.item_picture,
					entry.getId(), places,
					DDConstants.ENTRY_PLACES, false);
			gridPlaces.setAdapter(imagePlacesAdapter);

			imageAdapterList.add(imagePlacesAdapter);

			resizeGrid(imagePlacesAdapter, places, gridPlaces,
					imgPlacesEmpty, (LinearLayout) l
					.findViewById(R.id.llPlacesTtl),
					(RelativeLayout) l.findViewById(R.id.rLayoutPlaces),
					layoutPlacesHeightSize);

			gridPlaces.setTag(entry);
			gridPlaces.setLongClickable(true);

			gridPlaces.setOnLongClickListener(this);
			gridPlaces.setOnItemLongClickListener(this);

			l.findViewById(R.id.llPlaces).setOnLongClickListener(this);

			l.findViewById(R.id.llPlaces).setTag(entry);

			layout.addView(l);
		} catch (Exception e) {
			Log.e("DiaADia", "addPlacesView" + e.getMessage());
		}
		
	}

	/**
	 * Builds the video section. The thumbnail is made on the calling loader thread and set on the
	 * UI thread. Tapping the play overlay opens the video through Utils.getVideoIntent.
	 */
	private void addVideoView(LayoutInflater inflater,
			LinearLayout layout, final DDEntry entry) {

		LinearLayout l = (LinearLayout) inflater.inflate(
				R.layout.item_entry_video, null);
		Typeface face = Typeface.createFromAsset(calendarActivity.getAssets(),
				getString(R.string.font_name));
		((TextView) l.findViewById(R.id.txtNewEntryTtlVideos))
				.setTypeface(face);

		final ImageView imgVideosEmpty = (ImageView) l
				.findViewById(R.id.imgVideosEmpty);

		final ImageView imgVideoOverlay = (ImageView) l
				.findViewById(R.id.imgVideoOverlay);
		imgVideoOverlay.setOnLongClickListener(this);
		imgVideoOverlay.setTag(entry);
		imgVideoOverlay.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				String url = entry.getVideo().getPath();
				calendarActivity.startActivity(Utils.getVideoIntent(url));

			}
		});
		// loadEvents only builds this section when a path exists, so the else branch applies only
		// to direct calls.
		if (entry.getVideo() != null && entry.getVideo().getPath() != null
				&& entry.getVideo().getPath().length() > 0) {

			// Frame extraction runs on the loader thread, which keeps this decoding work off the
			// UI thread.
			final Bitmap bitmap = ThumbnailUtils.createVideoThumbnail(
					entry.getVideo().getPath(), Images.Thumbnails.MINI_KIND);

			calendarActivity.runOnUiThread(new Runnable() {

				@Override
				public void run() {
					imgVideosEmpty.setImageBitmap(bitmap);
					imgVideoOverlay.setVisibility(View.VISIBLE);

					Handler handler = new Handler();
					// The overlay copies the thumbnail's width and height. It reads them 100 ms
					// later, not at once, because the section is attached only by the post that
					// loadEvents queues after this one.
					handler.postDelayed(new Runnable() {

						@Override
						public void run() {
							RelativeLayout.LayoutParams p = new RelativeLayout.LayoutParams(
									imgVideosEmpty.getWidth(),
									imgVideosEmpty.getHeight());
							p.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
							imgVideoOverlay.setLayoutParams(p);

						}
					}, 100);
				}
			});

		} else {
			imgVideosEmpty.setImageResource(R.drawable.ic_thumbnail_video);
			imgVideoOverlay.setVisibility(View.GONE);
		}

		l.findViewById(R.id.llVideos).setOnLongClickListener(this);
		
		l.findViewById(R.id.llVideos).setTag(entry);

		layout.addView(l);

	}

	/**
	 * Builds the audio section. Each section creates its own MediaPlayer, and its play button
	 * toggles play and pause. A Timer then moves the disabled seek bar and the elapsed-time label,
	 * both of which only display progress.
	 */
	private void addAudioView(LayoutInflater inflater,
			LinearLayout layout, final DDEntry entry) {
		LinearLayout l = (LinearLayout) inflater.inflate(
				R.layout.item_entry_audio, null);
		Typeface face = Typeface.createFromAsset(calendarActivity.getAssets(),
				getString(R.string.font_name));
		TextView ttlAudio = (TextView) l
				.findViewById(R.id.txtNewEntryTtlAudio);
		ttlAudio.setTypeface(face);

		final TextView txtInitTime = (TextView) l
				.findViewById(R.id.txtInitTime);
		final TextView txtEndTime = (TextView) l
				.findViewById(R.id.txtEndTime);
		final SeekBar playerSeekBar = (SeekBar) l
				.findViewById(R.id.PlayerSeekBar);
		// Disabled so the bar cannot be dragged. Only the timer changes its progress.
		playerSeekBar.setEnabled(false);
		final LinearLayout btnPlay = (LinearLayout) l
				.findViewById(R.id.btnPlay);
		final View viewPlayer = l
				.findViewById(R.id.viewPlayer);
		final ImageView imgAudioEmpty = (ImageView) l
				.findViewById(R.id.imgAudioEmpty);

		txtInitTime.setTypeface(face);
		txtEndTime.setTypeface(face);

		if (entry.getAudio() != null && entry.getAudio().getPath() != null
				&& entry.getAudio().getPath().length() > 0) {
			viewPlayer.setVisibility(View.VISIBLE);
			imgAudioEmpty.setVisibility(View.GONE);
			// Every audio section has its own player. mPlayer is the one last tapped: the click
			// handler points it at this section's player before it plays or pauses.
			mPlayer = MediaPlayer.create(calendarActivity,
					Uri.parse(entry.getAudio().getPath()));
			// The player is kept in a final local so that this section's click handler can make it
			// current again after another section has replaced mPlayer.
			final MediaPlayer player = mPlayer;

			// MediaPlayer.create returns null when the file cannot be opened. In that case the
			// empty image is shown in place of the player.
			if (mPlayer == null) {
				viewPlayer.setVisibility(View.GONE);
				imgAudioEmpty.setVisibility(View.VISIBLE);
			} else {

				// The duration is in milliseconds. For example, 95000 shows "1:35" as the end time
				// and becomes the seek bar's max.
				int duration = mPlayer.getDuration();
				playerSeekBar.setMax(duration);
				txtInitTime.setText("0:00");
				txtEndTime.setText(getTime(duration, true));
			}

			btnPlay.setOnClickListener(new View.OnClickListener() {

				// When playback ends, this resets the button icon, the time labels and the seek
				// bar to the start, and stops the progress timer.
				MediaPlayer.OnCompletionListener completionPlayerListener = new MediaPlayer.OnCompletionListener() {

					@Override
					public void onCompletion(MediaPlayer mp) {
						Log.e("DiaADia", "Completion");
						TargetAPI.setBackground(btnPlay, calendarActivity
								.getResources().getDrawable(
										R.drawable.ic_audio_play));
						if (mp != null) {
							txtInitTime.setText("0:00");
							txtEndTime.setText(getTime(mp.getDuration(), true));
							playerSeekBar.setProgress(0);
						}

						if (mTimer != null) {
							mTimer.cancel();
							mTimer = null;
						}

					}

				};
				// Returning false means the error is not treated as handled. Under the MediaPlayer
				// contract, the completion listener then runs as well and resets the section.
				MediaPlayer.OnErrorListener errorPlayerListener = new MediaPlayer.OnErrorListener() {

					@Override
					public boolean onError(MediaPlayer mp, int what, int extra) {
						TargetAPI.setBackground(btnPlay, calendarActivity
								.getResources().getDrawable(
										R.drawable.ic_audio_play));
						Log.e("DiaADia", "Error: " + what + ", " + extra);
						return false;
					}

				};

				@Override
				public void onClick(View v) {
					try {
						// This section's player becomes current, so the timer task and any later
						// pause act on it.
						mPlayer = player;
						if (!mPlayer.isPlaying()) {

							mPlayer.setOnErrorListener(errorPlayerListener);

							mPlayer.setOnCompletionListener(completionPlayerListener);

							int duration = mPlayer.getDuration();

							// The update interval is 1% of the length, but never under 500 ms. A
							// 30 s clip gives 300, which is raised to 500; a 120 s clip gives
							// 1200.
							int amoungToupdate = duration / 100;
							if (amoungToupdate < 500) {
								amoungToupdate = 500;
							}
							
							// Stops the timer of whatever played before, possibly another section,
							// so only one task moves a seek bar. Exceptions from cancel are
							// ignored.
							if(mTimer != null){
								try{
									mTimer.cancel();
								}catch(Exception e){
									
								}
							}
							
							mTimer = new Timer();
							mTimer.schedule(new TimerTask() {

								@Override
								public void run() {
									// Runs on the Timer's own thread. It compares the bar's
									// progress with the total there and posts the position update
									// to the UI thread only while the player is still playing and
									// short of the end.
									int total = mPlayer.getDuration();
									int currentPosition = playerSeekBar
											.getProgress();
									if (!(!mPlayer.isPlaying() || (currentPosition >= total))) {
										calendarActivity
												.runOnUiThread(new Runnable() {

													@Override
													public void run() {
														int time = mPlayer
																.getCurrentPosition();
														playerSeekBar
																.setProgress(time);
														txtInitTime
																.setText(getTime(
																		time,
																		true));
													}
												});
									}

								}
							}, amoungToupdate, amoungToupdate);
							
							

							// The pause icon shows while playing, and the next tap takes the else
							// branch.
							TargetAPI.setBackground(
									btnPlay,
									calendarActivity.getResources().getDrawable(
											R.drawable.ic_audio_pause));
							mPlayer.start();
						} else {
							TargetAPI.setBackground(btnPlay, calendarActivity
									.getResources().getDrawable(
											R.drawable.ic_audio_play));
							// pause keeps the position, so the next tap's start resumes from there
							// with a new timer.
							mPlayer.pause();

							if (mTimer != null) {
								mTimer.cancel();
								mTimer = null;
							}

						}

					} catch (IllegalStateException e) {
						e.printStackTrace();
					}
				}
			});
		} else {

			viewPlayer.setVisibility(View.GONE);
			imgAudioEmpty.setVisibility(View.VISIBLE);
		}

		// The play button and the section container also open the entry options on a long press.
		// This applies even when no audio exists.
		btnPlay.setOnLongClickListener(this);
		btnPlay.setTag(entry);
		
		l.findViewById(R.id.llAudio).setOnLongClickListener(this);

		l.findViewById(R.id.llAudio).setTag(entry);

		layout.addView(l);

	}

	/**
	 * Shows exactly one of the three time labels, chosen by the entry's time mark. Any value other
	 * than the three known marks shows the morning label.
	 */
	private void addTimeView(LayoutInflater inflater,
			LinearLayout layout, final DDEntry entry) {

		final LinearLayout l = (LinearLayout) inflater.inflate(
				R.layout.item_entry_timemark, null);
		final TextView txtEntryTimeMorning = (TextView) l
				.findViewById(R.id.txtEntryTimeMorning);
		final TextView txtEntryTimeEvening = (TextView) l
				.findViewById(R.id.txtEntryTimeEvening);
		final TextView txtEntryTimeNight = (TextView) l
				.findViewById(R.id.txtEntryTimeNight);
		Typeface face = Typeface.createFromAsset(calendarActivity.getAssets(),
				getString(R.string.font_name));
		txtEntryTimeMorning.setTypeface(face);
		txtEntryTimeEvening.setTypeface(face);
		txtEntryTimeNight.setTypeface(face);
		((TextView) l.findViewById(R.id.txtNewEntryTtlTime))
				.setTypeface(face);

		switch (entry.getTimeMark()) {
		case DDConstants.TIME_MORNING:
			txtEntryTimeMorning.setVisibility(View.VISIBLE);
			txtEntryTimeEvening.setVisibility(View.GONE);
			txtEntryTimeNight.setVisibility(View.GONE);
			break;

		case DDConstants.TIME_AFTERNOON:
			txtEntryTimeMorning.setVisibility(View.GONE);
			txtEntryTimeEvening.setVisibility(View.VISIBLE);
			txtEntryTimeNight.setVisibility(View.GONE);
			break;

		case DDConstants.TIME_NIGHT:
			txtEntryTimeMorning.setVisibility(View.GONE);
			txtEntryTimeEvening.setVisibility(View.GONE);
			txtEntryTimeNight.setVisibility(View.VISIBLE);
			break;

		default:
			txtEntryTimeMorning.setVisibility(View.VISIBLE);
			txtEntryTimeEvening.setVisibility(View.GONE);
			txtEntryTimeNight.setVisibility(View.GONE);
			break;
		}

		
		l.findViewById(R.id.llTime).setOnLongClickListener(this);
		l.findViewById(R.id.llTime).setTag(entry);

		layout.addView(l);
	}

	/**
	 * Builds the photo grid from the entry's own image list, which is already typed as
	 * DDPicObject. A null or empty list makes resizeGrid show the placeholder, and loadEvents
	 * never filters this section out.
	 */
	private void addPhotoView(LayoutInflater inflater,
			LinearLayout layout, final DDEntry entry) {

		LinearLayout l = (LinearLayout) inflater.inflate(
				R.layout.item_entry_photo, null);
		Typeface face = Typeface.createFromAsset(calendarActivity.getAssets(),
				getString(R.string.font_name));
		((TextView) l.findViewById(R.id.txtNewEntryTtlPhotos))
				.setTypeface(face);
		
		
		ImageView imgPhotosEmpty = (ImageView) l.findViewById(R.id.imgPhotosEmpty);
	
		GridView gridPhotos = (GridView) l.findViewById(R.id.gridPhotos);
		// This replaces the field that held the previous entry's photo adapter. The list below
		// still keeps every adapter so onDetach can invalidate them all.
		imagePhotoAdapter = new PictureAdapter(
				calendarActivity, R.layout.item_picture,
				entry.getId(), entry.getImages(),
				DDConstants.ENTRY_PHOTO, false);
		gridPhotos.setAdapter(imagePhotoAdapter);

		imageAdapterList.add(imagePhotoAdapter);

		resizeGrid(imagePhotoAdapter, entry.getImages(), gridPhotos, imgPhotosEmpty,
				(LinearLayout) l.findViewById(R.id.llPhotosTtl),
				(RelativeLayout) l.findViewById(R.id.rLayoutPhotos),
				layoutPhotoHeightSize);

		gridPhotos.setTag(entry);
		gridPhotos.setOnLongClickListener(this);
		gridPhotos.setOnItemLongClickListener(this);

		
		l.findViewById(R.id.llPhotos).setOnLongClickListener(
				this);
		l.findViewById(R.id.llPhotos).setTag(entry);
		
		layout.addView(l);
	}

	/**
	 * Sizes a section container r. When pictures exist, its height fits every grid row:
	 * picture_height for each row, plus the title height, padding_medium, padding_large, and
	 * padding_small between rows. When there are none, it shows imgView at a fixed height, or at
	 * 115 dp when no height is given.
	 */
	private void resizeGrid(PictureAdapter imageAdapter,
			ArrayList<DDPicObject> imageList, GridView grid,
			ImageView imgView, LinearLayout l, RelativeLayout r, int layoutHeightSize) {

		if (imageList != null && imageList.size() > 0) {
			grid.setVisibility(View.VISIBLE);
			imgView.setVisibility(View.GONE);

			// height of picture
			final float density = getDensity(calendarActivity);

			// The title has no height before layout. The fallback is 34 dp, so at a density of 2.0
			// it becomes 68 px.
			int ttlHeight = l.getHeight();
			if (ttlHeight == 0) {
				ttlHeight = (int) ((32 + 2) * density);
			}

			DisplayMetrics displaymetrics = new DisplayMetrics();
			calendarActivity.getWindowManager().getDefaultDisplay()
					.getMetrics(displaymetrics);

			// The width is the screen width minus padding_medium on each side.
			layoutPhotoSize = displaymetrics.widthPixels
					- (int) calendarActivity.getResources().getDimension(
							R.dimen.padding_medium)
					- (int) calendarActivity.getResources().getDimension(
							R.dimen.padding_medium);

			// Rows are found by dividing by 3 columns on tablets and 2 otherwise, rounding up.
			// With 5 images that gives 3 rows on a phone and 2 on a tablet.
			int images = (int) roundUp(imageList.size(), PreferenceUtil.getTablet(calendarActivity) ? 3 : 2);
			LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(layoutPhotoSize, (int) calendarActivity	// width, height
					.getResources().getDimension(R.dimen.picture_height)
					* images
					+ ttlHeight
					+ (int) calendarActivity.getResources().getDimension(
							R.dimen.padding_medium)
					+ (int) calendarActivity.getResources().getDimension(
							R.dimen.padding_large)
					+ ((images - 1) * ((int) calendarActivity.getResources()
							.getDimension(R.dimen.padding_small))));

			r.setLayoutParams(p);

			// Tells the adapter its data changed, so the grid redraws with its new size.
			imageAdapter.notifyDataSetChanged();

		} else {

			grid.setVisibility(View.GONE);
			imgView.setVisibility(View.VISIBLE);

			// height of layout

			final float density = getDensity(calendarActivity);
 
			// A non-zero height from the caller is used as given. The width then drops both
			// padding_large and padding_medium on each side.
			if(layoutHeightSize != 0){

				DisplayMetrics displaymetrics = new DisplayMetrics();
				calendarActivity.getWindowManager().getDefaultDisplay()
						.getMetrics(displaymetrics);

				layoutPhotoSize = displaymetrics.widthPixels
						- (int) calendarActivity.getResources().getDimension(
								R.dimen.padding_large)
						- (int) calendarActivity.getResources().getDimension(
								R.dimen.padding_large)
						- (int) calendarActivity.getResources().getDimension(
								R.dimen.padding_medium)
						- (int) calendarActivity.getResources().getDimension(
								R.dimen.padding_medium);

				LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(layoutPhotoSize, layoutHeightSize);
				r.setLayoutParams(p);
				
			}else{
				// The container's height is 0 before layout. When it is 0, or more than 10 px
				// taller than 115 dp, it is reset to 115 dp. At a density of 2.0 that target is
				// 230 px, and heights up to 240 px are kept.
				int height = r.getHeight();
			int tempHeight = (int) (115 * density);
			if (height == 0 || height > tempHeight + 10) {
				
				DisplayMetrics displaymetrics = new DisplayMetrics();
				calendarActivity.getWindowManager().getDefaultDisplay()
						.getMetrics(displaymetrics);

				layoutPhotoSize = displaymetrics.widthPixels
						- (int) calendarActivity.getResources().getDimension(
								R.dimen.padding_large)
						- (int) calendarActivity.getResources().getDimension(
								R.dimen.padding_large);

				LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(layoutPhotoSize,
						tempHeight);
				r.setLayoutParams(p);

			}
			}

			

		}
	}

	// Integer division rounded away from zero
	private long roundUp(long num, long divisor) {
		// The sign is that of the true quotient, and adding divisor minus 1 before the division
		// rounds it up. For example, (5, 2) gives 6 / 2 = 3 and (4, 2) gives 5 / 2 = 2.
		int sign = (num > 0 ? 1 : -1) * (divisor > 0 ? 1 : -1);
		return sign * (Math.abs(num) + Math.abs(divisor) - 1) / Math.abs(divisor);
	}

	/**
	 * Returns the display's density factor, which is 1.0 at 160 dpi. resizeGrid uses it to turn dp
	 * constants into pixels.
	 */
	private float getDensity(Activity mActivity) {
		DisplayMetrics metrics = new DisplayMetrics();
		mActivity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
		return metrics.density;
	}

	/**
	 * Shows the entry title in the text font. Unlike the other helpers, it inflates against layout
	 * without attaching, so the parent's layout params apply.
	 */
	private void addDescriptionView(LayoutInflater inflater,
			LinearLayout layout, final DDEntry entry) {
		LinearLayout l = (LinearLayout) inflater.inflate(
				R.layout.item_entry_description, layout, false);
		Typeface face = Typeface.createFromAsset(calendarActivity.getAssets(),
				getString(R.string.font_name));
		((TextView) l.findViewById(R.id.txtNewEntryTtlDescription))
				.setTypeface(face);

		final TextView edtDescription = (TextView) l
				.findViewById(R.id.edtEntryDescription);
		edtDescription.setTypeface(face);
		edtDescription.setText(entry.getTitle());

		edtDescription.setOnLongClickListener(this);
		edtDescription.setTag(entry);
		l.findViewById(R.id.llDescription).setOnLongClickListener(this);
		l.findViewById(R.id.llDescription).setTag(entry);
		layout.addView(l);
	}

	/**
	 * Fills the activity's header from calendar: the month name and image, the year, and the
	 * upper-cased weekday name and two-digit day number in the default locale. A Monday the 5th,
	 * for example, gives "MONDAY" and "05".
	 */
	public void updateTitle() {

		if (calendarActivity != null) {
			TextView txtMonth = (TextView) calendarActivity
					.findViewById(R.id.lblMonth);
			TextView txtYear = (TextView) calendarActivity
					.findViewById(R.id.lblYear);

			int mes = calendar.get(Calendar.MONTH);

			// Calendar.MONTH runs from 0 for January to 11, which matches the order of this array.
			txtMonth.setText("" + getString(new int[] {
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
				}[mes]));
		
			txtYear.setText("" + calendar.get(Calendar.YEAR));
			((ImageView) calendarActivity.findViewById(R.id.imgMonth)).setImageDrawable(
					DDMonthUtils.getMonthDrawable(getActivity(),
							calendar.get(Calendar.MONTH)));

			SimpleDateFormat sdfDay = new SimpleDateFormat("EEEE",
					Locale.getDefault());
			SimpleDateFormat sdfDayNumber = new SimpleDateFormat("dd",
					Locale.getDefault());

			String text = sdfDay.format(calendar.getTime()).toUpperCase();
			String dayNumber = sdfDayNumber.format(calendar.getTime())
					.toUpperCase();
			calendarActivity.setDayVisible(text, dayNumber,
					calendar.get(Calendar.DAY_OF_WEEK));

		}
	}

	/**
	 * Caches the child views that loadEvents and setDaySelected change. It is called once, on the
	 * first onCreateView.
	 */
	private void initComponents(final ViewGroup rootView) {

		imgCalendarDayBackground = (ImageView) rootView
				.findViewById(R.id.imgCalendarDayBackground);

		vCalendarDayBackground = rootView
				.findViewById(R.id.vCalendarDayBackground);

		llayoutLoading = (LinearLayout) rootView
				.findViewById(R.id.llayoutLoading);
		loading = rootView.findViewById(R.id.loading);

		layout = (LinearLayout) rootView.findViewById(R.id.layoutDayAdapter);
		scroll = (ScrollView) rootView
				.findViewById(R.id.scrollLayoutDayAdapter);

	}

	/**
	 * Fails fast with a ClassCastException when the host is not a CalendarActivity, because
	 * onCreateView casts getActivity() to that type.
	 */
	@Override
	public void onAttach(Activity calendarActivity) {
		super.onAttach(calendarActivity);
		try {
			CalendarActivity activity = (CalendarActivity) calendarActivity;
		} catch (ClassCastException e) {
			throw new ClassCastException(calendarActivity.toString()
					+ " Not MainActivity class instance");
		}
	}

	@Override
	public void onClick(View v) {
		v.getId();
	}

	/**
	 * Clears the current rows on the calling thread, then reloads the day on a new thread.
	 * showDeleteEntry calls it after a successful delete.
	 */
	public void updateCurrentDay() {
		if (layout != null) {
			layout.removeAllViews();
		}

		new Thread(new Runnable() {

			@Override
			public void run() {
				loadEvents();

			}
		}, "load Entries").start();
	}

	public Calendar getCalendar() {
		return calendar;
	}

	/**
	 * Only the field is replaced. Rows change on the next loadEvents, for example through
	 * updateCurrentDay.
	 */
	public void setCalendar(Calendar calendar) {
		this.calendar = calendar;
	}

	public void setInit(boolean initialized) {
		this.init = initialized;
	}

	/**
	 * Grid items carry no entry of their own. The grid's entry tag is copied onto the pressed item
	 * view and the item is handled as a plain long press.
	 */
	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view,
			int position, long id) {
		view.setTag(parent.getTag());
		return onLongClick(view);

	}

	/**
	 * Opens the options dialog for the pressed view's entry, but only while the editing preference
	 * allows it. A view without a DDEntry tag leaves the previously stored entry in place.
	 */
	@Override
	public boolean onLongClick(View v) {

		Object e = v.getTag();
		if (e != null && e instanceof DDEntry) {
			this.entry = (DDEntry) e;
		}

		if (calendarActivity != null && PreferenceUtil.getEditingAllowed(getActivity())) {
			AlertDialog.Builder builder = new AlertDialog.Builder(
					calendarActivity);

			builder.setCancelable(true);

			Typeface face = Typeface.createFromAsset(
					calendarActivity.getAssets(), getString(R.string.font_name));

			LinearLayout view = new LinearLayout(calendarActivity);
			view.setOrientation(LinearLayout.VERTICAL);

			View viewTitle = calendarActivity.getLayoutInflater().inflate(
					R.layout.item_textview_ttl, null);
			((TextView) viewTitle.findViewById(R.id.txtItem)).setTypeface(face);
			((TextView) viewTitle.findViewById(R.id.txtItem))
					.setTextColor(calendarActivity.getResources().getColor(
							R.color.text_gray));
			String title = calendarActivity
					.getString(R.string.lbl_entry_description) + " ";
			// The entry's selected date is read as milliseconds and shown as dd/MM/yyyy.
			title += getDate(entry.getDateSelected(), true);

			// The title line is added only when the entry has text and the text field is enabled,
			// matching the rule loadEvents uses for the description section.
			if (entry.getTitle().length() > 0
					&& PreferenceUtil
							.getFieldTextActive(calendarActivity)) {
				title += "\n" + entry.getTitle();

			}

			((TextView) viewTitle.findViewById(R.id.txtItem)).setText(title);
			view.addView(viewTitle);

			View viewDelete = calendarActivity.getLayoutInflater().inflate(
					R.layout.item_textview, null);
			((TextView) viewDelete.findViewById(R.id.txtItem))
					.setTypeface(face);
			((TextView) viewDelete.findViewById(R.id.txtItem))
					.setTextColor(calendarActivity.getResources().getColor(
							R.color.text_red));
			((TextView) viewDelete.findViewById(R.id.txtItem))
					.setText(calendarActivity.getString(R.string.msg_entry_delete));
			view.addView(viewDelete);

			View viewEdit = calendarActivity.getLayoutInflater().inflate(
					R.layout.item_textview, null);
			((TextView) viewEdit.findViewById(R.id.txtItem)).setTypeface(face);
			((TextView) viewEdit.findViewById(R.id.txtItem))
					.setText(calendarActivity.getString(R.string.msg_entry_edit));
			view.addView(viewEdit);

			View viewCopy = calendarActivity.getLayoutInflater().inflate(
					R.layout.item_textview, null);
			((TextView) viewCopy.findViewById(R.id.txtItem)).setTypeface(face);
			((TextView) viewCopy.findViewById(R.id.txtItem))
					.setText(calendarActivity.getString(R.string.msg_entry_copy));
			view.addView(viewCopy);

			View viewShare = calendarActivity.getLayoutInflater().inflate(
					R.layout.item_textview, null);
			((TextView) viewShare.findViewById(R.id.txtItem)).setTypeface(face);
			((TextView) viewShare.findViewById(R.id.txtItem))
					.setText(calendarActivity.getString(R.string.msg_entry_share));
			view.addView(viewShare);

			builder.setView(view);

			// No dialog is shown on a finishing activity. The long press is still reported as
			// consumed.
			if (!calendarActivity.isFinishing()) {

				final AlertDialog alert = builder.create();
				initOptionsListeners(viewDelete, viewEdit, viewCopy, viewShare,
						alert);
				alert.show();

			}

			return true;
		}
		// Without the options the long click is not consumed.
		return false;
	}

	/**
	 * Attaches the four options. Each listener reads the entry field when it is clicked, so it
	 * acts on the entry that was last long-pressed.
	 */
	private void initOptionsListeners(View viewDelete, View viewEdit,
			View viewCopy, View viewShare, final AlertDialog alert) {

		viewDelete.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// Delete first asks for confirmation in a second dialog, then closes the options
				// dialog.
				showDeleteEntry();

				alert.dismiss();
			}
		});

		viewEdit.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// NewEntryActivity receives the entry id with "edit" set. The result comes back to
				// CalendarActivity under REQUEST_ENTRY_EDIT.
				Intent i = new Intent(calendarActivity, NewEntryActivity.class);
				i.putExtra("edit", true);
				i.putExtra("id", entry.getId());
				// Edit and copy both use REQUEST_ENTRY_EDIT; copy differs only by the extra "copy"
				// flag.
				calendarActivity.startActivityForResult(i,
						DDConstants.REQUEST_ENTRY_EDIT);
				alert.cancel();

			}
		});

		viewCopy.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				Intent i = new Intent(calendarActivity, NewEntryActivity.class);
				i.putExtra("edit", true);
				i.putExtra("copy", true);
				i.putExtra("id", entry.getId());
				calendarActivity.startActivityForResult(i,
						DDConstants.REQUEST_ENTRY_EDIT);
				alert.cancel();

			}
		});

		viewShare.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// Sharing is handed to DDShareUtils with the whole entry, and then the options
				// dialog is closed.
				DDShareUtils.shareEntry(calendarActivity, entry);

				alert.cancel();

			}
		});

	}



	/**
	 * Asks for confirmation. On yes, it deletes the database row, then the entry's image, audio
	 * and video files, then reloads the day. Any exception is logged, and the entry is removed
	 * from hshEntries. The connection is closed in every case.
	 */
	private void showDeleteEntry() {
		AlertDialog.Builder builder = new AlertDialog.Builder(calendarActivity);
		builder.setCancelable(true);
		builder.setTitle(calendarActivity.getString(R.string.msg_alert));
		builder.setMessage(calendarActivity.getString(R.string.msg_entry_eraser));

		builder.setPositiveButton(calendarActivity.getString(R.string.yes),
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog,
							int which) {

						DBManager db = new DBManager(calendarActivity);
						try {

							db.deleteEntry(entry);

							// Files are removed only after the row is deleted. File.delete reports
							// failure by returning false, and that result is ignored.
							for (DDPicObject pic : entry.getImages()) {
								File file = new File(pic.getFile());
								file.delete();
							}

							// An audio or video file is deleted only when the object exists and
							// its path is not empty.
							if (entry.getAudio() != null) {
								if (!entry.getAudio().getPath().isEmpty()) {
									File file = new File(entry.getAudio()
											.getPath());
									file.delete();
								}

							}

							if (entry.getVideo() != null) {
								if (!entry.getVideo().getPath().isEmpty()) {
									File file = new File(entry.getVideo()
											.getPath());
									file.delete();
								}

							}

							// The reload runs inside the try, so the list refreshes only when
							// every step above succeeded.
							updateCurrentDay();
						} catch (Exception e) {
							Log.e("DiaADia", "Error deleting entry id: "
									+ entry.getId());
							hshEntries.remove(entry.getId());
						} finally {
							db.close();

						}

					}
				});

		// The negative button has no listener and only closes the dialog.
		builder.setNegativeButton(calendarActivity.getString(R.string.no), null);
		if (calendarActivity != null && !calendarActivity.isFinishing()) {

			final AlertDialog alert = builder.create();
			alert.show();
		}
	}
	
	/**
	 * Formats a duration as m:ss. isMiliseconds chooses between milliseconds and seconds as the
	 * input unit. For example, 95000 ms and 95 s both give "1:35".
	 */
	private String getTime(int tic, boolean isMiliseconds) {
		SimpleDateFormat sdf = new SimpleDateFormat("m:ss", Locale.getDefault());
		// A duration, not a time of day: read in UTC so no zone offset shifts the minutes.
		sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
		String text;
		if (isMiliseconds) {
			text = sdf.format(new Date(tic * 1));
		} else {
			text = sdf.format(new Date(tic * 1000));
		}

		return text;
	}

	/**
	 * Formats a timestamp as dd/MM/yyyy in the device's time zone. Here isMiliseconds again
	 * chooses between milliseconds and seconds as the input unit.
	 */
	private String getDate(long time, boolean isMiliseconds) {
		SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy",
				Locale.getDefault());
		String text;
		if (isMiliseconds) {
			text = sdf.format(new Date(time * 1));

		} else {
			text = sdf.format(new Date(time * 1000));
		}

		return text;
	}


}
