/*
 * Carries the smaller account sent with a sign-in whose code is still pending. It is parsed by
 * Gson and read through getters only, and unlike the full sign-in account it has no name, passcode
 * or location.
 */
package com.cyvetix.response.otp.signin;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Gson model for the account of an unverified sign-in.
 */
public class Data {

    @SerializedName("email")
    @Expose
    private String email;
    @SerializedName("phone")
    @Expose
    private String phone;
    /**
     * Boxed like gender and type, so a missing key gives null.
     */
    @SerializedName("age")
    @Expose
    private Integer age;
    @SerializedName("gender")
    @Expose
    private Integer gender;
    /**
     * 3 for a client, 4 for a CyveTix.
     */
    @SerializedName("type")
    @Expose
    private Integer type;

    public String getEmail() {
        return email;
    }

    public String getPhone() {
        return phone;
    }

    public Integer getAge() {
        return age;
    }

    public Integer getGender() {
        return gender;
    }

    public Integer getType() {
        return type;
    }

}
