/*
 * Holds one date's availability as separate morning and afternoon slot lists plus two free flags.
 */
package com.cyvetix.data;

import java.util.ArrayList;

/**
 * Date Wise Availability Time Slot Data
 */

public class AvailabilityTimeSlotData {

    public String mDate;
    public boolean mIsFreeToday, mNotFreeToday;

    public ArrayList<AMData> amList;
    public ArrayList<PMData> pmList;

    /**
     * Starts both lists empty so slots can be added directly.
     */
    public AvailabilityTimeSlotData(){
        amList = new ArrayList<>();
        pmList = new ArrayList<>();
    }
}
