package com.cyvetix.response.profileview.cyvetix.byclient;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.List;

/**
 * Gson model for one available date of a profile. dateID holds the free slots: 0 to 23 the
 * morning list, 24 and up the evening list.
 */
public class Date implements Serializable {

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
