/*
 * Binds a list of Datum records to list rows, each either an advert banner or a user card,
 * depending on getAdvert. getView inflates a row or reuses a recycled one, keeping its child views
 * in a CyveTixHolder stored as the view's tag, and then resets size, corners, visibility and image
 * for the row's kind. Tapping a non-advert row finds the fragment in containerFL of the
 * MainActivity context and, if it is a CyvetixResultListFragment, asks it for details by email and
 * position. Availability text comes from getAvailabilityText, and its color is picked by comparing
 * that text with the same string resources.
 */
package com.cyvetix.adapter;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.cyvetix.R;
import com.cyvetix.activity.MainActivity;
import com.cyvetix.fragment.cyvetix.listing.CyvetixResultListFragment;
import com.cyvetix.response.cyvetix.resultlist.Datum;
import com.cyvetix.utility.Logger;
import com.cyvetix.utility.RoundedImageView;
import com.cyvetix.utility.Utils;

import java.util.ArrayList;

public class CyvetixListAdapter extends BaseAdapter {
    private final String TAG = CyvetixListAdapter.class.getName();
    private LayoutInflater mInflator;
    private Context mContext;
    /**
     * Held by reference, not copied, so getCount, getItem and the tap check all read whatever the
     * list holds at the time they run.
     */
    private ArrayList<Datum> mResultScreenData;

    public CyvetixListAdapter(Context context, ArrayList<Datum> data) {
        mInflator = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mContext = context;
        this.mResultScreenData = data;
    }

    @Override
    public int getCount() {
        return mResultScreenData.size();
    }

    @Override
    public Datum getItem(int position) {
        return mResultScreenData.get(position);

    }

    @Override
    public long getItemId(int position) {
        // The id is just the position, so it follows the row's place in the list, not the record.
        return position;
    }

    @Override
    public int getViewTypeCount() {
        // One view type per item, so a row view is only recycled for the same position, and the
        // count changes whenever the list size changes; an empty list still reports one type.
        return Math.max(1, mResultScreenData.size());
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        CyveTixHolder holder;

        if (convertView == null) {
            holder = new CyveTixHolder();
            // Inflating against the parent without attaching gives the root view layout params
            // from the parent, which both branches below read and change without a null check.
            convertView = mInflator.inflate(R.layout.list_item_cyvetix_result_screen, parent, false);

            holder.profileImageIV = (RoundedImageView) convertView.findViewById(R.id.profileImageIV);

            holder.userInfoLL = (LinearLayout) convertView.findViewById(R.id.userInfoLL);
            holder.usernameTV = (TextView) convertView.findViewById(R.id.usernameTV);
            holder.distanceTV = (TextView) convertView.findViewById(R.id.distanceTV);
            holder.availablityTV = (TextView) convertView.findViewById(R.id.availablityTV);

            convertView.setTag(holder);
        } else {
            holder = (CyveTixHolder) convertView.getTag();
        }

        // The listener is set again on every bind so that it holds this call's position, not one
        // left over from the view's earlier use.
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The list may have shrunk between binding and the tap, so the position is checked
                // against the current size before it is read.
                if (mResultScreenData.size() > position) {
                    if ((!mResultScreenData.get(position).getAdvert())) {
                        // The cast expects mContext to be a MainActivity; any other Context throws
                        // ClassCastException on tap.
                        Fragment fragment = ((MainActivity) mContext).getSupportFragmentManager().findFragmentById(R.id.containerFL);
                        if (fragment instanceof CyvetixResultListFragment)
                            ((CyvetixResultListFragment) fragment).getCyveTixDetails(getItem(position).getEmail(), position);
                    }
                }
            }
        });


        // Advert rows hide the user info and make the row and image 90 dp tall with square
        // corners, then show the first mixMedia entry, so getMixMedia must hold at least one URL.
        if (mResultScreenData.size() > position && mResultScreenData.get(position).getAdvert()) {
            Logger.e(TAG, position + "");
            holder.userInfoLL.setVisibility(View.GONE);

            // Both branches set the width and the height of the row and the image, because a
            // recycled view may still carry the sizes of the other kind of row.
            ViewGroup.LayoutParams params = convertView.getLayoutParams();
            params.width = ViewGroup.LayoutParams.MATCH_PARENT;
            params.height = Utils.getInstance().dpToPx(mContext, 90);
            convertView.setLayoutParams(params);

            ViewGroup.LayoutParams params1 = holder.profileImageIV.getLayoutParams();
            params1.width = ViewGroup.LayoutParams.MATCH_PARENT;
            params1.height = Utils.getInstance().dpToPx(mContext, 90);
            holder.profileImageIV.setLayoutParams(params1);
            holder.profileImageIV.setCornerRadius(0);
            setImageInView(holder, mResultScreenData.get(position).getMixMedia().get(0),false);
            Logger.e(TAG, mResultScreenData.get(position).getMixMedia().get(0));
        } else {

            Utils.getInstance().getTimeZone();
            // Corner radius and user info visibility are restored here because a recycled view may
            // have been an advert row, where the radius was set to 0 and the info hidden.
            holder.profileImageIV.setCornerRadius(20);
            holder.userInfoLL.setVisibility(View.VISIBLE);
            ViewGroup.LayoutParams params = convertView.getLayoutParams();
            params.width = ViewGroup.LayoutParams.MATCH_PARENT;
            params.height = Utils.getInstance().dpToPx(mContext, 260);
            convertView.setLayoutParams(params);

            ViewGroup.LayoutParams imgparams = holder.profileImageIV.getLayoutParams();
            imgparams.width = ViewGroup.LayoutParams.MATCH_PARENT;
            imgparams.height = Utils.getInstance().dpToPx(mContext, 260);
            holder.profileImageIV.setLayoutParams(imgparams);

            holder.distanceTV.setText(mResultScreenData.get(position).getDistance());
            // The free code picks the label; for example 1 gives free_today, which the chain below
            // colors green.
            int type = mResultScreenData.get(position).getFree();
            String ava = getAvailabilityText(type);
            // If no branch matches, the text color is left as it was, which on a recycled row is
            // the color from its last binding.
            if (ava.equals(mContext.getString(R.string.check_it_out))) {
                holder.availablityTV.setTextColor(ContextCompat.getColor(mContext, R.color.red));
            } else if (ava.equals(mContext.getString(R.string.free_today))) {
                holder.availablityTV.setTextColor(ContextCompat.getColor(mContext, R.color.green));
            } else if (ava.equals(mContext.getString(R.string.proposal_sent))) {
                holder.availablityTV.setTextColor(ContextCompat.getColor(mContext, R.color.blue));
            } else if (ava.equals(mContext.getString(R.string.connected))) {
                holder.availablityTV.setTextColor(ContextCompat.getColor(mContext, R.color.green));
            } else if (ava.equals(mContext.getString(R.string.date_confirmed))) {
                holder.availablityTV.setTextColor(ContextCompat.getColor(mContext, R.color.red));
            } else if (ava.equals(mContext.getString(R.string.date_proposed))) {
                holder.availablityTV.setTextColor(ContextCompat.getColor(mContext, R.color.red));
            } else if (ava.equals(mContext.getString(R.string.reschedule))) {
                holder.availablityTV.setTextColor(ContextCompat.getColor(mContext, R.color.red));
            }
            holder.availablityTV.setText(ava);
            holder.usernameTV.setText(mResultScreenData.get(position).getUserName());

            // Users with no images show the placeholder.
            if (mResultScreenData.get(position).getMedia().getImages().size() > 0) {
                setImageInView(holder, mResultScreenData.get(position).getMedia().getImages().get(0),true);
            } else {
                // Clearing first cancels any Glide load still pending on this recycled view, so it
                // cannot later replace the placeholder.
                Glide.clear(holder.profileImageIV);
                holder.profileImageIV.setImageResource(R.drawable.ic_cyvetix_placeholder);
            }
        }
        return convertView;
    }

    /**
     * Maps codes 0 to 6 to status strings; any other code returns the initial value of typestr
     * unchanged.
     */
    private String getAvailabilityText(Integer free) {
        String typestr = "";
        switch (free) {
            case 0:
                typestr = mContext.getString(R.string.check_it_out);
                break;
            case 1:
                typestr = mContext.getString(R.string.free_today);
                break;
            case 2:
                typestr = mContext.getString(R.string.proposal_sent);
                break;
            case 3:
                typestr = mContext.getString(R.string.connected);
                break;
            case 4:
                typestr = mContext.getString(R.string.date_confirmed);
                break;
            case 5:
                typestr = mContext.getString(R.string.date_proposed);
                break;
            case 6:
                typestr = mContext.getString(R.string.reschedule);
                break;
            default:

                break;

        }

        return typestr;
    }

    // Adverts are shown without a placeholder image
    private void setImageInView(CyveTixHolder holder, String url,boolean isPlaceHolder) {
        int id=0;
        if(isPlaceHolder){
            id=R.drawable.ic_cyvetix_placeholder;
        }
        // centerCrop fills the bounds that getView has just set on the image, so the image is
        // cropped, not stretched, to 90 or 260 dp.
        Glide.with(mContext).load(url).asBitmap().centerCrop().placeholder(id).into(holder.profileImageIV);
    }
}
