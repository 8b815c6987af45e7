package com.cyvetix.response.filter.key.values;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Gson model for one filter key with its values. Serializable, since each goes to its filter
 * fragment in a Bundle. selectedValIds are the values a search chose; selectedValue is the one a
 * profile holds.
 */
public class Datum implements Serializable {

    @SerializedName("key")
    @Expose
    private Key key;
    /**
     * Starts empty, so a Datum built in code has no values until one is set.
     */
    @SerializedName("value")
    @Expose
    private List<Value> value = new ArrayList<Value>();
    @SerializedName("selected_val_ids")
    @Expose
    private List<String> selectedValIds;
    @SerializedName("selected_value")
    @Expose
    private String selectedValue;

    public Key getKey() {
        return key;
    }

    public void setKey(Key key) {
        this.key = key;
    }

    public List<Value> getValue() {
        return value;
    }

    public void setValue(List<Value> value) {
        this.value = value;
    }

    public List<String> getSelectedValIds() {
        return selectedValIds;
    }

    public String getSelectedValue() {
        return selectedValue;
    }

}
