/*
 * Gson model of a recommended-user page: a list of users with match, rating, tag and follow
 * details, plus an after value and a result code that isValid accepts only when it equals "0".
 */
package com.pelvinor.sdk.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class RecommendUserObject {
    
    public class User {
        /**
         * userId and userid are separate keys mapped to separate fields; whichever one the JSON
         * carries is filled, and the other stays null.
         */
        @SerializedName("userId")
        public String userId;

        @SerializedName("userid")
        public String userid;
        
        @SerializedName("matchCode")
        public String matchCode;
        
        @SerializedName("rating")
        public String rating;
        
        @SerializedName("username")
        public String username;
        
        @SerializedName("tags")
        public String tags;
        
        @SerializedName("profileImgURL")
        public String profileImgURL;
        
        @SerializedName("isFollow")
        public Boolean isFollow;
        
    }
    
    @SerializedName("after")
    public Integer after;
    
    @SerializedName("users")
    public List<User> users = null;
    
    @SerializedName("code")
    public String code;

    @SerializedName("errMsg")
    public String errMsg;
    
    public boolean isValid() {
        return "0".equals(code);
    }
}
