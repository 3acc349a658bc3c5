/*
 * Gson model of a user profile response. It holds identity and contact fields, follow and friend
 * counts, profile image links, notification token data, and a result code that isValid checks.
 */
package com.pelvinor.sdk.model;

import com.google.gson.annotations.SerializedName;

public class ProfileDetailObject {
    @SerializedName("code")
    public String code;
    @SerializedName("errMsg")
    public String errMsg;
    @SerializedName("username")
    public String username;
    
    /**
     * The key "mobileNoCtry" fills mobileCountryPrefix, so the country part and the number in
     * mobileNo arrive as two separate strings.
     */
    @SerializedName("mobileNoCtry")
    public String mobileCountryPrefix;
    @SerializedName("mobileNo")
    public String mobileNo;
    @SerializedName("imgUploaded")
    private Integer imgUploaded;
    @SerializedName("isFollow")
    private Boolean isFollow;
    /**
     * Counts are Integer, so a missing key leaves null rather than 0; unbox them only after a null
     * check.
     */
    @SerializedName("friendNum")
    public Integer friendNum;
    @SerializedName("fdListLastUpdate")
    private String fdListLastUpdate;
    @SerializedName("fansListLastUpdate")
    private String fansListLastUpdate;
    @SerializedName("friendWaitNum")
    public Integer friendWaitNum;
    @SerializedName("followMeNum")
    public Integer followMeNum;
    @SerializedName("followOtherNum")
    public Integer followOtherNum;
    @SerializedName("profileImgURL")
    public String profileImgURL;
    @SerializedName("profileImgBigUrl")
    public String profileImgBigUrl;
    @SerializedName("tags")
    public String tags;
    @SerializedName("gender")
    public String gender;
    @SerializedName("birthday")
    public String birthday;
    @SerializedName("loginEmail")
    public String loginEmail;
    @SerializedName("email")
    public String email;
    @SerializedName("numid")
    public String numid;
    @SerializedName("website")
    public String website;
    @SerializedName("organization")
    public String organization;
    @SerializedName("title")
    public String title;
    @SerializedName("notif")
    private Notif notif;
    @SerializedName("location")
    private String location;
    
    public class Notif {
        @SerializedName("devToken")
        private String devToken;
        @SerializedName("devTokenOs")
        private String devTokenOs;
    }
    
    /**
     * True only when code is exactly "0"; a null code gives false because equals is called on the
     * literal.
     */
    public boolean isValid() {
        return "0".equals(code);
    }
    
}
