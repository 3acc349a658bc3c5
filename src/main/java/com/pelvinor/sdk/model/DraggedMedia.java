/*
 * Holds one media item as a flat set of mostly public string fields plus an optional list of popup
 * entries, all filled in directly by callers, and renders itself as JSON through a single Gson
 * instance shared by every object of the class.
 */
package com.pelvinor.sdk.model;

import com.google.gson.Gson;

import java.util.List;

public final class DraggedMedia {

    /**
     * Private, so it is set only through setFilePath, yet Gson still writes it out in toString
     * under this field name.
     */
    private String mFilePath = null;

    public String mediaDesc = null;

    public String mediaDeviceGps = null;

    public String mediaEvent = null;

    public String mediaEventId = null;

    public String mediaEventType = null;

    public String mediaEventGps = null;

    public String mediaGPSLat = null;

    public String mediaGPSLong = null;

    public String mediaHash = null;

    public String mediaInfoEmail = null;

    public String mediaInfoLink = null;

    public String mediaInfoSMS = null;

    public String mediaLoc = null;

    public String mediaPreviewImagePath = null;

    public String mediaPreviewLargeImagePath = null;

    public String mediaShMode = null;

    public String mediaTag = null;

    public String mediaTelNo = null;

    public String mediaType = null;

    public String mediaURL = null;

    public String mMediaId = null;

    public String mDevice = null;

    public String mDatPath = null;

    public String mDestination = null;

    public String mShareId = null;

    public String mImageId = null;

    public String mediaEventBreakTime = null;

    public String action = null;

    public String actionTime = null;

    public String mediaDel = null;

    /**
     * Stays null until assigned, and Gson then leaves the key out of toString output because it
     * skips null fields by default.
     */
    public List<Popup> mediaPopupArray = null;

    public class Popup {

        public String type;

        public String url;

        public String period;
    }

    private static Gson mGson = new Gson();

    @Override
    public String toString() {
        return mGson.toJson(this);
    }

    public void setHash(String hash) {
        this.mediaHash = hash;
    }

    public void setFilePath(String filePath) { this.mFilePath = filePath; }
}
