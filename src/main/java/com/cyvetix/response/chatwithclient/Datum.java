/*
 * Gson model for one entry of a chat-with-client response. Each field is bound to a JSON key by
 * @SerializedName and read or written through plain getters and setters, with no logic of its own.
 * Every field is a reference type, so a key missing from the JSON leaves its field null, and
 * unboxing such a null Integer, Long or Float into a primitive throws NullPointerException.
 */
package com.cyvetix.response.chatwithclient;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class Datum {

    /**
     * Kept as the raw String from the JSON; any numeric parsing is left to the caller.
     */
    @SerializedName("willing_spend")
    @Expose
    private String willingSpend;
    @SerializedName("duration")
    @Expose
    private String duration;
    @SerializedName("time")
    @Expose
    private String time;
    @SerializedName("date")
    @Expose
    private String date;
    /**
     * Bound to the "_id" key even though the Java name is id.
     */
    @SerializedName("_id")
    @Expose
    private String id;
    @SerializedName("chat_id")
    @Expose
    private String chatId;
    @SerializedName("user_name")
    @Expose
    private String userName;
    /**
     * Boxed Integer; null when the key is absent, not 0.
     */
    @SerializedName("date_contribution")
    @Expose
    private Integer date_contribution;
    @SerializedName("review")
    @Expose
    private Integer review;
    /**
     * Boxed Float, so a missing rating reads as null rather than 0.0.
     */
    @SerializedName("rating")
    @Expose
    private Float rating;
    /**
     * Separate from chatId; the two are bound to the different keys "chatroom_id" and "chat_id".
     */
    @SerializedName("chatroom_id")
    @Expose
    private String chatroom_id;
    @SerializedName("distance")
    @Expose
    private Integer distance;
    /**
     * Boxed Long; the unit is not fixed here, and the value is stored exactly as the JSON number.
     */
    @SerializedName("expire_time")
    @Expose
    private Long expire_time;
    @SerializedName("is_popup")
    @Expose
    private Integer is_popup;
    @SerializedName("firebase_id")
    @Expose
    private String firebase_id;

    /**
     * Currency and estimated price are both Strings, so no amount arithmetic happens in this
     * model.
     */
    @SerializedName("currency")
    @Expose
    private String currency;
    @SerializedName("estimated_price")
    @Expose
    private String estimated_price;
    /**
     * Start date and time stay separate unparsed Strings; combining them is up to the caller.
     */
    @SerializedName("start_date")
    @Expose
    private String start_date;
    @SerializedName("start_time")
    @Expose
    private String start_time;
    @SerializedName("user_gender")
    @Expose
    private Integer user_gender;

    public Integer getUser_gender() {
        return user_gender;
    }

    public void setUser_gender(Integer user_gender) {
        this.user_gender = user_gender;
    }

    public Integer getIs_popup() {
        return is_popup;
    }

    public void setIs_popup(Integer is_popup) {
        this.is_popup = is_popup;
    }


    public Integer getReview() {
        return review;
    }

    public void setReview(Integer review) {
        this.review = review;
    }
    public Integer getDistance() {
        return distance;
    }
    public void setDistance(Integer distance) {
        this.distance = distance;
    }

    public Long getExpire_time() {
        return expire_time;
    }

    public void setExpire_time(Long expire_time) {
        this.expire_time = expire_time;
    }

    public Float getRating() {
        return rating;
    }

    public void setRating(Float rating) {
        this.rating = rating;
    }

    public Integer getDate_contribution() {
        return date_contribution;
    }

    public void setDate_contribution(Integer date_contribution) {
        this.date_contribution = date_contribution;
    }

    public String getStart_time() {
        return start_time;
    }

    public void setStart_time(String start_time) {
        this.start_time = start_time;
    }

    public String getStart_date() {
        return start_date;
    }

    public void setStart_date(String start_date) {
        this.start_date = start_date;
    }

    public String getEstimated_price() {
        return estimated_price;
    }

    public void setEstimated_price(String estimated_price) {
        this.estimated_price = estimated_price;
    }

    public String getCurrency() {
        return currency;
    }

    public void setCurrency(String currency) {
        this.currency = currency;
    }

    public String getFirebase_id() {
        return firebase_id;
    }

    public void setFirebase_id(String firebase_id) {
        this.firebase_id = firebase_id;
    }

    public String getChatroom_id() {
        return chatroom_id;
    }

    public void setChatroom_id(String chatroom_id) {
        this.chatroom_id = chatroom_id;
    }

    /**
     * Declared after the getters, but Gson binds it by its annotation, so its position has no
     * effect.
     */
    @SerializedName("status")
    @Expose
    private Integer status;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public String getDuration() {
        return duration;
    }

    public void setDuration(String duration) {
        this.duration = duration;
    }

    public String getWillingSpend() {
        return willingSpend;
    }

    public void setWillingSpend(String willingSpend) {
        this.willingSpend = willingSpend;
    }

    public Integer getStatus() {
        return status;
    }

    public void setStatus(Integer status) {
        this.status = status;
    }

    public String getChatId() {
        return chatId;
    }

    public void setChatId(String chatId) {
        this.chatId = chatId;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

}
