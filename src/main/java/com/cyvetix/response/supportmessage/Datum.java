package com.cyvetix.response.supportmessage;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Gson model for one support message; userName is "admin" for support and "me" for the user.
 */
public class Datum {

    /**
     * True for a message shown before the server has it; the server does not send it.
     */
    public boolean isLocal;

    @SerializedName("user_name")
    @Expose
    private String userName;
    @SerializedName("message")
    @Expose
    private String message;
    /**
     * UTC time as "dd-MM-yyyy hh:mm a".
     */
    @SerializedName("created_at")
    @Expose
    private String createdAt;

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getCreatedAt() {
        return createdAt;
    }

    public void setCreatedAt(String createdAt) {
        this.createdAt = createdAt;
    }

}
