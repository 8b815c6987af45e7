package com.cyvetix.response.cyvetix.resultlist;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Gson model for one advertisement of a result page; image is a file name under the media
 * address.
 */
public class Advertisement {

    @SerializedName("image")
    @Expose
    private String image;

    public String getImage() {
        return image;
    }

}
