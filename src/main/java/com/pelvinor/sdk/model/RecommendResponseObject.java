/*
 * Gson model of a recommended-image page. imgs holds Img entries, each with its own list of User
 * records, alongside after, a header image link and a result code. Fields are protected or private
 * and read through getters, and Img also has setters for url, comment count, collect count and
 * like state. isValid checks the code, toRecommendObject passes this response to RecommendObject,
 * and the copy constructor duplicates the top-level fields.
 */
package com.pelvinor.sdk.model;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class RecommendResponseObject {
    /**
     * A user record with getters only; its toString serializes it with a new Gson on each call.
     */
    public class User {
        @SerializedName("profileImgURL")
        protected String profileImgURL;

        @SerializedName("userid")
        protected String userid;
        
        @SerializedName("username")
        protected String username;

        
        public String getProfileImgURL() {
            return profileImgURL;
        }

        public String getUserid() {
            return userid;
        }

        public String getUsername() {
            return username;
        }
        
        @Override
        public String toString() {
            return new Gson().toJson(this);
        }
    }

    public class Img {
        @SerializedName("time")
        protected Integer time;

        @SerializedName("bigurl")
        protected String bigurl;

        @SerializedName("collectCount")
        protected Integer collectCount;

        @SerializedName("commentNum")
        private Integer commentNum;

        @SerializedName("desc")
        protected String desc;

        @SerializedName("eventId")
        private String eventId;
        
        @SerializedName("imageid")
        protected String imageid;

        @SerializedName("isLike")
        protected Boolean isLike;

        @SerializedName("shareid")
        protected String shareid;
        
        @SerializedName("deviceId")
        protected String deviceId;

        @SerializedName("url")
        protected String url;

        @SerializedName("hash")
        protected String hash;
        
        /**
         * Starts as an empty list; getUsers returns this same list, so changes made through it
         * reach the Img.
         */
        @SerializedName("users")
        protected List<User> users = new ArrayList<User>();
        
        @SerializedName("userid")
        protected String userid;
        @SerializedName("location")
        protected String location;
        @SerializedName("dist")
        protected String dist;
        @SerializedName("event")
        protected String event;
        @SerializedName("heightScale")
        private Float heightScale;
        @SerializedName("nearbymedistance")
        private Double nearbymedistance;
        
        /**
         * Returns the boxed Double, so it is null when the key was absent, and unboxing it
         * directly would throw.
         */
        public Double getNearbymedistance() {
            return nearbymedistance;
        }
        
        public String getLocation() {
            return location;
        }
        
        public String getDist() {
            return dist;
        }

        public String getEvent() {
            return event;
        }

        public Integer getTime() {
            return time;
        }

        public String getBigurl() {
            return bigurl;
        }

        public Integer getCollectCount() {
            return collectCount;
        }

        public Integer getCommentNum() {
            return commentNum;
        }

        public String getDesc() {
            return desc;
        }

        public String getEventId() {
            return eventId;
        }

        public String getImageid() {
            return imageid;
        }

        public Boolean getIsLike() {
            return isLike;
        }

        public String getShareid() {
            return shareid;
        }

        /**
         * The four setters replace the stored value on this Img only; the new value shows in later
         * getter calls and in toString output.
         */
        public void setUrl(String url) {
            this.url = url;
        }

        public String getUrl() {
            return url;
        }
        
        public String getUserid() {
            return userid;
        }
        
        public String getDeviceId() {
            return deviceId;
        }
        
        public List<User> getUsers() {
            return users;
        }
        
        public void setCommentNum(Integer commentNum) {
            this.commentNum = commentNum;
        }
        
        public void setCollectCount(Integer collectCount) {
            this.collectCount = collectCount;
        }
        
        public void setIsLike(Boolean isLike) {
            this.isLike = isLike;
        }
        
        @Override
        public String toString() {
            return new Gson().toJson(this);
        }
    }
    
    @SerializedName("after")
    protected Integer after;

    @SerializedName("imgHeaderUrl")
    protected String imgHeaderUrl;

    public Integer getAfter() {
        return after;
    }

    public String getImgHeaderUrl() {
        return imgHeaderUrl;
    }

    /**
     * Returns the live list rather than a copy, so edits made through it change this response.
     */
    public List<Img> getImgs() {
        return imgs;
    }

    @SerializedName("imgs")
    protected List<Img> imgs = new ArrayList<Img>();

    @SerializedName("code")
    private String code;

    @SerializedName("errMsg")
    private String errMsg;
    
    /**
     * True only for a code of exactly "0", and false for null or any other text.
     */
    public boolean isValid() {
        if("0".equals(code)) {
            return true;
        }
        return false;
    }

    /**
     * Hands this response to RecommendObject's constructor, which decides what it takes from it.
     */
    public RecommendObject toRecommendObject() {
        return new RecommendObject(this);
    }
    
    /**
     * This is the only declared constructor, so the class has no no-argument one. imgs is assigned
     * by reference, so the copy and r share one list and its Img objects; the other fields are
     * strings or an Integer.
     */
    public RecommendResponseObject(RecommendResponseObject r) {
        code = r.code;
        errMsg = r.errMsg;
        after = r.after;
        imgHeaderUrl = r.imgHeaderUrl;
        imgs = r.imgs;
    }
}
