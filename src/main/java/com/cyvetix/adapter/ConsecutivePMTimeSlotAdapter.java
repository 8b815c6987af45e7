/*
 * Shows the PM time slots of the entry at mPos in mAppData.mTimeslotDatas as checkbox rows and
 * keeps the user's choice a single run of adjacent slots. Binding copies each shared slot's
 * timeSlot and isChecked into its row. onClick reads the row index from the view tag and changes
 * isChecked only if the run stays unbroken, then updates kbCalendar.isItemClickable and redraws.
 * Two slots are adjacent when their pos values differ by one. The last AM slot of the same entry
 * counts as the neighbour before the first PM slot, so the AM adapter and this one edit one shared
 * selection.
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

public class ConsecutivePMTimeSlotAdapter extends RecyclerView.Adapter implements View.OnClickListener {

    private Context mContext;
    private AppData mAppData;
    /**
     * Index into mAppData.mTimeslotDatas of the entry whose lists every method uses; it is fixed
     * at construction.
     */
    private int mPos;
    private KBCalendar kbCalendar;
    /**
     * When false, onClick does nothing, so the rows are display only.
     */
    private boolean isClickEnable;

    public ConsecutivePMTimeSlotAdapter(Context context, AppData appData, int selectedPos, KBCalendar kbCalendar,boolean ifClickAble) {
        this.mContext = context;
        this.mAppData = appData;
        this.mPos = selectedPos;
        this.kbCalendar = kbCalendar;
        isClickEnable = ifClickAble;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        View convertView = LayoutInflater.from(mContext).inflate(R.layout.list_item_time_slots, null);
        SlotsHolder mSlotsHolder = new SlotsHolder(convertView);
        return mSlotsHolder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        View convertView = holder.itemView;
        SlotsHolder slotsHolder = (SlotsHolder) holder;
        // The adapter is the single click listener for all rows, so the row index travels in the
        // view tag and onClick reads it back.
        convertView.setTag(R.id.dgv_wobble_tag, position);
        convertView.setOnClickListener(this);

        // Text is set only when mPos and position are in range; otherwise a recycled row keeps its
        // earlier text.
        if (mAppData.mTimeslotDatas.size() > mPos) {
            if (mAppData.mTimeslotDatas.get(mPos).pmTimeSlots.size() > position) {
                slotsHolder.mTimeSlotsTV.setText(mAppData.mTimeslotDatas.get(mPos).pmTimeSlots.get(position).timeSlot);
            }
        }
        // Checkbox state is rebuilt from isChecked on each bind, so onClick changes become visible
        // through notifyDataSetChanged.
        slotsHolder.mTimeSlotsCB.setChecked(mAppData.mTimeslotDatas.get(mPos).pmTimeSlots.get(position).isChecked);
    }

    /**
     * Returns the total number of items in the data set held by the adapter.
     *
     * @return The total number of items in this adapter.
     */
    @Override
    public int getItemCount() {
        return mAppData.mTimeslotDatas.get(mPos).pmTimeSlots.size();
    }

    /**
     * A checked slot is cleared unless checked slots lie on both sides of it. An unchecked slot is
     * checked only if nothing is checked yet, or if a neighbour one pos away is checked. Refused
     * selections return early. Refused deselections still fall through to the calendar update and
     * redraw, with nothing changed.
     */
    @Override
    public void onClick(View v) {
        if(isClickEnable) {
            int position = (int) v.getTag(R.id.dgv_wobble_tag);
            boolean isClickable = false;

            if (mAppData.mTimeslotDatas.get(mPos).pmTimeSlots.get(position).isChecked) {
                Logger.e("In Consecutive List==>", "" + position);

                if (position == 0) {
                    // lastIndex points at the last AM slot, which is the left neighbour of PM
                    // index 0; it is -1 when the AM list is empty.
                    int lastIndex = mAppData.mTimeslotDatas.get(mPos).amTimeSlots.size() - 1;

                    // A lone PM slot has no right neighbour, so it is always an end of the run and
                    // is cleared.
                    if (mAppData.mTimeslotDatas.get(mPos).pmTimeSlots.size() == 1) {
                        Logger.e("GOOD TO GO ==>", "Can UnSelect this Slot");
                        mAppData.mTimeslotDatas.get(mPos).pmTimeSlots.get(position).isChecked = false;
                    } else if (mAppData.mTimeslotDatas.get(mPos).amTimeSlots.size() != 0 && mAppData.mTimeslotDatas.get(mPos).amTimeSlots.get(lastIndex) != null) {
                        if (mAppData.mTimeslotDatas.get(mPos).pmTimeSlots.get(position + 1).isChecked && mAppData.mTimeslotDatas.get(mPos).amTimeSlots.get(lastIndex).isChecked) {

                        } else {
                            mAppData.mTimeslotDatas.get(mPos).pmTimeSlots.get(position).isChecked = false;
                        }
                    } else {
                        mAppData.mTimeslotDatas.get(mPos).pmTimeSlots.get(position).isChecked = false;
                    }

                } else if (position > 0 && position != mAppData.mTimeslotDatas.get(mPos).pmTimeSlots.size() - 1 && !mAppData.mTimeslotDatas.get(mPos).pmTimeSlots.get(position - 1).isChecked && !mAppData.mTimeslotDatas.get(mPos).pmTimeSlots.get(position + 1).isChecked) {
                    // A middle slot with no checked neighbour is a lone selection and is cleared.
                    mAppData.mTimeslotDatas.get(mPos).pmTimeSlots.get(position).isChecked = false;
                } else if (position == mAppData.mTimeslotDatas.get(mPos).pmTimeSlots.size() - 1) {
                    mAppData.mTimeslotDatas.get(mPos).pmTimeSlots.get(position).isChecked = false;
                } else if (position != mAppData.mTimeslotDatas.get(mPos).pmTimeSlots.size() - 1 && position != 0 && mAppData.mTimeslotDatas.get(mPos).pmTimeSlots.get(position - 1).isChecked) {
                    if (mAppData.mTimeslotDatas.get(mPos).pmTimeSlots.get(position + 1).isChecked) {

                    } else {
                        mAppData.mTimeslotDatas.get(mPos).pmTimeSlots.get(position).isChecked = false;
                    }
                } else if (position != mAppData.mTimeslotDatas.get(mPos).pmTimeSlots.size() - 1 && position != 0 && mAppData.mTimeslotDatas.get(mPos).pmTimeSlots.get(position + 1).isChecked) {
                    if (mAppData.mTimeslotDatas.get(mPos).pmTimeSlots.get(position - 1).isChecked) {

                    } else {
                        mAppData.mTimeslotDatas.get(mPos).pmTimeSlots.get(position).isChecked = false;
                    }
                }
            } else {
                // On the selection path, the code first looks for any checked slot in the AM list
                // and then in the PM list.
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

                // When nothing is checked in either list, any slot may start a new run; this
                // branch updates the calendar flag, redraws and returns on its own.
                if (!checked) {
                    mAppData.mTimeslotDatas.get(mPos).pmTimeSlots.get(position).isChecked = true;
                    Logger.e("Old pos updated", "********");
                    setKbCalClickable(isClickable, mPos);
                    notifyDataSetChanged();
                    return;
                }

                if (position == 0) {
                    int lastIndex = mAppData.mTimeslotDatas.get(mPos).amTimeSlots.size() - 1;

                    // With one PM slot, index 0 can only extend a run ending at the last AM slot,
                    // which must be checked with pos one lower. Example: last AM pos 11 and PM pos
                    // 12 gives 12 - 1 == 11, so the slot is checked.
                    if (mAppData.mTimeslotDatas.get(mPos).pmTimeSlots.size() == 1) {
                        if (mAppData.mTimeslotDatas.get(mPos).pmTimeSlots.get(position).pos - 1 == mAppData.mTimeslotDatas.get(mPos).amTimeSlots.get(lastIndex).pos && mAppData.mTimeslotDatas.get(mPos).amTimeSlots.get(lastIndex).isChecked) {
                            Logger.e("GOOD TO GO ==>", "Can Select this Slot");
                            mAppData.mTimeslotDatas.get(mPos).pmTimeSlots.get(position).isChecked = true;
                        } else {
                            return;
                        }
                    } else {
                        // With more PM slots, index 0 joins from the right when PM index 1 has pos
                        // one higher and is checked. Otherwise it joins from the left through the
                        // last AM slot, tried only when lastIndex is not negative.
                        if (mAppData.mTimeslotDatas.get(mPos).pmTimeSlots.get(position).pos + 1 == mAppData.mTimeslotDatas.get(mPos).pmTimeSlots.get(position + 1).pos && mAppData.mTimeslotDatas.get(mPos).pmTimeSlots.get(position + 1).isChecked) {
                            Logger.e("GOOD TO GO ==>", "Can Select this Slot");
                            mAppData.mTimeslotDatas.get(mPos).pmTimeSlots.get(position).isChecked = true;
                        } else if (lastIndex >= 0 && mAppData.mTimeslotDatas.get(mPos).pmTimeSlots.get(position).pos - 1 == mAppData.mTimeslotDatas.get(mPos).amTimeSlots.get(lastIndex).pos && mAppData.mTimeslotDatas.get(mPos).amTimeSlots.get(lastIndex).isChecked) {
                            Logger.e("GOOD TO GO ==>", "Can Select this Slot");
                            mAppData.mTimeslotDatas.get(mPos).pmTimeSlots.get(position).isChecked = true;
                        } else {
                            return;
                        }
                    }
                } else if (position == mAppData.mTimeslotDatas.get(mPos).pmTimeSlots.size() - 1) {
                    // The earlier return guarantees at least one checked slot, so this scan always
                    // sets isPmChecked. The test below then reduces to selecting only when the
                    // previous PM slot is checked and its pos is exactly one lower.
                    boolean isPmChecked = false;
                    for (int i = 0; i < mAppData.mTimeslotDatas.get(mPos).amTimeSlots.size(); i++) {
                        if (mAppData.mTimeslotDatas.get(mPos).amTimeSlots.get(i).isChecked) {
                            isPmChecked = true;
                        }
                    }
                    if (!isPmChecked) {
                        for (int i = 0; i < mAppData.mTimeslotDatas.get(mPos).pmTimeSlots.size(); i++) {
                            if (mAppData.mTimeslotDatas.get(mPos).pmTimeSlots.get(i).isChecked) {
                                isPmChecked = true;
                            }
                        }
                    }
                    if (!isPmChecked || mAppData.mTimeslotDatas.get(mPos).pmTimeSlots.get(position - 1).pos + 1 != mAppData.mTimeslotDatas.get(mPos).pmTimeSlots.get(position).pos || mAppData.mTimeslotDatas.get(mPos).pmTimeSlots.get(position - 1).isChecked) {
                        Logger.e("POSITION IS LAST", "********");
                        if (mAppData.mTimeslotDatas.get(mPos).pmTimeSlots.get(position).pos - 1 == mAppData.mTimeslotDatas.get(mPos).pmTimeSlots.get(position - 1).pos) {
                            Logger.e("POSITION IS 0", "Good to go");
                            mAppData.mTimeslotDatas.get(mPos).pmTimeSlots.get(position).isChecked = true;
                        } else {
                            return;
                        }
                    } else {
                        return;
                    }
                } else if (mAppData.mTimeslotDatas.get(mPos).pmTimeSlots.get(position).pos + 1 == mAppData.mTimeslotDatas.get(mPos).pmTimeSlots.get(position + 1).pos && mAppData.mTimeslotDatas.get(mPos).pmTimeSlots.get(position + 1).isChecked) {
                    Logger.e("POSITION IS MID", "Good to go");
                    mAppData.mTimeslotDatas.get(mPos).pmTimeSlots.get(position).isChecked = true;
                } else if (mAppData.mTimeslotDatas.get(mPos).pmTimeSlots.get(position).pos - 1 == mAppData.mTimeslotDatas.get(mPos).pmTimeSlots.get(position - 1).pos && mAppData.mTimeslotDatas.get(mPos).pmTimeSlots.get(position - 1).isChecked) {
                    Logger.e("POSITION IS MID", "Good to go");
                    mAppData.mTimeslotDatas.get(mPos).pmTimeSlots.get(position).isChecked = true;
                } else {
                    return;
                }
                Logger.e("Old pos updated", "********");
            }
            // Accepted selections and every deselection path end here, refreshing the flag and all
            // rows.
            setKbCalClickable(isClickable, mPos);
            notifyDataSetChanged();
        }
    }

    /**
     * Scans only the PM slots. isClickable turns true at the first checked slot and stays true,
     * and each pass writes its inverse to kbCalendar.isItemClickable. The final value is false if
     * any PM slot is checked and true if none is. An empty PM list leaves the flag unchanged.
     */
    private void setKbCalClickable(boolean isClickable, int mPos) {
        for(int i =0; i < mAppData.mTimeslotDatas.get(mPos).pmTimeSlots.size(); i++){
            if(mAppData.mTimeslotDatas.get(mPos).pmTimeSlots.get(i).isChecked){
                isClickable = true;
            }
            if(isClickable){
                kbCalendar.isItemClickable = false;
            }else {
                kbCalendar.isItemClickable = true;
            }
        }
    }

    /**
     * Row holder caching the checkbox and slot label from list_item_time_slots; the same layout
     * and ids serve the AM adapter.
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
