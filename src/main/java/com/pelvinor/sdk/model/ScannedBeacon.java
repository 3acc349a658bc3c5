/*
 * Models one detected beacon and turns it into displayable content. Each instance holds an
 * identity string (bid, split on "_" into uuid, major and minor), signal strength, battery and an
 * estimated distance, and bid alone decides equality. The static methods build a CyPhyDat in three
 * ways: getPushContent reads only the locally cached playlist; getDragContent2 first asks the
 * cloud whether that cache is stale, refetches and stores device details when needed, then builds
 * from the cache the same way; getDragContent maps a single POST response directly. Cloud calls
 * share the static cloudName table, indexed by CyPhy.getCurrentDomain(). Cover media is found with
 * findDat, and preview paths with getImgUrlPath and getLargeImgUrlPath, which re-read the cached
 * playlist.
 */
package com.pelvinor.sdk.model;

import android.Manifest;
import android.content.Context;
import android.os.Environment;
import android.support.annotation.NonNull;
import android.support.annotation.RequiresPermission;

import com.pelvinor.sdk.controller.CPMultiBeaconDetector;
import com.pelvinor.sdk.controller.CyPhy;
import com.pelvinor.sdk.db.CPList;
import com.pelvinor.sdk.db.CPMedia;
import com.pelvinor.sdk.db.CyPhyDatabaseHandler;
import com.pelvinor.sdk.db.UserRecord;
import com.pelvinor.sdk.service.CyPhyBeacon;
import com.pelvinor.sdk.service.Utility;
import com.pelvinor.sdk.utility.Constants;
import com.pelvinor.sdk.utility.CustomHttpURLConnection;
import com.pelvinor.sdk.utility.Tools;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.altbeacon.beacon.Beacon;

/**
 * All values are kept as strings, including numeric ones such as rssi and distance, so callers
 * format or parse them themselves.
 */
public class ScannedBeacon {
    /**
     * Expected form is "uuid_major_minor", upper-cased by three of the constructors. The
     * CyPhyBeacon constructor stores getEncryptedId() unchanged and leaves uuid null.
     */
    public String bid;
    public String uuid;
    public String major;
    public String minor;
    public String distance;
    public String rssi;
    public String battery;
    /**
     * No constructor assigns type, so it stays "" unless a caller sets it.
     */
    public String type = "";

    /**
     * Base URLs for the cloud endpoints, indexed by CyPhy.getCurrentDomain(). Each entry ends in
     * "/" because request paths such as "cms/api/d.php" are appended without a separator. The
     * array is static and mutable, so setDomainDynamic changes it for every caller.
     */
    private static String[] cloudName;

    static {
        // Three entries, so the index from CyPhy.getCurrentDomain() must be 0, 1 or 2, or any URL
        // build throws ArrayIndexOutOfBoundsException.
        cloudName = new String[] {"https://cloud.vendor.example/", "https://rabbit-cloud.vendor.example/",
                "https://cp-cloud.client.example/"};
    }

    /**
     * Replaces only slot 0, and only when key equals the literal compared here. A null or
     * different key is ignored without any signal. The new domain needs a trailing "/", since
     * paths are concatenated directly onto it.
     */
    public static void setDomainDynamic(String key, String domain) {
        if(key != null && key.equals("a@12345678")) {
            cloudName[0] = domain;
        }
    }

    /**
     * bid must contain at least two underscores, or indexing [1] or [2] throws
     * ArrayIndexOutOfBoundsException. rssi must parse as a double. Example: "ab_1_2" gives bid
     * "AB_1_2", uuid "AB", major "1", minor "2". Splitting the original text and then upper-casing
     * each part gives the same parts as splitting the upper-cased bid.
     */
    public ScannedBeacon(String bid, String rssi, String battery) {
        this.bid = bid.toUpperCase(Locale.US);
        this.uuid = bid.split("_")[0].toUpperCase(Locale.US);
        this.major = bid.split("_")[1].toUpperCase(Locale.US);
        this.minor = bid.split("_")[2].toUpperCase(Locale.US);
        this.rssi = rssi;
        this.battery = battery;
        // Distance uses a fixed tx power of -66 with third argument 0. The AltBeacon constructor
        // passes the same pair when a beacon reports -66.
        this.distance = String.valueOf(Utility.calculateDistance(-66, Double.parseDouble(rssi), 0));
    }

    /**
     * Same parsing of bid, but distance is taken as given and rssi is never parsed, so any text is
     * accepted for both.
     */
    public ScannedBeacon(String bid, String rssi, String battery, String distance) {
        this.bid = bid.toUpperCase(Locale.US);
        this.uuid = bid.split("_")[0].toUpperCase(Locale.US);
        this.major = bid.split("_")[1].toUpperCase(Locale.US);
        this.minor = bid.split("_")[2].toUpperCase(Locale.US);
        this.rssi = rssi;
        this.battery = battery;
        this.distance = distance;
    }

    /**
     * The three AltBeacon identifiers are combined by Utility.getBeaconEncryptedID. The result
     * must contain two underscores for the uuid, major and minor split below to work.
     */
    public ScannedBeacon(Beacon beacon) {
        String enBid = Utility.getBeaconEncryptedID(beacon.getId1().toString(), beacon.getId2().toString(),
                beacon.getId3().toString());
        this.bid = enBid.toUpperCase(Locale.US);
        this.uuid = bid.split("_")[0].toUpperCase(Locale.US);
        this.major = bid.split("_")[1].toUpperCase(Locale.US);
        this.minor = bid.split("_")[2].toUpperCase(Locale.US);
        this.rssi = String.valueOf(beacon.getRssi());
        // Battery is the first extra data field when present and non-null. Otherwise it is "100".
        this.battery = beacon.getDataFields().size() > 0 && beacon.getDataFields().get(0) != null ? String.valueOf(beacon.getDataFields().get(0)) : "100";
        // Uses the beacon's own tx power. The third argument is 0 when that power equals -66 and 1
        // for any other value.
        this.distance = String.valueOf(Utility.calculateDistance(beacon.getTxPower(), beacon.getRssi(), beacon.getTxPower() == -66 ? 0 : 1));
    }

    /**
     * Unlike the other constructors, bid is not upper-cased and uuid is never assigned. Major and
     * minor come from the numeric fields, not from splitting bid.
     */
    public ScannedBeacon(CyPhyBeacon beacon) {
        this.bid = beacon.getEncryptedId();
        this.major = String.valueOf(beacon.mMajor);
        this.minor = String.valueOf(beacon.mMinor);
        this.rssi = String.valueOf(beacon.mRssi);
        this.battery = String.valueOf(beacon.mBatteryCapacity);
        this.distance = String.valueOf(Utility.calculateDistance(-66, beacon.mRssi, 0));
    }

    /**
     * Two scans of the same beacon are equal whatever their rssi, battery or distance. A set or
     * map therefore keeps one entry per bid.
     */
    @Override
    public boolean equals(Object o) {
        if (o instanceof  ScannedBeacon) {
            return bid.equals(((ScannedBeacon) o).bid);
        } else {
            return false;
        }
    }

    /**
     * Matches equals by hashing bid only, so equal objects always share a hash.
     */
    @Override
    public int hashCode() {
        return bid.hashCode();
    }

    /**
     * Delegates to removeAllRecords on the detector instance obtained under the name "CyPhySDK".
     * No state of this class is touched.
     */
    public static void updateBeaconContent() {
        CPMultiBeaconDetector.getInstance("CyPhySDK").removeAllRecords();
    }

    /**
     * Builds base URL + redirect path + bid + projectId, with values appended as is. Example: bid
     * "AB_1_2" with project "P1" gives base +
     * "cms/api/redirect/ibeacon-ad.php?ibeaconId=AB_1_2&projectId=P1".
     */
    public static String getPushPopupLink(@NonNull ScannedBeacon sb) {
        return new StringBuilder()
                .append(cloudName[CyPhy.getCurrentDomain()])
                .append("cms/api/redirect/ibeacon-ad.php?ibeaconId=")
                .append(sb.bid)
                .append("&projectId=")
                .append(CyPhy.mProjectId).toString();
    }

    /**
     * Builds the content from the local database only, with no network call. Each failure stage
     * throws an IOException with its own message: missing list, invalid playlist, unparsable
     * playlist, no cover, missing cover file, unparsable media. The cache is keyed by the
     * lower-cased bid.
     */
    public static CyPhyDat getPushContent(Context context, ScannedBeacon sb) throws IOException {
        // Starts at -1 so that a failed lookup, whose exception is swallowed, falls through to the
        // "not exist" IOException below.
        Long listId = -1L;
        try {
            listId = CyPhyDatabaseHandler.getInstance().isCPListExist("a@12345678", context, sb.bid.toLowerCase(Locale.US));
        } catch (Exception e) {

        }
        String playlist = null;

        if (listId >= 0) {
            CPList cpList = CyPhyDatabaseHandler.getInstance().getSpecificCPListRecord("a@12345678",
                    context, sb.bid.toLowerCase(Locale.US));
            playlist = cpList.getData();
        } else {
            throw new IOException("Beacon#" + sb.bid + " not exist in your project / content not found in cloud");
        }

        // A playlist whose area1 is the literal empty array "area1":[] counts as invalid, as does
        // null or empty text.
        if (playlist == null || playlist.length() <= 0 || playlist.contains("\"area1\":[]")) {
            throw new IOException("Beacon#" + sb.bid + " playlist file invalid");
        }
        NewBeaconData data = new Gson().fromJson(playlist, NewBeaconData.class);
        if (data == null) {
            throw new IOException("Beacon#" + sb.bid + " playlist data not parsable");
        }

        // The cover's mediaId is what findDat searches for, so without it there is no file to
        // load.
        if (data.playlistCover == null || data.playlistCover.mediaId == null) {
            throw new IOException("Beacon#" + sb.bid + " playlist cover not set");
        }

        // Only the first slideshow of area1 is used. findDat looks the record up by
        // eventId_imgId_dragX. Example: eventId "5", imgId "77", empty dragX gives "5_77_361".
        CPMedia file = findDat(context, data.area1.slideshow.get(0).steps, data.playlistCover.mediaId, data.dragX, data.area1.slideshow.get(0).eventId);
        if (file == null) {
            throw new IOException("Beacon#" + sb.bid + " playlist cover file not found");
        }

        String mediaCoverDat = file.getData();
        // An empty url string is rewritten to an empty object so the url field parses as an object
        // in LogMedia.
        LogMedia mediaData = new Gson().fromJson(mediaCoverDat.replace("\"url\":\"\"", "\"url\":{}"), LogMedia.class);
        if (mediaData == null) {
            throw new IOException("Beacon#" + sb.bid + " media data not parsable");
        }

        CyPhyDat dat = new CyPhyDat();
        dat.physicalContent = sb;
        DraggedMedia media = new DraggedMedia();
        // Path is Constants.PATH_DRAG + upper-cased bid + ".playlist", e.g. PATH_DRAG +
        // "AB_1_2.playlist".
        media.setFilePath(Constants.PATH_DRAG + sb.bid.toUpperCase(Locale.US) + ".playlist");
        media.mediaType = "Beacon";

        media.mediaDel = mediaData.getDel();
        media.mediaDesc = mediaData.getDesc();
        media.mediaEvent = mediaData.getEvent();
        media.mediaEventBreakTime = mediaData.getBreakTime();
        media.mediaEventId = mediaData.getEventId();
        media.mediaEventType = mediaData.getEventType();
        media.mediaEventGps = mediaData.getEventGps();
        media.mediaDeviceGps = mediaData.getDeviceGps();
        media.mediaGPSLat = mediaData.getGPSLat();
        media.mediaGPSLong = mediaData.getGPSLong();
        media.setHash(mediaData.getHash());
        media.mediaInfoEmail = mediaData.getInfoEmail();
        media.mediaInfoLink = mediaData.getInfoLink();
        media.mediaInfoSMS = mediaData.getInfoSMS();
        media.mediaLoc = mediaData.getLoc();
        // Both preview paths re-read and re-parse the same cached playlist by bid. The datid of
        // the found record selects the step.
        media.mediaPreviewImagePath = getImgUrlPath(context, file.getDatId(), sb.bid);
        media.mediaPreviewLargeImagePath = getLargeImgUrlPath(context, file.getDatId(), sb.bid);
        media.mediaShMode = mediaData.getShMode();
        media.mediaTag = mediaData.getTag();
        media.mediaTelNo = mediaData.getTelNo();
        media.mediaURL = Tools.parseUrl(context, mediaData.getURL());
        media.mMediaId = mediaData.getMediaId();
        media.mDevice = mediaData.getDevice();
        media.mDatPath = file.getDatId();
        media.mDestination = mediaData.getDestination();
        media.mShareId = mediaData.getShareId();
        media.mImageId = mediaData.getImageId();
        media.mediaEventBreakTime = mediaData.getBreakTime();

        // One Popup per playlist message, built as an inner-class instance of this media. With no
        // messages the list is empty, not null.
        media.mediaPopupArray = new ArrayList<DraggedMedia.Popup>();
        if (data.message != null && data.message.size() > 0) {
            for (NewBeaconData.Message ms : data.message) {
                DraggedMedia.Popup item = media.new Popup();
                item.period = ms.period;
                item.type = ms.type;
                item.url = ms.url;
                media.mediaPopupArray.add(item);
            }
        }
        // The after-drag action and its delay come from the cover media record, not from the
        // playlist.
        media.action = mediaData.getDragAction();
        media.actionTime = mediaData.getDragActionAfterSec();
        dat.mediaContent = media;
        dat.range = data.ibRange;
        // counter is parsed as an int, defaulting to 99999 when absent or empty. Text that is not
        // an integer throws NumberFormatException, which is not an IOException. Example: "3" gives
        // "3".
        dat.repushLimitPerDay = String.valueOf((data.counter != null && data.counter.length() > 0) ? Integer.parseInt(data.counter) : 99999);
        // pushPeriod is in minutes. Minutes times 60 is cast to long before multiplying by 1000,
        // so fractional seconds are dropped. Example: "1.5" gives 90 then "90000", and "0.01"
        // gives 0.6, then 0, then "0". The default is 120000 ms, two minutes.
        dat.repushTimeInMs = String.valueOf((data.pushPeriod != null && data.pushPeriod.length() > 0) ?
                (long) (Double.parseDouble(data.pushPeriod) * 60) * 1000L : 2 * 60 * 1000L);

        return dat;
    }

    /**
     * Scans steps in order and returns the first match. A step with a non-empty nested list is
     * matched through its first nested step, otherwise through its own mediaId. A null or empty x
     * becomes "361". Example: matching imgId "77" with x null gives PATH_DRAG + "77_361.dat". The
     * result is "" when nothing matches.
     */
    public static String findFilePath(List<NewBeaconData.Step> list, String path, String x) {
        String xAxis = "";
        if (x != null && x.length() > 0) {
            xAxis = x;
        } else {
            xAxis = "361";
        }
        for (int i = 0; i < list.size(); i++) {
            if (list.get(i).steps != null && list.get(i).steps.size() > 0) {
                if (path.equals(list.get(i).steps.get(0).mediaId)) {
                return Constants.PATH_DRAG+list.get(i).steps.get(0).imgId+"_"+xAxis+".dat";
                }
            } else {
                if (path.equals(list.get(i).mediaId)) {
                    return Constants.PATH_DRAG+list.get(i).imgId+"_"+xAxis+".dat";
                }
            }
        }
        return "";
    }

    /**
     * Uses the same matching as findFilePath, but returns the media record stored under e + "_" +
     * imgId + "_" + xAxis. The first matching step returns whatever the lookup gives, null
     * included. Only a lookup that throws lets the scan go on to later steps. The result is null
     * when no step matches.
     */
    public static CPMedia findDat(Context context, List<NewBeaconData.Step> list, String path, String x, String e) {
        String xAxis = "";
        if (x != null && x.length() > 0) {
            xAxis = x;
        } else {
            xAxis = "361";
        }
        for (int i = 0; i < list.size(); i++) {
            if (list.get(i).steps != null && list.get(i).steps.size() > 0) {
                if (path.equals(list.get(i).steps.get(0).mediaId)) {
                    try {
                        return CyPhyDatabaseHandler.getInstance().getSpecificCPMediaRecord("a@12345678",
                                context, e + "_" + list.get(i).steps.get(0).imgId + "_" + xAxis);
                    } catch (Exception ce) {
                    }
                }
            } else {
                if (path.equals(list.get(i).mediaId)) {
                    try {
                        return CyPhyDatabaseHandler.getInstance().getSpecificCPMediaRecord("a@12345678",
                                context, e + "_" + list.get(i).imgId + "_" + xAxis);
                    } catch (Exception ce) {
                    }
                }
            }
        }
        return null;
    }

    /**
     * Files live under external storage when it is mounted, else under "/com.pelvinor.sdk/".
     * Project "P1" and imgId "77" give the base path + "/drag/P1/77_361.dat".
     */
    public static String findFilePath(String projectId, List<NewBeaconData.Step> list, String path, String x) {
        String basePath;
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            basePath = Environment.getExternalStorageDirectory().getAbsolutePath() + Constants.NON_CACHE_PATH;
        } else {
            basePath = Constants.NON_CACHE_PATH;
        }
        String loadingPath = basePath + "/drag/" + projectId + "/";

        String xAxis = "";
        if (x != null && x.length() > 0) {
            xAxis = x;
        } else {
            xAxis = "361";
        }
        // Same first-match rule as the other findFilePath: the first nested step when present,
        // otherwise the step itself.
        for (int i = 0; i < list.size(); i++) {
            if (list.get(i).steps != null && list.get(i).steps.size() > 0) {
                if (path.equals(list.get(i).steps.get(0).mediaId)) {
                    return loadingPath+list.get(i).steps.get(0).imgId+"_"+xAxis+".dat";
                }
            } else {
                if (path.equals(list.get(i).mediaId)) {
                    return loadingPath+list.get(i).imgId+"_"+xAxis+".dat";
                }
            }
        }
        return "";
    }

    /**
     * The database key here has no event prefix: imgId + "_" + xAxis, e.g. "77_361", where the
     * other overload would use "5_77_361". Records stored under the prefixed key are not found by
     * this overload.
     */
    public static CPMedia findDat(String projectId, Context context, List<NewBeaconData.Step> list, String path, String x) {
        String xAxis = "";
        if (x != null && x.length() > 0) {
            xAxis = x;
        } else {
            xAxis = "361";
        }
        for (int i = 0; i < list.size(); i++) {
            if (list.get(i).steps != null && list.get(i).steps.size() > 0) {
                if (path.equals(list.get(i).steps.get(0).mediaId)) {
                    try {
                        return CyPhyDatabaseHandler.getInstance().getSpecificCPMediaRecord("a@12345678",
                                context, list.get(i).steps.get(0).imgId + "_" + xAxis);
                    } catch (Exception ce) {
                    }
                }
            } else {
                if (path.equals(list.get(i).mediaId)) {
                    try {
                        return CyPhyDatabaseHandler.getInstance().getSpecificCPMediaRecord("a@12345678",
                                context, list.get(i).imgId + "_" + xAxis);
                    } catch (Exception ce) {
                    }
                }
            }
        }
        return null;
    }

    /**
     * Re-reads and parses the cached playlist, then returns prefix + drag of the step whose imgId
     * equals the image id of datid (eventId_imgId_dragX). Returns "" when the lookup fails, the
     * playlist is empty or has an empty area1, or no step matches. Here a step counts as a leaf
     * only when its nested list is null.
     */
    private static String getImgUrlPath(Context context, String datid, String bid) {
        CPList cpList = null;
        String playlist = "";
        try {
            cpList = CyPhyDatabaseHandler.getInstance().getSpecificCPListRecord("a@12345678", context, bid.toLowerCase(Locale.US));
            // A missing record returns the initial "" without parsing anything.
            if (cpList == null)
                return playlist;
            playlist = cpList.getData();
        } catch (Exception ce) {
            return "";
        }

        if (playlist == null || playlist.length() <= 0 || playlist.contains("\"area1\":[]")) {
            return "";
        }

        NewBeaconData data = new Gson().fromJson(playlist, NewBeaconData.class);
        String target = "";
        String id = datid;
        // A datid without "_" is compared whole. With "_", only the second segment is used:
        // "5_77_361" gives "77".
        if (id.contains("_")) {
            id = id.split("_")[1];
        }
        // Walks only the first slideshow's steps and returns on the first step whose effective
        // imgId matches.
        for (int i = 0; i < data.area1.slideshow.get(0).steps.size(); i++) {
            if (data.area1.slideshow.get(0).steps.get(i).steps == null) {
                if (data.area1.slideshow.get(0).steps.get(i).imgId.equals(id)) {
                    target = data.area1.slideshow.get(0).steps.get(i).prefix + data.area1.slideshow.get(0).steps.get(i).drag;
                    return target;
                }
            } else {
                if (data.area1.slideshow.get(0).steps.get(i).steps.get(0).imgId.equals(id)) {
                    target = data.area1.slideshow.get(0).steps.get(i).steps.get(0).prefix
                            + data.area1.slideshow.get(0).steps.get(i).steps.get(0).drag;
                    return target;
                }
            }
        }

        return "";
    }

    /**
     * Takes the part after the first "_" of datid, as getImgUrlPath does. For "5_77_361" this
     * looks up "77". Returns prefix + img instead of prefix + drag.
     */
    private static String getLargeImgUrlPath(Context context, String datid, String bid) {
        // A missing record makes getData throw inside the try, and that also ends in "".
        String playlist = "";
        try {
            CPList cpList = CyPhyDatabaseHandler.getInstance().getSpecificCPListRecord("a@12345678", context, bid.toLowerCase(Locale.US));
            playlist = cpList.getData();
        } catch (Exception ce) {
            return "";
        }

        if (playlist == null || playlist.length() <= 0 || playlist.contains("\"area1\":[]")) {
            return "";
        }

        NewBeaconData data = new Gson().fromJson(playlist, NewBeaconData.class);
        String target = "";
        String id = datid;
        if (id.contains("_")) {
            id = id.split("_")[1];
        }
        // Same walk and matching as getImgUrlPath. Only the image field taken from the matched
        // step differs.
        for (int i = 0; i < data.area1.slideshow.get(0).steps.size(); i++) {
            if (data.area1.slideshow.get(0).steps.get(i).steps == null) {
                if (data.area1.slideshow.get(0).steps.get(i).imgId.equals(id)) {
                    target = data.area1.slideshow.get(0).steps.get(i).prefix + data.area1.slideshow.get(0).steps.get(i).img;
                    return target;
                }
            } else {
                if (data.area1.slideshow.get(0).steps.get(i).steps.get(0).imgId.equals(id)) {
                    target = data.area1.slideshow.get(0).steps.get(i).steps.get(0).prefix
                            + data.area1.slideshow.get(0).steps.get(i).steps.get(0).img;
                    return target;
                }
            }
        }

        return "";
    }

    /**
     * Works in three phases. First, only when a cached list exists, it asks cpp2.php whether the
     * cache is stale. Second, when stale, it fetches deviceDetailsApi2.php and stores every
     * returned device. Third, it builds the content from the cache as getPushContent does.
     * shouldUpdate starts true, so a failed check, a non-200 reply or any swallowed exception
     * leads to a full fetch. A cover mediaId learned from the check takes precedence over the
     * playlist's own cover.
     */
    public static CyPhyDat getDragContent2(Context context, ScannedBeacon sb) throws IOException {
        Long listId = -1L;
        try {
            listId = CyPhyDatabaseHandler.getInstance().isCPListExist("a@12345678", context, sb.bid.toLowerCase(Locale.US));
        } catch (Exception e) {
        }
        String coverMediaId = null;
        boolean shouldUpdate = true;
        // Requires listId > 0, not >= 0. A list id of 0 skips the check and always triggers the
        // full fetch.
        if (listId > 0) {
            CustomHttpURLConnection conn = null;
            String url = new StringBuilder()
                    .append(cloudName[CyPhy.getCurrentDomain()])
                    .append("cms/api/cpp2.php").toString();
            String[] cppArray = null;
            String ibeaconId = sb.bid;
            String cppUpdateTime = "";
            String cppPlaylist = "";
            String cppBreakTime = "";
            String cppDeviceUpdateTime = "";
            String cppRepushTime = "";
            String cppRepushCount = "";
            String cppRange = "";

            String action = "get";
            try {
                // Sent as GET parameters. Battery gets a trailing comma, e.g. "87" becomes "87,".
                // sdk_version is "android_" + the SDK version.
                HashMap<String, String> urlParams = new HashMap<String, String>();
                urlParams.put("ibeaconId", ibeaconId);
                urlParams.put("action", action);
                urlParams.put("type", "android");
                urlParams.put("user_mac", Tools.getMacAddress(context));// xx:xx:xx:xx:xx
                urlParams.put("mode", "1");
                urlParams.put("battery", new StringBuilder().append(sb.battery).append(",").toString());
                urlParams.put("sdk_version", new StringBuilder().append("android_").append(CyPhy.getVersion()).toString());
                // projectId comes from the first stored user record. When there is none, the
                // exception is swallowed and the parameter is left out.
                try {
                    UserRecord currentRecord = CyPhyDatabaseHandler.getInstance().getAllUserRecord("a@12345678", context).get(0);
                    urlParams.put("projectId", currentRecord.getProjectId());
                } catch (Exception e) {

                }
                conn = new CustomHttpURLConnection(url, "GET", urlParams);
                conn.establish();
                int responseCode = conn.getResponseCode();
                // Only 200 is handled. Any other code leaves shouldUpdate true.
                switch (responseCode) {
                    case 200:
                        String str = conn.getResponse();
                        // Rejects a null, empty or blank body and any body containing
                        // "code":"404". In each case shouldUpdate stays true.
                        if (str != null && str.length() > 0 && !str.equals("") && !str.contains("\"code\":\"404\"") && str.trim().length() > 0) {
                            // Drops empty url fields and turns "area1":[] into "area1":{} so area1
                            // always parses as an object. These are regex replacements, and the
                            // escaped braces in the replacement yield literal "{}".
                            DeviceDetailsObject deviceDetails = new Gson().fromJson(str.replaceAll(",\"url\":\"\"", "").replaceAll("\"area1\":\\[\\]",
                                    "\"area1\":\\{\\}"), DeviceDetailsObject.class);
                            if (deviceDetails != null && deviceDetails.devices != null && deviceDetails.devices.size() > 0) {
                                // Each device with a non-empty slideshow overwrites the cpp
                                // values, so for several devices the decision made for the last
                                // one stands.
                                for (DeviceDetailsObject.Device result : deviceDetails.devices) {
                                    if (result != null && result.area1 != null && result.area1.slideshow != null && result.area1.slideshow.size() > 0) {
                                        ibeaconId = result.ibeaconId;

                                        if (ibeaconId != null && ibeaconId.length() > 0) {
                                            cppPlaylist = result.area1.slideshow.get(0).playlistId;
                                            cppUpdateTime = result.area1.slideshow.get(0).playlistUpdatedTime;

                                            cppBreakTime = result.area1.slideshow.get(0).breakTime;
                                            cppRepushTime = result.repushMins;
                                            cppRepushCount = result.rePushTimes;
                                            cppDeviceUpdateTime = result.lastUpdate;

                                            cppRange = result.ibRange;

                                            // The cover id is the first step's mediaId, or its
                                            // first nested step's mediaId when that step has a
                                            // nested list.
                                            if (result.area1.slideshow.get(0).steps.get(0).steps == null) {
                                                coverMediaId = result.area1.slideshow.get(0).steps.get(0).mediaId;
                                            } else {
                                                coverMediaId = result.area1.slideshow.get(0).steps.get(0).steps.get(0).mediaId;
                                            }
                                            // ibeaconId may list several beacons separated by
                                            // commas. The loop body reads the cache by sb.bid
                                            // rather than by cpp, so every pass compares the same
                                            // cached playlist.
                                            if (ibeaconId.contains(",")) {
                                                cppArray = ibeaconId.split(",");
                                            } else {
                                                cppArray = new String[]{ibeaconId};
                                            }

                                            if (cppArray != null && cppArray.length > 0) {
                                                for (String cpp : cppArray) {
                                                    if (listId < 0) {
                                                        shouldUpdate = true;
                                                    } else {
                                                        CPList cpList = CyPhyDatabaseHandler.getInstance().getSpecificCPListRecord("a@12345678",
                                                                context, sb.bid.toLowerCase(Locale.US));
                                                        String playlist = (cpList != null) ? cpList.getData() : null;

                                                        if (playlist == null || playlist.trim().length() <= 0 || playlist.contains("\"area1\":[]")) {
                                                            shouldUpdate = true;
                                                        } else {
                                                            NewBeaconData data = new Gson().fromJson(playlist, NewBeaconData.class);
                                                            if (data != null && data.area1 != null && data.area1.slideshow != null && data.area1.slideshow.size() > 0) {
                                                                String domain = data.domain;

                                                                String playlistTime = "";
                                                                String cachedPlaylistId = "";
                                                                String cachedBreakTime = "";
                                                                String cachedPushPeriod = "";
                                                                String cachedRePushTimes = "";
                                                                String cachedRange = "";
                                                                String deviceUpdateTime = data.lastUpdate;

                                                                playlistTime = data.area1.slideshow.get(0).playlistUpdatedTime;
                                                                cachedPlaylistId = data.area1.slideshow.get(0).playlistId;
                                                                cachedBreakTime = data.area1.slideshow.get(0).breakTime;
                                                                cachedPushPeriod = data.pushPeriod;
                                                                cachedRePushTimes = data.counter;
                                                                cachedRange = data.ibRange;

                                                                // The cached playlist counts as fresh only when its
                                                                // domain is "1". A null domain throws, and the outer
                                                                // catch swallows it, leaving shouldUpdate as last
                                                                // set.
                                                                if (!domain.equals("1")) {
                                                                    shouldUpdate = true;
                                                                } else {
                                                                    // Comparisons run in this order: device update time,
                                                                    // playlist time, playlist id, then break time, push
                                                                    // period, repush count and range. The last four are
                                                                    // compared only when both sides are non-null.
                                                                    // shouldUpdate becomes false only when every
                                                                    // comparison passes.
                                                                    if (!deviceUpdateTime.equals(cppDeviceUpdateTime)) {
                                                                        shouldUpdate = true;
                                                                    } else if (!playlistTime.equals(cppUpdateTime)) {
                                                                        shouldUpdate = true;
                                                                    } else if (!cachedPlaylistId.equals(cppPlaylist)) {
                                                                        shouldUpdate = true;
                                                                    } else if (cachedBreakTime != null && cppBreakTime != null && !cachedBreakTime.equals(cppBreakTime)) {
                                                                        shouldUpdate = true;
                                                                    } else if (cachedPushPeriod != null && cppRepushTime != null && !cachedPushPeriod.equals(cppRepushTime)) {
                                                                        shouldUpdate = true;
                                                                    } else if (cachedRePushTimes != null && cppRepushCount != null && !cachedRePushTimes.equals(cppRepushCount)) {
                                                                        shouldUpdate = true;
                                                                    } else if (cachedRange != null && cppRange != null && !cachedRange.equals(cppRange)) {
                                                                        shouldUpdate = true;
                                                                    } else {
                                                                        shouldUpdate = false;
                                                                    }
                                                                }
                                                            } else {
                                                                shouldUpdate = true;
                                                            }
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                        break;
                }
            } catch (Exception dd) {
            } finally {
                // The connection is released whether the check succeeded, failed or threw.
                if (conn != null) {
                    conn.release();
                }

                conn = null;
            }
        }

        // The full fetch goes to the cloud that CyPhy.getCurrentDomain() selects, as the check did.
        if (shouldUpdate) {
            CustomHttpURLConnection conn = null;
            String url = new StringBuilder()
                    .append(cloudName[CyPhy.getCurrentDomain()])
                    .append("cms/api/deviceDetailsApi2.php").toString();
            DeviceDetailsObject deviceDetails = null;
            String ibeaconId = "";
            String action = "get";
            try {
                HashMap<String, String> urlParam = new HashMap<String, String>();
                urlParam.put("ibeaconId", sb.bid);
                urlParam.put("action", action);
                urlParam.put("sdk_version", new StringBuilder().append("android_").append(CyPhy.getVersion()).toString());
                try {
                    UserRecord currentRecord = CyPhyDatabaseHandler.getInstance().getAllUserRecord("a@12345678", context).get(0);
                    urlParam.put("projectId", currentRecord.getProjectId());
                } catch (Exception cee) {

                }
                conn = new CustomHttpURLConnection(url, "GET", urlParam);
                conn.establish();
                int code = conn.getResponseCode();
                switch (code) {
                    case 200:
                        String res = conn.getResponse();
                        // A null body throws inside the try, and the catch turns that into
                        // deviceDetails = null, so nothing is stored.
                        deviceDetails = new Gson().fromJson(res.replaceAll(",\"url\":\"\"", "").replaceAll("\"area1\":\\[\\]", "\"area1\":\\{\\}"), DeviceDetailsObject.class);
                        break;
                }
            } catch (Exception dd) {
                deviceDetails = null;
            } finally {
                if (conn != null) {
                    conn.release();
                }
            }

            // Devices without area1 are skipped. Each other device is re-serialised to JSON
            // without empty url fields and stored once per listed beacon id.
            if (deviceDetails != null && deviceDetails.devices != null && deviceDetails.devices.size() > 0) {
                for (DeviceDetailsObject.Device result : deviceDetails.devices) {
                    if (result.area1 == null) {
                        continue;
                    }

                    ibeaconId = result.ibeaconId;
                    String deviceJson = new Gson().toJson(result).replaceAll(",\"url\":\"\"", "");
                    if (ibeaconId != null && ibeaconId.length() > 0) {
                        String[] cppArray;
                        if (ibeaconId.contains(",")) {
                            cppArray = ibeaconId.split(",");
                        } else {
                            cppArray = new String[]{ibeaconId};
                        }
                        if (cppArray != null && cppArray.length > 0) {
                            for (String cpp : cppArray) {
                                if (result.area1 != null && result.area1.slideshow != null && result.area1.slideshow.size() > 0) {
                                    // Stored under each lower-cased id. Example: "A_1_2,B_3_4"
                                    // inserts under "a_1_2" and "b_3_4", and parseDat runs once
                                    // for each with the same arguments.
                                    Tools.insertCPList(context, deviceJson, cpp.toLowerCase(Locale.US));

                                    // The fourth argument is true exactly when the device's cpp
                                    // field is present.
                                    Tools.parseDat(context, result.area1.slideshow.get(0).steps,
                                            result.dragX, result.cpp != null,
                                            result.device,
                                            result.area1.slideshow.get(0).eventId,
                                            result.area1.slideshow.get(0).event,
                                            result.area1.slideshow.get(0).eventTime,
                                            result.area1.slideshow.get(0).eventType,
                                            result.area1.slideshow.get(0).eventGps,
                                            result.domain,
                                            result.area1.slideshow.get(0).deviceGps,
                                            result.area1.slideshow.get(0).breakTime);
                                }
                            }
                        }
                    }
                }
            }
        }

        // Looks the list up again because the fetch may just have inserted it. A failed lookup
        // keeps the earlier value.
        try {
            listId = CyPhyDatabaseHandler.getInstance().isCPListExist("a@12345678", context, sb.bid.toLowerCase(Locale.US));
        } catch (Exception e) {
        }

        String playlist = null;

        if (listId >= 0) {
            CPList cpList = CyPhyDatabaseHandler.getInstance().getSpecificCPListRecord("a@12345678",
                    context, sb.bid.toLowerCase(Locale.US));
            // A null record leaves playlist null, which is then rejected as an invalid playlist
            // file.
            playlist = (cpList == null) ? null : cpList.getData();
        } else {
            throw new IOException("Beacon#" + sb.bid + " not exist in your project / content not found in cloud");
        }

        if (playlist == null || playlist.length() <= 0 || playlist.contains("\"area1\":[]")) {
            throw new IOException("Beacon#" + sb.bid + " playlist file invalid");
        }

        NewBeaconData data = new Gson().fromJson(playlist, NewBeaconData.class);
        if (data == null) {
            throw new IOException("Beacon#" + sb.bid + " playlist data not parsable");
        }

        CPMedia file;

        // coverMediaId is set only when the freshness check reached a usable device. The playlist
        // cover is required only in the fallback.
        if (coverMediaId != null) {
            file = findDat(context, data.area1.slideshow.get(0).steps, coverMediaId, data.dragX, data.area1.slideshow.get(0).eventId);
        } else {
            if (data.playlistCover == null || data.playlistCover.mediaId == null) {
                throw new IOException("Beacon#" + sb.bid + " playlist cover not set");
            }
            file = findDat(context, data.area1.slideshow.get(0).steps, data.playlistCover.mediaId, data.dragX, data.area1.slideshow.get(0).eventId);
        }

        if (file == null) {
            throw new IOException("Beacon#" + sb.bid + " playlist cover file not found");
        }

        // From here the mapping matches getPushContent, except that mediaPopupArray is never
        // assigned.
        String mediaCoverDat = file.getData();
        LogMedia mediaData = new Gson().fromJson(mediaCoverDat.replace("\"url\":\"\"", "\"url\":{}"), LogMedia.class);
        if (mediaData == null) {
            throw new IOException("Beacon#" + sb.bid + " media data not parsable");
        }

        CyPhyDat dat = new CyPhyDat();
        dat.physicalContent = sb;
        DraggedMedia media = new DraggedMedia();
        media.setFilePath(Constants.PATH_DRAG + sb.bid.toUpperCase(Locale.US) + ".playlist");
        media.mediaType = "Beacon";
        media.mediaDesc = mediaData.getDesc();
        media.mediaEvent = mediaData.getEvent();
        media.mediaEventId = mediaData.getEventId();
        media.mediaEventType = mediaData.getEventType();
        media.mediaEventGps = mediaData.getEventGps();
        media.mediaDeviceGps = mediaData.getDeviceGps();
        media.mediaGPSLat = mediaData.getGPSLat();
        media.mediaGPSLong = mediaData.getGPSLong();
        media.mediaDel = mediaData.getDel();
        media.setHash(mediaData.getHash());
        media.mediaInfoEmail = mediaData.getInfoEmail();
        media.mediaInfoLink = mediaData.getInfoLink();
        media.mediaInfoSMS = mediaData.getInfoSMS();
        media.mediaLoc = mediaData.getLoc();

        // The lower-cased bid is passed, which gives the same key as getPushContent because these
        // helpers lower-case it again.
        media.mediaPreviewImagePath = getImgUrlPath(context, file.getDatId(), sb.bid.toLowerCase(Locale.US));
        media.mediaPreviewLargeImagePath = getLargeImgUrlPath(context, file.getDatId(), sb.bid.toLowerCase(Locale.US));

        media.mediaShMode = mediaData.getShMode();
        media.mediaTag = mediaData.getTag();
        media.mediaTelNo = mediaData.getTelNo();
        media.mediaURL = Tools.parseUrl(context, mediaData.getURL());
        media.mMediaId = mediaData.getMediaId();
        media.mDevice = mediaData.getDevice();
        media.mDatPath = file.getDatId();
        media.mDestination = mediaData.getDestination();
        media.mShareId = mediaData.getShareId();
        media.mImageId = mediaData.getImageId();
        media.mediaEventBreakTime = mediaData.getBreakTime();

        media.action = mediaData.getDragAction();
        media.actionTime = mediaData.getDragActionAfterSec();
        dat.mediaContent = media;
        dat.range = data.ibRange;
        // Same counter rule as getPushContent: an int, with 99999 by default.
        dat.repushLimitPerDay = String.valueOf((data.counter != null && data.counter.length() > 0) ? Integer.parseInt(data.counter) : 99999);
        // Here the ternary's type is double, so even the default is promoted. "1.5" gives
        // "90000.0" and the default gives "120000.0", where getPushContent gives "90000" and
        // "120000".
        dat.repushTimeInMs = String.valueOf((data.pushPeriod != null && data.pushPeriod.length() > 0) ?
                Double.parseDouble(data.pushPeriod) * 60 * 1000 : 2 * 60 * 1000);
        return dat;
    }

    /**
     * Makes one POST to d.php and maps the nested detail.content.details.current object directly,
     * without reading or writing the local cache. A non-200 code or an empty body throws
     * IOException. The repush fields are returned as "", and mDatPath, mDestination and mShareId
     * are also "".
     */
    @RequiresPermission(
            Manifest.permission.INTERNET
    )
    public static CyPhyDat getDragContent(Context context,
                                          ScannedBeacon sb) throws IOException {
        String url = new StringBuilder()
                .append(cloudName[CyPhy.getCurrentDomain()])
                .append("cms/api/d.php").toString();
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("ibeaconId", sb.bid);
        params.put("action", "get");
        params.put("sdk_version", new StringBuilder().append("android_").append(CyPhy.getVersion()).toString());

        CustomHttpURLConnection conn = null;
        try {
            conn = new CustomHttpURLConnection(url, "POST");
            conn.addParams(params);
            conn.establish();
            int code = conn.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                throw new IOException("Fail to retrieve drag content, connection response code = "
                        + code);
            } else {
                String response = conn.getResponse();
                if (response == null || response.length() <= 0) {
                    throw new IOException("Fail to retrieve drag content, response = null");
                } else {
                    // Removes every occurrence of the empty url field before both parses.
                    if (response.contains(",\"url\":\"\"")) {
                        response = response.replace(",\"url\":\"\"", "");
                    }
                    // The body is parsed twice: as a tree only to read ibRange, and as a typed
                    // ResponseDragDat for everything else.
                    JsonObject json = new JsonParser().parse(response).getAsJsonObject();
                    ResponseDragDat dragResponse = new Gson().fromJson(response, ResponseDragDat.class);

                    CyPhyDat dat = new CyPhyDat();
                    dat.physicalContent = sb;
                    DraggedMedia media = new DraggedMedia();
                    media.setFilePath(Constants.PATH_DRAG + sb.bid.toUpperCase(Locale.US) + ".playlist");
                    media.mediaType = "Beacon";
                    media.mediaDesc = dragResponse.detail.getContent().getDetails().getCurrent().description;
                    media.mediaDel = dragResponse.detail.getContent().getDetails().getCurrent().del;
                    media.mediaEvent = dragResponse.detail.getContent().eventName;
                    media.mediaEventId = dragResponse.detail.getContent().eventId;
                    media.mediaEventType = dragResponse.detail.getContent().eventType;
                    String latitude = "";
                    String longitude = "";
                    // gps is "latitude:longitude"
                    if(dragResponse.detail.getContent().getDetails().getCurrent().gps != null && dragResponse.detail.getContent().getDetails().getCurrent().gps.contains(":")) {
                        latitude = dragResponse.detail.getContent().getDetails().getCurrent().gps.split(":")[0];
                        longitude = dragResponse.detail.getContent().getDetails().getCurrent().gps.split(":")[1];
                    }
                    media.mediaGPSLat = latitude;
                    media.mediaGPSLong = longitude;
                    // The hash falls back to "" when hashDrag is null or empty.
                    media.setHash((dragResponse.detail.getContent().getDetails().getCurrent().hashDrag != null && dragResponse.detail.getContent().getDetails().getCurrent().hashDrag.length() > 0) ? dragResponse.detail.getContent().getDetails().getCurrent().hashDrag : "");
                    String email = "";
                    String link = "";
                    String sms = "";
                    // Checked in order: text containing "mailto:" fills email, then "sms:" fills
                    // sms, and anything else is kept whole as link. replace strips every
                    // occurrence of the prefix, so "mailto:x" gives "x".
                    if(dragResponse.detail.getContent().getDetails().getCurrent().info != null) {
                        if (dragResponse.detail.getContent().getDetails().getCurrent().info.contains("mailto:")) {
                            email = dragResponse.detail.getContent().getDetails().getCurrent().info.replace("mailto:", "");
                        } else if (dragResponse.detail.getContent().getDetails().getCurrent().info.contains("sms:")) {
                            sms = dragResponse.detail.getContent().getDetails().getCurrent().info.replace("sms:", "");
                        } else link = dragResponse.detail.getContent().getDetails().getCurrent().info;
                    }

                    media.mediaInfoEmail = email;
                    media.mediaInfoLink = link;
                    media.mediaInfoSMS = sms;
                    media.mediaLoc = dragResponse.detail.getContent().getDetails().getCurrent().loc;

                    media.mediaPreviewImagePath = dragResponse.detail.getContent().getDetails().getCurrent().getUrlIconLink();
                    media.mediaPreviewLargeImagePath = dragResponse.detail.getContent().getDetails().getCurrent().getDetailUrlIconLink();

                    // The share mode is fixed at "01" for this path instead of coming from the
                    // response.
                    media.mediaShMode = "01";

                    media.mediaTag = dragResponse.detail.getContent().getDetails().getCurrent().tag;
                    media.mediaTelNo = dragResponse.detail.getContent().getDetails().getCurrent().telNo;
                    // Any "url": text left in the url value is stripped before Tools.parseUrl
                    // reads it.
                    media.mediaURL = Tools.parseUrl(context, dragResponse.detail.getContent().getDetails().getCurrent().getUrl().replace("\"url\":", ""));
                    media.mMediaId = dragResponse.detail.getContent().getDetails().getCurrent().mediaId;
                    media.mDevice = dragResponse.bindedDevice;
                    media.mDatPath = "";
                    media.mDestination = "";
                    media.mShareId = "";
                    media.action = dragResponse.detail.getContent().getDetails().getCurrent().dragAction;
                    media.actionTime = dragResponse.detail.getContent().getDetails().getCurrent().dragActionAfterSec;

                    dat.mediaContent = media;
                    // ibRange must be present at the top level of the response. A missing key
                    // makes get return null, and getAsString then throws.
                    dat.range = json.get("ibRange").getAsString();
                    dat.repushLimitPerDay = "";
                    dat.repushTimeInMs = "";

                    return dat;
                }
            }
        } finally {
            // Released on success and on every thrown exception alike.
            if (conn != null) conn.release();
        }

    }

    @Override
    public String toString() {
        // Gson serialises the public instance fields. cloudName is static and so left out by
        // Gson's default rules.
        return new Gson().toJson(this);
    }

}
