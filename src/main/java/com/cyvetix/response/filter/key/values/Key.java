package com.cyvetix.response.filter.key.values;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * Gson model for a filter key: its id and the label shown.
 */
public class Key implements Serializable {

    @SerializedName("_id")
    @Expose
    private String id;
    @SerializedName("val")
    @Expose
    private String val;

    public String getId() {
        return id;
    }

    public String getVal() {
        return val;
    }

}
