package com.cyvetix.response.view.profile;

import com.cyvetix.response.filter.key.values.Datum;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * Gson model for a CyveTix's own profile: details, available dates, the filters with the values
 * chosen, and the chat rooms the CyveTix has.
 */
public class ViewProfileResponse {

    @SerializedName("status")
    @Expose
    private Integer status;
    @SerializedName("message")
    @Expose
    private String message;
    @SerializedName("data")
    @Expose
    private Data data;
    @SerializedName("dates")
    @Expose
    private List<Date> dates;
    @SerializedName("datum")
    @Expose
    private List<Datum> datum;
    @SerializedName("chat_room_id")
    @Expose
    private List<ChatRoomId> chatRoomId;

    public Integer getStatus() {
        return status;
    }

    public String getMessage() {
        return message;
    }

    public Data getData() {
        return data;
    }

    public List<Date> getDates() {
        return dates;
    }

    public List<Datum> getDatum() {
        return datum;
    }

    public List<ChatRoomId> getChatRoomId() {
        return chatRoomId;
    }

}
