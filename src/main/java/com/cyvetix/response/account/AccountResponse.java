package com.cyvetix.response.account;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * Gson model for the client's account: the chats left, and one row per chat package bought
 * (ClientAccountAdapter).
 */
public class AccountResponse {

    @SerializedName("status")
    @Expose
    private Integer status;
    @SerializedName("chat_left")
    @Expose
    private Integer chatLeft;
    @SerializedName("data")
    @Expose
    private List<Datum> data;

    public Integer getStatus() {
        return status;
    }

    public Integer getChatLeft() {
        return chatLeft;
    }

    public List<Datum> getData() {
        return data;
    }

}
