package com.cyvetix.data;

import java.util.ArrayList;

/**
 *  Modal class for getting & setting the data for time slot date wise
 */

public class TimeSlotDateData {

    public String date;
    public ArrayList<TimeslotData> timeslotDatas ;
    public ArrayList<TimeslotData> amTimeSlots ;
    public ArrayList<TimeslotData> pmTimeSlots ;

    public TimeSlotDateData(){

        timeslotDatas = new ArrayList<>();
        amTimeSlots = new ArrayList<>();
        pmTimeSlots = new ArrayList<>();
    }
}
