package com.cyvetix.data;

/**
 * Data for adding/updating time slot for am
 */

public class AMData {

    public String timeSlotText;
    public boolean isChecked;
    public int pos;
}
