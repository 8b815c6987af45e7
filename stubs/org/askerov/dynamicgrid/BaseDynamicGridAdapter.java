/*
 * Stand-in for org.askerov.dynamicgrid.BaseDynamicGridAdapter (DynamicGrid library, not served): a
 * BaseAdapter whose items DynamicGridView can reorder; the subclass keeps the items and moves them
 * in reorder.
 */
package org.askerov.dynamicgrid;

import android.content.Context;
import android.widget.BaseAdapter;

public abstract class BaseDynamicGridAdapter extends BaseAdapter {

    protected BaseDynamicGridAdapter(Context context, int columnCount) {
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Moves the item at originalPosition to newPosition.
     */
    public abstract void reorder(int originalPosition, int newPosition);
}
