/*
 * Each row hosts a nested ListView for the entry at the same index in entries. The nested list
 * uses an EntryViewAdapter built from the shared views list and that one entry. ListViewUtils
 * sizes the nested list from its children before it is added to the row's layoutDayAdapter
 * container. The outer adapter's own items are the Integer list, so the row count follows views,
 * not entries.
 */
package com.orange.diaadia.adapter;

import android.app.Activity;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.orange.diaadia.R;
import com.orange.diaadia.model.DDEntry;
import com.orange.diaadia.utils.ListViewUtils;

import java.util.ArrayList;

public class EntryDayAdapter extends ArrayAdapter<Integer> {

    /***************************************************************************
     * Private attributes
     **************************************************************************/
    private ArrayList<Integer> views;
    /**
     * Entries are matched to rows by index: row i shows entries.get(i).
     */
    private ArrayList<DDEntry> entries;
    private Activity activity;
    private EntryViewAdapter mAdapter;

    public EntryDayAdapter(Activity context, int resource, ArrayList<Integer> objects, ArrayList<DDEntry> entries) {
        super(context, resource, objects);
        this.views = objects;
        this.entries = entries;
        this.activity = context;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View rowView = convertView;
        ViewHolder holder = null;

        if (rowView == null) {
            LayoutInflater inflater = ((Activity) getContext()).getLayoutInflater();
            holder = new ViewHolder();
            rowView = inflater.inflate(R.layout.item_calendar_day_entry_list, null, true);
            rowView.setTag(holder);
        } else {
            holder = (ViewHolder) rowView.getTag();
        }
        // The container is looked up on every bind, for new and recycled rows alike.
        initComponents(holder, rowView);
        initListeners(holder);
        setTypeFace(rowView, holder);

        // A recycled row drops the nested list of its earlier position first. Positions beyond the
        // end of entries get a row without a nested list.
        holder.layout.removeAllViews();
        if (entries.size() > position) {
            DDEntry mEntry = entries.get(position);
            // A new ListView and a new adapter are built on every bind, including for recycled
            // rows.
            ListView list = new ListView(getContext());
            // mAdapter is overwritten on each bind, so it always refers to the adapter of the row
            // bound most recently.
            mAdapter = new EntryViewAdapter(activity, R.layout.item_entry_list, views, mEntry);
            list.setAdapter(mAdapter);
            ListViewUtils.setListViewHeightBasedOnChildren(list);
            holder.layout.addView(list);
        }
        return rowView;
    }

    private void initComponents(ViewHolder holder, View rowView) {
        holder.layout = (LinearLayout) rowView.findViewById(R.id.layoutDayAdapter);
    }

    private void setTypeFace(View rowView, ViewHolder holder) {
        Typeface face = Typeface.createFromAsset(getContext().getAssets(),
                getContext().getString(R.string.font_name));

    }

    private void initListeners(ViewHolder holder) {

    }

    static class ViewHolder {
        /**
         * Container in item_calendar_day_entry_list that receives the nested ListView.
         */
        public LinearLayout layout;

    }
}
