package com.cyvetix.response.profileview.cyvetix.byclient;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.List;

/**
 * Gson model for a profile's photo and video addresses. Serializable, since it goes to the
 * profile screen in a Bundle.
 */
public class Media implements Serializable {

    @SerializedName("images")
    @Expose
    private List<String> images;
    @SerializedName("videos")
    @Expose
    private List<String> videos;

    public List<String> getImages() {
        return images;
    }

    public List<String> getVideos() {
        return videos;
    }

}
