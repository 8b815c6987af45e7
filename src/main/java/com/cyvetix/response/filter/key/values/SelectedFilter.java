package com.cyvetix.response.filter.key.values;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * Gson model for the search filter saved last. The ranges are [min, max] pairs, and
 * availibilityDate holds one date (free now) or a start and an end date.
 */
public class SelectedFilter {

    @SerializedName("age")
    @Expose
    private List<Integer> age;
    @SerializedName("height")
    @Expose
    private List<Integer> height;
    @SerializedName("min_spend_ph")
    @Expose
    private List<Integer> minSpendPh;
    @SerializedName("distance")
    @Expose
    private Integer distance;
    @SerializedName("language")
    @Expose
    private List<String> language;
    /**
     * Dates as year-month-day.
     */
    @SerializedName("availibility_date")
    @Expose
    private List<String> availibilityDate;
    @SerializedName("smoking")
    @Expose
    private Integer smoking;
    @SerializedName("drinking")
    @Expose
    private Integer drinking;

    public List<Integer> getAge() {
        return age;
    }

    public List<Integer> getHeight() {
        return height;
    }

    public List<Integer> getMinSpendPh() {
        return minSpendPh;
    }

    public Integer getDistance() {
        return distance;
    }

    public List<String> getLanguage() {
        return language;
    }

    public List<String> getAvailibilityDate() {
        return availibilityDate;
    }

    public Integer getSmoking() {
        return smoking;
    }

    public Integer getDrinking() {
        return drinking;
    }

}
