package com.cyvetix.data;

/**
 * Data for adding/updating time slot for pm
 */

public class PMData {

    public String timeSlotText;
    public boolean isChecked;
    public int pos;
}
