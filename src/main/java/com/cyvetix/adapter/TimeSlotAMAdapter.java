/*
 * Shows the morning time slots of one day, read from amList of the entry at datePos in the shared
 * AppData availability list. In editable mode a tap toggles the slot's isChecked; checking also
 * clears that day's mNotFreeToday. The tap then calls checkIfFree on the RegBecomeCyveTixFragment
 * in containerFL, if that is the fragment shown there, and rebinds all rows. In view-only mode
 * rows get no listener and are all shown checked. The state lives in AppData, not in the adapter,
 * so other holders of that object see each toggle.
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

public class TimeSlotAMAdapter extends RecyclerView.Adapter {

    private Context mContext;
    private AppData mAppData;
    /**
     * Index into mAvailabilityTimeSlotData; it must be valid before the first getItemCount, which
     * reads it without a bounds check.
     */
    private int datePos;
    private boolean isViewOnly;
    private boolean mIsMainActivity;
    private LayoutInflater mInflater;

    public TimeSlotAMAdapter(Context context, AppData mAppData, int datePos, boolean isViewOnly,boolean IsMainActivity) {
        this.mContext = context;
        this.mAppData = mAppData;
        this.datePos = datePos;
        this.isViewOnly = isViewOnly;
        this.mIsMainActivity=IsMainActivity;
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

        // isViewOnly is fixed at construction, so the holders of one adapter either all get a tap
        // listener or none do.
        if (!isViewOnly) {
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // Unchecking only clears isChecked and leaves mNotFreeToday as it is.
                    if (mAppData.mAvailabilityTimeSlotData.get(datePos).amList.get(position).isChecked) {

                        mAppData.mAvailabilityTimeSlotData.get(datePos).amList.get(position).isChecked = false;
                    } else {
                        mAppData.mAvailabilityTimeSlotData.get(datePos).amList.get(position).isChecked = true;
                        mAppData.mAvailabilityTimeSlotData.get(datePos).mNotFreeToday = false;
                    }
                    Fragment fragment;
                    // The cast must match the host: a true mIsMainActivity requires a MainActivity
                    // context, false a SplashActivity, or the tap throws ClassCastException.
                    if (mIsMainActivity) {
                         fragment = ((MainActivity) mContext).getSupportFragmentManager().findFragmentById(R.id.containerFL);

                    } else {
                         fragment = ((SplashActivity) mContext).getSupportFragmentManager().findFragmentById(R.id.containerFL);

                    }
                    if (fragment instanceof RegBecomeCyveTixFragment)
                        ((RegBecomeCyveTixFragment) fragment).checkIfFree(datePos, true);
                    // Rebinding every row makes each checkbox show the updated isChecked in the
                    // shared data.
                    notifyDataSetChanged();

                }
            });
        }


        if (!isViewOnly) {
            if (mAppData.mAvailabilityTimeSlotData.size() > 0 && mAppData.mAvailabilityTimeSlotData.get(datePos).amList.size() > 0 && mAppData.mAvailabilityTimeSlotData.get(datePos).amList.size() > position)

                slotsHolder.mTimeSlotsCB.setChecked(mAppData.mAvailabilityTimeSlotData.get(datePos).amList.get(position).isChecked);

            // getItemCount returns this same amList size, so the positions bound here fall within
            // it while the list is unchanged.
            slotsHolder.mTimeSlotsTV.setText(mAppData.mAvailabilityTimeSlotData.get(datePos).amList.get(position).timeSlotText);

        } else {
            // Gated by the size of amList, which is also where the text comes from.
            if (mAppData.mAvailabilityTimeSlotData.get(datePos).amList.size() > position) {
                // In view-only mode the checkbox is set checked without reading isChecked.
                slotsHolder.mTimeSlotsCB.setChecked(true);
                slotsHolder.mTimeSlotsTV.setText(mAppData.mAvailabilityTimeSlotData.get(datePos).amList.get(position).timeSlotText);
            }
        }

    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getItemCount() {
        // Reads amList at datePos directly, so an empty availability list or an out-of-range
        // datePos throws here.
        return mAppData.mAvailabilityTimeSlotData.get(datePos).amList.size();
    }

    /**
     * Looks up the checkbox and label once per holder so binds don't search the view tree again.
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
