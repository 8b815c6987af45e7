/*
 * Gson fills each field from the JSON key named in its @SerializedName, and the getters return the
 * values as received. The details come from the "data" object of ViewProfileResponse.
 */
package com.cyvetix.response.view.profile;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * Gson model for the details of a CyveTix's own profile.
 */
public class Data {

    @SerializedName("user_name")
    @Expose
    private String userName;
    @SerializedName("email")
    @Expose
    private String email;
    @SerializedName("phone")
    @Expose
    private String phone;
    /**
     * Numbers are boxed Integer, so a key absent from the reply leaves null, not 0. An expression
     * such as getAge() > 18, or comparing with an int literal, unboxes and throws
     * NullPointerException on null, so check for null first.
     */
    @SerializedName("age")
    @Expose
    private Integer age;
    @SerializedName("height")
    @Expose
    private Integer height;
    @SerializedName("gender")
    @Expose
    private Integer gender;
    @SerializedName("smoking")
    @Expose
    private Integer smoking;
    @SerializedName("drinking")
    @Expose
    private Integer drinking;
    @SerializedName("min_spend_ph")
    @Expose
    private Integer minSpendPh;
    @SerializedName("my_ideal_date")
    @Expose
    private String myIdealDate;
    @SerializedName("about_me")
    @Expose
    private String aboutMe;
    @SerializedName("created_at")
    @Expose
    private String createdAt;
    /**
     * Null when the reply has no "language" key. An empty JSON array gives an empty list instead.
     */
    @SerializedName("language")
    @Expose
    private List<String> language;
    /**
     * [longitude, latitude].
     */
    @SerializedName("coordinates")
    @Expose
    private List<Double> coordinates;
    /**
     * Address of the profile photo.
     */
    @SerializedName("images")
    @Expose
    private String images;
    @SerializedName("profile_view")
    @Expose
    private Integer profile_view;
    @SerializedName("date_confirmed")
    @Expose
    private Integer date_confirmed;
    /**
     * 1 online, 0 offline.
     */
    @SerializedName("active_status")
    @Expose
    private Integer active_status;
    /**
     * 0 pending, 1 approved, 2 refused with message_from_admin.
     */
    @SerializedName("is_cyvetix_approved")
    @Expose
    private Integer isCyvetixApproved;
    @SerializedName("message_from_admin")
    @Expose
    private String message_from_admin;

    public String getUserName() {
        return userName;
    }

    public String getEmail() {
        return email;
    }

    public String getPhone() {
        return phone;
    }

    public Integer getAge() {
        return age;
    }

    public Integer getHeight() {
        return height;
    }

    public Integer getGender() {
        return gender;
    }

    public Integer getSmoking() {
        return smoking;
    }

    public Integer getDrinking() {
        return drinking;
    }

    public Integer getMinSpendPh() {
        return minSpendPh;
    }

    public String getMyIdealDate() {
        return myIdealDate;
    }

    public String getAboutMe() {
        return aboutMe;
    }

    public String getCreatedAt() {
        return createdAt;
    }

    public List<String> getLanguage() {
        return language;
    }

    /**
     * Longitude comes first, so a LatLng needs get(1) as latitude and get(0) as longitude. For
     * example, [72.8, 19.0] becomes LatLng(19.0, 72.8). A list shorter than two entries throws on
     * get(1).
     */
    public List<Double> getCoordinates() {
        return coordinates;
    }

    public String getImages() {
        return images;
    }

    public Integer getProfile_view() {
        return profile_view;
    }

    public Integer getDate_confirmed() {
        return date_confirmed;
    }

    public Integer getActive_status() {
        return active_status;
    }

    /**
     * Read together with getMessage_from_admin(), which carries text only for the refused state.
     * Compare with Integer.valueOf or after a null check, because the value is boxed.
     */
    public Integer getIsCyvetixApproved() {
        return isCyvetixApproved;
    }

    public String getMessage_from_admin() {
        return message_from_admin;
    }

}
