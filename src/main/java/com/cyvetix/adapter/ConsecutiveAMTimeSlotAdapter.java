/*
 * Shows the AM time slots of the entry at mPos in mAppData.mTimeslotDatas as checkbox rows and
 * keeps the user's choice a single run of adjacent slots. Binding copies each shared slot's
 * timeSlot and isChecked into its row. onClick changes isChecked on the shared slot object only
 * when the run stays unbroken, then updates kbCalendar.isItemClickable and redraws. Two slots are
 * adjacent when their pos values differ by one. The first PM slot of the same entry counts as the
 * neighbour after the last AM slot, so this adapter and the PM one edit one shared selection.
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
import com.cyvetix.utility.KBCalendar;
import com.cyvetix.utility.Logger;

public class ConsecutiveAMTimeSlotAdapter extends RecyclerView.Adapter implements View.OnClickListener {

    private Context mContext;
    private AppData mAppData;
    /**
     * Index into mAppData.mTimeslotDatas of the entry whose amTimeSlots and pmTimeSlots every
     * method reads and writes; it is fixed at construction.
     */
    private int mPos;
    private KBCalendar kbCalendar;
    /**
     * When false, onClick does nothing, so rows show their checked state but cannot change it.
     */
    private boolean isClickEnable;

    public ConsecutiveAMTimeSlotAdapter(Context context, AppData appData, int selectedPos, KBCalendar kbCalendar,boolean ifClickAble) {
        this.mContext = context;
        this.mAppData = appData;
        this.mPos = selectedPos;
        this.kbCalendar = kbCalendar;
        isClickEnable = ifClickAble;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        View convertView = LayoutInflater.from(mContext).inflate(R.layout.list_item_time_slots, null);
        SlotsHolder slotsHolder = new SlotsHolder(convertView);
        return slotsHolder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        View convertView = holder.itemView;
        SlotsHolder slotsHolder = (SlotsHolder) holder;
        // The adapter is the one click listener for all rows, so the row index is stored under the
        // dgv_wobble_tag key and read back in onClick to find the tapped slot.
        convertView.setTag(R.id.dgv_wobble_tag, position);
        convertView.setOnClickListener(this);

        // Text is written only when mPos and position fall inside their lists; otherwise a
        // recycled row keeps whatever text it showed before.
        if (mAppData.mTimeslotDatas.size() > mPos) {
            if (mAppData.mTimeslotDatas.get(mPos).amTimeSlots.size() > position) {
                slotsHolder.mTimeSlotsTV.setText(mAppData.mTimeslotDatas.get(mPos).amTimeSlots.get(position).timeSlot);
            }
        }
        // The checkbox is refreshed from isChecked on every bind, so a change made in onClick
        // appears only after notifyDataSetChanged rebinds the rows.
        slotsHolder.mTimeSlotsCB.setChecked(mAppData.mTimeslotDatas.get(mPos).amTimeSlots.get(position).isChecked);
    }

    /**
     * Returns the total number of items in the data set held by the adapter.
     *
     * @return The total number of items in this adapter.
     */
    @Override
    public int getItemCount() {
        return mAppData.mTimeslotDatas.get(mPos).amTimeSlots.size();
    }

    /**
     * A checked slot is cleared unless checked slots lie on both sides of it. An unchecked slot is
     * checked only if nothing is checked yet, or if a neighbour one pos away is checked. Refused
     * selections return early and skip the calendar update and redraw.
     */
    @Override
    public void onClick(View v) {
        if(isClickEnable) {
            int position = (int) v.getTag(R.id.dgv_wobble_tag);
            boolean isClickable = false;

            if (mAppData.mTimeslotDatas.get(mPos).amTimeSlots.get(position).isChecked) {
                Logger.e("In Consecutive List==>", "" + position);

                // Index 0 has no AM slot before it, so it is always an end of the run and can be
                // cleared.
                if (position == 0) {
                    mAppData.mTimeslotDatas.get(mPos).amTimeSlots.get(position).isChecked = false;
                } else if (position > 0 && position != mAppData.mTimeslotDatas.get(mPos).amTimeSlots.size() - 1 && !mAppData.mTimeslotDatas.get(mPos).amTimeSlots.get(position - 1).isChecked && !mAppData.mTimeslotDatas.get(mPos).amTimeSlots.get(position + 1).isChecked) {
                    // A middle slot with both neighbours unchecked is a lone selection and is
                    // cleared.
                    mAppData.mTimeslotDatas.get(mPos).amTimeSlots.get(position).isChecked = false;
                } else if (mAppData.mTimeslotDatas.get(mPos).amTimeSlots.get(position - 1).isChecked || (!mAppData.mTimeslotDatas.get(mPos).pmTimeSlots.isEmpty() && mAppData.mTimeslotDatas.get(mPos).pmTimeSlots.get(0).isChecked)) {
                    if (position == mAppData.mTimeslotDatas.get(mPos).amTimeSlots.size() - 1) {
                        // The last AM slot stays checked only between a checked AM slot and a
                        // checked first PM slot, because clearing it would split the run in two.
                        if (mAppData.mTimeslotDatas.get(mPos).amTimeSlots.get(position - 1).isChecked && !mAppData.mTimeslotDatas.get(mPos).pmTimeSlots.isEmpty() && mAppData.mTimeslotDatas.get(mPos).pmTimeSlots.get(0).isChecked) {

                        } else {
                            mAppData.mTimeslotDatas.get(mPos).amTimeSlots.get(position).isChecked = false;
                        }
                    } else {
                        // A middle slot is cleared if either neighbour is unchecked, since it is
                        // then an end of the run.
                        if (!mAppData.mTimeslotDatas.get(mPos).amTimeSlots.get(position - 1).isChecked || !mAppData.mTimeslotDatas.get(mPos).amTimeSlots.get(position + 1).isChecked) {
                            mAppData.mTimeslotDatas.get(mPos).amTimeSlots.get(position).isChecked = false;
                        }
                    }
                } else {
                    // With the left neighbour and the first PM slot both unchecked, the slot is
                    // the left end of its run and is cleared.
                    mAppData.mTimeslotDatas.get(mPos).amTimeSlots.get(position).isChecked = false;
                }

            } else {
                boolean checked = false;
                for (int i = 0; i < mAppData.mTimeslotDatas.get(mPos).amTimeSlots.size(); i++) {
                    if (mAppData.mTimeslotDatas.get(mPos).amTimeSlots.get(i).isChecked) {
                        checked = true;
                    }
                }

                if (!checked) {
                    for (int i = 0; i < mAppData.mTimeslotDatas.get(mPos).pmTimeSlots.size(); i++) {
                        if (mAppData.mTimeslotDatas.get(mPos).pmTimeSlots.get(i).isChecked) {
                            checked = true;
                        }
                    }
                }

                // When no slot is checked in either list, any slot may start a new run; this
                // branch updates the calendar flag, redraws and returns on its own.
                if (!checked) {
                    mAppData.mTimeslotDatas.get(mPos).amTimeSlots.get(position).isChecked = true;
                    Logger.e("Old pos updated", "********");
                    setkbCalClickable(isClickable, mPos);
                    notifyDataSetChanged();
                    return;
                }

                // Index 0 is refused while any PM slot is checked. Otherwise it is selected only
                // if index 1 is checked and its pos is exactly one higher. Example: pos 8 and 9
                // with 9 checked gives 8 + 1 == 9, so index 0 becomes checked.
                if (position == 0) {
                    boolean isPmChechked = false;
                    for (int i = 0; i < mAppData.mTimeslotDatas.get(mPos).pmTimeSlots.size(); i++) {
                        if (mAppData.mTimeslotDatas.get(mPos).pmTimeSlots.get(i).isChecked) {
                            isPmChechked = true;
                        }
                    }
                    if (!isPmChechked) {
                        if (mAppData.mTimeslotDatas.get(mPos).amTimeSlots.get(position).pos + 1 == mAppData.mTimeslotDatas.get(mPos).amTimeSlots.get(position + 1).pos && mAppData.mTimeslotDatas.get(mPos).amTimeSlots.get(position + 1).isChecked) {
                            Logger.e("POSITION IS 0", "Good to go");
                            mAppData.mTimeslotDatas.get(mPos).amTimeSlots.get(position).isChecked = true;
                        } else {
                            return;
                        }
                    } else {
                        return;
                    }
                } else if (position == mAppData.mTimeslotDatas.get(mPos).amTimeSlots.size() - 1) {
                    Logger.e("POSITION IS LAST", "********");
                    // The last AM slot joins a run from its left (previous pos one lower and
                    // checked) or from the PM side (first PM pos one higher and checked).
                    if (mAppData.mTimeslotDatas.get(mPos).amTimeSlots.get(position).pos - 1 == mAppData.mTimeslotDatas.get(mPos).amTimeSlots.get(position - 1).pos && mAppData.mTimeslotDatas.get(mPos).amTimeSlots.get(position - 1).isChecked) {
                        Logger.e("POSITION IS Last", "Good to go");
                        mAppData.mTimeslotDatas.get(mPos).amTimeSlots.get(position).isChecked = true;
                    } else if (!mAppData.mTimeslotDatas.get(mPos).pmTimeSlots.isEmpty() && mAppData.mTimeslotDatas.get(mPos).amTimeSlots.get(position).pos + 1 == mAppData.mTimeslotDatas.get(mPos).pmTimeSlots.get(0).pos && mAppData.mTimeslotDatas.get(mPos).pmTimeSlots.get(0).isChecked) {
                        Logger.e("POSITION IS Last", "Good to go");
                        mAppData.mTimeslotDatas.get(mPos).amTimeSlots.get(position).isChecked = true;
                    } else {
                        return;
                    }
                } else if (mAppData.mTimeslotDatas.get(mPos).amTimeSlots.get(position).pos + 1 == mAppData.mTimeslotDatas.get(mPos).amTimeSlots.get(position + 1).pos && mAppData.mTimeslotDatas.get(mPos).amTimeSlots.get(position + 1).isChecked) {
                    Logger.e("POSITION IS MID", "Good to go");
                    mAppData.mTimeslotDatas.get(mPos).amTimeSlots.get(position).isChecked = true;
                } else if (mAppData.mTimeslotDatas.get(mPos).amTimeSlots.get(position).pos - 1 == mAppData.mTimeslotDatas.get(mPos).amTimeSlots.get(position - 1).pos && mAppData.mTimeslotDatas.get(mPos).amTimeSlots.get(position - 1).isChecked) {
                    Logger.e("POSITION IS MID", "Good to go");
                    mAppData.mTimeslotDatas.get(mPos).amTimeSlots.get(position).isChecked = true;
                } else {
                    return;
                }
            }
            // Accepted selections and all deselection outcomes reach this point.
            setkbCalClickable(isClickable, mPos);
            notifyDataSetChanged();
        }
    }

    /**
     * Scans only the AM slots. Once a checked slot is seen, isClickable stays true, and each pass
     * writes its inverse to kbCalendar.isItemClickable. The final value is therefore false if any
     * AM slot is checked and true if none is. With an empty AM list the loop does not run and the
     * flag keeps its previous value.
     */
    private void setkbCalClickable(boolean isClickable, int mPos) {
        for(int i =0; i < mAppData.mTimeslotDatas.get(mPos).amTimeSlots.size(); i++){
            if(mAppData.mTimeslotDatas.get(mPos).amTimeSlots.get(i).isChecked){
                isClickable = true;
            }
            if(isClickable){
                kbCalendar.isItemClickable = false;
            }else {
                kbCalendar.isItemClickable = true;
            }
        }
    }

    class SlotsHolder extends RecyclerView.ViewHolder {

        public CheckBox mTimeSlotsCB;
        public TextView mTimeSlotsTV;


        public SlotsHolder(View itemView) {
            super(itemView);

            mTimeSlotsCB = (CheckBox) itemView.findViewById(R.id.timeSlotsCB);
            mTimeSlotsTV = (TextView) itemView.findViewById(R.id.timeSlotsAMRV);
        }
    }
}
