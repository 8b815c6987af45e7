/*
 * Parcelable record of a media item's url, type, id, name and removal flag, written to and read
 * from a Parcel in one fixed field order.
 */
package com.cyvetix.data;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Data Object to handle media while editing the babe/client
 */

public class EditMediaData implements Parcelable {

    public String url;
    public String fileType;
    /**
     * Defaults to 1 unless changed or restored from a parcel.
     */
    public int shouldRemove = 1;
    public String id;
    public String name;

    public EditMediaData() {

    }

    /**
     * Reads fields in the same order writeToParcel writes them, with shouldRemove last; reordering
     * either side would mismatch values.
     */
    protected EditMediaData(Parcel in) {
        url = in.readString();
        fileType = in.readString();
        id = in.readString();
        name = in.readString();
        shouldRemove = in.readInt();
    }

    public static final Creator<EditMediaData> CREATOR = new Creator<EditMediaData>() {
        @Override
        public EditMediaData createFromParcel(Parcel in) {
            return new EditMediaData(in);
        }

        @Override
        public EditMediaData[] newArray(int size) {
            return new EditMediaData[size];
        }
    };

    @Override
    public int describeContents() {
        // Returns 0 because no file descriptors are written.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(url);
        dest.writeString(fileType);
        dest.writeString(id);
        dest.writeString(name);
        dest.writeInt(shouldRemove);
    }
}
