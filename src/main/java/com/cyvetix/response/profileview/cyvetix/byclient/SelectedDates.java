package com.cyvetix.response.profileview.cyvetix.byclient;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.List;

/**
 * Gson model for the date and slots already chosen with this CyveTix; date is month-day-year,
 * and null when nothing is chosen.
 */
public class SelectedDates implements Serializable {

    @SerializedName("date")
    @Expose
    private String date;
    @SerializedName("dateID")
    @Expose
    private List<Integer> dateID;

    public String getDate() {
        return date;
    }

    public List<Integer> getDateID() {
        return dateID;
    }

}
