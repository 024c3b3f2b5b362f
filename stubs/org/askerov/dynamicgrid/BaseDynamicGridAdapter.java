/*
 * Stand-in for the DynamicGrid library's adapter, written for this app. It has only the members
 * the app and DynamicGridView call.
 */
package org.askerov.dynamicgrid;

import android.content.Context;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Adapter for a DynamicGridView. It keeps its own copy of the items, which the grid reorders as
 * the user drags, and gives each item a stable id so the grid can follow it.
 */
public abstract class BaseDynamicGridAdapter extends BaseAdapter {

    private final Context context;

    private final ArrayList<Object> items = new ArrayList<>();

    private final HashMap<Object, Long> ids = new HashMap<>();

    /**
     * The column count is accepted for the callers; the grid's layout sets the columns.
     */
    public BaseDynamicGridAdapter(Context context, List<?> items, int columnCount) {
        this.context = context;
        for (Object item : items) {
            this.items.add(item);
            ids.put(item, (long) ids.size());
        }
    }

    public Context getContext() {
        return context;
    }

    /**
     * Returns the adapter's own list, in its current order (an ArrayList).
     */
    public List<Object> getItems() {
        return items;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return ids.get(items.get(position));
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    /**
     * Moves the item at from to position to, shifting the items between, and refreshes the grid.
     * Example: [a, b, c] with reorderItems(0, 2) becomes [b, c, a].
     */
    public void reorderItems(int from, int to) {
        items.add(to, items.remove(from));
        notifyDataSetChanged();
    }
}
