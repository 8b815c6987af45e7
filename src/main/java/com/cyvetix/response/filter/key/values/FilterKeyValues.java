package com.cyvetix.response.filter.key.values;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * Gson model for the filter keys and values answer, with the filter the user saved last.
 */
public class FilterKeyValues {

    @SerializedName("status")
    @Expose
    private Integer status;
    @SerializedName("message")
    @Expose
    private String message;
    @SerializedName("data")
    @Expose
    private List<Datum> data;
    @SerializedName("selected_filter")
    @Expose
    private SelectedFilter selectedFilter;

    public Integer getStatus() {
        return status;
    }

    public String getMessage() {
        return message;
    }

    public List<Datum> getData() {
        return data;
    }

    public SelectedFilter getSelectedFilter() {
        return selectedFilter;
    }

}
