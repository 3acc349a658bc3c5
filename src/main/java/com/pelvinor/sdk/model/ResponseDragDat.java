/*
 * Gson model of a drag-content response, read through a chain of first-element getters:
 * detail.getContent() gives the first slideshow, its getDetails() gives the first step, and that
 * step's getCurrent() gives its first nested step or itself. A ContentDetail builds links and
 * names from mapped parts: a prefix joined to an image suffix, a hash joined to the media id, and
 * an id joined to the response's dragX. isValid checks the code, and Url renders its platform
 * paths as a JSON fragment.
 */
package com.pelvinor.sdk.model;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class ResponseDragDat {
    /**
     * Same three keys as NewBeaconData.Message, but private and read only through getters.
     */
    public class Message {
        @SerializedName("period")
        private String period;
        @SerializedName("url")
        private String url;
        @SerializedName("type")
        private String type;
        public String getPeriod() {
            return period;
        }
        public String getUrl() {
            return url;
        }
        public String getType() {
            return type;
        }
    }
    
    public class ContentDetail {
        public class Url {
            @SerializedName("_0")
            public String commonPath;
            @SerializedName("_1")
            public String iosPath;
            @SerializedName("_2")
            public String androidPath;
            
            @Override
            public String toString() {
                // A non-empty commonPath wins and the other paths are dropped: commonPath "c"
                // gives "url":{"0":"c"}. The output keys are "0", "1" and "2", not the "_0", "_1"
                // and "_2" keys read from JSON.
                if (commonPath != null && commonPath.length() > 0) {
                    return "\"url\":{\"0\":\"" + commonPath + "\"}";
                }
                // Otherwise each non-empty platform path is added: iosPath "a" and androidPath "b"
                // give "url":{"1":"a","2":"b"}. With only androidPath set, no comma is written
                // because has_ios is still false.
                if ((iosPath != null && iosPath.length() > 0) || (androidPath != null && androidPath.length() > 0)) {
                    String url = "\"url\":{";
                    boolean has_ios = false;
                    boolean has_android = false;
                    if (iosPath != null && iosPath.length() > 0) {
                        url += "\"1\":\"" + iosPath + "\"";
                        has_ios = true;
                    }
                    if (androidPath != null && androidPath.length() > 0) {
                        has_android = true;
                        if (has_ios && has_android) {
                            url += ",";
                        }
                        url += "\"2\":\""
                                + androidPath + "\"";
                    }
                    url += "}";
                    return url;
                }
                // When all three paths are null or empty the result is an empty string, which
                // getUrl also returns when url itself is absent.
                return "";
            }
        }
        @SerializedName("domain")
        public String domain;

        @SerializedName("prefix")
        private String prefix;

        @SerializedName("mediaId")
        public String mediaId;

        @SerializedName("imgId")
        public String imgId;

        /**
         * The JSON key "drag" fills dragSuffix and "img" fills detailSuffix; the icon link getters
         * join each to prefix.
         */
        @SerializedName("drag")
        private String dragSuffix;

        @SerializedName("img")
        private String detailSuffix;

        @SerializedName("format")
        public String type;

        @SerializedName("desc")
        public String description;
        
        @SerializedName("tel")
        public String telNo;
        
        @SerializedName("info")
        public String info;

        @SerializedName("hash")
        public String hash;

        @SerializedName("hashDrag")
        public String hashDrag = "";

        @SerializedName("shTm")
        public String shTm;

        @SerializedName("del")
        public String del;

        @SerializedName("url")
        private Url url;

        @SerializedName("gps")
        public String gps;

        @SerializedName("loc")
        public String loc;

        @SerializedName("tag")
        public String tag;

        @SerializedName("allowLoc")
        public String allowLoc;

        @SerializedName("dragAction")
        public String dragAction;

        @SerializedName("dragActionAfterSec")
        public String dragActionAfterSec;

        @SerializedName("steps")
        private ContentDetail[] details;
        
        @NonNull
        public String getEncryptedHash() {
            // Joins with an underscore: hash "h1" and mediaId "m2" give "h1_m2". A null part
            // appears as the text "null" through string concatenation.
            return hash + "_" + mediaId;
        }

        @NonNull
        public String getUrlIconName(ResponseDragDat response) {
            // Gson sets no enclosing instance, so the response is passed in; its getDragx gives
            // the "361" fallback, e.g. "img7_361".
            return imgId + "_" + response.getDragx();
        }

        @NonNull
        public String getImgId() {
            return imgId;
        }
        
        @NonNull
        public String getUrlIconLink() {
            // No separator is added, so any slash must already be in prefix or the suffix: prefix
            // "p/" and drag "d.png" give "p/d.png".
            return prefix + dragSuffix;
        }

        @NonNull
        public String getDetailUrlIconLink() {
            return prefix + detailSuffix;
        }

        @NonNull
        public String getUrl() {
            if(url != null) {
                return url.toString();
            }

            return "";
        }

        /**
         * Looks only one level deep and returns the first nested step. With no nested steps it
         * returns this same detail, so this method itself never yields null.
         */
        @Nullable
        public ContentDetail getCurrent() {
            if (details != null && details.length > 0) {
                return details[0];
            }

            return this;
        }
    }
    
    public class Content {

        @SerializedName("steps")
        private ContentDetail[] details;

        public Content() {
        }

        @Nullable
        public ContentDetail getDetails() {
            // Only the first step is used, and a missing or empty array gives null.
            if (details != null && details.length > 0) {
                return details[0];
            }

            return null;
        }

        // event name
        @SerializedName("event")
        public String eventName;

        @SerializedName("eventType")
        public String eventType;

        // event id
        @SerializedName("eventId")
        public String eventId;
        
        // event gps
        @SerializedName("eventGps")
        public String eventGps;
        
        // event time
        @SerializedName("eventTime")
        public String eventTime;

    }
    
    public class Detail {
        public Detail() {
        }

        @SerializedName("slideshow")
        private Content[] contents;

        @Nullable
        public Content getContent() {
            // Only the first slideshow is used, and a missing or empty array gives null.
            if (contents != null && contents.length > 0) {
                return contents[0];
            }

            return null;
        }
        
    }
    
    @SerializedName("code")
    private String state;
    
    /**
     * True only when the "code" key, held in state, equals "0"; a missing code gives false.
     */
    @NonNull
    public boolean isValid() {
        return "0".equals(state);
    }
    
    @SerializedName("dragX")
    private String dragx;
    
    @SerializedName("message")
    private List<Message> message = new ArrayList<Message>();
    
    public List<Message> getMessage() {
        return message;
    }
    
    /**
     * A null or empty dragX becomes "361"; any other value, even whitespace, is returned as is.
     */
    @NonNull
    public String getDragx() {
        if (dragx == null || dragx.length() == 0) {
            return "361";
        }

        return dragx;
    }

    @SerializedName("area1")
    public Detail detail;

    /**
     * Mapped from "device"; range and refresh below come from "ibRange" and "ibRefresh" as raw
     * strings.
     */
    @SerializedName("device")
    public String bindedDevice;

    @SerializedName("ibRange")
    public String range;

    @SerializedName("ibRefresh")
    public String refresh;
}
