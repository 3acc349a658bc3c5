/*
 * Describes a device-details response as Gson-mapped classes, with each field bound to the JSON
 * key named in its @SerializedName. A Device carries its sender, messages, update time, status and
 * range strings, plus three nested objects: Area1 with a list of Slideshow entries, Cpp with
 * playlist and media ids, and PlaylistCover. Each Slideshow holds a list of Step entries, and a
 * Step can hold further Steps, so the content forms a tree of any depth. Almost every value,
 * numbers and flags included, is kept as the string received.
 */
package com.pelvinor.sdk.model;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

/**
 * Device
 * <p/>
 * Device class specifies the device information
 */
public class DeviceDetailsObject {


    /**
     * Starts as an empty list, so code reading an object built with new can iterate it without a
     * null check.
     */
    public List<Device> devices = new ArrayList<Device>();


    /**
     * Device and the other nested classes are inner, not static, so creating one in Java code
     * needs an enclosing DeviceDetailsObject instance, as in outer.new Device().
     */
    public class Device {
        @SerializedName("message")
        public List<Message> message = new ArrayList<Message>();
        @SerializedName("device")
        public String device;
        @SerializedName("senderName")
        public String senderName;
        @SerializedName("senderId")
        public String senderId;
        @SerializedName("area1")
        public Area1 area1;
        @SerializedName("cpp")
        public Cpp cpp;
        @SerializedName("lastUpdate")
        public String lastUpdate;
        @SerializedName("code")
        public String code;
        @SerializedName("errMsg")
        public String errMsg;
        @SerializedName("dragX")
        public String dragX;
        @SerializedName("dragY")
        public String dragY;
        @SerializedName("pushStatus")
        public String pushStatus;
        @SerializedName("rePushTimes")
        public String rePushTimes;
        @SerializedName("repushMins")
        public String repushMins;
        @SerializedName("domain")
        public String domain;
        @SerializedName("playlistCover")
        public PlaylistCover playlistCover;
        @SerializedName("ibRange")
        public String ibRange;
        @SerializedName("ibRefresh")
        public String ibRefresh;
        /**
         * dummy is the only Boolean field in these classes; a response without the key leaves it
         * null, not false.
         */
        @SerializedName("dummy")
        public Boolean dummy;
        @SerializedName("ibeaconId")
        public String ibeaconId;
    }

    public class Message {

        @SerializedName("type")
        public String type;
        @SerializedName("url")
        public String url;
        @SerializedName("period")
        public String period;

    }

    public class Cpp {

        @SerializedName("playlistItem")
        public String playlistItem;
        @SerializedName("parentPlaylistId")
        public String parentPlaylistId;
        @SerializedName("subPlaylistId")
        public String subPlaylistId;
        @SerializedName("mediaId")
        public String mediaId;
        @SerializedName("reportedTime")
        public String reportedTime;

    }

    public class Area1 {

        @SerializedName("slideshow")
        public List<Slideshow> slideshow = new ArrayList<Slideshow>();

    }


    public class PlaylistCover {

        @SerializedName("parentPlaylistId")
        public String parentPlaylistId;
        @SerializedName("subPlaylistId")
        public String subPlaylistId;
        @SerializedName("mediaId")
        public String mediaId;
        @SerializedName("deviceId")
        public String deviceId;

    }

    /**
     * transitionMode is an Integer, so a JSON number maps to it directly, while every other value
     * in Slideshow is a string or a list.
     */
    public class Slideshow {

        @SerializedName("steps")
        public List<Step> steps = new ArrayList<Step>();
        @SerializedName("breakTime")
        public String breakTime;
        @SerializedName("playlistId")
        public String playlistId;
        @SerializedName("event")
        public String event;
        @SerializedName("playlistUpdatedTime")
        public String playlistUpdatedTime;
        @SerializedName("eventId")
        public String eventId;
        @SerializedName("eventType")
        public String eventType;
        @SerializedName("eventTime")
        public String eventTime;
        @SerializedName("deviceGps")
        public String deviceGps;
        @SerializedName("eventGps")
        public String eventGps;
        @SerializedName("scheduleGps")
        public String scheduleGps;
        @SerializedName("GpsTriggerRange")
        public String GpsTriggerRange;
        @SerializedName("eventDragOnce")
        public String eventDragOnce;
        @SerializedName("transitionMode")
        public Integer transitionMode;
    }

    public class Step {

        /**
         * A Step can contain child Steps, so one playlist entry can nest to any depth, and code
         * that walks it has to recurse through this list.
         */
        @SerializedName("steps")
        public List<Step> steps = new ArrayList<Step>();
        @SerializedName("type")
        public String type;
        @SerializedName("playlistId")
        public String playlistId;
        /**
         * videoLength is one of only two Integer fields in these classes, the other being
         * Slideshow.transitionMode.
         */
        @SerializedName("videoLength")
        public Integer videoLength;
        @SerializedName("imgId")
        public String imgId;
        @SerializedName("desc")
        public String desc;
        @SerializedName("tel")
        public String tel;
        @SerializedName("info")
        public String info;
        @SerializedName("tag")
        public String tag;
        @SerializedName("loc")
        public String loc;
        @SerializedName("gps")
        public String gps;
        @SerializedName("allowLoc")
        public String allowLoc;
        /**
         * destination and sms default to an empty string instead of null when a Step is built with
         * new.
         */
        @SerializedName("destination")
        public String destination="";
        @SerializedName("dragAction")
        public String dragAction;
        @SerializedName("dragActionAfterSec")
        public String dragActionAfterSec;
        @SerializedName("sh")
        public String sh;
        @SerializedName("shTm")
        public String shTm;
        @SerializedName("dup")
        public String dup;
        @SerializedName("del")
        public String del;
        @SerializedName("mediaId")
        public String mediaId;
        @SerializedName("hash")
        public String hash;
        @SerializedName("hashDrag")
        public String hashDrag;
        @SerializedName("prefix")
        public String prefix;
        @SerializedName("img")
        public String img;
        @SerializedName("drag")
        public String drag;
        @SerializedName("data")
        public String data;
        @SerializedName("imageid")
        public String imageid;
        @SerializedName("shareid")
        public String shareid;
        @SerializedName("prefix_social")
        public String prefixSocial;
        @SerializedName("share_mode")
        public String shareMode;
        /**
         * url is a nested Url object, not a string, holding up to three values.
         */
        @SerializedName("url")
        public Url url;
        @SerializedName("stretch")
        public String stretch;
        @SerializedName("sms")
        public String sms="";
    }


    public class Url {

        @SerializedName("_2")
        public String _2;
        @SerializedName("_1")
        public String _1;
        @SerializedName("_0")
        public String _0;
    }

}
