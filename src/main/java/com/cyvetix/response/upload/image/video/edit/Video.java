/*
 * Gson model for one video entry in an edit-upload response: name, video reference, display order
 * and the "_id" key, read and written through plain accessors. videoOrder is a boxed Integer, so
 * it is null when the key is absent and must be checked before it is used to sort.
 */
package com.cyvetix.response.upload.image.video.edit;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class Video {

    @SerializedName("video_name")
    @Expose
    private String video_name;
    @SerializedName("video")
    @Expose
    private String video;
    @SerializedName("video_order")
    @Expose
    private Integer videoOrder;
    @SerializedName("_id")
    @Expose
    private String id;

    public String getVideo_name() {
        return video_name;
    }

    public void setVideo_name(String video_name) {
        this.video_name = video_name;
    }


    public String getVideo() {
        return video;
    }

    public void setVideo(String video) {
        this.video = video;
    }

    public Integer getVideoOrder() {
        return videoOrder;
    }

    public void setVideoOrder(Integer videoOrder) {
        this.videoOrder = videoOrder;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

}
