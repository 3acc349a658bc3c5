/*
 * Same reply shape as LikeObject, except that the images arrive grouped by event. Each Img holds
 * an event id and the images under it, and each Content also carries a collect time. isValid
 * accepts only code "0".
 */
package com.pelvinor.sdk.model;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class LikeObjectWithEventGrouping {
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
        @SerializedName("eventId")
        public String eventId;

        /**
         * Filled from the JSON key "contents", not "imgList", so renaming this field keeps the
         * mapping, while changing the annotation breaks it.
         */
        @SerializedName("contents")
        public List<Content> imgList;

        public Img() {
            imgList = new ArrayList<>();
        }
    }


    // the contents of imgList
    public class Content {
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

        @SerializedName("bigurl")
        public String bigurl;

        @SerializedName("deviceId")
        public String deviceId;

        @SerializedName("desc")
        public String desc;

        @SerializedName("heightScale")
        public Float heightScale;

        @SerializedName("shMode")
        public String shMode;

        @SerializedName("collectTime")
        public String collectTime;
    }
}
