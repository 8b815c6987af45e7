package com.cyvetix.response.view.profile;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * Gson model for one available date of the own profile; dateID as in the client's view, with
 * -1 for a date without slots.
 */
public class Date {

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
