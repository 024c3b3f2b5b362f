/*
 * A list adapter that lays out one diary entry as a column of sections, one row for each Integer
 * section code in the list it is given. Every row inflates the same layout holding all sections.
 * getView hides them all, then shows and fills the one for its code from the shared DDEntry.
 * Photos, places and people use draggable grids whose order is written back into the entry on drop
 * and again in getEntry. Edit buttons start other screens for a result through the host activity.
 * Audio rows share one MediaPlayer and a progress Timer, which stopMediaPlayer ends.
 */
package com.orange.diaadia.adapter;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Typeface;
import android.media.MediaPlayer;
import android.net.Uri;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.orange.diaadia.R;
import com.orange.diaadia.activity.DDPeopleActivity;
import com.orange.diaadia.activity.DDPlacesActivity;
import com.orange.diaadia.activity.PictureActivity;
import com.orange.diaadia.activity.RecorderActivity;
import com.orange.diaadia.activity.VideoActivity;
import com.orange.diaadia.constants.DDConstants;
import com.orange.diaadia.listeners.DynamicGridListener;
import com.orange.diaadia.model.DDEntry;
import com.orange.diaadia.model.DDPerson;
import com.orange.diaadia.model.DDPicObject;
import com.orange.diaadia.model.DDPlace;
import com.orange.diaadia.utils.PreferenceUtil;
import com.orange.diaadia.utils.TargetAPI;
import com.orange.diaadia.utils.Utils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;
import java.util.TimeZone;

import org.askerov.dynamicgrid.DynamicGridView;

/**
 * Items are section codes, not data: all content comes from the one entry, so several rows with
 * the same code would show the same data.
 */
public class EntryAdapter extends ArrayAdapter<Integer> {

	/**
	 * The entry being shown and edited. Click, drop and text listeners write into it directly, so
	 * the host reads the user's changes from this object, usually through getEntry.
	 */
	private DDEntry entry;

	/**
	 * The same list given to the superclass; getView reads the section code for a position from
	 * it.
	 */
	private ArrayList<Integer> views;

	/**
	 * layoutPhotoSize is the section width and is worked out again on every grid bind. Each of the
	 * three height fields belongs to one grid section and holds the height used while that section
	 * is empty; it stays 0 until first set, then is reused.
	 */
	private int layoutPhotoSize = 0,
			layoutPhotoHeightSize = 0,
			layoutPlacesHeightSize = 0,
			layoutPeopleHeightSize = 0;

	/**
	 * Each grid adapter is replaced whenever its section is bound. Only the newest one is seen by
	 * getEntry and notifyDataSetInvalidated, and its items are what a drop copies into the entry.
	 */
	private DynamicPictureAdapter imagePhotoAdapter, imagePeopleAdapter,
			imagePlacesAdapter;

	private Activity activity;

	/**
	 * One player is shared by the adapter. Each time the audio row is bound, a new player replaces
	 * the previous one, which is released.
	 */
	private MediaPlayer mPlayer;

	/**
	 * Drives seek bar updates during playback. At most one is kept: an earlier timer is cancelled
	 * before a new one is scheduled, and pause, completion and stopMediaPlayer cancel it and set
	 * it to null.
	 */
	protected Timer mTimer;

	/**
	 * Told true when a long click puts a grid into drag mode and false when a drop ends it; may be
	 * null, and every call checks for that.
	 */
	private DynamicGridListener listener;

	/**
	 * Copy of the entry title: reset from the entry on each bind and overwritten by the
	 * description watcher with the upper-cased text.
	 */
	private String text = "";

	/**
	 * The activity is kept apart from the context because results of the started screens must come
	 * back to it through startActivityForResult. The objects list is kept as given, not copied.
	 */
	public EntryAdapter(Activity context, int resource, ArrayList<Integer> objects, DDEntry entry) {
		super(context, resource, objects);
		this.views = objects;
		this.entry = entry;
		this.activity = context;
	}

	/**
	 * Passes the invalidation on to whichever grid adapters have been built so far; sections never
	 * bound have none.
	 */
	@Override
	public void notifyDataSetInvalidated() {
		super.notifyDataSetInvalidated();

		if (imagePhotoAdapter != null)
			imagePhotoAdapter.notifyDataSetInvalidated();

		if (imagePeopleAdapter != null)
			imagePeopleAdapter.notifyDataSetInvalidated();

		if (imagePlacesAdapter != null)
			imagePlacesAdapter.notifyDataSetInvalidated();
	}

	public void setListener(DynamicGridListener listener) {
		this.listener = listener;
	}

	public DynamicGridListener getListener() {
		return listener;
	}

	/**
	 * Listeners are set again on every call, not only at inflation, because a recycled view keeps
	 * the holder but may now stand for another section and the listeners close over that holder.
	 */
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		// Holder
		View rowView = convertView;
		ViewHolder holder;
		// The holder is built and its views looked up only once per inflated view; later binds
		// take it back from the view tag.
		if (rowView == null) {
			// Layout Xml
			LayoutInflater inflater = ((Activity) getContext()).getLayoutInflater();
			holder = new ViewHolder();
			// With a null root the attach flag has no effect and the inflated row itself is
			// returned, so the list sets its layout params.
			rowView = inflater.inflate(R.layout.item_entry_adapter, null, true);
			rowView.setTag(holder);

			initComponents(holder, rowView);
		} else {
			holder = (ViewHolder) rowView.getTag();
		}

		// Reset from the entry so the description row shows the stored title even after earlier
		// binds changed the field.
		text = entry.getTitle();
		initListeners(holder);

		setTypeFace(rowView, holder);

		// All seven sections are hidden first because a recycled view may still show the section
		// of the position it had before.
		rowView.findViewById(R.id.llDescription).setVisibility(View.GONE);
		rowView.findViewById(R.id.llPhotos).setVisibility(View.GONE);
		rowView.findViewById(R.id.llTime).setVisibility(View.GONE);
		rowView.findViewById(R.id.llPlaces).setVisibility(View.GONE);
		rowView.findViewById(R.id.llPeople).setVisibility(View.GONE);
		rowView.findViewById(R.id.llAudio).setVisibility(View.GONE);
		rowView.findViewById(R.id.llVideos).setVisibility(View.GONE);

		// Each item is a section code, one of DDConstants.ENTRY_*. Any other value leaves every
		// section hidden.
		switch (views.get(position)) {
			case DDConstants.ENTRY_DESCRIPTION:
				rowView.findViewById(R.id.llDescription).setVisibility(View.VISIBLE);
				holder.edtEntryDescription.setText(text);
				break;

			case DDConstants.ENTRY_PHOTO:
				initViewPhoto(holder, rowView);
				break;

			case DDConstants.ENTRY_TIME:
				rowView.findViewById(R.id.llTime).setVisibility(View.VISIBLE);
				// The selected time is shown by disabling its button. Any mark other than the
				// three known ones disables morning. The other two buttons are not re-enabled
				// here; the click listeners do that.
				switch (entry.getTimeMark()) {
					case DDConstants.TIME_MORNING:
						holder.llEntryTimeMorning.setEnabled(false);
						break;
					case DDConstants.TIME_AFTERNOON:
						holder.llEntryTimeEvening.setEnabled(false);
						break;
					case DDConstants.TIME_NIGHT:
						holder.llEntryTimeNight.setEnabled(false);
						break;
					default:
						holder.llEntryTimeMorning.setEnabled(false);
						break;
				}
				break;

			case DDConstants.ENTRY_AUDIO:
				rowView.findViewById(R.id.llAudio).setVisibility(View.VISIBLE);
				// A null audio, a null path or an empty path all lead to the empty image.
				if (entry.getAudio() != null && entry.getAudio().getPath() != null && entry.getAudio().getPath().length() > 0) {
					holder.viewPlayer.setVisibility(View.VISIBLE);
					holder.imgAudioEmpty.setVisibility(View.GONE);
					// MediaPlayer.create returns null when the file cannot be opened. In that case
					// the empty image is shown instead of the player. The player of an earlier
					// bind is let go first.
					if (mPlayer != null) {
						mPlayer.release();
					}
					mPlayer = MediaPlayer.create(getContext(), Uri.parse(entry.getAudio().getPath()));
					if (mPlayer != null) {
						// The seek bar max is the duration in milliseconds, so the timer can set
						// progress straight from getCurrentPosition. Example: 125000 ms gives max
						// 125000 and an end label of 2:05.
						int duration = mPlayer.getDuration();
						holder.PlayerSeekBar.setMax(duration);
						holder.txtInitTime.setText("0:00");
						holder.txtEndTime.setText(getTime(duration, true));
					} else {
						holder.viewPlayer.setVisibility(View.GONE);
						holder.imgAudioEmpty.setVisibility(View.VISIBLE);
					}
				} else {
					holder.viewPlayer.setVisibility(View.GONE);
					holder.imgAudioEmpty.setVisibility(View.VISIBLE);
				}
				break;

			case DDConstants.ENTRY_VIDEO:
				initViewVideos(holder, rowView);
				break;

			case DDConstants.ENTRY_PLACES:
				initViewPlaces(holder, rowView);
				break;

			case DDConstants.ENTRY_PEOPLE:
				initViewPeople(holder, rowView);
				break;
		}

		return rowView;
	}

	/**
	 * A non-empty path loads a thumbnail from the local file with the image loader and shows the
	 * overlay that plays it; otherwise a placeholder image is set and the overlay hidden. The
	 * thumbnail view also takes the video's id as its view id.
	 */
	private void initViewVideos(ViewHolder holder, View rowView) {
		rowView.findViewById(R.id.llVideos).setVisibility(View.VISIBLE);
		if (entry.getVideo() != null && entry.getVideo().getPath() != null && entry.getVideo().getPath().length() > 0) {
			if (holder.imgVideosEmpty != null) {
				holder.imgVideosEmpty.setId(entry.getVideo().getId());
				holder.imgVideosEmpty.setImageResource(R.drawable.ic_video);
				ImageLoader.getInstance().displayImage("file://" + entry.getVideo().getPath(), holder.imgVideosEmpty);
			}
			holder.imgVideoOverlay.setVisibility(View.VISIBLE);
		} else {
			holder.imgVideosEmpty.setImageResource(R.drawable.ic_thumbnail_video);
			holder.imgVideoOverlay.setVisibility(View.GONE);
		}
	}

	private void initViewPeople(ViewHolder holder, View rowView) {
		rowView.findViewById(R.id.llPeople).setVisibility(View.VISIBLE);
		// People are copied into a new DDPicObject list for the grid. Drag reordering changes the
		// adapter's list, and a drop copies it back into entry at once, as getEntry does.
		final ArrayList<DDPicObject> people = new ArrayList<>();
		for (DDPerson person : this.entry.getPeople()) {
			people.add(person);
		}

		// A new adapter is built on every bind from the fresh copy, so unsaved drag order lives
		// only in the entry once a drop has copied it there.
		imagePeopleAdapter = new DynamicPictureAdapter((Activity) getContext(), R.layout.item_picture, people, 6);
		holder.gridPeople.setAdapter(imagePeopleAdapter);
		// Tapping a person opens PictureActivity with that item's id, file and name; the result is
		// delivered to the host activity, not to this adapter.
		holder.gridPeople.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				DDPicObject pic = (DDPicObject) imagePeopleAdapter.getItem(position);
				Intent i = new Intent(getContext(), PictureActivity.class);
				// The "type" extra uses the same code as this section (ENTRY_PEOPLE). The request
				// code is REQUEST_ENTRY_PERSON, as places send REQUEST_ENTRY_PLACE and photos
				// REQUEST_IMAGE.
				i.putExtra("type", DDConstants.ENTRY_PEOPLE);
				i.putExtra("id", pic.getId());
				i.putExtra("file", pic.getFile());
				i.putExtra("name", pic.getName());
				activity.startActivityForResult(i, DDConstants.REQUEST_ENTRY_PERSON);
			}
		});
		// A drop leaves drag mode, writes the adapter's current order into the entry and then
		// tells the listener editing ended.
		holder.gridPeople.setOnDropListener(new DynamicGridView.OnDropListener() {
			@Override
			public void onActionDrop() {
				holder.gridPeople.stopEditMode();
				entry.setPeople((ArrayList) imagePeopleAdapter.getItems());
				if (listener != null)
					listener.onEditGrid(false);
			}
		});
		// Returning true consumes the long click, so the same touch does not also fire the item
		// click.
		holder.gridPeople.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				holder.gridPeople.startEditMode();
				if (listener != null)
					listener.onEditGrid(true);
				return true;
			}
		});

		// With people present the section is sized to fit every grid row. Example: a phone with 5
		// people gives roundUp(5, 2) = 3 rows, so height = title + 3 picture heights + medium
		// padding + large padding + 2 small paddings.
		if (people != null && people.size() > 0) {
			holder.gridPeople.setVisibility(View.VISIBLE);
			holder.imgPeopleEmpty.setVisibility(View.GONE);

			LinearLayout l = (LinearLayout) rowView.findViewById(R.id.llPeopleTtl);

			float density = getDensity(activity);
			RelativeLayout r = (RelativeLayout) rowView.findViewById(R.id.rLayoutPeople);
			// The title height is only known once the row has been laid out; before that it is
			// estimated as 34 dp, doubled on a tablet (density 2 on a phone gives 68 px).
			int ttlHeight = l.getHeight();
			if (ttlHeight == 0) {
				ttlHeight = (int) ((PreferenceUtil.getTablet(getContext()) ? 2 : 1) * (34 * density));
			}
			DisplayMetrics displaymetrics = new DisplayMetrics();
			activity.getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);

			// Width on a phone is 80 percent of the screen minus the small padding, e.g. 1080 px
			// wide gives 864 minus the padding. On a tablet it is the full width minus 95 dp and
			// the small padding.
			if (!PreferenceUtil.getTablet(getContext()))
				layoutPhotoSize = (int) (displaymetrics.widthPixels * 0.8) - (int) (getContext().getResources().getDimension(R.dimen.padding_small));
			else {
				int x = (int) (95 * density);
				layoutPhotoSize = displaymetrics.widthPixels - x - (int) (getContext().getResources().getDimension(R.dimen.padding_small));
			}
			// Row count: items divided by 2 on a phone or by 3 on a tablet, rounded up.
			int images = (int) roundUp(people.size(), PreferenceUtil.getTablet(getContext()) ? 3 : 2);
			LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(layoutPhotoSize, ttlHeight + (int) (getContext().getResources().getDimension(R.dimen.picture_height)) * images + (int) (getContext().getResources().getDimension(R.dimen.padding_medium)) + (int) (getContext().getResources().getDimension(R.dimen.padding_large)) + (images - 1) * (int) (getContext().getResources().getDimension(R.dimen.padding_small)));
			r.setLayoutParams(p);

			imagePeopleAdapter.notifyDataSetChanged();
		} else {
			holder.gridPeople.setVisibility(View.GONE);
			holder.imgPeopleEmpty.setVisibility(View.VISIBLE);
			RelativeLayout r = (RelativeLayout) rowView.findViewById(R.id.rLayoutPeople);
			LinearLayout.LayoutParams p;

			float density = getDensity(activity);
			// Once a height is cached, each bind applies it again with a freshly worked-out width.
			if (layoutPeopleHeightSize != 0) {
				DisplayMetrics displaymetrics = new DisplayMetrics();
				activity.getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
				if (!PreferenceUtil.getTablet(getContext()))
					layoutPhotoSize = (int) (displaymetrics.widthPixels * 0.8) - (int) (getContext().getResources().getDimension(R.dimen.padding_small));
				else {
					int x = (int) (95 * density);
					layoutPhotoSize = displaymetrics.widthPixels - x - (int) (getContext().getResources().getDimension(R.dimen.padding_small));
				}
				p = new LinearLayout.LayoutParams(layoutPhotoSize, layoutPeopleHeightSize);
				r.setLayoutParams(p);
			} else {
				// First empty bind: the measured height is taken. If it is 0 (not laid out yet) or
				// more than 10 px above the estimate of 115 dp (times 1.5 on a tablet), the
				// estimate is used and applied. Example: density 3 on a phone gives 345; a
				// measured 400 exceeds 355, so 345 is used. A measured height within that limit is
				// cached but not applied on this bind.
				layoutPeopleHeightSize = r.getHeight();

				int tempHeight = (int) ((PreferenceUtil.getTablet(getContext()) ? 1.5 : 1) * (115 * density));

				if (layoutPeopleHeightSize == 0 || layoutPeopleHeightSize > (tempHeight + 10)) {
					layoutPeopleHeightSize = tempHeight;

					DisplayMetrics displaymetrics = new DisplayMetrics();
					activity.getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
					if (!PreferenceUtil.getTablet(getContext()))
						layoutPhotoSize = (int) (displaymetrics.widthPixels * 0.8) - (int) (getContext().getResources().getDimension(R.dimen.padding_small));
					else {
						int x = (int) (95 * density);
						layoutPhotoSize = displaymetrics.widthPixels - x - (int) (getContext().getResources().getDimension(R.dimen.padding_small));
					}
					p = new LinearLayout.LayoutParams(layoutPhotoSize, layoutPeopleHeightSize);
					r.setLayoutParams(p);
				}
			}
		}
	}

	/**
	 * Works like initViewPeople, but with the entry's places, the places grid and
	 * REQUEST_ENTRY_PLACE when an item is opened.
	 */
	private void initViewPlaces(ViewHolder holder, View rowView) {
		rowView.findViewById(R.id.llPlaces).setVisibility(View.VISIBLE);
		final ArrayList<DDPicObject> places = new ArrayList<>();
		// Places are copied into a new DDPicObject list for the grid, and a drop copies the
		// adapter's items back into the entry.
		for (DDPlace place : this.entry.getPlaces()) {
			places.add(place);
		}

		imagePlacesAdapter = new DynamicPictureAdapter((Activity) getContext(), R.layout.item_picture, places, 5);
		holder.gridPlaces.setAdapter(imagePlacesAdapter);
		holder.gridPlaces.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				DDPicObject pic = (DDPicObject) imagePlacesAdapter.getItem(position);
				Intent i = new Intent(getContext(), PictureActivity.class);
				i.putExtra("type", DDConstants.ENTRY_PLACES);
				i.putExtra("id", pic.getId());
				i.putExtra("file", pic.getFile());
				i.putExtra("name", pic.getName());
				activity.startActivityForResult(i, DDConstants.REQUEST_ENTRY_PLACE);
			}
		});
		holder.gridPlaces.setOnDropListener(new DynamicGridView.OnDropListener() {
			@Override
			public void onActionDrop() {
				holder.gridPlaces.stopEditMode();
				entry.setPlaces((ArrayList) imagePlacesAdapter.getItems());
				if (listener != null)
					listener.onEditGrid(false);
			}
		});
		holder.gridPlaces.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				holder.gridPlaces.startEditMode();
				if (listener != null)
					listener.onEditGrid(true);
				return true;
			}
		});
		// Same sizing as the people section: rows are item count over 2 or 3 columns, rounded up,
		// plus title and paddings.
		if (places != null && places.size() > 0) {
			holder.gridPlaces.setVisibility(View.VISIBLE);
			holder.imgPlacesEmpty.setVisibility(View.GONE);

			LinearLayout l = (LinearLayout) rowView.findViewById(R.id.llPlacesTtl);

			float density = getDensity(activity);
			RelativeLayout r = (RelativeLayout) rowView.findViewById(R.id.rLayoutPlaces);
			int ttlHeight = l.getHeight();
			if (ttlHeight == 0) {
				ttlHeight = (int) ((PreferenceUtil.getTablet(getContext()) ? 2 : 1) * (34 * density));
			}
			DisplayMetrics displaymetrics = new DisplayMetrics();
			activity.getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);

			if (!PreferenceUtil.getTablet(getContext()))
				layoutPhotoSize = (int) (displaymetrics.widthPixels * 0.8) - (int) (getContext().getResources().getDimension(R.dimen.padding_small));
			else {
				int x = (int) (95 * density);
				layoutPhotoSize = displaymetrics.widthPixels - x - (int) (getContext().getResources().getDimension(R.dimen.padding_small));
			}
			int images = (int) roundUp(places.size(), PreferenceUtil.getTablet(getContext()) ? 3 : 2);
			LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(layoutPhotoSize, ttlHeight + (int) (getContext().getResources().getDimension(R.dimen.picture_height)) * images + (int) (getContext().getResources().getDimension(R.dimen.padding_medium)) + (int) (getContext().getResources().getDimension(R.dimen.padding_large)) + (images - 1) * (int) (getContext().getResources().getDimension(R.dimen.padding_small)));
			r.setLayoutParams(p);

			imagePlacesAdapter.notifyDataSetChanged();
		} else {
			holder.gridPlaces.setVisibility(View.GONE);
			holder.imgPlacesEmpty.setVisibility(View.VISIBLE);
			RelativeLayout r = (RelativeLayout) rowView.findViewById(R.id.rLayoutPlaces);
			LinearLayout.LayoutParams p;

			float density = getDensity(activity);
			// layoutPlacesHeightSize caches the empty height for this section alone, using the
			// same estimate and 10 px limit as people.
			if (layoutPlacesHeightSize != 0) {
				DisplayMetrics displaymetrics = new DisplayMetrics();
				activity.getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
				if (!PreferenceUtil.getTablet(getContext()))
					layoutPhotoSize = (int) (displaymetrics.widthPixels * 0.8) - (int) (getContext().getResources().getDimension(R.dimen.padding_small));
				else {
					int x = (int) (95 * density);
					layoutPhotoSize = displaymetrics.widthPixels - x - (int) (getContext().getResources().getDimension(R.dimen.padding_small));
				}
				p = new LinearLayout.LayoutParams(layoutPhotoSize, layoutPlacesHeightSize);
				r.setLayoutParams(p);
			} else {
				layoutPlacesHeightSize = r.getHeight();

				int tempHeight = (int) ((PreferenceUtil.getTablet(getContext()) ? 1.5 : 1) * (115 * density));

				if (layoutPlacesHeightSize == 0 || layoutPlacesHeightSize > (tempHeight + 10)) {
					layoutPlacesHeightSize = tempHeight;

					DisplayMetrics displaymetrics = new DisplayMetrics();
					activity.getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
					if (!PreferenceUtil.getTablet(getContext()))
						layoutPhotoSize = (int) (displaymetrics.widthPixels * 0.8) - (int) (getContext().getResources().getDimension(R.dimen.padding_small));
					else {
						int x = (int) (95 * density);
						layoutPhotoSize = displaymetrics.widthPixels - x - (int) (getContext().getResources().getDimension(R.dimen.padding_small));
					}
					p = new LinearLayout.LayoutParams(layoutPhotoSize, layoutPlacesHeightSize);
					r.setLayoutParams(p);
				}
			}
		}
	}

	/**
	 * Unlike people and places, the grid is handed the entry's own image list, not a new list
	 * built here.
	 */
	private void initViewPhoto(final ViewHolder holder, View rowView) {
		rowView.findViewById(R.id.llPhotos).setVisibility(View.VISIBLE);
		// The adapter is rebuilt on each bind of the photo row, which setImage triggers through
		// notifyDataSetChanged.
		imagePhotoAdapter = new DynamicPictureAdapter((Activity) getContext(), R.layout.item_picture, entry.getImages(), 1);
		holder.gridPhotos.setAdapter(imagePhotoAdapter);
		holder.gridPhotos.setOnDropListener(new DynamicGridView.OnDropListener() {
			@Override
			public void onActionDrop() {
				holder.gridPhotos.stopEditMode();
				// The dragged order goes back into entry at once, because a rebind of the row
				// (another section dragged, the row scrolled back in) builds the grid from entry.
				entry.setImages((ArrayList) imagePhotoAdapter.getItems());
				if (listener != null)
					listener.onEditGrid(false);
			}
		});
		// Opening an existing photo sends REQUEST_IMAGE along with its id, file and name.
		holder.gridPhotos.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				DDPicObject pic = (DDPicObject) imagePhotoAdapter.getItem(position);
				Intent i = new Intent(getContext(), PictureActivity.class);
				i.putExtra("type", DDConstants.ENTRY_PHOTO);
				i.putExtra("id", pic.getId());
				i.putExtra("file", pic.getFile());
				i.putExtra("name", pic.getName());
				activity.startActivityForResult(i, DDConstants.REQUEST_IMAGE);
			}
		});
		holder.gridPhotos.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				holder.gridPhotos.startEditMode();
				if (listener != null)
					listener.onEditGrid(true);
				return true;
			}
		});

		// A null or empty image list leads to the empty image. Otherwise the section is sized by
		// rows like the other grids, e.g. 7 photos on a tablet make 3 rows.
		if (entry.getImages() != null && entry.getImages().size() > 0) {
			holder.gridPhotos.setVisibility(View.VISIBLE);
			holder.imgPhotosEmpty.setVisibility(View.GONE);

			LinearLayout l = (LinearLayout) rowView.findViewById(R.id.llPhotosTtl);


			float density = getDensity(activity);
			RelativeLayout r = (RelativeLayout) rowView.findViewById(R.id.rLayoutPhotos);
			int ttlHeight = l.getHeight();
			if (ttlHeight == 0) {
				ttlHeight = (int) ((PreferenceUtil.getTablet(getContext()) ? 2 : 1) * (34 * density));
			}
			DisplayMetrics displaymetrics = new DisplayMetrics();
			activity.getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);

			if (!PreferenceUtil.getTablet(getContext()))
				layoutPhotoSize = (int) (displaymetrics.widthPixels * 0.8) - (int) (getContext().getResources().getDimension(R.dimen.padding_small));
			else {
				int x = (int) (95 * density);
				layoutPhotoSize = displaymetrics.widthPixels - x - (int) (getContext().getResources().getDimension(R.dimen.padding_small));
			}
			int images = (int) roundUp(entry.getImages().size(), PreferenceUtil.getTablet(getContext()) ? 3 : 2);
			LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(layoutPhotoSize, ttlHeight + (int) (getContext().getResources().getDimension(R.dimen.picture_height)) * images + (int) (getContext().getResources().getDimension(R.dimen.padding_medium)) + (int) (getContext().getResources().getDimension(R.dimen.padding_large)) + (images - 1) * (int) (getContext().getResources().getDimension(R.dimen.padding_small)));
			r.setLayoutParams(p);

			imagePhotoAdapter.notifyDataSetChanged();
		} else {
			holder.gridPhotos.setVisibility(View.GONE);
			holder.imgPhotosEmpty.setVisibility(View.VISIBLE);
			RelativeLayout r = (RelativeLayout) rowView.findViewById(R.id.rLayoutPhotos);
			LinearLayout.LayoutParams p;

			float density = getDensity(activity);
			// layoutPhotoHeightSize caches the empty height for the photo section, following the
			// same rule as the other two grids.
			if (layoutPhotoHeightSize != 0) {
				DisplayMetrics displaymetrics = new DisplayMetrics();
				activity.getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
				if (!PreferenceUtil.getTablet(getContext()))
					layoutPhotoSize = (int) (displaymetrics.widthPixels * 0.8) - (int) (getContext().getResources().getDimension(R.dimen.padding_small));
				else {
					int x = (int) (95 * density);
					layoutPhotoSize = displaymetrics.widthPixels - x - (int) (getContext().getResources().getDimension(R.dimen.padding_small));
				}
				p = new LinearLayout.LayoutParams(layoutPhotoSize, layoutPhotoHeightSize);
				r.setLayoutParams(p);
			} else {
				layoutPhotoHeightSize = r.getHeight();

				int tempHeight = (int) ((PreferenceUtil.getTablet(getContext()) ? 1.5 : 1) * (115 * density));

				if (layoutPhotoHeightSize == 0 || layoutPhotoHeightSize > (tempHeight + 10)) {
					layoutPhotoHeightSize = tempHeight;

					DisplayMetrics displaymetrics = new DisplayMetrics();
					activity.getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
					if (!PreferenceUtil.getTablet(getContext()))
						layoutPhotoSize = (int) (displaymetrics.widthPixels * 0.8) - (int) (getContext().getResources().getDimension(R.dimen.padding_small));
					else {
						int x = (int) (95 * density);
						layoutPhotoSize = displaymetrics.widthPixels - x - (int) (getContext().getResources().getDimension(R.dimen.padding_small));
					}
					p = new LinearLayout.LayoutParams(layoutPhotoSize, layoutPhotoHeightSize);
					r.setLayoutParams(p);
				}
			}
		}
	}

	/**
	 * Runs once per inflated view. The seek bar is disabled so it only shows progress and cannot
	 * be dragged to seek.
	 */
	private void initComponents(ViewHolder holder, View rowView) {
		holder.llEntryTimeMorning = (LinearLayout) rowView.findViewById(R.id.llEntryTimeMorning);
		holder.llEntryTimeEvening = (LinearLayout) rowView.findViewById(R.id.llEntryTimeEvening);
		holder.llEntryTimeNight = (LinearLayout) rowView.findViewById(R.id.llEntryTimeNight);
		holder.txtEntryTimeMorning = (TextView) rowView.findViewById(R.id.txtEntryTimeMorning);
		holder.txtEntryTimeEvening = (TextView) rowView.findViewById(R.id.txtEntryTimeEvening);
		holder.txtEntryTimeNight = (TextView) rowView.findViewById(R.id.txtEntryTimeNight);
		holder.imgPhotosEmpty = (ImageView) rowView.findViewById(R.id.imgPhotosEmpty);
		holder.imgEditPhotos = (ImageView) rowView.findViewById(R.id.imgEditPhotos);
		holder.imgPlacesEmpty = (ImageView) rowView.findViewById(R.id.imgPlacesEmpty);
		holder.imgEditPlaces = (ImageView) rowView.findViewById(R.id.imgEditPlaces);
		holder.imgPeopleEmpty = (ImageView) rowView.findViewById(R.id.imgPeopleEmpty);
		holder.imgEditPeople = (ImageView) rowView.findViewById(R.id.imgEditPeople);
		holder.imgAudioEmpty = (ImageView) rowView.findViewById(R.id.imgAudioEmpty);
		holder.imgEditAudio = (ImageView) rowView.findViewById(R.id.imgEditAudio);
		holder.imgVideosEmpty = (ImageView) rowView.findViewById(R.id.imgVideosEmpty);
		holder.imgVideoOverlay = (ImageView) rowView.findViewById(R.id.imgVideoOverlay);
		holder.imgEditVideo = (ImageView) rowView.findViewById(R.id.imgEditVideos);
		holder.gridPeople = (DynamicGridView) rowView.findViewById(R.id.gridPeople);
		holder.gridPlaces = (DynamicGridView) rowView.findViewById(R.id.gridPlaces);
		holder.gridPhotos = (DynamicGridView) rowView.findViewById(R.id.gridPhotos);
		holder.txtInitTime = (TextView) rowView.findViewById(R.id.txtInitTime);
		holder.txtEndTime = (TextView) rowView.findViewById(R.id.txtEndTime);
		holder.PlayerSeekBar = (SeekBar) rowView.findViewById(R.id.PlayerSeekBar);
		holder.PlayerSeekBar.setEnabled(false);
		holder.btnPlay = (LinearLayout) rowView.findViewById(R.id.btnPlay);
		holder.viewPlayer = rowView.findViewById(R.id.viewPlayer);
		holder.edtEntryDescription = (EditText) rowView.findViewById(R.id.edtEntryDescription);
	}

	/**
	 * The font is loaded from assets again on each bind, using the asset name held in the
	 * font_name string, and set on every section title plus the time, description and player
	 * labels.
	 */
	private void setTypeFace(View rowView, ViewHolder holder) {
		Typeface face = Typeface.createFromAsset(
				getContext().getAssets(),
				getContext().getString(
						R.string.font_name));
		((TextView) rowView.findViewById(R.id.txtNewEntryTtlDescription)).setTypeface(face);
		((TextView) rowView.findViewById(R.id.txtNewEntryTtlPhotos)).setTypeface(face);
		((TextView) rowView.findViewById(R.id.txtNewEntryTtlTime)).setTypeface(face);
		((TextView) rowView.findViewById(R.id.txtNewEntryTtlPlaces)).setTypeface(face);
		((TextView) rowView.findViewById(R.id.txtNewEntryTtlPeople)).setTypeface(face);
		((TextView) rowView.findViewById(R.id.txtNewEntryTtlAudio)).setTypeface(face);
		((TextView) rowView.findViewById(R.id.txtNewEntryTtlVideos)).setTypeface(face);

		holder.txtEntryTimeMorning.setTypeface(face);
		holder.txtEntryTimeEvening.setTypeface(face);
		holder.txtEntryTimeNight.setTypeface(face);
		holder.edtEntryDescription.setTypeface(face);

		holder.txtInitTime.setTypeface(face);
		holder.txtEndTime.setTypeface(face);
	}

	/**
	 * Each time button stores its mark in the entry right away, disables itself and its label as
	 * the selected one, and enables the other two.
	 */
	private void initListeners(final ViewHolder holder) {
		holder.llEntryTimeMorning.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				entry.setTimeMark(DDConstants.TIME_MORNING);
				holder.llEntryTimeMorning.setEnabled(false);
				holder.txtEntryTimeMorning.setEnabled(false);
				holder.llEntryTimeEvening.setEnabled(true);
				holder.txtEntryTimeEvening.setEnabled(true);
				holder.llEntryTimeNight.setEnabled(true);
				holder.txtEntryTimeNight.setEnabled(true);
			}
		});

		holder.llEntryTimeEvening.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				holder.llEntryTimeMorning.setEnabled(true);
				holder.txtEntryTimeMorning.setEnabled(true);

				entry.setTimeMark(DDConstants.TIME_AFTERNOON);
				holder.llEntryTimeEvening.setEnabled(false);
				holder.txtEntryTimeEvening.setEnabled(false);
				holder.llEntryTimeNight.setEnabled(true);
				holder.txtEntryTimeNight.setEnabled(true);
			}
		});

		holder.llEntryTimeNight.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				holder.llEntryTimeMorning.setEnabled(true);
				holder.txtEntryTimeMorning.setEnabled(true);
				holder.llEntryTimeEvening.setEnabled(true);
				holder.txtEntryTimeEvening.setEnabled(true);

				entry.setTimeMark(DDConstants.TIME_NIGHT);
				holder.llEntryTimeNight.setEnabled(false);
				holder.txtEntryTimeNight.setEnabled(false);
			}
		});

		holder.imgEditPhotos.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent i = new Intent(getContext(), PictureActivity.class);
				i.putExtra("type", DDConstants.ENTRY_PHOTO);
				// REQUEST_ENTRY_IMAGE adds a new photo. No id or file is sent, unlike the
				// REQUEST_IMAGE request that opens an existing one.
				activity.startActivityForResult(i, DDConstants.REQUEST_ENTRY_IMAGE);
			}
		});

		holder.imgEditPlaces.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent i = new Intent(getContext(), DDPlacesActivity.class);
				i.putExtra("create", true);
				// The ids of the places already chosen are sent so the picker can pre-select them.
				// The people picker below does the same with REQUEST_SELECT_PEOPLE.
				ArrayList<Integer> al = new ArrayList<>();
				for (DDPlace place : entry.getPlaces()) {
					al.add(place.getId());
				}
				i.putExtra("selecteds", al);
				activity.startActivityForResult(i, DDConstants.REQUEST_SELECT_PLACES);
			}
		});

		holder.imgEditPeople.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent i = new Intent(getContext(), DDPeopleActivity.class);
				i.putExtra("create", true);
				ArrayList<Integer> al = new ArrayList<>();
				for (DDPerson person : entry.getPeople()) {
					al.add(person.getId());
				}
				i.putExtra("selecteds", al);
				activity.startActivityForResult(i, DDConstants.REQUEST_SELECT_PEOPLE);
			}
		});

		// The recorder gets the current file name only when a path is set, and "edit" is true only
		// when the entry's id is positive.
		holder.imgEditAudio.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent i = new Intent(getContext(), RecorderActivity.class);
				if (entry.getAudio() != null && entry.getAudio().getPath() != null && entry.getAudio().getPath().length() > 0) {
					i.putExtra("fileName", entry.getAudio().getPath());
				}
				i.putExtra("edit", entry.getId() > 0);
				activity.startActivityForResult(i, DDConstants.REQUEST_AUDIO);
			}
		});

		// The file extra is sent whenever a video object exists, even when its path is null.
		holder.imgEditVideo.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent i = new Intent(getContext(), VideoActivity.class);
				if (entry.getVideo() != null) {
					i.putExtra("file", entry.getVideo().getPath());
				}
				activity.startActivityForResult(i, DDConstants.REQUEST_VIDEO);
			}
		});

		// The overlay is shown only when initViewVideos found a non-empty path; the tap hands that
		// path to Utils.getVideoIntent.
		holder.imgVideoOverlay.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				String url = entry.getVideo().getPath();
				getContext().startActivity(Utils.getVideoIntent(url));
			}
		});

		// One watcher per row: the one an earlier bind added is taken off first.
		holder.edtEntryDescription.removeTextChangedListener(holder.descriptionWatcher);
		holder.descriptionWatcher = new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				// The title is stored in upper case while the field keeps what was typed; the next
				// bind shows the upper-cased title.
				text = s.toString().toUpperCase();
				entry.setTitle(text);
			}
		};
		holder.edtEntryDescription.addTextChangedListener(holder.descriptionWatcher);

		// Toggles playback of the player built by the latest audio bind. The button background
		// shows pause while playing and play while stopped.
		holder.btnPlay.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(final View v) {
				try {
					if (!mPlayer.isPlaying()) {
						mPlayer.setOnErrorListener(errorPlayerListener);

						mPlayer.setOnCompletionListener(completionPlayerListener);

						int duration = mPlayer.getDuration();
						// Update period is one hundredth of the duration, but at least 500 ms.
						// Example: 30 s gives 300, raised to 500; 120 s gives 1200.
						int amoungToupdate = duration / 100;
						if (amoungToupdate < 500) {
							amoungToupdate = 500;
						}
						if (mTimer != null) {
							try {
								mTimer.cancel();
							} catch (Exception e) {
							}
						}
						mTimer = new Timer();
						// Timer tasks run off the main thread, so the seek bar and label are
						// updated through runOnUiThread, and only while playing and before
						// progress reaches the total.
						mTimer.schedule(new TimerTask() {
							@Override
							public void run() {
								int total = mPlayer.getDuration();

								int currentPosition = holder.PlayerSeekBar.getProgress();
								if (mPlayer.isPlaying() && currentPosition < total) {
									activity.runOnUiThread(new Runnable() {
										@Override
										public void run() {
											int time = mPlayer.getCurrentPosition();
											holder.PlayerSeekBar.setProgress(time);
											holder.txtInitTime.setText(getTime(time, true));
										}
									});
								}
							}
						}, amoungToupdate, amoungToupdate);

						TargetAPI.setBackground(holder.btnPlay, activity.getResources().getDrawable(R.drawable.ic_audio_pause));
						mPlayer.start();
					} else {
						TargetAPI.setBackground(holder.btnPlay, activity.getResources().getDrawable(R.drawable.ic_audio_play));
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

			// Returning false means the error is not handled here, so the player then calls the
			// completion listener, which resets the row and the timer.
			MediaPlayer.OnErrorListener errorPlayerListener = new MediaPlayer.OnErrorListener() {
				@Override
				public boolean onError(MediaPlayer mp, int what, int extra) {
					TargetAPI.setBackground(holder.btnPlay, getContext().getResources().getDrawable(R.drawable.ic_audio_play));
					Log.e("DiaADia", "Error: " + what + ", " + extra);
					return false;
				}
			};

			// At the end of playback the labels and seek bar go back to the start and the progress
			// timer is stopped.
			MediaPlayer.OnCompletionListener completionPlayerListener = new MediaPlayer.OnCompletionListener() {

				@Override
				public void onCompletion(MediaPlayer mp) {
					Log.e("DiaADia", "Completion");
					TargetAPI.setBackground(holder.btnPlay, getContext().getResources().getDrawable(R.drawable.ic_audio_play));
					if (mp != null) {
						holder.txtInitTime.setText("0:00");
						holder.txtEndTime.setText(getTime(mp.getDuration(), true));
						holder.PlayerSeekBar.setProgress(0);
					}
					if (mTimer != null) {
						mTimer.cancel();
						mTimer = null;
					}
				}
			};
		});
	}

	/**
	 * An image without a file is ignored. Otherwise it is appended to the entry, whose list is
	 * created first if missing, and notifyDataSetChanged rebinds the rows so the photo grid is
	 * rebuilt with it.
	 */
	public void setImage(DDPicObject image) {
		if (image.getFile() != null) {
			if (entry.getImages() == null)
				entry.setImages(new ArrayList<DDPicObject>());
			entry.getImages().add(image);
			notifyDataSetChanged();
		}
	}

	/**
	 * Copies the current grid order into the entry before returning it, for each section whose
	 * adapter was built; a null item list leaves that entry list unchanged.
	 */
	public DDEntry getEntry() {
		if (imagePhotoAdapter != null) {
			ArrayList<DDPicObject> images = (ArrayList) imagePhotoAdapter.getItems();
			if (images != null) {
				entry.setImages(images);
			}
		}

		if (imagePeopleAdapter != null) {
			ArrayList<DDPerson> people = (ArrayList) imagePeopleAdapter.getItems();
			if (people != null) {
				entry.setPeople(people);
			}
		}

		if (imagePlacesAdapter != null) {
			ArrayList<DDPlace> places = (ArrayList) imagePlacesAdapter.getItems();
			if (places != null) {
				entry.setPlaces(places);
			}
		}

		return entry;
	}

	/**
	 * Division rounded up and carrying the sign of the operands. Example: (5, 2) gives (5 + 1) / 2
	 * = 3 and (4, 2) gives 5 / 2 = 2; a num of 0 gives 0.
	 */
	private long roundUp(long num, long divisor) {
		int sign = (num > 0 ? 1 : -1) * (divisor > 0 ? 1 : -1);
		return sign * ((Math.abs(num) + Math.abs(divisor) - 1) / Math.abs(divisor));
	}

	/**
	 * Density is read from the default display each time it is needed, not cached.
	 */
	private float getDensity(Activity a) {
		DisplayMetrics metrics = new DisplayMetrics();
		a.getWindowManager().getDefaultDisplay().getMetrics(metrics);
		return metrics.density;
	}

	/**
	 * Stops playback if it is playing, ends the progress timer and lets the player go. It is meant
	 * to be called by the host when the screen leaves the foreground; the audio row builds a new
	 * player when it is bound again.
	 */
	public void stopMediaPlayer() {
		if (mPlayer != null && mPlayer.isPlaying()) {
			mPlayer.stop();
		}
		if (mTimer != null) {
			mTimer.cancel();
			mTimer = null;
		}
		if (mPlayer != null) {
			mPlayer.release();
			mPlayer = null;
		}

	}

	/**
	 * One per inflated row. The description watcher is stored so the next bind can remove it
	 * before adding a new one.
	 */
	static class ViewHolder {
		public LinearLayout llEntryTimeMorning;
		public LinearLayout llEntryTimeEvening;
		public LinearLayout llEntryTimeNight;
		public TextView txtEntryTimeMorning;
		public TextView txtEntryTimeEvening;
		public TextView txtEntryTimeNight;
		public ImageView imgPhotosEmpty;
		public ImageView imgEditPhotos;
		public ImageView imgPlacesEmpty;
		public ImageView imgEditPlaces;
		public ImageView imgPeopleEmpty;
		public ImageView imgEditPeople;
		public ImageView imgAudioEmpty;
		public ImageView imgEditAudio;
		public ImageView imgVideosEmpty;
		public ImageView imgVideoOverlay;
		public ImageView imgEditVideo;
		public DynamicGridView gridPeople, gridPlaces, gridPhotos;
		public TextView txtInitTime;
		public TextView txtEndTime;
		public SeekBar PlayerSeekBar;
		public LinearLayout btnPlay;
		public View viewPlayer;
		public EditText edtEntryDescription;
		public TextWatcher descriptionWatcher;
	}

	/**
	 * Formats a duration as minutes and seconds, treating tic as milliseconds or, when the flag is
	 * false, as seconds. Minutes are minute-of-hour, so 3725000 ms (1 h 2 min 5 s) shows as 2:05.
	 */
	private String getTime(int tic, boolean isMiliseconds) {
		SimpleDateFormat sdf = new SimpleDateFormat("m:ss", Locale.getDefault());
		// A duration, not a time of day: read in UTC so no zone offset shifts the minutes.
		sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
		String text = sdf.format(new Date(tic * (isMiliseconds ? 1 : 1000)));
		return text;
	}
}
