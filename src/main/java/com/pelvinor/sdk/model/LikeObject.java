/*
 * Gson-mapped reply carrying a status code, error text, a header image link, an integer "after"
 * value and a list of images. Each image has share, user, image, event and device ids, links, a
 * description, a height scale and a share mode. isValid accepts only code "0".
 */
package com.pelvinor.sdk.model;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class LikeObject {
    @SerializedName("code")
    public String code;

    @SerializedName("errMsg")
    public String errMsg; // "errMsg": null

    @SerializedName("after")
    public Integer after;

    @SerializedName("imgHeaderUrl")
    public String imgHeaderUrl;

    public boolean isValid() {
        return "0".equals(code);
    }

    /**
     * Starts empty, so a reply without an imgs key yields an empty list rather than null.
     */
    @SerializedName("imgs")
    public List<Img> imgs = new ArrayList<>();

    public class Img {
        @SerializedName("shareid")
        public String shareid;

        @SerializedName("userid")
        public String userid;

        @SerializedName("imageid")
        public String imageid;

        @SerializedName("event")
        public String event;

        @SerializedName("eventId")
        public String eventId;

        @SerializedName("url")
        public String url;

        @SerializedName("deviceId")
        public String deviceId;

        @SerializedName("bigurl")
        public String bigurl;

        @SerializedName("desc")
        public String desc;

        @SerializedName("heightScale")
        public Float heightScale;

        @SerializedName("shMode")
        public String shMode;
    }
}
