package com.cyvetix.response.editinfo;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * Gson model for the account details of the edit-info answer.
 */
public class Data {

    @SerializedName("user_name")
    @Expose
    private String userName;
    @SerializedName("email")
    @Expose
    private String email;
    /**
     * Phone number, possibly with a leading "+".
     */
    @SerializedName("phone")
    @Expose
    private String phone;
    @SerializedName("date_of_birth")
    @Expose
    private String dateOfBirth;
    /**
     * 1 male, 2 female, 3 trans; interestedIn holds the same codes.
     */
    @SerializedName("gender")
    @Expose
    private Integer gender;
    @SerializedName("interested_in")
    @Expose
    private List<Integer> interestedIn;

    public String getUserName() {
        return userName;
    }

    public String getEmail() {
        return email;
    }

    public String getPhone() {
        return phone;
    }

    public String getDateOfBirth() {
        return dateOfBirth;
    }

    public Integer getGender() {
        return gender;
    }

    public List<Integer> getInterestedIn() {
        return interestedIn;
    }

}
