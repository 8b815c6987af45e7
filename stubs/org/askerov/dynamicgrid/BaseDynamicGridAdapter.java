/*
 * Stand-in for org.askerov.dynamicgrid.BaseDynamicGridAdapter (DynamicGrid library, not served): a
 * BaseAdapter over a list of items that DynamicGridView can reorder. Subclasses may keep their own
 * list instead, by overriding getCount, getItem and reorder.
 */
package org.askerov.dynamicgrid;

import android.content.Context;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.List;

public abstract class BaseDynamicGridAdapter extends BaseAdapter {

    private final int mColumnCount;
    private final List<Object> mItems = new ArrayList<>();

    protected BaseDynamicGridAdapter(Context context, int columnCount) {
        mColumnCount = columnCount;
    }

    public int getColumnCount() {
        return mColumnCount;
    }

    public List<Object> getItems() {
        return mItems;
    }

    @Override
    public int getCount() {
        return mItems.size();
    }

    @Override
    public Object getItem(int position) {
        return mItems.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Moves the item at originalPosition to newPosition; the items between shift by one.
     */
    public void reorder(int originalPosition, int newPosition) {
        if (originalPosition != newPosition) {
            mItems.add(newPosition, mItems.remove(originalPosition));
            notifyDataSetChanged();
        }
    }
}
