/*
 * Wraps the sign-in answer, in which Gson fills the status, message, token and nested account, all
 * read-only through getters.
 */
package com.cyvetix.response.login.simple;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Gson model for the sign-in answer; the status tells which screen follows.
 */
public class LoginObjectData {

    @SerializedName("status")
    @Expose
    private Integer status;
    @SerializedName("message")
    @Expose
    private String message;
    /**
     * Null whenever the answer carries no token key.
     */
    @SerializedName("token")
    @Expose
    private String token;
    /**
     * Parsed into this package's Data, and null when the answer has no data object.
     */
    @SerializedName("data")
    @Expose
    private Data data;

    public Integer getStatus() {
        return status;
    }

    public String getMessage() {
        return message;
    }

    public String getToken() {
        return token;
    }

    public Data getData() {
        return data;
    }

}
