package com.cyvetix.data;

import java.io.Serializable;

/**
 * MediaType Data to store the Mediatype & image/video url
 */

public class MediaTypeData implements Serializable {

    public int type;
    public String url;

    public MediaTypeData(String url, int type) {
        this.url = url;
        this.type = type;
    }
}
