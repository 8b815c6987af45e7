package com.cyvetix.response.profileview.cyvetix.byclient;

import com.cyvetix.response.filter.key.values.Datum;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.List;

/**
 * Gson model for a CyveTix's profile as a client sees it. Serializable, since it goes to the
 * profile screen in a Bundle, and so is everything it holds.
 */
public class ProfileDetails implements Serializable {

    @SerializedName("status")
    @Expose
    private Integer status;
    @SerializedName("message")
    @Expose
    private String message;
    @SerializedName("data")
    @Expose
    private Data data;
    @SerializedName("dates")
    @Expose
    private List<Date> dates;
    @SerializedName("filter")
    @Expose
    private List<Datum> filter;
    @SerializedName("selected_dates")
    @Expose
    private SelectedDates selectedDates;

    public Integer getStatus() {
        return status;
    }

    public String getMessage() {
        return message;
    }

    public Data getData() {
        return data;
    }

    public List<Date> getDates() {
        return dates;
    }

    public List<Datum> getFilter() {
        return filter;
    }

    public SelectedDates getSelectedDates() {
        return selectedDates;
    }

}
