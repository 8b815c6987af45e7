package com.cyvetix.response.upload.image.video.edit;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Gson model for one uploaded image entry, the image beside Video; imageOrder is the grid slot
 * (0-8) that UploadService sent as "image_order".
 */
public class Image {

    @SerializedName("image_name")
    @Expose
    private String image_name;
    @SerializedName("image")
    @Expose
    private String image;
    @SerializedName("image_order")
    @Expose
    private Integer imageOrder;
    @SerializedName("_id")
    @Expose
    private String id;

    public String getImage_name() {
        return image_name;
    }

    public String getImage() {
        return image;
    }

    public Integer getImageOrder() {
        return imageOrder;
    }

    public String getId() {
        return id;
    }
}
