package com.cyvetix.data;

/**
 * Data for adding/updating time slot date wise
 */

public class TimeslotData {

    public boolean isChecked;
    public String date;
    public String timeSlot;
    public int pos;
    public boolean isAM;
}
