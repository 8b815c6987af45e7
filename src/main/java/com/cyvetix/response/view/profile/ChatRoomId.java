/*
 * Gson model pairing a chat room id with the receiver's Firebase id. It implements Serializable,
 * so an instance can be carried in a Bundle or Intent extra as is.
 */
package com.cyvetix.response.view.profile;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class ChatRoomId implements Serializable
{
    @SerializedName("receiver_firebase_id")
    @Expose
    private String receiverFirebaseId;
    @SerializedName("chat_room_id")
    @Expose
    private String chatRoomId;

    public String getChatRoomId() {
        return chatRoomId;
    }

    public void setChatRoomId(String chatRoomId) {
        this.chatRoomId = chatRoomId;
    }

    public String getReceiverFirebaseId() {
        return receiverFirebaseId;
    }

    public void setReceiverFirebaseId(String receiverFirebaseId) {
        this.receiverFirebaseId = receiverFirebaseId;
    }
}
