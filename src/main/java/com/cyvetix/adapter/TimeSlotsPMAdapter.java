/*
 * Shows the afternoon time slots of one day from pmList of the entry at datePos in the shared
 * AppData availability list. When editable, each tap flips the slot's isChecked, and checking a
 * slot clears that day's mNotFreeToday. The tap then has the RegBecomeCyveTixFragment in
 * containerFL, if it is shown there, run checkIfFree for the day, and rebinds all rows. View-only
 * adapters attach no listener and show every slot checked. AppData owns the state, so the toggles
 * stay visible to other screens that share it.
 */
package com.cyvetix.adapter;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import com.cyvetix.R;
import com.cyvetix.activity.MainActivity;
import com.cyvetix.activity.SplashActivity;
import com.cyvetix.application.AppData;
import com.cyvetix.fragment.profile.registration.RegBecomeCyveTixFragment;

public class TimeSlotsPMAdapter extends RecyclerView.Adapter {

    private Context mContext;
    private AppData mAppData;
    /**
     * Index of the day in mAvailabilityTimeSlotData; getItemCount reads it without a bounds check,
     * so it must be in range when the adapter is attached.
     */
    private int datePos;
    private boolean isViewOnly;
    private boolean mIsMainActivity;
    private LayoutInflater mInflater;

    public TimeSlotsPMAdapter(Context context, AppData mAppData, int datePos, boolean isViewOnly, boolean IsMainActivity) {
        this.mContext = context;
        this.mAppData = mAppData;
        this.datePos = datePos;
        this.isViewOnly = isViewOnly;
        this.mIsMainActivity = IsMainActivity;
        mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = mInflater.inflate(R.layout.list_item_time_slots, null);
        SlotsHolder holder = new SlotsHolder(view);
        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        View convertView = holder.itemView;
        final SlotsHolder slotsHolder = (SlotsHolder) holder;

        // isViewOnly never changes after construction, so tap listeners are attached on every bind
        // or on none.
        if (!isViewOnly) {
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // A second tap unchecks the slot but does not restore mNotFreeToday.
                    if (mAppData.mAvailabilityTimeSlotData.get(datePos).pmList.get(position).isChecked) {

                        mAppData.mAvailabilityTimeSlotData.get(datePos).pmList.get(position).isChecked = false;
                    } else {
                        mAppData.mAvailabilityTimeSlotData.get(datePos).pmList.get(position).isChecked = true;
                        mAppData.mAvailabilityTimeSlotData.get(datePos).mNotFreeToday = false;
                    }

                    Fragment fragment;
                    // The host context is cast according to mIsMainActivity; a mismatched context
                    // makes the tap throw ClassCastException.
                    if (mIsMainActivity) {
                        fragment = ((MainActivity) mContext).getSupportFragmentManager().findFragmentById(R.id.containerFL);
                    } else {
                        fragment = ((SplashActivity) mContext).getSupportFragmentManager().findFragmentById(R.id.containerFL);
                    }
                    if (fragment instanceof RegBecomeCyveTixFragment)
                        ((RegBecomeCyveTixFragment) fragment).checkIfFree(datePos, true);
                    // Rebinds all rows so each checkbox reflects the flag just changed in AppData.
                    notifyDataSetChanged();

                }
            });
        }


        if (!isViewOnly) {
            if (mAppData.mAvailabilityTimeSlotData.size() > 0 && mAppData.mAvailabilityTimeSlotData.get(datePos).pmList.size() > 0 && mAppData.mAvailabilityTimeSlotData.get(datePos).pmList.size() > position)
                slotsHolder.mTimeSlotsCB.setChecked(mAppData.mAvailabilityTimeSlotData.get(datePos).pmList.get(position).isChecked);

            // Positions come from getItemCount, which returns this pmList's size, so the read is
            // in range as long as the list isn't changed between count and bind.
            slotsHolder.mTimeSlotsTV.setText(mAppData.mAvailabilityTimeSlotData.get(datePos).pmList.get(position).timeSlotText);
        } else {
            // Gated by the size of pmList, which is also where the text comes from.
            if (mAppData.mAvailabilityTimeSlotData.get(datePos).pmList.size() > position) {
                // View-only rows are set checked without reading isChecked.
                slotsHolder.mTimeSlotsCB.setChecked(true);
                slotsHolder.mTimeSlotsTV.setText(mAppData.mAvailabilityTimeSlotData.get(datePos).pmList.get(position).timeSlotText);
            }

        }

    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getItemCount() {
        // An empty availability list or a datePos past its end makes this throw, since no bounds
        // check comes first.
        return mAppData.mAvailabilityTimeSlotData.get(datePos).pmList.size();
    }

    /**
     * Both views are found once when the holder is created, and every later bind reuses them.
     */
    private class SlotsHolder extends RecyclerView.ViewHolder {
        public CheckBox mTimeSlotsCB;
        public TextView mTimeSlotsTV;

        public SlotsHolder(View itemView) {
            super(itemView);
            mTimeSlotsCB = (CheckBox) itemView.findViewById(R.id.timeSlotsCB);
            mTimeSlotsTV = (TextView) itemView.findViewById(R.id.timeSlotsAMRV);
        }
    }

}
