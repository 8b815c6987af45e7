/*
 * Holds the signed-in account that Gson fills from the "data" object of the sign-in answer, with
 * each field read through a getter and none settable, so its values change only by parsing. The
 * numbers are boxed, so a key missing from the JSON leaves that field null rather than 0, and a
 * caller must check before unboxing.
 */
package com.cyvetix.response.login.simple;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * Gson model for the signed-in account. The flags are 1 for on and 0 for off.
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
     * Null when the answer omits age; unboxing it straight into an int would throw a
     * NullPointerException.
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
    /**
     * Text, so a passcode that starts with 0 keeps its digits.
     */
    @SerializedName("passcode")
    @Expose
    private String passcode;
    /**
     * The annotation value, not the field name, picks the JSON key, so the snake-case names can
     * change as long as the annotations stay.
     */
    @SerializedName("firebase_email")
    @Expose
    private String firebase_email;
    @SerializedName("firebase_password")
    @Expose
    private String firebase_password;
    /**
     * Kept as Integer rather than boolean, so an absent key reads as null, not off. Compare with 1
     * rather than unboxing.
     */
    @SerializedName("is_banner_seen")
    @Expose
    private Integer is_banner_seen;
    @SerializedName("is_current_location")
    @Expose
    private Integer is_current_location;
    /**
     * [longitude, latitude].
     */
    @SerializedName("user_default_loc")
    @Expose
    private List<Double> user_default_loc;
    @SerializedName("notification")
    @Expose
    private Integer notification;
    @SerializedName("is_app_sound")
    @Expose
    private Integer is_app_sound;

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

    public Integer getGender() {
        return gender;
    }

    public Integer getType() {
        return type;
    }

    /**
     * Compare the passcode as text. Parsed to an int, "0427" would become 427 and no longer match.
     */
    public String getPasscode() {
        return passcode;
    }

    public String getFirebase_email() {
        return firebase_email;
    }

    public String getFirebase_password() {
        return firebase_password;
    }

    public Integer getIs_banner_seen() {
        return is_banner_seen;
    }

    public Integer getIs_current_location() {
        return is_current_location;
    }

    /**
     * Check that the list has two items before reading index 1. An absent key gives null, and a
     * shorter array gives fewer items.
     */
    public List<Double> getUser_default_loc() {
        return user_default_loc;
    }

    public Integer getNotification() {
        return notification;
    }

    /**
     * Returns the same 1 or 0 flag as notification, and null when the key is missing.
     */
    public Integer getIs_app_sound() {
        return is_app_sound;
    }

}
