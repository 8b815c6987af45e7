package com.cyvetix.adapter;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cyvetix.R;
import com.cyvetix.utility.Utils;

import java.util.List;

/**
 * this class is used to set details of the navigation menu to the drawer items of navigation menu
 */
public class DrawerAdapter extends BaseAdapter {

    private Context mContext;
    private List<String> mDrawerItems;
    private LayoutInflater mInflater;
    /**
     * Index of the highlighted row; only one row can be highlighted.
     */
    private int mSelectedPos;
    /**
     * mChatPosition and mDatePosition are row indices that show the notification icon; a value of
     * 0 means none, so row 0 can never show that icon.
     */
    private int mChatPosition;
    private int mDatePosition;

    /**
     * Instantiates a new Drawer adapter.
     *
     * @param context      the context
     * @param drawerItems  the drawer items
     * @param selectedPos  the selected pos
     * @param chatPost     the chat post
     * @param mDatePostion the datePosition
     */
    public DrawerAdapter(Context context, List<String> drawerItems, int selectedPos, final int chatPost, final int mDatePostion) {
        this.mContext = context;
        this.mDrawerItems = drawerItems;
        mChatPosition = chatPost;
        mDatePosition = mDatePostion;
        mSelectedPos = selectedPos;
        mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    /**
     * Returns the total number of items in the data set held by the adapter.
     *
     * @return The total number of items in this adapter.
     */
    @Override
    public int getCount() {
        return mDrawerItems.size();
    }

    /**
     * Get the data item associated with the specified position in the data set.
     *
     * @param position Position of the item whose data we want within the adapter's
     *                 data set.
     * @return The data at the specified position.
     */
    @Override
    public Object getItem(final int position) {
        return mDrawerItems.get(position);
    }

    /**
     * Get the row id associated with the specified position in the list.
     *
     * @param position The position of the item within the adapter's data set whose row id we want.
     * @return The id of the item at the specified position.
     */
    @Override
    public long getItemId(final int position) {
        return position;
    }

    /**
     * Get a View that displays the data at the specified position in the data set. You can either
     * create a View manually or inflate it from an XML layout file. When the View is inflated, the
     * parent View (GridView, ListView...) will apply layout parameters defined in
     * the layout drawable
     * resource.
     *
     * @param position    The position of the item within the adapter's data set of the item whose view
     *                    we want.
     * @param convertView The old view to reuse, if possible. Note: You should check that this view
     *                    is non-null and of an appropriate type before using. If it is not possible to convert
     *                    this view to display the correct data, this method can create a new view.
     * @param parent      The parent that this view will eventually be attached to
     * @return A View corresponding to the data at the specified position.
     */
    @Override
    public View getView(final int position, final View convertView, final ViewGroup parent) {
        // A recycled row comes back with its Holder in the view tag, which saves looking up the
        // child views again.
        final Holder mHolder;
        View newConvertView = convertView;

        //To inflate the new view
        if (convertView == null) {
            newConvertView = mInflater.inflate(R.layout.list_item_navigation_drawer, null);
            mHolder = new Holder();
            mHolder.mDrawerIconIV = (ImageView) newConvertView.findViewById(R.id.drawerIconIV);
            mHolder.imageViewNotification = (ImageView) newConvertView.findViewById(R.id.imageViewNotification);
            mHolder.mItemTV = (TextView) newConvertView.findViewById(R.id.drawerItemTV);
            mHolder.mDrawerItemRL = (RelativeLayout) newConvertView.findViewById(R.id.drawerItemRL);
            newConvertView.setTag(mHolder);
        } else {
            mHolder = (Holder) newConvertView.getTag();
        }
        // Every property is reset to the unselected look before the selected look is applied, so a
        // recycled row does not keep the highlight of the row it last showed.
        mHolder.mItemTV.setTypeface(Utils.getInstance().getTypeFaceRegular(mContext));
        mHolder.mItemTV.setText(mDrawerItems.get(position));
        mHolder.mDrawerIconIV.setVisibility(View.INVISIBLE);
        mHolder.mDrawerItemRL.setBackgroundResource(R.drawable.list_unselected);
        mHolder.mItemTV.setTextColor(ContextCompat.getColor(mContext, android.R.color.white));

        //Set the properties of the selected item
        if (position == mSelectedPos) {
            mHolder.mDrawerIconIV.setVisibility(View.VISIBLE);
            mHolder.mDrawerItemRL.setBackgroundResource(R.drawable.list_selected);
            mHolder.mItemTV.setTextColor(ContextCompat.getColor(mContext, R.color.red));
        }

        // && binds tighter than ||, so this reads as (chat row and not 0) or (date row and not 0).
        if (mChatPosition == position && mChatPosition != 0 || mDatePosition == position && mDatePosition != 0) {
            mHolder.imageViewNotification.setVisibility(View.VISIBLE);
        } else {
            mHolder.imageViewNotification.setVisibility(View.INVISIBLE);
        }
        return newConvertView;
    }

    /**
     * This class is used by DrawerAdapter to hold the references of all the items of navigation menu
     */
    private class Holder {
        public TextView mItemTV;
        public ImageView mDrawerIconIV;
        public ImageView imageViewNotification;
        public RelativeLayout mDrawerItemRL;
    }
}
