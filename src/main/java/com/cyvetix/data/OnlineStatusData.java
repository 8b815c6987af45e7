/*
 * Parcelable record of an online-status entry: sender and receiver ids, a registration token, chat
 * room id, timestamp and language. Its parcel constructor and writeToParcel must keep the same
 * field order.
 */
package com.cyvetix.data;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * This class is used as a modal class to set/get & handle all the values related to online status
 */

public class OnlineStatusData implements Parcelable {

    public String toUserID, fromUserID, regToken, chatRoomID;
    public long timeStamp;
    public String language;

    public OnlineStatusData() {
    }

    /**
     * Mirrors writeToParcel order: three strings, then the long timestamp, then two strings;
     * chatRoomID comes after timeStamp though declared before it.
     */
    protected OnlineStatusData(Parcel in) {
        toUserID = in.readString();
        fromUserID = in.readString();
        regToken = in.readString();
        timeStamp = in.readLong();
        chatRoomID = in.readString();
        language = in.readString();
    }

    public static final Creator<OnlineStatusData> CREATOR = new Creator<OnlineStatusData>() {
        @Override
        public OnlineStatusData createFromParcel(Parcel in) {
            return new OnlineStatusData(in);
        }

        @Override
        public OnlineStatusData[] newArray(int size) {
            return new OnlineStatusData[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(toUserID);
        dest.writeString(fromUserID);
        dest.writeString(regToken);
        // Written between regToken and chatRoomID, matching the read order in the constructor.
        dest.writeLong(timeStamp);
        dest.writeString(chatRoomID);
        dest.writeString(language);
    }
}
