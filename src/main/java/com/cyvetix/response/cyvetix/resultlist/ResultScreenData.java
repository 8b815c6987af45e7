package com.cyvetix.response.cyvetix.resultlist;

import com.cyvetix.response.view.profile.ChatRoomId;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * Gson model for one page of search results: the profiles, the advertisements to mix in, and the
 * chat rooms the user already has. Status 2 and 3 ask to change the country or the filter.
 */
public class ResultScreenData {

    @SerializedName("status")
    @Expose
    private Integer status;
    @SerializedName("message")
    @Expose
    private String message;
    @SerializedName("data")
    @Expose
    private List<Datum> data;
    @SerializedName("advertisement")
    @Expose
    private List<Advertisement> advertisement;
    @SerializedName("chat_room_id")
    @Expose
    private List<ChatRoomId> chatRoomId;

    public Integer getStatus() {
        return status;
    }

    public String getMessage() {
        return message;
    }

    public List<Datum> getData() {
        return data;
    }

    public List<Advertisement> getAdvertisement() {
        return advertisement;
    }

    public List<ChatRoomId> getChatRoomId() {
        return chatRoomId;
    }

}
