package com.orange.diaadia.adapter;

import android.app.Activity;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.orange.diaadia.R;
import com.orange.diaadia.model.DDPicObject;

import java.util.ArrayList;
import java.util.List;

import org.askerov.dynamicgrid.BaseDynamicGridAdapter;

public class DynamicPictureAdapter extends BaseDynamicGridAdapter {

	private Activity activity;
	private Integer type;

	public DynamicPictureAdapter(Activity context, int resource, ArrayList<DDPicObject> objects, Integer type) {
		super(context, objects, 2);
		this.activity = context;
		this.type = type;
	}

	public void notifyDataSetInvalidated() {

		super.notifyDataSetInvalidated();
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {

		View rowView = convertView;
		ViewHolder holder = null;

		if (rowView == null) {
			// The base adapter's context is cast to Activity to get its inflater, so the grid must
			// be built with an Activity.
			LayoutInflater inflater = ((Activity) getContext()).getLayoutInflater();
			holder = new ViewHolder();
			rowView = inflater.inflate(R.layout.item_picture, null, true);
			initComponents(holder, rowView);
			rowView.setTag(holder);
		} else {
			holder = (ViewHolder) rowView.getTag();
		}


		// If the layout has no imgPicture, the cell is returned without any picture.
		if (holder.imgPicture != null) {
			// The view id is set to the position on every bind, because a recycled cell may have
			// carried an earlier position.
			holder.imgPicture.setId(position);

			// == ITEM DATA
			final DDPicObject pic = (DDPicObject) getItem(position);

			// The placeholder is set first so that a recycled cell does not show its previous
			// picture while the new file loads.
			holder.imgPicture.setImageResource(R.drawable.ic_pic_placeholder);
			ImageLoader.getInstance().displayImage("file://" + pic.getFile(), holder.imgPicture);

		}

		return rowView;
	}

	private void initComponents(ViewHolder holder, View rowView) {

		holder.imgPicture = (ImageView) rowView.findViewById(R.id.imgPicture);

	}

	private void setTypeFace(View rowView, ViewHolder holder) {
		Typeface face = Typeface.createFromAsset(getContext().getAssets(), getContext().getString(R.string.font_name));

	}

	@Override
	public List getItems() {

		return super.getItems();
	}

	static class ViewHolder {
		public ImageView imgPicture;

	}

	public interface SelectedPictureListener {
		public void onPictureLongClick();

	}

}
