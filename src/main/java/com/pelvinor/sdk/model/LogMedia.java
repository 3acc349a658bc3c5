/*
 * Loads one media description from a JSON file on disk into this class with Gson and exposes its
 * values through getters, several of which work out their result. Coordinates are split out of a
 * gps or loc string, email, SMS and link values are picked from the info string, and the media URL
 * is chosen from two nested keys. Setters let callers fill in the preview image path, type,
 * destination, share id, image id and drag values after loading.
 */
package com.pelvinor.sdk.model;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.annotations.SerializedName;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public final class LogMedia {

    @SerializedName("allowLoc")
    private String mAllowLoc = null;

    @SerializedName("desc")
    private String mDesc = null;

    @SerializedName("device")
    private String mDevice = null;

    /**
     * Stays -1 when the file has no domain key, because Gson builds the object through the default
     * constructor and leaves field initializers in place for absent keys.
     */
    @SerializedName("domain")
    private int mDomain = -1;

    @SerializedName("event")
    private String mEvent = null;

    @SerializedName("eventId")
    private String mEventId = null;



    @SerializedName("breakTime")
    private String mBreakTime = null;

    @SerializedName("eventType")
    private String mEventType = null;

    @SerializedName("eventGPS")
    private String mEventGps = null;

    @SerializedName("deviceGPS")
    private String mDeviceGps = null;

    @SerializedName("hash")
    private String mHash = null;

    @SerializedName("info")
    private String mInfo = null;

    @SerializedName("loc")
    private String mLoc = null;

    /**
     * Has no annotation, so Gson maps it only from a key spelled exactly mPreviewImagePath, and
     * otherwise it is set through setPreviewImagePath.
     */
    private String mPreviewImagePath = null;

    @SerializedName("del")
    private String mDel = null;

    @SerializedName("dragAction")
    private String dragAction = null;

    @SerializedName("dragActionAfterSec")
    private String dragActionAfterSec = null;

    @SerializedName("sh")
    private String mShMode = null;

    @SerializedName("tags")
    private String mTag = null;

    @SerializedName("tel")
    private String mTelNo = null;

    @SerializedName("gps")
    private String mGPS = null;

    /**
     * Distinct single-bit values 1 and 2, visible only inside the package.
     */
    static class TYPE {
        static int WIFI_MODE = 0x1;
        static int BEACON_MODE = 0x2;
    }

    /**
     * Holds -1 until setType is called, unless the file has a key named mType.
     */
    private int mType = -1;

    /**
     * Expected as a JSON object, which is why initWithFileName rewrites an empty-string url into
     * {} before parsing.
     */
    @SerializedName("url")
    private Url mURL = null;

    /**
     * Key "0" holds the path that getURL prefers, and key "2" is its fallback.
     */
    private class Url {

        @SerializedName("0")
        private String mCommonPath = null;

        @SerializedName("2")
        private String mAndroidPath = null;
    }

    @SerializedName("mediaId")
    private String mMediaId = null;

    @SerializedName("destination")
    private String mDestination = null;

    @SerializedName("shareid")
    private String mShareId = null;

    @SerializedName("imageid")
    private String mImageId = null;

    /**
     * An empty list by default, so getMessages returns null only when the file gives an explicit
     * null.
     */
    @SerializedName("message")
    private List<Message> message = new ArrayList<>();

    public class Message {

        @SerializedName("type")
        public String type;

        @SerializedName("url")
        public String url;

        @SerializedName("period")
        public String period;
    }

    /**
     * Reads the whole file in one read of available() bytes and decodes it as UTF-8. Any
     * IOException, including a missing file, yields null, and the stream is closed whenever it was
     * opened.
     */
    @Nullable
    private static String getJSON(@NonNull final String fileName) {
        String json = null;
        InputStream is = null;
        try {
            is = new FileInputStream(fileName);
            int size = is.available();
            byte[] buffer = new byte[size];
            is.read(buffer);
            json = new String(buffer, "UTF-8");
        } catch (final IOException ignored) {
            json = null;
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (final IOException ignored) {
                }
            }
        }
        return json;
    }

    /**
     * Returns null when the file cannot be read or is empty, since Gson gives null for empty
     * input, and malformed JSON throws JsonSyntaxException to the caller. The url rewrite matches
     * only the exact text "url":"" with no spaces around the colon.
     */
    @Nullable
    public static LogMedia initWithFileName(@NonNull final String fileAbsolutePath) throws JsonSyntaxException {
        final String content = LogMedia.getJSON(fileAbsolutePath);

        if (content != null) {
            final LogMedia logMedia = new Gson()
                    .fromJson(content.replace("\"url\":\"\"", "\"url\":{}"), LogMedia.class);
            if (logMedia == null) {
                return null;
            }
            return logMedia;
        } else {
            return null;
        }
    }

    public String getDragAction() {
        return this.dragAction;
    }
    public void setDragAction(String dragAction) {
        this.dragAction = dragAction;
    }
    public String getDragActionAfterSec() {
        return this.dragActionAfterSec;
    }
    public void setDragActionAfterSec(String dragActionAfterSec) {
        this.dragActionAfterSec = dragActionAfterSec;
    }

    @Nullable
    public List<Message> getMessages() {
        return this.message;
    }

    @Nullable
    public String getBreakTime(){
        return mBreakTime;
    }

    @Nullable
    public String getDeviceGps(){
        return mDeviceGps;
    }

    @Nullable
    public String getEventGps(){
        return mEventGps;
    }

    @Nullable
    public String getDesc() {
        return mDesc;
    }

    @Nullable
    public String getEvent() {
        return mEvent;
    }

    @Nullable
    public String getMediaId() {
        return mMediaId;
    }

    @Nullable
    public String getDevice() {
        return mDevice;
    }

    @Nullable
    public String getEventId() {
        return mEventId;
    }

    @Nullable
    public String getDel() {
        return mDel;
    }

    @Nullable
    public String getEventType() {
        return mEventType;
    }

    @Nullable
    public String getGPSLat() {
        // Tries mGPS split on ':' first, then mGPS split on ',', then mLoc split on ':'.
        // "25.03:121.56" and "25.03,121.56" both give "25.03", while "25.03:" splits into one
        // piece and falls through to the next source.
        if (mGPS != null && mGPS.length() > 0 && mGPS.contains(":") && mGPS.split(":").length > 1) {
            return mGPS.split(":")[0];
        } else if (mGPS != null && mGPS.length() > 0 && mGPS.contains(",") && mGPS.split(",").length > 1) {
            return mGPS.split(",")[0];
        } else if (mLoc != null && mLoc.length() > 0 && mLoc.contains(":") && mLoc.split(":").length > 1) {
            return mLoc.split(":")[0];
        }
        return null;
    }

    @Nullable
    public String getGPSLong() {
        // Follows the same order as getGPSLat but takes the second piece, so "25.03,121.56" gives
        // "121.56", and "1:2:3" gives "2" with the rest dropped.
        if (mGPS != null && mGPS.length() > 0 && mGPS.contains(":") && mGPS.split(":").length > 1) {
            return mGPS.split(":")[1];
        } else if (mGPS != null && mGPS.length() > 0 && mGPS.contains(",") && mGPS.split(",").length > 1) {
            return mGPS.split(",")[1];
        } else if (mLoc != null && mLoc.length() > 0 && mLoc.contains(":") && mLoc.split(":").length > 1) {
            return mLoc.split(":")[1];
        }
        return null;
    }

    @Nullable
    public String getHash() {
        return this.mHash;
    }

    @Nullable
    public String getInfoEmail() {
        // Without info this is null. Every "mailto:" occurrence is removed, not just a leading one.
        if (mInfo != null && mInfo.contains("mailto:")) {
            return this.mInfo.replace("mailto:", "");
        } else {
            return null;
        }
    }

    @Nullable
    public String getInfoLink() {
        if (mInfo != null && ((mInfo.length() > 4 && mInfo.substring(0, 4).contains("http")) || (mInfo.length() > 6 && mInfo.substring(0, 6).contains("coupon")))) {
            return mInfo;
        } else {
            return null;
        }
    }

    @Nullable
    public String getInfoSMS() {
        // Without info this is null. Every "sms:" occurrence is removed.
        if (mInfo != null && mInfo.contains("sms:")) {
            return this.mInfo.replace("sms:", "");
        } else {
            return null;
        }
    }

    @Nullable
    public String getLoc() {
        return mLoc;
    }

    @Nullable
    public String getPreviewImagePath() {
        return this.mPreviewImagePath;
    }

    @Nullable
    public String getShMode() {
        return this.mShMode;
    }

    @Nullable
    public String getTag() {
        return mTag;
    }

    @Nullable
    public String getTelNo() {
        return mTelNo;
    }

    @Nullable
    public int getType() {
        return this.mType;
    }

    @Nullable
    public String getURL() {
        // Prefers the key "0" path when it is non-empty, then the key "2" path. The result is null
        // when url is absent, was rewritten to {}, or has both paths empty.
        if (mURL != null && mURL.mCommonPath != null && mURL.mCommonPath.length() > 0) {
            return mURL.mCommonPath;
        } else if (mURL != null && mURL.mAndroidPath != null && mURL.mAndroidPath.length() > 0) {
            return mURL.mAndroidPath;
        }
        return null;
    }

    public void setPreviewImagePath(@NonNull final String previewImagePath) {
        this.mPreviewImagePath = previewImagePath;
    }

    public void setType(@NonNull final int type) {
        this.mType = type;
    }

    @Nullable
    public String getDestination() {
        return mDestination;
    }

    public void setDestination(@NonNull String destination) {
        this.mDestination = destination;
    }

    @Nullable
    public String getShareId() {
        return mShareId;
    }

    public void setShareId(@NonNull String shareid) {
        this.mShareId = shareid;
    }

    @Nullable
    public String getImageId() {
        return mImageId;
    }

    public void setImageId(@NonNull String imageid) {
        this.mImageId = imageid;
    }
}
