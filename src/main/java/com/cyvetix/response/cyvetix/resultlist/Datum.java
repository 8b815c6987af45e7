package com.cyvetix.response.cyvetix.resultlist;

import com.cyvetix.response.profileview.cyvetix.byclient.Media;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * Gson model for one search result. Serializable, since the result list goes into the profile
 * screen's Bundle. Its media is the profile's own Media type, as the profile screen reads the
 * same object back from the Bundle.
 */
public class Datum implements Serializable {

    @SerializedName("user_name")
    @Expose
    private String userName;
    @SerializedName("email")
    @Expose
    private String email;
    /**
     * Shown as it is, so the server sends it as text such as "4 km".
     */
    @SerializedName("distance")
    @Expose
    private String distance;
    /**
     * Availability code: 0 check it out, 1 free today, 2 proposal sent, 3 connected, 4 date
     * confirmed, 5 date proposed.
     */
    @SerializedName("free")
    @Expose
    private Integer free;
    @SerializedName("media")
    @Expose
    private Media media;
    /**
     * Set by the list on the rows it builds for advertisements; the server does not send it.
     */
    private boolean advert;
    /**
     * The advertisement's image address, set with advert.
     */
    private ArrayList<String> mixMedia;

    public String getUserName() {
        return userName;
    }

    public String getEmail() {
        return email;
    }

    public String getDistance() {
        return distance;
    }

    public Integer getFree() {
        return free;
    }

    public Media getMedia() {
        return media;
    }

    public boolean getAdvert() {
        return advert;
    }

    public void setAdvert(boolean advert) {
        this.advert = advert;
    }

    public ArrayList<String> getMixMedia() {
        return mixMedia;
    }

    public void setMixMedia(ArrayList<String> mixMedia) {
        this.mixMedia = mixMedia;
    }

}
