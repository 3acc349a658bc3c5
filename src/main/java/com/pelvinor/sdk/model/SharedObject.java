/*
 * Gson model of a shared-image page: a list of Img entries with owner, share, image and event ids,
 * image links and height scale, plus after, a header image link and a result code.
 */
package com.pelvinor.sdk.model;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class SharedObject {
        public class Img {
            @SerializedName("userid")
            public String userid;
            @SerializedName("shareid")
            public String shareid;
            @SerializedName("imageid")
            public String imageid;
            @SerializedName("eventId")
            public String eventId;
            @SerializedName("url")
            public String url;
            @SerializedName("bigurl")
            public String bigurl;
            @SerializedName("heightScale")
            public Float heightScale;
        }

        /**
         * True only for a code of exactly "0", so a missing code reads as failure.
         */
        public boolean isValid() {
            return "0".equals(code);
        }
        
        @SerializedName("code")
        public String code;
        @SerializedName("errMsg")
        public String errMsg;
        @SerializedName("after")
        public Integer after;
        @SerializedName("imgs")
        public List<Img> imgs = new ArrayList<Img>();
        @SerializedName("imgHeaderUrl")
        public String imgHeaderUrl;
}
