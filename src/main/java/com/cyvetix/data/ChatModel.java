package com.cyvetix.data;

/**
 * This class is used as a modal class to set/get & handle the values for the chat
 */

public class ChatModel {
    public String fromUserID, toUserID, message, image_path;
    public String email, username, deletedByUserID;
    public long timeStamp;
    public String timezone;
    public boolean media;
    public boolean isDeleted;
    public boolean read, isTyping;
    public String taskId;
    public boolean isUploaded = false;
    public boolean isSelectedForDelete = false;
}
