package com.cyvetix.response.chatwithspicex;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Gson model for one row of a CyveTix's chat or date list; field names map to the JSON keys in the
 * annotations, and any key absent from the JSON leaves its field null.
 */
public class Datum {

    @SerializedName("chat_id")
    @Expose
    private String chatId;
    @SerializedName("chatroom_id")
    @Expose
    private String chatroom_id;
    @SerializedName("firebase_id")
    @Expose
    private String firebase_id;
    @SerializedName("user_name")
    @Expose
    private String userName;
    @SerializedName("email")
    @Expose
    private String email;
    @SerializedName("image")
    @Expose
    private String image;
    @SerializedName("user_gender")
    @Expose
    private Integer user_gender;
    @SerializedName("status")
    @Expose
    private Integer status;
    /**
     * Date as the server writes it, with "/" between its parts; time and duration are text too.
     */
    @SerializedName("date")
    @Expose
    private String date;
    @SerializedName("time")
    @Expose
    private String time;
    @SerializedName("duration")
    @Expose
    private String duration;
    @SerializedName("date_contribution")
    @Expose
    private Integer date_contribution;
    @SerializedName("distance")
    @Expose
    private Integer distance;
    /**
     * Float so fractional ratings such as 4.5 are kept.
     */
    @SerializedName("rating")
    @Expose
    private Float rating;
    @SerializedName("review")
    @Expose
    private Integer review;
    /**
     * Milliseconds left; the list's countdown writes the time remaining back here.
     */
    @SerializedName("expire_time")
    @Expose
    private Long expire_time;
    @SerializedName("is_popup")
    @Expose
    private Integer is_popup;
    @SerializedName("reject_reason")
    @Expose
    private String reject_reason;

    public String getChatId() {
        return chatId;
    }

    public String getChatroom_id() {
        return chatroom_id;
    }

    public String getFirebase_id() {
        return firebase_id;
    }

    public String getUserName() {
        return userName;
    }

    public String getEmail() {
        return email;
    }

    public String getImage() {
        return image;
    }

    public Integer getUser_gender() {
        return user_gender;
    }

    public Integer getStatus() {
        return status;
    }

    public String getDate() {
        return date;
    }

    public String getTime() {
        return time;
    }

    public String getDuration() {
        return duration;
    }

    public Integer getDate_contribution() {
        return date_contribution;
    }

    public Integer getDistance() {
        return distance;
    }

    public Float getRating() {
        return rating;
    }

    public Integer getReview() {
        return review;
    }

    public Long getExpire_time() {
        return expire_time;
    }

    public void setExpire_time(Long expire_time) {
        this.expire_time = expire_time;
    }

    public Integer getIs_popup() {
        return is_popup;
    }

    public String getReject_reason() {
        return reject_reason;
    }

}
