/*
 * Gson-mapped reply that lists the user's friends, the requests the user sent and the requests
 * sent to the user. Each entry carries an id, a name and a profile image link, and isValid accepts
 * only status code "0".
 */
package com.pelvinor.sdk.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class FriendListObject {
    @SerializedName("code")
    public String code;

    @SerializedName("errMsg")
    public String errMsg;// "errMsg": null

    /**
     * Each of the three lists stays null when its key is missing from the reply, so check it
     * before iterating.
     */
    @SerializedName("myfriend")
    public List<Myfriend> myfriend = null;

    @SerializedName("myApply")
    public List<MyApply> myApply = null;

    @SerializedName("applyToMe")
    public List<ApplyToMe> applyToMe = null;

    public boolean isValid() {
        return "0".equals(code);
    }

    public class Myfriend {
        @SerializedName("userId")
        public String userId;

        @SerializedName("username")
        public String username;

        @SerializedName("profileImgURL")
        public String profileImgURL;
    }

    public class MyApply {
        @SerializedName("userId")
        public String userId;

        @SerializedName("username")
        public String username;

        @SerializedName("profileImgURL")
        public String profileImgURL;
    }


    public class ApplyToMe {
        @SerializedName("userId")
        public String userId;

        @SerializedName("username")
        public String username;

        @SerializedName("profileImgURL")
        public String profileImgURL;
    }
}
