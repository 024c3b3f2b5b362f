package com.orange.diaadia.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.orange.diaadia.R;

import java.util.ArrayList;

public class ImageFilterAdapter extends ArrayAdapter<String> {

	private Activity activity;

	public ImageFilterAdapter(Activity activity, int resource, ArrayList<String> objects) {

		super(activity, resource, objects);
		this.activity = activity;

	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		View rowView = convertView;
		ViewHolder holder = null;

		if (rowView == null) {
			LayoutInflater inflater = ((Activity) getContext()).getLayoutInflater();
			holder = new ViewHolder();
			rowView = inflater.inflate(R.layout.item_filter, null, true);
			rowView.setTag(holder);
		} else {
			holder = (ViewHolder) rowView.getTag();
		}

		// Every bound row, recycled or new, is made clickable and focusable again.
		rowView.setClickable(true);
		rowView.setFocusable(true);

		// The ImageView is looked up again on each bind instead of being cached once when the row
		// is inflated.
		holder.imgPic = (ImageView) rowView.findViewById(R.id.imgPicture);

		//Load the pic
		holder.imgPic.setImageResource(R.drawable.ic_pic_placeholder);
		ImageLoader.getInstance().displayImage("file://" + getItem(position), holder.imgPic);

		return rowView;
	}

	static class ViewHolder {
		public ImageView imgPic;
	}
}
