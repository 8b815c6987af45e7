/*
 * Gson model for a settings-style response: the willing-to-spend amounts, notification, location,
 * app sound and active status values, plus a status code and message. Every value is boxed, so
 * each key missing from the JSON reads as null, except the list, which has a default.
 */
package com.cyvetix.response.willingtospend;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class WillingToSpendResponse {

    @SerializedName("willing_spend")
    @Expose
    private List<Integer> willingSpend = new ArrayList<Integer>();

    public Integer getIs_app_sound() {
        return is_app_sound;
    }

    public void setIs_app_sound(Integer is_app_sound) {
        this.is_app_sound = is_app_sound;
    }

    /**
     * The key "notofication" must match the JSON exactly as spelled, or the field stays null.
     */
    @SerializedName("notofication")
    @Expose
    private Integer notofication;

    public Integer getIs_current_location() {
        return is_current_location;
    }

    public void setIs_current_location(Integer is_current_location) {
        this.is_current_location = is_current_location;
    }

    @SerializedName("is_current_location")
    @Expose
    private Integer is_current_location;
    @SerializedName("is_app_sound")
    @Expose
    private Integer is_app_sound;

    public Integer getNotofication() {
        return notofication;
    }

    public void setNotofication(Integer notofication) {
        this.notofication = notofication;
    }
    @SerializedName("active_status")
    @Expose
    private Integer active_status;

    public Integer getActive_status() {
        return active_status;
    }

    public void setActive_status(Integer active_status) {
        this.active_status = active_status;
    }
    @SerializedName("status")
    @Expose
    private Integer status;
    @SerializedName("message")
    @Expose
    private String message;

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public Integer getStatus() {
        return status;
    }

    public void setStatus(Integer status) {
        this.status = status;
    }

    public List<Integer> getWillingSpend() {
        return willingSpend;
    }

    /**
     * Stores the given list reference as is, so later changes made through that reference show
     * through getWillingSpend.
     */
    public void setWillingSpend(List<Integer> willingSpend) {
        this.willingSpend = willingSpend;
    }

}
