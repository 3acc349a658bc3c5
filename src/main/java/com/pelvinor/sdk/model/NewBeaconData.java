/*
 * Gson-mapped shape of a beacon data response. The top level carries the bound device, push
 * settings, messages, drag coordinates, beacon range and refresh values, and the result code and
 * error text, while area1 holds the slideshow list. Each Slideshow owns a list of Step entries,
 * and a Step may hold its own nested steps, so content forms a tree walked down from area1. No
 * logic runs here; every class is only fields mapped by @SerializedName.
 */
package com.pelvinor.sdk.model;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class NewBeaconData {
    /**
     * Four playlist and media identifiers plus a reported time, read from the "cpp" object; all
     * stay strings, so no time or number parsing happens here.
     */
    public class Cpp {
        @SerializedName("parentPlaylistId")
        public String parentPlaylistId;
        @SerializedName("subPlaylistId")
        public String subPlaylistId;
        @SerializedName("playlistItem")
        public String playlistItem;
        @SerializedName("mediaId")
        public String mediaId;

        @SerializedName("reportedTime")
        public String reportedTime;
    }

    public class PlaylistCover {
        @SerializedName("parentPlaylistId")
        public String parentPlaylistId;
        @SerializedName("subPlaylistId")
        public String subPlaylistId;

        @SerializedName("deviceId")
        public String deviceId;

        @SerializedName("mediaId")
        public String mediaId;
    }

    public class Message {
        @SerializedName("period")
        public String period;

        @SerializedName("url")
        public String url;

        @SerializedName("type")
        public String type;
    }

    /**
     * One entry of area1.slideshow. eventId, event, eventType, eventTime and eventGps are
     * initialized to empty strings, while the other string fields have no initializer and start
     * null.
     */
    public class Slideshow {
        @SerializedName("playlistId")
        public String playlistId;
        
        @SerializedName("eventId")
        public String eventId = "";
        
        @SerializedName("steps")
        public List<Step> steps = new ArrayList<Step>();
        
        @SerializedName("eventDragOnce")
        public String eventDragOnce;

        // event name
        @SerializedName("event")
        public String event = "";

        @SerializedName("eventType")
        public String eventType = "";

        @SerializedName("eventTime")
        public String eventTime = "";
        
        @SerializedName("eventGps")
        public String eventGps = "";

        @SerializedName("scheduleGps")
        public String scheduleGps;

        @SerializedName("GpsTriggerRange")
        public String GpsTriggerRange;
        
        /**
         * Integer rather than int, so a response without this key leaves null instead of zero.
         */
        @SerializedName("transitionMode")
        public Integer transitionMode;
        
        @SerializedName("playlistUpdatedTime")
        public String playlistUpdatedTime;
        
        @SerializedName("breakTime")
        public String breakTime;
    }
    
    /**
     * Holds only the "_0" and "_2" keys; Gson ignores any other key under a step's url while
     * mapping.
     */
    public class Url {
        @SerializedName("_0")
        public String _0 = "";
        @SerializedName("_2")
        public String _2 = "";
    }

    /**
     * A content step. type starts as "jpg" and most strings start empty, but destination,
     * playlistId and imgId have no initializer, and url starts null, so callers must check it
     * before reading _0 or _2.
     */
    public class Step {
        // content
        @SerializedName("domain")
        public String domain = "";

        @SerializedName("mediaId")
        public String mediaId = "";

        @SerializedName("prefix")
        public String prefix = "";

        @SerializedName("img")
        public String img = "";
        
        @SerializedName("drag")
        public String drag = "";

        @SerializedName("type")
        public String type = "jpg";

        // event details
        @SerializedName("data")
        public String data = "";

        @SerializedName("desc")
        public String desc = "";

        @SerializedName("tel")
        public String tel = "";
        
        @SerializedName("info")
        public String info = "";

        @SerializedName("tag")
        public String tag = "";

        // location based release
        @SerializedName("loc")
        public String loc = "";
        @SerializedName("gps")
        public String gps = "";
        @SerializedName("allowLoc")
        public String allowLoc = "";

        @SerializedName("dragAction")
        public String dragAction = "";
        @SerializedName("dragActionAfterSec")
        public String dragActionAfterSec = "";

        @SerializedName("sh")
        public String sh = "";
        @SerializedName("shTm")
        public String shTm = "";

        @SerializedName("dup")
        public String dup = "";

        @SerializedName("del")
        public String del = "";

        @SerializedName("hash")
        public String hash = "";

        @SerializedName("hashDrag")
        public String hashDrag = "";

        @SerializedName("url")
        public Url url = null;
        
        @SerializedName("sms")
        public String sms = "";
        
        /**
         * The annotation, not the field name, decides the mapping: the key "shareid" fills
         * shareId, and "imageid" below fills imageId.
         */
        @SerializedName("shareid")
        public String shareId = "";
        
        @SerializedName("imageid")
        public String imageId = "";
        
        @SerializedName("destination")
        public String destination;
        
        @SerializedName("playlistId")
        public String playlistId;
        
        /**
         * "imgId" and "imageid" are distinct keys, so each fills only its own field.
         */
        @SerializedName("imgId")
        public String imgId;
        
        /**
         * Mapped from "prefix_social"; the field name reverses the word order, so search by the
         * key when tracing JSON.
         */
        @SerializedName("prefix_social")
        public String social_prefix = "";
        /**
         * Nested steps of the same type make Step recursive, so a nested step can carry a further
         * list of its own.
         */
        @SerializedName("steps")
        public List<Step> steps = new ArrayList<Step>();


        @SerializedName("share_mode")
        public String share_mode = "";

        @SerializedName("videoLength")
        public Integer videoLength;
    }

    @SerializedName("device")
    public String device;
    
    @SerializedName("area1")
    public Area1 area1;
    
    public class Area1 {
        @SerializedName("slideshow")
        public List<Slideshow> slideshow = new ArrayList<Slideshow>();
    }

    /**
     * The push settings use Java names unlike their keys: pushStatus fills mode, rePushTimes fills
     * counter and repushMins fills pushPeriod, all kept as strings.
     */
    @SerializedName("pushStatus")
    public String mode;
    @SerializedName("rePushTimes")
    public String counter;
    @SerializedName("repushMins")
    public String pushPeriod;

    @SerializedName("domain")
    public String domain;
    
    @SerializedName("message")
    public List<Message> message = new ArrayList<Message>();
    
    @SerializedName("lastUpdate")
    public String lastUpdate;

    /**
     * Defaults to "361", the same value ResponseDragDat.getDragx returns when its dragX is missing
     * or empty.
     */
    @SerializedName("dragX")
    public String dragX = "361";

    @SerializedName("dragY")
    public String dragY;

    @SerializedName("ibRefresh")
    public String ibRefresh;

    @SerializedName("ibRange")
    public String ibRange;
    
    @SerializedName("cpp")
    public Cpp cpp;

    @SerializedName("playlistCover")
    public PlaylistCover playlistCover;

    @SerializedName("senderName")
    public String senderName;

    @SerializedName("senderId")
    public String senderId;

    /**
     * This class has no isValid method; the models here that do have one treat a code of "0" as
     * success.
     */
    @SerializedName("code")
    public String code;

    @SerializedName("errMsg")
    public String errMsg;

}
