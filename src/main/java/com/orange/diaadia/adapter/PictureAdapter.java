/*
 * Shows a list of picture records as image tiles, filling each tile from the record's file path
 * through the shared ImageLoader after a placeholder is set. getView reuses rows through a holder,
 * sets the tile's view id to its position and reattaches the click handlers, which later read that
 * id back to find the record. A tap opens PictureActivity for a result when the adapter is
 * editable, or GalleryActivity at that index otherwise, with the entry type choosing the request
 * code. A long press notifies every registered SelectedPictureListener.
 */
package com.orange.diaadia.adapter;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Typeface;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;

import com.crashlytics.android.Crashlytics;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.orange.diaadia.R;
import com.orange.diaadia.activity.GalleryActivity;
import com.orange.diaadia.activity.PictureActivity;
import com.orange.diaadia.constants.DDConstants;
import com.orange.diaadia.model.DDPicObject;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * PictureAdapter methods and components
 * <p>
 * This class implements the main methods and components of {@link PictureAdapter}
 * </p>
 */
public class PictureAdapter extends ArrayAdapter<DDPicObject> {

    /**
     * Each adapter keeps its own listeners, so they go with the screen that made the adapter.
     */
    private List<SelectedPictureListener> editPicture = new ArrayList<PictureAdapter.SelectedPictureListener>();
    /**
     * The same list handed to the superclass, so an index read from a tile's id points at the
     * record that tile shows.
     */
    private ArrayList<DDPicObject> images;
    private Activity activity;
    /**
     * Entry type code from DDConstants; only ENTRY_PHOTO, ENTRY_PLACES and ENTRY_PEOPLE lead
     * anywhere on tap, and any other value makes a tap do nothing.
     */
    private Integer type;
    /**
     * Caches the tile's ImageView in the row's tag so a recycled row skips the findViewById
     * lookup.
     */
    static class ViewHolder {
        public ImageView imgPicture;
    }

    /**
     * Sent to GalleryActivity as the "id" extra; editable mode does not read it and sends each
     * picture's own id instead.
     */
    private Integer entryId;
    /**
     * Chooses the tap target: true opens PictureActivity for a result, false opens
     * GalleryActivity.
     */
    private boolean isEditable = false;

    /**
     * getView inflates item_picture itself, so textViewResourceId reaches only the superclass.
     */
    public PictureAdapter(Activity context, int textViewResourceId, Integer idEntry, ArrayList<DDPicObject> imageFiles, Integer entryType, boolean editable) {
        super(context, textViewResourceId, imageFiles);
        entryId = idEntry;
        images = imageFiles;
        activity = context;
        type = entryType;
        isEditable = editable;

    }

    @Override
    public void notifyDataSetInvalidated() {
        super.notifyDataSetInvalidated();
    }


    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View rowView = convertView;
        ViewHolder holder;
        if (rowView == null) {
            LayoutInflater inflater = ((Activity )getContext()).getLayoutInflater();
            holder = new ViewHolder();
            // With a null parent the attach flag has no effect and the layout's root parameters
            // are not resolved against the grid.
            rowView = inflater.inflate(R.layout.item_picture, null, true);
            initComponents(holder, rowView);
            rowView.setTag(holder);
        } else {
            holder = (ViewHolder) rowView.getTag();
        }

        if (holder.imgPicture != null) {
            // The position doubles as the view id that the click handler uses as a list index; a
            // tile recycled from position 0 to 12 gets id 12 here, so a tap then reads record 12.
            holder.imgPicture.setId(position);


            // Setting the listeners again replaces those from the previous binding; they read the
            // id at click time, so they stay correct after recycling.
            initListeners(holder);


            try {
                // The placeholder goes in first so a recycled tile does not keep its old picture
                // while the loader fetches the new one.
                holder.imgPicture.setImageResource(R.drawable.ic_pic_placeholder);
                ImageLoader.getInstance().displayImage("file://" + images.get(position).getFile(),
                        holder.imgPicture);
            } catch (Exception ex) {
                // Any failure here is logged and reported, and the tile keeps the placeholder
                // instead of crashing the list.
                Log.e(DDConstants.TAG, "Error load image with universal image loader: "+ex.getMessage());
                Crashlytics.logException(ex);
            }
        }



        return rowView;
    }

    private void initComponents(final ViewHolder holder, final View rowView) {
        holder.imgPicture = (ImageView) rowView.findViewById(R.id.imgPicture);
    }

    private void setTypeFace(final View rowView, final ViewHolder holder) {
        final Typeface typeFace = Typeface.createFromAsset(getContext().getAssets(), getContext().getString(R.string.font_name));
    }

    private void initListeners(final ViewHolder holder) {

        if (holder.imgPicture != null) {

            holder.imgPicture.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {

                    if (isEditable) // editable from picture activity
                    {
                        Intent i = new Intent(getContext(), PictureActivity.class);
                        i.putExtra("type",type);
                        // The tile's id is its list position from getView, used here to pick the
                        // record whose id, file and name are passed on.
                        i.putExtra("id", images.get(holder.imgPicture.getId()).getId());
                        i.putExtra("file",images.get(holder.imgPicture.getId()).getFile());
                        i.putExtra("name",images.get(holder.imgPicture.getId()).getName());
                        // The request code follows the entry type so the host activity's result
                        // handler can tell which kind of picture was edited; other types build the
                        // intent but never start it.
                        switch (type) {
                            case DDConstants.ENTRY_PHOTO:
                                activity.startActivityForResult(i, DDConstants.REQUEST_IMAGE);
                                break;
                            case DDConstants.ENTRY_PLACES:
                                activity.startActivityForResult(i, DDConstants.REQUEST_ENTRY_PLACE);
                                break;
                            case DDConstants.ENTRY_PEOPLE:
                                activity.startActivityForResult(i, DDConstants.REQUEST_ENTRY_PERSON);
                                break;
                        }

                    } else { // launch gallery activity
                        // All three cases send the same extras: the tapped position as the start
                        // index, plus the entry id and type.
                        switch (type) {
                            case DDConstants.ENTRY_PHOTO: {
                                Intent i = new Intent(getContext().getApplicationContext(),
                                        GalleryActivity.class);
                                i.putExtra("index", holder.imgPicture.getId());
                                i.putExtra("id", entryId);
                                i.putExtra("type",type);
                                getContext().startActivity(i);
                                break;
                            }
                            case DDConstants.ENTRY_PLACES: {
                                Intent i = new Intent(getContext().getApplicationContext(),
                                        GalleryActivity.class);
                                i.putExtra("index", holder.imgPicture.getId());
                                i.putExtra("id", entryId);
                                i.putExtra("type",type);
                                getContext().startActivity(i);
                                break;
                            }
                            case DDConstants.ENTRY_PEOPLE: {
                                Intent i = new Intent(getContext().getApplicationContext(),
                                        GalleryActivity.class);
                                i.putExtra("index", holder.imgPicture.getId());
                                i.putExtra("id", entryId);
                                i.putExtra("type",type);
                                getContext().startActivity(i);
                                break;
                            }
                        }
                    }


                }
            });

            holder.imgPicture.setOnLongClickListener(new View.OnLongClickListener() {
                public boolean onLongClick(View v) {
                    // Listeners are told before the long press is passed on to the grid.
                    fireSelectedPicture();
                    // Returning false passes the long press on to the grid's item long-click
                    // listener, whose answer decides whether a click follows.
                    return false;
                }

            });

        }
    }

    /**
     * Callback for a long press on any tile; it carries no position, so listeners do not learn
     * which picture was pressed.
     */
    public interface SelectedPictureListener {
        void onPictureLongClick();
    }

    /**
     * There is no duplicate check: adding the same listener twice makes it fire twice per long
     * press, and the shown code never removes one.
     */
    public void addSelectedPictureListener(SelectedPictureListener selectedPictureListener) {
        editPicture.add(selectedPictureListener);
    }

    // every registered listener is notified
    private void fireSelectedPicture() {
        // Notifies listeners in the order they were added.
        Iterator<SelectedPictureListener> i = editPicture.iterator();
        while (i.hasNext()) {
            SelectedPictureListener service = i.next();
            service.onPictureLongClick();
        }
    }






}
