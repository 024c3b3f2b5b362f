/*
 * Shows one diary entry as a list of sections: each item is an integer section code, and getView
 * inflates one shared row layout, hides every section and then fills in the one that the code
 * names. Photo, place and people sections fill a grid through PictureAdapter and then size its
 * container with resizeGrid. The audio section builds the MediaPlayer kept in mPlayer, and the
 * play button and a Timer-driven seek bar update then drive that same player. stopMediaPlayer ends
 * playback and releases it. When editing is allowed, a long click on a row, grid or control opens
 * an options dialog for delete, edit, copy or share. Delete removes the entry from the database,
 * deletes its media files and finishes the activity.
 */
package com.orange.diaadia.adapter;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.media.MediaPlayer;
import android.net.Uri;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.orange.diaadia.R;
import com.orange.diaadia.activity.NewEntryActivity;
import com.orange.diaadia.constants.DDConstants;
import com.orange.diaadia.database.DBManager;
import com.orange.diaadia.model.DDEntry;
import com.orange.diaadia.model.DDPerson;
import com.orange.diaadia.model.DDPicObject;
import com.orange.diaadia.model.DDPlace;
import com.orange.diaadia.utils.DDShareUtils;
import com.orange.diaadia.utils.PreferenceUtil;
import com.orange.diaadia.utils.TargetAPI;
import com.orange.diaadia.utils.Utils;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;
import java.util.TimeZone;

/**
 * Items are section codes from DDConstants, not data; every value shown comes from the single
 * entry given to the constructor.
 */
public class EntryViewAdapter extends ArrayAdapter<Integer> implements View.OnLongClickListener, AdapterView.OnItemLongClickListener {

	/**
	 * Used for screen metrics, dialogs and runOnUiThread, and is finished after a delete.
	 */
	private Activity activity;
	/**
	 * One player for the whole adapter, replaced on each bind of the audio section and read by the
	 * play button listener and the timer task.
	 */
	private MediaPlayer mPlayer;
	/**
	 * Starts false and only notifyDataSetInvalidated sets it; isEnd exposes it.
	 */
	boolean end=false;
	
	
	/**
	 * Posts seek bar progress while audio plays; pause, completion and stopMediaPlayer cancel it
	 * and set it to null.
	 */
	protected Timer mTimer;

	
	/**
	 * Each grid adapter is replaced whenever its section binds and is kept so
	 * notifyDataSetInvalidated can pass the invalidation on.
	 */
	private PictureAdapter imagePhotoAdapter;
	private PictureAdapter imagePeopleAdapter;
	private PictureAdapter imagePlacesAdapter;
	
	/**
	 * Passed to resizeGrid as a fixed height for an empty section; while 0, resizeGrid works the
	 * height out from the measured or default size.
	 */
	private int layoutPhotoHeightSize=0;
	/**
	 * Overwritten by every resizeGrid call with the screen width minus the paddings.
	 */
	private int layoutPhotoSize=0;
	private int layoutPeopleHeightSize=0;
	private int layoutPlacesHeightSize=0;

	private DDEntry entry;
	private ArrayList<Integer> views;
	
	/**
	 * The list is kept as views so getView can read the section code at each position.
	 */
	public EntryViewAdapter(Activity context, int textViewResourceId, ArrayList<Integer> objects, DDEntry entry) {
		super(context, textViewResourceId, objects);
		this.views=objects;
		this.entry=entry;
		this.activity=context;
	}		
	


	
	public boolean isEnd() {
		return end;
	}




	/**
	 * Null checks are needed because a grid adapter exists only once its section has been bound.
	 */
	@Override
	public void notifyDataSetInvalidated() {
		super.notifyDataSetInvalidated();
		end=true;
		if (imagePhotoAdapter!=null) imagePhotoAdapter.notifyDataSetInvalidated();	
		if (imagePeopleAdapter!=null) imagePeopleAdapter.notifyDataSetInvalidated();	
		if (imagePlacesAdapter!=null) imagePlacesAdapter.notifyDataSetInvalidated();				
		
	}





	/**
	 * The holder is reused through the row tag, but initComponents and initListeners still run on
	 * every bind, so holder fields and listeners always point at the current row. For example,
	 * with views [ENTRY_DESCRIPTION, ENTRY_AUDIO], position 1 ends with only llAudio visible.
	 */
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {		
		final ViewHolder holder;		
		View rowView = convertView;
		if (rowView == null) {				
			LayoutInflater inflater = ((Activity)getContext()).getLayoutInflater();
			holder = new ViewHolder();		
			// The parent is null, so the attach flag has no effect and the row is not attached
			// here.
			rowView = inflater.inflate(R.layout.item_entry_view_adapter, null, true);
			rowView.setTag(holder);
		} else {
			holder = (ViewHolder) rowView.getTag();
		}

		initComponents(holder,rowView);
		initListeners(holder,rowView);		
		setTypeFace(rowView, holder);		
		
		
		// Every section is hidden first because a recycled row may still show the section of the
		// position it held before.
		rowView.findViewById(R.id.llDescription).setVisibility(View.GONE);		
		rowView.findViewById(R.id.llPhotos).setVisibility(View.GONE);
		rowView.findViewById(R.id.llTime).setVisibility(View.GONE);
		rowView.findViewById(R.id.llPlaces).setVisibility(View.GONE);
		rowView.findViewById(R.id.llPeople).setVisibility(View.GONE);
		rowView.findViewById(R.id.llAudio).setVisibility(View.GONE);
		rowView.findViewById(R.id.llVideos).setVisibility(View.GONE);
		
		
		// A code matched by no case leaves all sections hidden, giving an empty row.
		switch (views.get(position)) {
		
		case DDConstants.ENTRY_DESCRIPTION:
			rowView.findViewById(R.id.llDescription).setVisibility(View.VISIBLE);		
			holder.edtEntryDescription.setText(entry.getTitle());		
			break;
		

		case DDConstants.ENTRY_PHOTO:
			initViewPhoto(holder, rowView);
			break;

		case DDConstants.ENTRY_TIME:
			rowView.findViewById(R.id.llTime).setVisibility(View.VISIBLE);		
			
			/**	TIME	**/
			switch (entry.getTimeMark()) {
				// The evening view shows the afternoon mark, and any unknown mark is shown as
				// morning.
				case DDConstants.TIME_MORNING:
					holder.txtEntryTimeMorning.setVisibility(View.VISIBLE);
					holder.txtEntryTimeEvening.setVisibility(View.GONE);
					holder.txtEntryTimeNight.setVisibility(View.GONE);
					break;
					
				case DDConstants.TIME_AFTERNOON:
					holder.txtEntryTimeMorning.setVisibility(View.GONE);
					holder.txtEntryTimeEvening.setVisibility(View.VISIBLE);
					holder.txtEntryTimeNight.setVisibility(View.GONE);				
					break;
					
				case DDConstants.TIME_NIGHT:
					holder.txtEntryTimeMorning.setVisibility(View.GONE);
					holder.txtEntryTimeEvening.setVisibility(View.GONE);
					holder.txtEntryTimeNight.setVisibility(View.VISIBLE);				
					break;
				
				
				default: //morning
					holder.txtEntryTimeMorning.setVisibility(View.VISIBLE);
					holder.txtEntryTimeEvening.setVisibility(View.GONE);
					holder.txtEntryTimeNight.setVisibility(View.GONE);
				
				
			}
			
		break;	
			
		case DDConstants.ENTRY_AUDIO:
			rowView.findViewById(R.id.llAudio).setVisibility(View.VISIBLE);
							
			// The player is built only when the audio path is non-empty; otherwise the empty image
			// takes its place.
			if (entry.getAudio()!=null && entry.getAudio().getPath()!=null && entry.getAudio().getPath().length()>0) {

				holder.viewPlayer.setVisibility(View.VISIBLE);
				holder.imgAudioEmpty.setVisibility(View.GONE);
				
				/**	AUDIO	**/													
					// The player of an earlier bind is let go first.
					if (mPlayer != null) {
						mPlayer.release();
					}
					// MediaPlayer.create returns null when the source cannot be prepared, which
					// the else branch below handles.
					mPlayer = MediaPlayer.create(getContext(), Uri.parse(entry.getAudio().getPath()));
					if (mPlayer!=null) { 
						// The duration in milliseconds becomes the seek bar maximum, so
						// getCurrentPosition can be set as progress directly; 75000 ms shows 1:15
						// as the end time.
						int duration=mPlayer.getDuration();							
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
			initViewVideos(holder,rowView);
			break;

		
		case DDConstants.ENTRY_PLACES:
			initViewPlaces(holder,rowView);
			break;

		case DDConstants.ENTRY_PEOPLE:
			initViewPeople(holder,rowView);
			
			break;

		
		default:
			break;
		}

		
		
		
		
		return rowView;
	}

	/**
	 * Shows the video thumbnail and the overlay that starts playback, or a placeholder without an
	 * overlay when there is no video path.
	 */
	private void initViewVideos(final ViewHolder holder, View rowView) {
		
		rowView.findViewById(R.id.llVideos).setVisibility(View.VISIBLE);
		
		if (entry.getVideo()!=null && entry.getVideo().getPath()!=null &&  entry.getVideo().getPath().length()>0) {
			if (holder.imgVideosEmpty!=null) {
				holder.imgVideosEmpty.setId(entry.getVideo().getId());
				// The stock icon stays in place until ImageLoader replaces it with the frame
				// loaded from the file URI.
				holder.imgVideosEmpty.setImageResource(R.drawable.ic_video);
				ImageLoader.getInstance().displayImage("file://"+entry.getVideo().getPath(),holder.imgVideosEmpty);
				
				
			
			} 
			holder.imgVideoOverlay.setVisibility(View.VISIBLE);
		} else {
			// With the overlay hidden, its click handler, which reads the video path, cannot be
			// reached for an entry without video.
			holder.imgVideosEmpty.setImageResource(R.drawable.ic_thumbnail_video);
			holder.imgVideoOverlay.setVisibility(View.GONE);				
		}
	}


	/**
	 * The people list is copied into an ArrayList of DDPicObject because Java generics do not let
	 * a list of DDPerson be passed where PictureAdapter takes that type.
	 */
	private void initViewPeople(final ViewHolder holder, View rowView) {
		rowView.findViewById(R.id.llPeople).setVisibility(View.VISIBLE);
		
		/**	PEOPLE	**/
		
		ArrayList<DDPicObject> people=new ArrayList<DDPicObject>();
		for (DDPerson p : entry.getPeople()) {
			people.add(p);
		}
		
		// ENTRY_PEOPLE is the people section code, as ENTRY_PLACES is for places and
		// ENTRY_PHOTO for photos.
		imagePeopleAdapter = new PictureAdapter((Activity) getContext(), R.layout.item_picture, entry.getId(), people, DDConstants.ENTRY_PEOPLE, false);
		holder.gridPeople.setAdapter(imagePeopleAdapter);
    	resizeGrid(imagePeopleAdapter, people, holder.gridPeople, holder.imgPeopleEmpty, (LinearLayout)rowView.findViewById(R.id.llPeopleTtl), (RelativeLayout)rowView.findViewById(R.id.rLayoutPeople),layoutPeopleHeightSize);
        
    	// Long clicks on the grid and on its items open the same options dialog as the rest of the
    	// row.
    	holder.gridPeople.setOnLongClickListener(this);
    	holder.gridPeople.setOnItemLongClickListener(this);
	}


	/**
	 * Same flow as the people section, with places copied into a DDPicObject list for the same
	 * generics reason.
	 */
	private void initViewPlaces(final ViewHolder holder, View rowView) {
		rowView.findViewById(R.id.llPlaces).setVisibility(View.VISIBLE);
		
		/**	PLACES	**/
		
		ArrayList<DDPicObject> places=new ArrayList<DDPicObject>();
		for (DDPlace p : entry.getPlaces()) {
			places.add(p);		
		}	
		
		imagePlacesAdapter = new PictureAdapter((Activity) getContext(), R.layout.item_picture, entry.getId(), places, DDConstants.ENTRY_PLACES, false);							
		holder.gridPlaces.setAdapter(imagePlacesAdapter);
		resizeGrid(imagePlacesAdapter, places, holder.gridPlaces, holder.imgPlacesEmpty, (LinearLayout)rowView.findViewById(R.id.llPlacesTtl), (RelativeLayout)rowView.findViewById(R.id.rLayoutPlaces),layoutPlacesHeightSize);	        

		holder.gridPlaces.setLongClickable(true);
		holder.gridPlaces.setOnLongClickListener(this);
		holder.gridPlaces.setOnItemLongClickListener(this);
	}




	/**
	 * The image list already holds DDPicObject, so it goes to PictureAdapter and resizeGrid
	 * without a copy.
	 */
	private void initViewPhoto(final ViewHolder holder, View rowView) {
				
		
		rowView.findViewById(R.id.llPhotos).setVisibility(View.VISIBLE);
		
		
		/**	PHOTOS	**/
					
		imagePhotoAdapter = new PictureAdapter((Activity) getContext(), R.layout.item_picture, entry.getId(), entry.getImages(), DDConstants.ENTRY_PHOTO, false);							
		
		holder.gridPhotos.setAdapter(imagePhotoAdapter);
		resizeGrid(imagePhotoAdapter, entry.getImages(), holder.gridPhotos, holder.imgPhotosEmpty, (LinearLayout)rowView.findViewById(R.id.llPhotosTtl), (RelativeLayout)rowView.findViewById(R.id.rLayoutPhotos),layoutPhotoHeightSize);    	        
		
		holder.gridPhotos.setOnLongClickListener(this);
		holder.gridPhotos.setOnItemLongClickListener(this);
		
	
	}


	

	/**
	 * Sets the size of a section's grid container. With pictures, rows are the count divided by
	 * the per-row number, rounded up, and the height is picture_height times rows, plus the title
	 * height, plus padding_small between rows; the two padding_large terms cancel. Without
	 * pictures, the grid is swapped for the empty image and the container gets a fixed or capped
	 * height.
	 */
	private void resizeGrid (PictureAdapter imageAdapter, ArrayList<DDPicObject> imageList, GridView grid, ImageView imgView ,LinearLayout l, RelativeLayout r,int layoutHeightSize) {
		
    	if (imageList!=null && imageList.size()>0) {
    	
    		grid.setVisibility(View.VISIBLE);
    		imgView.setVisibility(View.GONE);
    		    		
    		float density  = getDensity(this.activity);
    		
    		// The title has height 0 before its first layout pass, so 34 dp is used instead: 34 px
    		// at density 1, 68 px at density 2.
    		int ttlHeight=l.getHeight();
    		if (ttlHeight == 0) {
    			ttlHeight=(int)(34*density);
    		}
        	
    		DisplayMetrics displaymetrics = new DisplayMetrics();
    		activity.getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
    		
    		// Width is the screen width minus two large paddings and one small padding.
    		layoutPhotoSize=displaymetrics.widthPixels-(int)getContext().getResources().getDimension(R.dimen.padding_large)-(int)getContext().getResources().getDimension(R.dimen.padding_small)-(int)getContext().getResources().getDimension(R.dimen.padding_large);
    		    		
    		// rows needed: 3 pictures per row on tablets, 2 on phones
    		int images=(int)roundUp(imageList.size(),(PreferenceUtil.getTablet(getContext()))?3L:2L);
    		     		     		            		

    		// For example, a phone with 5 pictures gives 3 rows; with picture_height 100 px, title
    		// 34 px and padding_small 8 px, the height is 300 + 34 + 16 = 350 px.
    		LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(layoutPhotoSize, (int)getContext().getResources().getDimension(R.dimen.picture_height)*images+ttlHeight-(int)getContext().getResources().getDimension(R.dimen.padding_large)+(int)getContext().getResources().getDimension(R.dimen.padding_large)+(images-1)*(int)getContext().getResources().getDimension(R.dimen.padding_small));
        	r.setLayoutParams(p);
        	// Refreshes the grid after the container size changes.
        	imageAdapter.notifyDataSetChanged();
    	} else {
    		grid.setVisibility(View.GONE);
    		imgView.setVisibility(View.VISIBLE);
    		
    		float density  = getDensity(this.activity);
    		
    		// A nonzero fixed height wins over the measured size.
    		if (layoutHeightSize!=0) {
        		DisplayMetrics displaymetrics = new DisplayMetrics();
        		activity.getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);  
        		
        		layoutPhotoSize=displaymetrics.widthPixels-(int)getContext().getResources().getDimension(R.dimen.padding_large)-(int)getContext().getResources().getDimension(R.dimen.padding_small)-(int)getContext().getResources().getDimension(R.dimen.padding_large);        	
        		
        		LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(layoutPhotoSize, layoutHeightSize);
            	r.setLayoutParams(p);		
    		} else {
    			// An unmeasured container (height 0) or one more than 10 px taller than 115 dp is
    			// set to 115 dp. At density 2 the cap is 230 px, so 400 px becomes 230 px while
    			// 235 px is kept.
    			int height=r.getHeight();
    			int tempHeight=(int)(115*density);

    			if (height == 0 || height>tempHeight+10) {
    				DisplayMetrics displaymetrics = new DisplayMetrics();
            		activity.getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);     

            		// Unlike the paths above, this width leaves out padding_small.
            		layoutPhotoSize=displaymetrics.widthPixels-(int)getContext().getResources().getDimension(R.dimen.padding_large)-(int)getContext().getResources().getDimension(R.dimen.padding_large);    

            		LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(layoutPhotoSize, tempHeight);
                	r.setLayoutParams(p);
    			}    			
    		}
    		    		
    	}		
	}


	
	
	/**
	 * Looks up the row's views into the holder on every bind.
	 */
	private void initComponents(final  ViewHolder holder, View rowView) {
		
		
		holder.txtEntryTimeMorning=(TextView)rowView.findViewById(R.id.txtEntryTimeMorning);
		holder.txtEntryTimeEvening=(TextView)rowView.findViewById(R.id.txtEntryTimeEvening);
		holder.txtEntryTimeNight=(TextView)rowView.findViewById(R.id.txtEntryTimeNight);
		
		holder.imgPhotosEmpty=(ImageView)rowView.findViewById(R.id.imgPhotosEmpty);
		holder.imgPlacesEmpty=(ImageView)rowView.findViewById(R.id.imgPlacesEmpty);
		holder.imgPeopleEmpty=(ImageView)rowView.findViewById(R.id.imgPeopleEmpty);
		holder.imgAudioEmpty=(ImageView)rowView.findViewById(R.id.imgAudioEmpty);
		holder.imgVideosEmpty=(ImageView)rowView.findViewById(R.id.imgVideosEmpty);
				
		holder.imgVideoOverlay=(ImageView)rowView.findViewById(R.id.imgVideoOverlay);

		holder.gridPeople=(GridView)rowView.findViewById(R.id.gridPeople);
		holder.gridPlaces=(GridView)rowView.findViewById(R.id.gridPlaces);
		holder.gridPhotos=(GridView)rowView.findViewById(R.id.gridPhotos);

		holder.txtInitTime=(TextView)rowView.findViewById(R.id.txtInitTime);
		holder.txtEndTime=(TextView)rowView.findViewById(R.id.txtEndTime);
		
		holder.PlayerSeekBar=(SeekBar)rowView.findViewById(R.id.PlayerSeekBar);
		// The seek bar only shows progress; the user cannot drag it to seek.
		holder.PlayerSeekBar.setEnabled(false);

		holder.btnPlay = (LinearLayout)rowView.findViewById(R.id.btnPlay);
		
		holder.viewPlayer = rowView.findViewById(R.id.viewPlayer);

		holder.edtEntryDescription=(EditText)rowView.findViewById(R.id.edtEntryDescription);		
		// Not focusable, so the description is read-only here and a long click on it still opens
		// the options.
		holder.edtEntryDescription.setFocusable(false);
		
		
		
	}
		
	
	/**
	 * Builds the typeface from assets on each call, so every bind creates a new Typeface.
	 */
	private void setTypeFace(View rowView, final ViewHolder holder) {
		Typeface face = Typeface.createFromAsset(getContext().getAssets(),getContext().getString(R.string.font_name));

		((TextView)rowView.findViewById(R.id.txtNewEntryTtlDescription)).setTypeface(face);
		((TextView)rowView.findViewById(R.id.txtNewEntryTtlPhotos)).setTypeface(face);
		((TextView)rowView.findViewById(R.id.txtNewEntryTtlTime)).setTypeface(face);
		((TextView)rowView.findViewById(R.id.txtNewEntryTtlPlaces)).setTypeface(face);
		((TextView)rowView.findViewById(R.id.txtNewEntryTtlPeople)).setTypeface(face);
		((TextView)rowView.findViewById(R.id.txtNewEntryTtlAudio)).setTypeface(face);
		((TextView)rowView.findViewById(R.id.txtNewEntryTtlVideos)).setTypeface(face);

		
		holder.txtEntryTimeMorning.setTypeface(face);
		holder.txtEntryTimeEvening.setTypeface(face);
		holder.txtEntryTimeNight.setTypeface(face);						
		holder.edtEntryDescription.setTypeface(face);
		holder.txtInitTime.setTypeface(face);
		holder.txtEndTime.setTypeface(face);
		
	}

	
	
	private void initListeners(final ViewHolder holder, View rowView) {	
		
		// Reachable only while the overlay is visible, which initViewVideos allows only when the
		// video path is non-empty.
		holder.imgVideoOverlay.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				String url = entry.getVideo().getPath();
				getContext().startActivity(Utils.getVideoIntent(url));
				
			}
		});
		
		
		// Toggles play and pause on the shared mPlayer and keeps the button icon, seek bar and
		// time labels in step with it.
		holder.btnPlay.setOnClickListener(new View.OnClickListener() {
						
			// On completion the icon, time labels and seek bar go back to the start, and the
			// progress timer stops.
			MediaPlayer.OnCompletionListener completionPlayerListener = new MediaPlayer.OnCompletionListener() {
				@Override
				public void onCompletion(MediaPlayer mp) {
					Log.e ("DiaADia","Completion");
					TargetAPI.setBackground(holder.btnPlay, getContext().getResources().getDrawable(R.drawable.ic_audio_play));
					if (mp!=null) {
						holder.txtInitTime.setText("0:00");
						holder.txtEndTime.setText(getTime(mp.getDuration(), true));
						holder.PlayerSeekBar.setProgress(0);
					}
					
					if (mTimer!=null ) {
						mTimer.cancel();
						mTimer = null;
					}
					
				}
			}; 
		
			// Returning false makes MediaPlayer call the completion listener next, so the same
			// reset runs after an error.
			MediaPlayer.OnErrorListener errorPlayerListener = new MediaPlayer.OnErrorListener() {
				@Override
				public boolean onError(MediaPlayer mp, int what, int extra) {

					TargetAPI.setBackground(holder.btnPlay, getContext().getResources().getDrawable(R.drawable.ic_audio_play));					
					Log.e ("DiaADia","Error: "+ what +", "+extra);
					return false;
				}
			};

			@Override
			public void onClick(View v) {
				
								
				try {
					if (!mPlayer.isPlaying()) {
						
												
						mPlayer.setOnErrorListener(errorPlayerListener);  			
						mPlayer.setOnCompletionListener(completionPlayerListener);


						int duration = mPlayer.getDuration();
						// Progress is updated about 100 times per track but no more often than
						// every 500 ms: 30 s gives 500 ms and 120 s gives 1200 ms.
						int amoungToupdate = duration / 100;
						if (amoungToupdate < 500)
							amoungToupdate = 500;

						// The earlier timer is cancelled so only one task updates the seek bar at
						// a time.
						if (mTimer!=null ) {
							try {
								mTimer.cancel();
							} catch (Exception e) {};
							
						}
						
						mTimer = new Timer();
						mTimer.schedule(new TimerTask() {
		    				@Override
		    				public void run() {
		    					// The task runs on the timer thread, so view updates are posted to
		    					// the UI thread. It stops posting once the player is paused or the
		    					// progress reaches the duration.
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
		    			
		    			// The icon switches to pause before playback starts, and the pause branch
		    			// below switches it back.
		    			TargetAPI.setBackground(holder.btnPlay, activity.getResources().getDrawable(R.drawable.ic_audio_pause));
		    				    			
						mPlayer.start();
						
					
					} else {
						TargetAPI.setBackground(holder.btnPlay, activity.getResources().getDrawable(R.drawable.ic_audio_play));
						
						mPlayer.pause();
						if (mTimer!=null) {
							mTimer.cancel();
							mTimer = null;
						}
						
					}								
				} catch (IllegalStateException e) {
					// Calls made in a player state that does not allow them throw
					// IllegalStateException, which is only logged here.
					e.printStackTrace();
				}								
			}
		});		
		// These views and the row itself all open the same options dialog on a long click.
		holder.imgVideoOverlay.setOnLongClickListener(this);
		holder.edtEntryDescription.setOnLongClickListener(this);
		holder.btnPlay.setOnLongClickListener(this);
		rowView.findViewById(R.id.llDescription).setOnLongClickListener(this);
		rowView.findViewById(R.id.llGroup).setOnLongClickListener(this);
		rowView.setOnLongClickListener(this);
		
	}


	public DDEntry getEntry() {
		return entry;
	}
	

	/**
	 * Divides and rounds up, keeping the sign of the quotient: (5, 2) gives (5 + 1) / 2 = 3, (4,
	 * 2) gives 2, and (0, 2) gives 0 because integer division truncates -1/2 to 0.
	 */
	private long roundUp(long num, long divisor) {
	     int sign = (num > 0 ? 1 : -1) * (divisor > 0 ? 1 : -1);
	     return sign * (Math.abs(num) + Math.abs(divisor) - 1) / Math.abs(divisor);
	}

	
	/**
	 * Returns the display scale factor used to turn dp sizes into pixels.
	 */
	private float getDensity(Activity a) {
		DisplayMetrics metrics = new DisplayMetrics();
		a.getWindowManager().getDefaultDisplay().getMetrics(metrics);
		return metrics.density;
	}
	


	/**
	 * Stops a player that is playing, ends the progress timer and lets the player go; the screen
	 * builds a new list, and so a new player, when it comes back.
	 */
	public void stopMediaPlayer() {
		if(mPlayer!=null && mPlayer.isPlaying()) {			
			mPlayer.stop();
		} 
		if (mTimer!=null) {
			mTimer.cancel();
			mTimer = null;
		}
		// Set to null so the next audio bind does not release it a second time.
		if (mPlayer!=null) {
			mPlayer.release();
			mPlayer = null;
		}
	}


	/**
	 * tic is taken as milliseconds when the flag is true, otherwise as seconds times 1000. "m" is
	 * the minute within an hour, so 75000 ms shows 1:15 but 3660000 ms shows 1:00.
	 */
	private String getTime(int tic, boolean isMiliseconds) {
		
		SimpleDateFormat sdf = new SimpleDateFormat("m:ss",Locale.getDefault());
		// A duration, not a time of day: read in UTC so no zone offset shifts the minutes.
		sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
		String text = sdf.format(new Date(tic * (isMiliseconds ? 1:1000)));
		return text;
	}

	
	/**
	 * Unlike getTime, this formats in the default time zone, so the day shown follows the device
	 * zone.
	 */
	private String getDate(long time, boolean isMiliseconds) {
		
		SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy",Locale.getDefault());
		String text = sdf.format(new Date(time * (isMiliseconds ? 1:1000)));
		return text;
	}


	/**
	 * Opens the entry options (delete, edit, copy, share) only while editing is allowed. The long
	 * click is consumed then, so lifting the finger runs no click.
	 */
	@Override
	public boolean onLongClick(View v) {
		
		// When editing is off, false is returned and the long click goes on to the usual handling.
		if (activity!=null && PreferenceUtil.getEditingAllowed(getContext())) {
			AlertDialog.Builder builder = new AlertDialog.Builder(activity);
			builder.setCancelable(true);

			Typeface face = Typeface.createFromAsset(getContext().getAssets(),getContext().getString(R.string.font_name));

		    LinearLayout view=new LinearLayout(activity);
		    view.setOrientation(LinearLayout.VERTICAL);
		    View viewTitle=activity.getLayoutInflater().inflate(R.layout.item_textview_ttl, null);
		    ((TextView)viewTitle.findViewById(R.id.txtItem)).setTypeface(face);
		    ((TextView)viewTitle.findViewById(R.id.txtItem)).setTextColor(activity.getResources().getColor(R.color.text_gray));
		    // The heading is the label and the entry's date, plus the title on a new line when the
		    // title is non-empty and the text field option is on.
		    String title=activity.getString(R.string.lbl_entry_description)+" ";		    	    
		    title=title+ getDate(entry.getDateSelected(), true);
		    if (entry.getTitle().length()>0 && PreferenceUtil.getFieldTextActive(getContext())) {
		    	title=title+"\n"+entry.getTitle();
		    }
		    ((TextView)viewTitle.findViewById(R.id.txtItem)).setText(title);
	    	view.addView(viewTitle);		    
		    
		    View viewDelete=activity.getLayoutInflater().inflate(R.layout.item_textview, null);
		    ((TextView)viewDelete.findViewById(R.id.txtItem)).setTypeface(face);
		    ((TextView)viewDelete.findViewById(R.id.txtItem)).setTextColor(activity.getResources().getColor(R.color.text_red));
		    ((TextView)viewDelete.findViewById(R.id.txtItem)).setText(activity.getString(R.string.msg_entry_delete));
	    	view.addView(viewDelete);		    
		    		    
		    View viewEdit=activity.getLayoutInflater().inflate(R.layout.item_textview, null);
		    ((TextView)viewEdit.findViewById(R.id.txtItem)).setTypeface(face);
		    ((TextView)viewEdit.findViewById(R.id.txtItem)).setText(activity.getString(R.string.msg_entry_edit));
	    	view.addView(viewEdit);		    
		    
		    View viewCopy=activity.getLayoutInflater().inflate(R.layout.item_textview, null);
		    ((TextView)viewCopy.findViewById(R.id.txtItem)).setTypeface(face);
		    ((TextView)viewCopy.findViewById(R.id.txtItem)).setText(activity.getString(R.string.msg_entry_copy));
	    	view.addView(viewCopy);
		    
		    View viewShare=((Activity)getContext()).getLayoutInflater().inflate(R.layout.item_textview, null);
			((TextView)viewShare.findViewById(R.id.txtItem)).setTypeface(face);
			((TextView)viewShare.findViewById(R.id.txtItem)).setText(getContext().getString(R.string.msg_entry_share));
	    	view.addView(viewShare);
	    					    
		    
		    builder.setView(view);
		    
		    // The dialog is not shown while the activity is finishing, but the long click is still
		    // reported as handled.
		    if (!activity.isFinishing()) {
		    	final AlertDialog alert = builder.create();
				initOptionsListeners(viewDelete, viewEdit, viewCopy, viewShare, alert);
				alert.show();
		    }			
			return true;
		}
		
		return false;
	}


	/**
	 * Delete opens the confirmation dialog before dismissing the options dialog, and the other
	 * options cancel it after their action.
	 */
	private void initOptionsListeners(View viewDelete, View viewEdit, View viewCopy, View viewShare, final AlertDialog alert) {
		viewDelete.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				showDeleteEntry();				
				alert.dismiss();				
			}
		});
		
		viewEdit.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Edit and copy both open NewEntryActivity with the entry id and REQUEST_ENTRY_EDIT.
				// Copy adds the extra "copy" flag.
				Intent i = new Intent(activity, NewEntryActivity.class);
				i.putExtra("edit", true);
				i.putExtra("id", entry.getId());
				((Activity)getContext()).startActivityForResult(i, DDConstants.REQUEST_ENTRY_EDIT);
				alert.cancel();				
			}
		});
		
		viewCopy.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent i = new Intent(activity, NewEntryActivity.class);
				i.putExtra("edit", true);
				i.putExtra("copy", true);
				i.putExtra("id", entry.getId());
				((Activity)getContext()).startActivityForResult(i, DDConstants.REQUEST_ENTRY_EDIT);				
				alert.cancel();		
			}
		});
		
		
		viewShare.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				DDShareUtils.shareEntry(getContext() , entry);
				alert.cancel();							
			}


		});
		
	}


	/**
	 * A long click on a grid item gets the same handling as one on any other view of the row.
	 */
	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view,int position, long id) {
		return onLongClick(view);
	}
	
	/**
	 * On "yes" it deletes the database row and then the image, audio and video files. Any
	 * exception is logged with the entry id, the database is closed in finally, and the activity
	 * is finished whether or not the deletion succeeded.
	 */
	private void showDeleteEntry() {
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setCancelable(true);
		builder.setTitle(activity.getString(R.string.msg_alert));
		builder.setMessage(activity.getString(R.string.msg_entry_eraser));
		builder.setPositiveButton(activity.getString(R.string.yes), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {				
										
				DBManager db = new  DBManager(getContext());
                try {					
                	db.deleteEntry(entry);
                	
                	for (DDPicObject pic : entry.getImages()) {
                		File file = new File(pic.getFile());  
                		// File.delete returns false without throwing when a file is missing, so a
                		// missing picture does not stop the loop.
                		file.delete();
                	}
                	if (entry.getAudio()!=null && entry.getAudio().getPath()!=null && !entry.getAudio().getPath().isEmpty()) {
                		File file = new File(entry.getAudio().getPath());  
                		file.delete();                		          		          		
                	}
                	if (entry.getVideo()!=null && entry.getVideo().getPath()!=null && !entry.getVideo().getPath().isEmpty()) {
                		File file = new File(entry.getVideo().getPath());  
                		file.delete();                		          		          		
                	}
				} catch (Exception e) {
					Log.e("DiaADia","Error deleting entry id: "+entry.getId());
				} finally {
					db.close();	
				}		
                
			    if (activity!=null && !activity.isFinishing()) {
				    activity.finish();				    	
			    }						 
			}
		});
		// A null listener lets "no" just close the dialog.
		builder.setNegativeButton(activity.getString(R.string.no),null);
		
		if (activity!=null && !activity.isFinishing()) {
			builder.show();
		}
	}



	/**
	 * Holds the row's views; initComponents sets every field again on each bind.
	 */
	static class ViewHolder {
		public TextView txtEntryTimeMorning;
		public TextView txtEntryTimeEvening;
		public TextView txtEntryTimeNight;
		public ImageView imgPhotosEmpty;
		public ImageView imgPlacesEmpty;
		public ImageView imgPeopleEmpty;
		public ImageView imgAudioEmpty;
		public ImageView imgVideosEmpty;
		public ImageView imgVideoOverlay;
		public GridView gridPeople;
		public GridView gridPlaces;
		public GridView gridPhotos;
		public TextView txtInitTime;
		public TextView txtEndTime;
		public SeekBar PlayerSeekBar;
		public LinearLayout btnPlay;
		public View viewPlayer;
		public EditText edtEntryDescription;			
	}	
}
