/*
 * Home screen showing today's weekday, day number, month and year with matching artwork, the
 * user's saved name and photo, and shortcuts to the options, calendar, info, people and places
 * screens. onCreate binds views, applies the asset typeface, installs click handlers once and
 * starts a storage permission check. onResume calls initGUI, so preferences and the date are read
 * again each time the screen comes back to the front, picking up changes made elsewhere.
 * checkPermissions either requests write access to external storage or shows an explanation
 * dialog; onRequestPermissionsResult shows that dialog again after a denial when a rationale still
 * applies, and the dialog can open this app's system settings page.
 */
package com.orange.diaadia.activity;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.orange.diaadia.R;
import com.orange.diaadia.constants.DDConstants;
import com.orange.diaadia.utils.DDMonthUtils;
import com.orange.diaadia.utils.PreferenceUtil;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;

public class MainActivity extends DDBaseActivity {

	// region VIEWS
	private ImageView imgDay,imgMonth,imgMore,imgPersonal,imgBoy,imgBoyUp;

	private TextView txtDay,txtMonth,lblYear,txtDayNumber, txtPersonal;
	private View lLayoutLogos;
	/**
	 * Declared as View but filled by ImageView casts; only setEnabled and click listeners are used
	 * on them.
	 */
	private View btnCalendar,btnInfo,btnPeople,btnPlaces;
	//endregion

	//region LIFECYCLE
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

		imgDay = (ImageView)findViewById(R.id.imgDay);
		txtDayNumber = (TextView)findViewById(R.id.lblDayNumber);
		imgMonth = (ImageView)findViewById(R.id.imgMonth);
		lblYear = (TextView)findViewById(R.id.lblYear);
		imgMore = (ImageView)findViewById(R.id.imgMore);
		txtDay = (TextView)findViewById(R.id.lblDay);
		txtMonth = (TextView)findViewById(R.id.lblMonth);
		imgPersonal = (ImageView)findViewById(R.id.imgPersonal);
		txtPersonal = (TextView)findViewById(R.id.txtPersonal);
		imgBoy=(ImageView)findViewById(R.id.imgBoy);
		imgBoyUp=(ImageView)findViewById(R.id.imgBoyUp);
		lLayoutLogos=findViewById(R.id.lLayoutLogos);
		btnCalendar=(ImageView)findViewById(R.id.imgCalendar);
		btnInfo=(ImageView)findViewById(R.id.imgInfo);
		btnPeople=(ImageView)findViewById(R.id.imgPeople);
		btnPlaces=(ImageView)findViewById(R.id.imgPlaces);



		Typeface typeFace = Typeface.createFromAsset(getApplicationContext().getAssets(), getString(R.string.font_name));

		((TextView)findViewById(R.id.txtTtlMain)).setTypeface(typeFace);
		txtMonth.setTypeface(typeFace);
		txtDay.setTypeface(typeFace);
		txtDayNumber.setTypeface(typeFace);
		lblYear.setTypeface(typeFace);
		((TextView)findViewById(R.id.txtPersonal)).setTypeface(typeFace);
		((TextView)findViewById(R.id.txtCalendar)).setTypeface(typeFace);;
		((TextView)findViewById(R.id.txtInfo)).setTypeface(typeFace);
		((TextView)findViewById(R.id.txtOptions)).setTypeface(typeFace);
		((TextView)findViewById(R.id.txtPeople)).setTypeface(typeFace);
		((TextView)findViewById(R.id.txtPlaces)).setTypeface(typeFace);


		// Handlers are set once per creation, while the displayed content is refreshed in onResume
		// through initGUI.
		installListeners();
		// Runs on every creation, including recreation after a configuration change, so the
		// request or dialog can appear again.
		checkPermissions();
	}
    //endregion

	//region PRIVATE CLASS METHODS
	private void initGUI(){
		// Set personal info
		String personalPic =  PreferenceUtil.getPersonalPic(getBaseContext());
		// Both values come from preferences; null or an empty string is treated as not set.
		String personalName = PreferenceUtil.getPersonalName(getBaseContext());

		// Setting null when unset clears a name left over from an earlier onResume.
		if(personalName!=null && !personalName.equals(""))
			txtPersonal.setText(personalName);
		else
			txtPersonal.setText(null);

		if(personalPic!=null && !personalPic.equals("")) {
			ImageLoader.getInstance().loadImage("file://"+personalPic, new SimpleImageLoadingListener() {

				@Override
				public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
					imgPersonal.setImageBitmap(loadedImage);
					imgPersonal.getLayoutParams().height=(int)getResources().getDimension(R.dimen.placeholder_img);
					imgPersonal.getLayoutParams().width=(int)getResources().getDimension(R.dimen.placeholder_img);
				}
			});
		} else
			imgPersonal.setImageDrawable(null);


		// Set date
		Calendar cal = GregorianCalendar.getInstance();
		// SimpleDateFormat uses the default locale, so weekday and month names follow the device
		// language; "dd" zero-pads, so the fifth day shows "05", and each result is uppercased
		// before display.
		SimpleDateFormat dayformat = new SimpleDateFormat("EEEE");
		SimpleDateFormat monthFormat = new SimpleDateFormat("MMMM");
		SimpleDateFormat dayNumberformat = new SimpleDateFormat("dd");
		SimpleDateFormat yearFormat = new SimpleDateFormat("yyyy");
		txtDay.setText(dayformat.format(cal.getTime()).toUpperCase());
		txtMonth.setText(monthFormat.format(cal.getTime()).toUpperCase());
		txtDayNumber.setText(dayNumberformat.format(cal.getTime()).toUpperCase());
		lblYear.setText(yearFormat.format(cal.getTime()).toUpperCase());

		//Set Day Background
		int day = cal.get(Calendar.DAY_OF_WEEK);
		// DAY_OF_WEEK yields one of the seven Calendar constants, all of which are covered, so no
		// default branch is needed.
		switch (day) {
			case Calendar.SUNDAY:
				imgDay.setImageResource(R.drawable.weekday_sunday_monthview);
				break;
			case Calendar.MONDAY:
				imgDay.setImageResource(R.drawable.weekday_monday_monthview);
				break;
			case Calendar.TUESDAY:
				imgDay.setImageResource(R.drawable.weekday_tuesday_monthview);
				break;
			case Calendar.WEDNESDAY:
				imgDay.setImageResource(R.drawable.weekday_wednesday_monthview);
				break;
			case Calendar.THURSDAY:
				imgDay.setImageResource(R.drawable.weekday_thursday_monthview);
				break;
			case Calendar.FRIDAY:
				imgDay.setImageResource(R.drawable.weekday_friday_monthview);
				break;
			case Calendar.SATURDAY:
				imgDay.setImageResource(R.drawable.weekday_saturday_monthview);
				break;
		}

		// Set Month Background
		Drawable mybackground = DDMonthUtils.getMonthDrawable(this);
		// When getMonthDrawable returns null, the month image keeps whatever it already showed.
		if(mybackground!=null) imgMonth.setImageDrawable(mybackground);


		// Set People and Places Active/Inactive
		btnPeople.setEnabled(PreferenceUtil.getPeopleActive(getApplicationContext()));
		btnPlaces.setEnabled(PreferenceUtil.getPlacesActive(getApplicationContext()));

		// Set ChildrenCover Active/Inactive
		imgBoy.setVisibility((PreferenceUtil.getChildrenCoverActive(getApplicationContext())?View.VISIBLE:View.GONE));

		// The same children cover preference both shows or hides imgBoy and picks the corner icon.
		imgBoyUp.setImageResource((PreferenceUtil.getChildrenCoverActive(getApplicationContext())? R.drawable.ic_main_up_corner : R.drawable.ic_book));

	}

	private void installListeners() {
		// Also triggered by the menu key through performClick in onKeyDown.
		imgMore.setOnClickListener(new View.OnClickListener() {
			@Override
            public void onClick(View v) {
            	Intent i = new Intent(getApplicationContext(), OptionsActivity.class);
            	startActivity(i);
			}
		});
		
		btnCalendar.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent i = new Intent(getApplicationContext(), CalendarActivity.class);
            	startActivity(i);
			}
		});
		btnInfo.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent i = new Intent(getApplicationContext(), InfoActivity.class);
            	startActivity(i);
			}
		});
		btnPeople.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent i = new Intent(getApplicationContext(), DDPeopleActivity.class);
            	startActivity(i);
			}
		});
		btnPlaces.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent i = new Intent(getApplicationContext(), DDPlacesActivity.class);
				startActivity(i);
			}
		});

	}
    //endregion
	
	//region OVERRIDES
	@Override
	protected void onResume() {
		super.onResume();
		initGUI();
		
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
	      // Only the menu key is consumed by returning true; every other key goes to the
	      // superclass.
	      switch (keyCode) {
	        // Control of menu button
	        case KeyEvent.KEYCODE_MENU:
	        	imgMore.performClick();
	            return true;
		}
	    return super.onKeyDown(keyCode, event);
	}

	/**
	 * TargetApi only silences lint for the M calls; the runtime SDK check is what guards them, and
	 * the short-circuit && keeps checkSelfPermission from running below M.
	 */
	@TargetApi(Build.VERSION_CODES.M)
	private boolean checkPermissions() {
		boolean hasPermission = true;
		// Check version and permissions
		if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) &&
				(checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)) {

			// Storage permission not granted
			if (shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				// Show Message
				showStoragePermissionDenied();
			} else {
				// No explanation needed, we can request the permission.
				requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						DDConstants.PERMISSIONS_REQUEST_STORAGE);
			}
			// False whenever the permission is missing, even while a request is pending; true
			// below M or when already granted.
			hasPermission = false;
		}
		return hasPermission;
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Results for any other request code are ignored.
		switch (requestCode) {
			// The request code passed to requestPermissions in checkPermissions.
			case DDConstants.PERMISSIONS_REQUEST_STORAGE: {
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					// Permission granted, nothing else to do
				} else {
					// Permission was denied or request was cancelled
					if (shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE))
						showStoragePermissionDenied();
				}
				return;
			}
		}
	}

	/**
	 * The dialog cannot be cancelled, so back or an outside touch does not close it; one button
	 * leads to this app's settings and the other just dismisses.
	 */
	public void showStoragePermissionDenied() {
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
		alertDialogBuilder.setMessage(getResources().getString(R.string.message_no_storage_permission));
		alertDialogBuilder.setTitle(getResources().getString(android.R.string.dialog_alert_title));
		alertDialogBuilder
				.setCancelable(false)
				.setNegativeButton(R.string.yes,new DialogInterface.OnClickListener() {
					// This button, registered as the negative one, is the one that opens the
					// settings page; the positive one only dismisses.
					@TargetApi(Build.VERSION_CODES.GINGERBREAD)
					public void onClick(DialogInterface dialog, int id) {
						Intent intent = new Intent();
						intent.setAction(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
						// Uri.fromParts gives a "package:" URI with this app's name, the form
						// ACTION_APPLICATION_DETAILS_SETTINGS uses to pick which app's details to
						// show.
						Uri uri = Uri.fromParts("package", getPackageName(), null);
						intent.setData(uri);
						startActivity(intent);
					}
				})
				.setPositiveButton(R.string.no,new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						// if this button is clicked, just close
						// the dialog box and do nothing
						dialog.dismiss();
					}
				});
		// create alert dialog
		AlertDialog alertDialog = alertDialogBuilder.create();
		// show it
		alertDialog.show();
	}
    //endregion
}
