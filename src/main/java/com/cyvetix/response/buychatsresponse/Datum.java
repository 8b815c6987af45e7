package com.cyvetix.response.buychatsresponse;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Gson model for one chat package; the price picks the store's product id, so it is kept as a
 * Double such as 7.99.
 */
public class Datum {

    @SerializedName("_id")
    @Expose
    private String id;
    @SerializedName("title")
    @Expose
    private String title;
    @SerializedName("chats_count")
    @Expose
    private Integer chatsCount;
    @SerializedName("price")
    @Expose
    private Double price;

    public String getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public Integer getChatsCount() {
        return chatsCount;
    }

    public Double getPrice() {
        return price;
    }

}
