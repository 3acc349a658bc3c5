/*
 * Gson-mapped detail reply for one shared image: its identifiers, counts, description, links,
 * contact fields, location, event data and attached users, plus a status code and error text.
 * Callers read the fields through getters, and isValid accepts only code "0". The copy constructor
 * fills a new object field by field, and toImageDetailObject hands this object to the
 * ImageDetailObject constructor and returns what that builds.
 */
package com.pelvinor.sdk.model;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

@SuppressWarnings("unused")
public class ImageDetailResponseObject {

    @SerializedName("hash")
    protected String hash;

    @SerializedName("shareid")
    protected String shareid;

    @SerializedName("imageid")
    protected String imageid;

    @SerializedName("viewCount")
    private Integer viewCount;

    @SerializedName("commentNum")
    private Integer commentNum;

    /**
     * Boxed types let an absent key read as null, so unboxing the result of getCollectCount or
     * getIsLike without a check throws NullPointerException.
     */
    @SerializedName("collectCount")
    protected Integer collectCount;

    @SerializedName("desc")
    protected String desc;

    @SerializedName("heightScale")
    private Float heightScale;

    @SerializedName("date")
    protected String date;

    @SerializedName("url")
    protected String url;

    @SerializedName("bigurl")
    protected String bigurl;

    @SerializedName("tel")
    protected String tel;

    @SerializedName("sms")
    protected String sms;

    @SerializedName("relLink")
    protected String relLink;

    @SerializedName("info")
    protected String info;

    @SerializedName("isLike")
    protected Boolean isLike;

    @SerializedName("deviceId")
    protected String deviceId;

    @SerializedName("gpsLat")
    protected String gpsLat;

    @SerializedName("gpsLong")
    protected String gpsLong;

    @SerializedName("event")
    protected String event;

    @SerializedName("eventId")
    protected String eventId;

    @SerializedName("eventType")
    private String eventType;

    @SerializedName("shMode")
    private String shMode;

    public String getHash() {
        return hash;
    }

    public String getShareid() {
        return shareid;
    }

    public String getImageid() {
        return imageid;
    }

    public Integer getCollectCount() {
        return collectCount;
    }

    public String getDesc() {
        return desc;
    }

    public String getDate() {
        return date;
    }

    public String getUrl() {
        return url;
    }

    public String getBigurl() {
        return bigurl;
    }

    public String getTel() {
        return tel;
    }

    public String getSms() {
        return sms;
    }

    public void setRelLink(String relLink) {
        this.relLink = relLink;
    }

    public String getRelLink() {
        return this.relLink;
    }

    public String getInfo() {
        return this.info;
    }

    public Boolean getIsLike() {
        return this.isLike;
    }

    public String getGpsLat() {
        return this.gpsLat;
    }

    public String getGpsLong() {
        return this.gpsLong;
    }

    public String getEvent() {
        return this.event;
    }

    public String getEventId() {
        return this.eventId;
    }

    public String getEventType() {
        return this.eventType;
    }

    public String getDeviceId() {
        return this.deviceId;
    }

    /**
     * Returns the live list, not a copy, so a caller's changes show in this object and in any
     * object copied from it.
     */
    public List<User> getUsers() {
        return this.users;
    }

    @SerializedName("users")
    public List<User> users = new ArrayList<>();

    public class User {

        @SerializedName("userid")
        public String userid;

        @SerializedName("username")
        public String username;

        @SerializedName("profileImgURL")
        public String profileImgURL;

        /**
         * Builds a new Gson on each call and returns this user's fields as JSON.
         */
        @Override
        public String toString() {
            return new Gson().toJson(this);
        }
    }

    @SerializedName("code")
    private String code;

    public String getErrMsg() {
        return this.errMsg;
    }

    @SerializedName("errMsg")
    protected String errMsg;

    /**
     * Only the exact string "0" passes, and a missing code is null and fails.
     */
    public boolean isValid() {
        return "0".equals(code);
    }

    /**
     * Copies every field by assignment, so the users list is shared with the source rather than
     * duplicated. A field added to the class must also be added here, or copies will lack it. A
     * null argument throws NullPointerException.
     */
    public ImageDetailResponseObject(ImageDetailResponseObject idro) {
        this.shareid = idro.shareid;
        this.imageid = idro.imageid;
        this.viewCount = idro.viewCount;
        this.commentNum = idro.commentNum;
        this.collectCount = idro.collectCount;
        this.desc = idro.desc;
        this.heightScale = idro.heightScale;
        this.date = idro.date;
        this.url = idro.url;
        this.bigurl = idro.bigurl;
        this.tel = idro.tel;
        this.sms = idro.sms;
        this.relLink = idro.relLink;
        this.info = idro.info;
        this.isLike = idro.isLike;
        this.gpsLat = idro.gpsLat;
        this.gpsLong = idro.gpsLong;
        this.event = idro.event;
        this.eventId = idro.eventId;
        this.eventType = idro.eventType;
        this.shMode = idro.shMode;
        this.users = idro.users;
        this.code = idro.code;
        this.errMsg = idro.errMsg;
        this.hash = idro.hash;
        this.deviceId = idro.deviceId;
    }

    public ImageDetailObject toImageDetailObject() {
        return new ImageDetailObject(this);
    }
}
