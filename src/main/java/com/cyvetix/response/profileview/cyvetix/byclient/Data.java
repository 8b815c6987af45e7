/*
 * Holds the details of a profile as Gson parses them from the profile answer's data object,
 * including availability, review counts and scores, and the viewer's remaining chats. It is
 * Serializable so it can travel inside ProfileDetails in a Bundle. The nested Media is
 * Serializable too, since Java serialization throws for any field value whose class is not.
 */
package com.cyvetix.response.profileview.cyvetix.byclient;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.List;

/**
 * Gson model for the details of a CyveTix's profile. The review scores are Floats, such as 4.5.
 */
public class Data implements Serializable {

    @SerializedName("user_name")
    @Expose
    private String userName;
    @SerializedName("email")
    @Expose
    private String email;
    /**
     * Age and height are boxed and stay null when absent, so check before showing or unboxing
     * them.
     */
    @SerializedName("age")
    @Expose
    private Integer age;
    @SerializedName("height")
    @Expose
    private Integer height;
    /**
     * 1 male, 2 female, 3 trans.
     */
    @SerializedName("gender")
    @Expose
    private Integer gender;
    /**
     * 1 yes, 2 no, 3 occasionally; drinking uses the same codes.
     */
    @SerializedName("smoking")
    @Expose
    private Integer smoking;
    @SerializedName("drinking")
    @Expose
    private Integer drinking;
    @SerializedName("my_ideal_date")
    @Expose
    private String myIdealDate;
    @SerializedName("about_me")
    @Expose
    private String aboutMe;
    /**
     * Kept as the text the server writes, and nothing here parses it into a date.
     */
    @SerializedName("created_at")
    @Expose
    private String createdAt;
    /**
     * Each item is one language as sent. The list is null, not empty, when the key is missing.
     */
    @SerializedName("language")
    @Expose
    private List<String> language;
    @SerializedName("media")
    @Expose
    private Media media;
    /**
     * Kilometres from the client.
     */
    @SerializedName("distance")
    @Expose
    private Integer distance;
    /**
     * Availability code, as in the search results.
     */
    @SerializedName("free")
    @Expose
    private Integer free;
    /**
     * The client's chats left; 0 asks the client to buy more.
     */
    @SerializedName("chat_count")
    @Expose
    private Integer chat_count;
    @SerializedName("profile_view")
    @Expose
    private Integer profile_view;
    @SerializedName("number_of_review")
    @Expose
    private Integer number_of_review;
    /**
     * The field keeps the spelling of its JSON key. Renaming the field is harmless, but changing
     * the annotation value breaks the mapping.
     */
    @SerializedName("responce_rate")
    @Expose
    private Integer responce_rate;
    /**
     * Scores come back as boxed Floats, so a missing score is null, and unboxing it for display
     * without a check throws.
     */
    @SerializedName("accurate_profile")
    @Expose
    private Float accurate_profile;
    @SerializedName("satisfaction")
    @Expose
    private Float satisfaction;
    @SerializedName("punctuality")
    @Expose
    private Float punctuality;

    public String getUserName() {
        return userName;
    }

    public String getEmail() {
        return email;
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

    public Media getMedia() {
        return media;
    }

    public Integer getDistance() {
        return distance;
    }

    public Integer getFree() {
        return free;
    }

    /**
     * Null when absent, which must not be treated as 0, the value that asks for more chats.
     */
    public Integer getChat_count() {
        return chat_count;
    }

    public Integer getProfile_view() {
        return profile_view;
    }

    /**
     * A count of reviews, separate from the three Float scores that follow.
     */
    public Integer getNumber_of_review() {
        return number_of_review;
    }

    public Integer getResponce_rate() {
        return responce_rate;
    }

    public Float getAccurate_profile() {
        return accurate_profile;
    }

    public Float getSatisfaction() {
        return satisfaction;
    }

    public Float getPunctuality() {
        return punctuality;
    }

}
