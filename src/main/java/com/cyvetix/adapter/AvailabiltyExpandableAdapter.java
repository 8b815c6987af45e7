/*
 * Feeds a RecyclerView with the morning or afternoon time slots of one entry in the shared AppData
 * time slot list. The entry index and the AM/PM flag are fixed at construction. The item count and
 * every bound row read that list live, so changes to it appear once the adapter is notified. Each
 * row shows the slot text with its checkbox ticked.
 */
package com.cyvetix.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import com.cyvetix.R;
import com.cyvetix.application.AppData;

public class AvailabiltyExpandableAdapter  extends RecyclerView.Adapter
{

    private Context mContext;
    private AppData mAppData;

    /**
     * Index into mAppData.mTimeslotDatas of the entry whose slots are shown; isAM picks its
     * amTimeSlots over its pmTimeSlots.
     */
    private int mPos;
    private boolean isAM;

    public AvailabiltyExpandableAdapter(Context context, AppData appData, int pos, boolean morning)
    {
        this.mContext = context;
        this.mAppData = appData;
        this.mPos = pos;
        this.isAM = morning;
    }

    @Override
    public int getItemCount()
    {
        // Needs an entry at mPos; the count is the size of that entry's AM or PM slot list, chosen
        // by isAM.
        if(isAM)
        {
            return mAppData.mTimeslotDatas.get(mPos).amTimeSlots.size();
        }else {
            return mAppData.mTimeslotDatas.get(mPos).pmTimeSlots.size();
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        // Inflated without a parent, so the root layout attributes of the row layout are not
        // applied to it.
        View view = LayoutInflater.from(mContext).inflate(R.layout.list_item_time_slots, null);
        SlotsHolder mTimeSlotsHolder = new SlotsHolder(view);
        return mTimeSlotsHolder;

    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position)
    {
        SlotsHolder mTimeSlotsHolder = (SlotsHolder) holder;

        // update list with new data once the time slot data has been loaded
        if (mAppData.mTimeslotDatas.size() > mPos)
        {
            if (isAM)
            {
                // Text is set only when the position falls inside the chosen slot list; otherwise
                // the row keeps the text it already had.
                if(mAppData.mTimeslotDatas.get(mPos).amTimeSlots.size() > position)mTimeSlotsHolder.mTimeSlotsTV.setText(mAppData.mTimeslotDatas.get(mPos).amTimeSlots.get(position).timeSlot);
            }
            else
            {
                if(mAppData.mTimeslotDatas.get(mPos).pmTimeSlots.size() > position)mTimeSlotsHolder.mTimeSlotsTV.setText(mAppData.mTimeslotDatas.get(mPos).pmTimeSlots.get(position).timeSlot);
            }
            // Every bound row is ticked whatever its slot, so this adapter never unticks a
            // checkbox.
            mTimeSlotsHolder.mTimeSlotsCB.setChecked(true);
        }
    }

    @Override
    public long getItemId(int position)
    {
        // The row position serves as its id.
        return position;
    }

    private class SlotsHolder extends RecyclerView.ViewHolder
    {
        public CheckBox mTimeSlotsCB;
        public TextView mTimeSlotsTV;

        public SlotsHolder(View itemView)
        {
            super(itemView);
            mTimeSlotsCB = (CheckBox) itemView.findViewById(R.id.timeSlotsCB);
            mTimeSlotsTV = (TextView) itemView.findViewById(R.id.timeSlotsAMRV);
        }
    }
}
