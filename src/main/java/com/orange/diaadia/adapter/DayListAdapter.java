/*
 * Shows one row per day: a header with weekday, day number, month name, year and two images,
 * followed by one inflated view for each of that day's entries, sorted. The constructor fills
 * hshDayEntries from every entry id to its day. The delete confirmation later uses this map to
 * find the day that holds an entry and to drop the day once it is empty. Tapping an entry opens
 * ViewEntryActivity. A long press opens an options dialog for delete, edit, copy and share. The
 * adapter's context is cast to Activity for inflation and startActivityForResult, so it must be
 * one.
 */
package com.orange.diaadia.adapter;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.util.Log;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.orange.diaadia.R;
import com.orange.diaadia.activity.NewEntryActivity;
import com.orange.diaadia.activity.ViewEntryActivity;
import com.orange.diaadia.constants.DDConstants;
import com.orange.diaadia.database.DBManager;
import com.orange.diaadia.model.DDDayEntry;
import com.orange.diaadia.model.DDEntry;
import com.orange.diaadia.model.DDPicObject;
import com.orange.diaadia.utils.DDDayUtils;
import com.orange.diaadia.utils.DDMonthUtils;
import com.orange.diaadia.utils.DDShareUtils;
import com.orange.diaadia.utils.PreferenceUtil;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;

public class DayListAdapter extends ArrayAdapter<DDDayEntry>{

	/***************************************************************************
	 * Private attributes
	 **************************************************************************/
	private SparseArray<DDDayEntry> hshDayEntries = new SparseArray<DDDayEntry>();
	
	/***************************************************************************
	 * Constructor and initialization
	 **************************************************************************/
	public DayListAdapter(Context context, int resource, ArrayList<DDDayEntry> objects) {
		super(context, resource, objects);
		// If two days hold entries with the same id, the day visited later overwrites the earlier
		// one in the map.
		for (DDDayEntry day : objects){
			for (DDEntry entry : day.getEntries()){
				hshDayEntries.put(entry.getId(), day);
			}
		}
	}

	/***************************************************************************
	 * Inherited methods
	 **************************************************************************/
	@Override
	public View getView(int position, View convertView, ViewGroup parent){
		View rowView = convertView;
		HeaderHolder holder = null;

		// Only a freshly inflated row does the view lookups and typeface setup; a recycled row
		// gets the same holder back from its tag.
		if (rowView == null) {
			LayoutInflater inflater = ((Activity)getContext()).getLayoutInflater();
			holder = new HeaderHolder();
			rowView = inflater.inflate(R.layout.item_day_list, null, true);
			rowView.setTag(holder);
			
			//Initialize components
			holder.llItem = (LinearLayout) rowView.findViewById(R.id.llItem);
			holder.txtDay = (TextView) rowView.findViewById(R.id.lblListDay);
			holder.txtDayNumber = (TextView) rowView.findViewById(R.id.lblListDayNumber);
			holder.txtMonth = (TextView) rowView.findViewById(R.id.lblMonth);
			holder.txtYear = (TextView) rowView.findViewById(R.id.lblYear);
			holder.imgDay = (ImageView) rowView.findViewById(R.id.imgDay);
			holder.imgMonth = (ImageView) rowView.findViewById(R.id.imgMonth);
			
			//Set Typeface
			Typeface face=Typeface.createFromAsset(getContext().getAssets(), getContext().getString(R.string.font_name));
			holder.txtDay.setTypeface(face);
			holder.txtDayNumber.setTypeface(face);
			holder.txtMonth.setTypeface(face);
			holder.txtYear.setTypeface(face);
		}
		else{
			holder = (HeaderHolder) rowView.getTag();
		}

		// == ITEM DATA
		DDDayEntry day = getItem(position);
		
		Calendar cal = GregorianCalendar.getInstance();
		// The day's selected date is read as milliseconds here.
		cal.setTimeInMillis(day.getDateSelected());
		//Set the day
		SimpleDateFormat sdfDay = new SimpleDateFormat("EEEE", Locale.getDefault());
		// The weekday name follows the default locale and is upper-cased, for example "monday"
		// becomes "MONDAY".
		String text = sdfDay.format(cal.getTime()).toUpperCase();
		holder.txtDay.setText(text);
		
		// The day of the month is shown without padding, so the 5th shows "5".
		holder.txtDayNumber.setText(""+cal.get(Calendar.DAY_OF_MONTH));
		
		// Calendar.MONTH is zero-based, so it indexes this array directly: March gives 2, which
		// picks R.string.march.
		int[] resources = new int[] { R.string.january,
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
												R.string.december};
		holder.txtMonth.setText(""+getContext().getString(resources[cal.get(Calendar.MONTH)]));
		holder.txtYear.setText(""+cal.get(Calendar.YEAR));
		
		holder.imgDay.setImageResource(DDDayUtils.getDayImageResource(cal));
		holder.imgMonth.setImageDrawable(DDMonthUtils.getMonthDrawable(getContext(), cal.get(Calendar.MONTH)));

		
		// A recycled row still carries the entry views of the position it last showed, so they are
		// removed before this day's entries are added.
		clearEntryViews(holder.llItem);
		
		// Order the entries
		Collections.sort(day.getEntries());
		
		// The sort above reorders the day's own list in place by DDEntry's natural ordering, so
		// the model keeps that order afterwards.
		for (final DDEntry entry : day.getEntries()){
			addEntryView(holder.llItem, entry);
		}
		
		return rowView;
	}
	
	/***************************************************************************
	 * Private methods
	 **************************************************************************/
	
	private void clearEntryViews(LinearLayout llItem){
		// Child 0 of llItem is kept and every child after it is removed. With four children, index
		// 1 is removed three times.
		while (llItem.getChildCount() > 1){
			llItem.removeViewAt(1);
		}
	}
	
	/**
	 * Inflates a new view for each entry on every bind; entry views are never recycled. The time
	 * icon and the title are hidden when their fields are switched off in preferences. Only the
	 * entry's first image is loaded as the thumbnail. A tap starts ViewEntryActivity with the
	 * entry id in the "id" extra, and a long press goes to longClick.
	 */
	private void addEntryView(LinearLayout llItem, final DDEntry entry){
		LayoutInflater inflater = ((Activity)getContext()).getLayoutInflater();
		ViewHolder holde= new ViewHolder();
		View rowView = inflater.inflate(R.layout.item_entry_list, null, true);
		rowView.setTag(holde);
		
		holde.txtTitle = (TextView) rowView.findViewById(R.id.txtTitle);
		holde.imgPic = (ImageView) rowView.findViewById(R.id.imgPic);
		holde.imgDay = (ImageView) rowView.findViewById(R.id.imgDayTime);
		
		//Determine fields active
		if(!PreferenceUtil.getFieldMomentActive(getContext())){
			holde.imgDay.setVisibility(View.GONE);
		}
		
		if(!PreferenceUtil.getFieldTextActive(getContext())){
			holde.txtTitle.setVisibility(View.GONE);
		}
		
		//Set Typeface
		Typeface face=Typeface.createFromAsset(getContext().getAssets(), getContext().getString(R.string.font_name));
		holde.txtTitle.setTypeface(face);
		
		
		holde.txtTitle.setText(entry.getTitle());
		
		//Set the image
		switch(entry.getTimeMark()){	
			case DDConstants.TIME_MORNING: holde.imgDay.setImageResource(R.drawable.ic_time_morning); break;
			case DDConstants.TIME_AFTERNOON: holde.imgDay.setImageResource(R.drawable.ic_time_afternoon); break;
			case DDConstants.TIME_NIGHT: holde.imgDay.setImageResource(R.drawable.ic_time_night); break;
		}
		
		//Load the pic
		ImageLoader.getInstance().displayImage("file://" + entry.getImages().get(0).getFile(), holde.imgPic);
		
		//Add it to the layout above
		llItem.addView(rowView);
		
		// The listeners capture this entry, so each inflated view stays bound to the entry it was
		// built for.
		rowView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent i = new Intent(getContext(), ViewEntryActivity.class);
				i.putExtra("id", entry.getId());
				getContext().startActivity(i);
			}
		});
		
		
		rowView.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				// A long press that opened the options is consumed, so lifting the finger runs no click.
				return longClick(v, entry);
			}
		});
		
		
	}
	
	/**
	 * With milis true the value is already in milliseconds. With milis false it is taken as
	 * seconds and multiplied by 1000, so 86400 becomes 86,400,000 ms. The result is formatted as
	 * dd/MM/yyyy in the default locale.
	 */
	private String getDate(long data, boolean milis){
		SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy", Locale.getDefault());
		return sdf.format(new Date(data * (milis ? 1 : 1000)));
	}
		
	/**
	 * Opens the entry options dialog, but only when editing is allowed in preferences. It returns
	 * whether the dialog was shown.
	 */
	public boolean longClick(View v, final DDEntry entry){
		
		// When editing is not allowed, nothing is shown and false leaves the long press
		// unconsumed.
		if (!PreferenceUtil.getEditingAllowed(getContext()))
			return false;
		AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
		builder.setCancelable(true);
		
		Typeface face=Typeface.createFromAsset(getContext().getAssets(), getContext().getString(R.string.font_name));

		// The dialog content is built by hand: a title row, then four option rows stacked
		// vertically.
		LinearLayout view = new LinearLayout(getContext());
		view.setOrientation(LinearLayout.VERTICAL);
		
		View viewTitle = ((Activity)getContext()).getLayoutInflater().inflate(R.layout.item_textview_ttl, null);
		((TextView) viewTitle.findViewById(R.id.txtItem)).setTypeface(face);
		((TextView) viewTitle.findViewById(R.id.txtItem)).setTextColor(getContext().getResources().getColor(R.color.text_gray));

		// The title is the description label, a space and the entry date. The entry's title is
		// added on a new line only if it is non-empty and the text field is enabled.
		String title = getContext().getString(R.string.lbl_entry_description) + " ";
		title += getDate(entry.getDateSelected(), true);
		if(entry.getTitle().length() > 0 && PreferenceUtil.getFieldTextActive(getContext())){
			title += "\n" + entry.getTitle();
		}
			
		((TextView) viewTitle.findViewById(R.id.txtItem)).setText(title);
		view.addView(viewTitle);
		
		
		// Delete is the only option drawn in red; edit, copy and share keep the layout's text
		// color.
		View viewDelete = ((Activity)getContext()).getLayoutInflater().inflate(R.layout.item_textview, null);
		((TextView) viewDelete.findViewById(R.id.txtItem)).setTypeface(face);
		((TextView) viewDelete.findViewById(R.id.txtItem)).setTextColor(getContext().getResources().getColor(R.color.text_red));
		((TextView) viewDelete.findViewById(R.id.txtItem)).setText(getContext().getString(R.string.msg_entry_delete));
		view.addView(viewDelete);
		
		View viewEdit = ((Activity)getContext()).getLayoutInflater().inflate(R.layout.item_textview, null);
		((TextView) viewEdit.findViewById(R.id.txtItem)).setTypeface(face);
		((TextView) viewEdit.findViewById(R.id.txtItem)).setText(getContext().getString(R.string.msg_entry_edit));
		view.addView(viewEdit);
		
		View viewCopy = ((Activity)getContext()).getLayoutInflater().inflate(R.layout.item_textview, null);
		((TextView) viewCopy.findViewById(R.id.txtItem)).setTypeface(face);
		((TextView) viewCopy.findViewById(R.id.txtItem)).setText(getContext().getString(R.string.msg_entry_copy));
		view.addView(viewCopy);
		

		View viewShare = ((Activity)getContext()).getLayoutInflater().inflate(R.layout.item_textview, null);
		((TextView) viewShare.findViewById(R.id.txtItem)).setTypeface(face);
		((TextView) viewShare.findViewById(R.id.txtItem)).setText(getContext().getString(R.string.msg_entry_share));
		view.addView(viewShare);
		
		builder.setView(view);
		// The dialog is created before the listeners are attached because every option closes it.
		final AlertDialog alert = builder.create();
		
		initOptionsListeners(viewDelete, viewEdit, viewCopy, viewShare, alert, entry);
		
		alert.show();
		
		return true;
	}
	
	/**
	 * Delete dismisses the dialog and edit, copy and share cancel it. Edit and copy share
	 * REQUEST_ENTRY_EDIT; only the "copy" extra tells them apart. The context must be an Activity
	 * for startActivityForResult.
	 */
	private void initOptionsListeners(View viewDelete, View viewEdit, View viewCopy, View viewShare, final AlertDialog alert, final DDEntry entry){
		// Delete first opens its own confirmation dialog, then closes this options dialog.
		viewDelete.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				showDeleteEntry(entry);
				alert.dismiss();
			}
		});
		
		viewEdit.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Edit and copy differ only in the "copy" extra; both send the entry id and "edit"
				// set to true.
				Intent i = new Intent(getContext(), NewEntryActivity.class);
				i.putExtra("edit", true);
				i.putExtra("id", entry.getId());
				((Activity)getContext()).startActivityForResult(i, DDConstants.REQUEST_ENTRY_EDIT);
				alert.cancel();
			}
		});
		
		viewCopy.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent i = new Intent(getContext(), NewEntryActivity.class);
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
				// Sharing is handed to DDShareUtils with the adapter's context.
				DDShareUtils.shareEntry(getContext(), entry);
				alert.cancel();
			}
		});
		
	}
	
	/**
	 * Asks for confirmation before deleting. On "yes" the steps run in order. The entry is deleted
	 * from the database first, so if that throws, the list and the files are left as they were.
	 * Next the entry is removed from its day, found through hshDayEntries, getPosition and
	 * getItem. A day left with no entries is removed from the adapter, and the list is refreshed.
	 * Last, the entry's image, audio and video files are deleted, ignoring whether each delete
	 * succeeds. Any exception is logged with the entry id and shown as a toast, and the database
	 * is closed in every case.
	 */
	private void showDeleteEntry(final DDEntry entry){
		AlertDialog.Builder builder = new AlertDialog.Builder(
				getContext());
		builder.setCancelable(true);
		builder.setTitle(getContext().getString(R.string.msg_alert));
		builder.setMessage(getContext().getString(R.string.msg_entry_eraser));
		builder.setPositiveButton(getContext().getString(R.string.yes),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog,	int which) {
						DBManager db = new DBManager(getContext());
						try{
							
							db.deleteEntry(entry);
							
							DDDayEntry day = getItem(getPosition(hshDayEntries.get(entry.getId())));
							// The entry is removed from the day's list by equals, then the day
							// itself is dropped when its last entry is gone.
							day.getEntries().remove(entry);
							if (day.getEntries().size() == 0)
								remove(day);
							
							notifyDataSetChanged();

							// Remove the images
							for (DDPicObject pic : entry.getImages()){
								File file = new File(pic.getFile());
								file.delete();
							}
							
							// Remove audio
							if (entry.getAudio() != null && !entry.getAudio().getPath().isEmpty()){
								File file = new File(entry.getAudio().getPath());
								file.delete();
							}
							
							// Remove video
							if (entry.getVideo() != null && !entry.getVideo().getPath().isEmpty()){
								File file = new File(entry.getVideo().getPath());
								file.delete();
							}
							
						}catch(Exception e){
							Log.e("DiaADia", "Error deleting entry id: " + entry.getId(), e);
							Toast.makeText(getContext(), R.string.msg_entry_delete_error, Toast.LENGTH_LONG).show();
						}finally{
							db.close();
						}
					}
        });
		// The "no" button has no listener, so it only closes the dialog.
		builder.setNegativeButton(getContext().getString(R.string.no), null);
		builder.show();
	}
			
	/***************************************************************************
	 * Private/Nested classes
	 **************************************************************************/

	static class ViewHolder {
		/**
		 * Views of one entry row, stored in its tag, though rows are rebuilt on each bind rather
		 * than recycled.
		 */
		public TextView txtTitle;
		public ImageView imgPic;
		public ImageView imgDay;
	}
	
	/**
	 * Views of a day row. llItem holds the header as its first child, and the entry views are
	 * appended after it.
	 */
	static class HeaderHolder{
		public TextView txtDay;
		public TextView txtDayNumber;
		public TextView txtMonth;
		public TextView txtYear;
		public ImageView imgDay;
		public ImageView imgMonth;
		public LinearLayout llItem;
	}
	
}
