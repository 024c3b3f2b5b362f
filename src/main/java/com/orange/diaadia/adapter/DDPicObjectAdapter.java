/*
 * Lists pictures with a name, a thumbnail and a checkbox, and keeps each picture's checked state
 * in a SparseArray keyed by picture id, so the state survives row recycling. The state starts from
 * the selected ids given at construction. Any picture with no stored state becomes checked when it
 * is first drawn. Checkbox changes update the array and notify an optional listener, and
 * getSelected returns the checked ids. In edit mode, tapping a picture opens PictureActivity for a
 * result, with a request code chosen by the list type.
 */
package com.orange.diaadia.adapter;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Typeface;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.orange.diaadia.R;
import com.orange.diaadia.activity.PictureActivity;
import com.orange.diaadia.constants.DDConstants;
import com.orange.diaadia.listeners.CheckedChangedListener;
import com.orange.diaadia.model.DDPicObject;

import java.util.ArrayList;

public class DDPicObjectAdapter extends ArrayAdapter<DDPicObject> {
	
	/**
	 * Keyed by picture id rather than by row position, so a recycled row cannot carry another
	 * picture's state.
	 */
	SparseArray<Boolean> hshSelected = new SparseArray<Boolean>();
	/**
	 * Used to start PictureActivity for a result, so the result comes back to this activity.
	 */
	private Activity activity;
	private int type;
	private boolean isEdit;
	private CheckedChangedListener mListener;
	
	public DDPicObjectAdapter(Activity context, int resource, ArrayList<DDPicObject> objects, 
			ArrayList<Integer> selecteds, int type, boolean isEdition) {
		super(context, resource, objects);
		for(DDPicObject pic : objects) {
			hshSelected.put(pic.getId(), selecteds.contains(pic.getId()));
		}
		this.activity = context;
		this.type = type;
		this.isEdit = isEdition;
	}
	
	
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
	
		View rowView = convertView;
		ViewHolder holder;

		// Views are looked up only when a row is inflated, then cached in its ViewHolder tag.
		if (rowView == null) {
			LayoutInflater inflater= ((Activity)getContext()).getLayoutInflater();
			holder = new ViewHolder();

			rowView = inflater.inflate(R.layout.list_item, null, true);

			rowView.setTag(holder);

			rowView.setClickable(true);
			rowView.setFocusable(true);

			holder.ckPic = (CheckBox) rowView.findViewById(R.id.ckPic);
			holder.txtPic = (TextView) rowView.findViewById(R.id.txtPic);
			holder.imgPic = (ImageView) rowView.findViewById(R.id.imgPic);
			holder.viewPic = rowView.findViewById(R.id.viewPic);
		} else {
			holder = (ViewHolder) rowView.getTag();
		}
		setTypeFace(rowView, holder); 
		final DDPicObject pic = getItem(position);
		
		holder.txtPic.setText(pic.getName());
	
		ImageLoader.getInstance().displayImage("file://"+pic.getFile(), holder.imgPic);
		
	
		if(hshSelected.get(pic.getId()) == null) {
			// Ids that were not in the adapter at construction default to checked the first time
			// they are drawn.
			hshSelected.put(pic.getId(), true);
		}
		
		// drop the recycled row's listener so it doesn't store this state under the previous picture
		holder.ckPic.setOnCheckedChangeListener(null);
		holder.ckPic.setChecked(hshSelected.get(pic.getId()));
		
		// The new listener captures this row's picture, so the change is stored under the picture
		// shown now.
		holder.ckPic.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

		    @Override
		    public void onCheckedChanged(CompoundButton buttonView,
		            boolean isChecked) {
		    	hshSelected.put(pic.getId(), isChecked);
		    	if(mListener != null) {
		    		mListener.onCheckedChanged();
		    	}
		        
		    }

		});
		
		if (isEdit) {
			// Only in edit mode. ENTRY_PLACES opens the picture with REQUEST_ENTRY_PLACE and
			// ENTRY_PEOPLE with REQUEST_ENTRY_PERSON; other types start nothing.
			holder.viewPic.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					Intent i = new Intent(getContext(), PictureActivity.class);
					i.putExtra("type", type);
					i.putExtra("id", pic.getId());
					i.putExtra("file", pic.getFile());
					i.putExtra("name", pic.getName());
					
					switch (type) {
					case DDConstants.ENTRY_PLACES:
						activity.startActivityForResult(i, DDConstants.REQUEST_ENTRY_PLACE);
						break;
					case DDConstants.ENTRY_PEOPLE:
						activity.startActivityForResult(i, DDConstants.REQUEST_ENTRY_PERSON);
						break;

					default:
						break;
					}
					
				}
			});	
		}
		
		
		
		return rowView;
	}



	private void setTypeFace(View rowView, ViewHolder holder) {
		Typeface face = Typeface.createFromAsset(getContext().getAssets(), 
				getContext().getString(R.string.font_name));
		holder.txtPic.setTypeface(face);
	}
	
	/**
	 * Returns the ids whose stored state is true, in SparseArray key order, which is ascending id.
	 */
	public ArrayList<Integer> getSelected() {
		ArrayList<Integer> selected = new ArrayList<Integer>();
		
		for(int i = 0; i < hshSelected.size(); i++) {
			Integer key = hshSelected.keyAt(i);
			Boolean sel = hshSelected.get(key);
			
			if(sel) selected.add(key);
		}
		
		return selected;
	}
	
	
	public void setCheckedChangedListener (CheckedChangedListener listener) {
		this.mListener = listener;
	}
	
	/**
	 * Caches one row's child views so getView avoids repeated findViewById calls on recycled rows.
	 */
	static class ViewHolder {
		public CheckBox ckPic;
		public TextView txtPic;
		public ImageView imgPic;
		public View viewPic;
	}

}
