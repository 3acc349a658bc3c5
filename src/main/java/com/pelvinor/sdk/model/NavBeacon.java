/*
 * Models one detected beacon and turns it into displayable push content by combining the local
 * database cache with calls to a cloud service. Instances come from a raw id string, from a
 * scanned library beacon, or from the SDK's own beacon service object; the first two split the id
 * into uuid, major and minor parts. The static content methods look up the playlist cached under
 * the lower-cased bid, pick a media step from its first slideshow, load that step's media record,
 * and copy its fields into a DraggedMedia wrapped in a CyPhyDat. getDragContent2 first asks the
 * cloud whether the cache is stale and refreshes it before reading, getPushContent reads the cache
 * only, and getDragContent builds the result straight from one server response. The cloud base
 * address is picked from a shared static array by the index CyPhy.getCurrentDomain() returns.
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

public class NavBeacon {
    /**
     * Base addresses for the cloud endpoints. Every request picks one by CyPhy.getCurrentDomain(),
     * so that index must lie in 0..2 or the lookup throws ArrayIndexOutOfBoundsException. The
     * array is shared static state, and setDomainDynamic can overwrite entry 0 for all later
     * calls.
     */
    private static String[] cloudName = {
            "https://cloud.service-a.example/",
            "https://cloud.service-b.example/",
            "https://cloud.service-c.example/"
    };

    /**
     * Upper-cased id in the form uuid_major_minor, e.g. "ABC_1_2". equals compares on this field
     * alone, and the content lookups use its lower-cased form as the cache key.
     */
    public String bid;
    public String uuid;
    public String major;
    public String minor;
    public String distance;

    /**
     * Signal and battery values are kept as text; the scan-based constructors fill them with
     * String.valueOf, and the string constructor stores them as given.
     */
    public String rssi;
    public String avgRssi;
    public String battery;

    /**
     * Not set by any constructor here, so it stays an empty string unless a caller assigns it.
     */
    public String type = "";


    /**
     * Replaces the first base address only when the key matches the fixed string compared here;
     * any other key, or null, leaves the array unchanged. The change is global and affects every
     * later request that selects index 0.
     */
    public static void setDomainDynamic(String key, String domain) {
        if (key != null && key.equals("a@12345678")) {
            cloudName[0] = domain;
        }
    }

    /**
     * Splits bid on underscores into uuid, major and minor, so at least three parts are needed or
     * ArrayIndexOutOfBoundsException is thrown. Example: "abc_1_2" gives bid "ABC_1_2", uuid
     * "ABC", major "1" and minor "2". The remaining values are stored as given.
     */
    public NavBeacon(String bid, String rssi, String avgRssi, String battery, String distance) {
        super();
        this.bid = bid.toUpperCase(Locale.US);
        this.uuid = bid.split("_")[0].toUpperCase(Locale.US);
        this.major = bid.split("_")[1].toUpperCase(Locale.US);
        this.minor = bid.split("_")[2].toUpperCase(Locale.US);

        this.rssi = rssi;
        this.avgRssi = avgRssi;
        this.battery = battery;
        this.distance = distance;
    }

    /**
     * Builds the id from the beacon's three identifiers through Utility.getBeaconEncryptedID, then
     * splits it like the string constructor, so that result must hold at least two underscores.
     * avgRssi is seeded with the single current rssi reading.
     */
    public NavBeacon(Beacon beacon) {
        String enBid = Utility.getBeaconEncryptedID(beacon.getId1().toString(), beacon.getId2().toString(), beacon.getId3().toString());
        bid = enBid.toUpperCase(Locale.US);
        uuid = bid.split("_")[0].toUpperCase(Locale.US);
        major = bid.split("_")[1].toUpperCase(Locale.US);
        minor = bid.split("_")[2].toUpperCase(Locale.US);
        rssi = String.valueOf(beacon.getRssi());
        avgRssi = String.valueOf(beacon.getRssi());
        // Battery is the first extra data field when one exists and is not null, otherwise 100. A
        // beacon with no data fields therefore gives "100".
        battery = String.valueOf(beacon.getDataFields().size() > 0 && beacon.getDataFields().get(0) != null ? beacon.getDataFields().get(0) : 100);
        // The third argument is 0 when the advertised tx power is exactly -66 and 1 otherwise; the
        // tx power itself is passed through unchanged.
        distance = String.valueOf(Utility.calculateNavDistance(beacon.getTxPower(), beacon.getRssi(), beacon.getTxPower() == -66 ? 0 : 1));
    }

    /**
     * Takes bid as returned by getEncryptedId without upper-casing or splitting it, so uuid is not
     * assigned and stays null. The distance uses a fixed tx power of -66 with mode 0. It uses the
     * averaged rssi unless that is 0, in which case the raw rssi is used.
     */
    public NavBeacon(CyPhyBeacon beacon) {
        bid = beacon.getEncryptedId();
        major = String.valueOf(beacon.mMajor);
        minor = String.valueOf(beacon.mMinor);
        rssi = String.valueOf(beacon.mRssi);
        avgRssi = String.valueOf(beacon.mAvgRssi);
        battery = String.valueOf(beacon.mBatteryCapacity);
        distance = String.valueOf(Utility.calculateNavDistance(-66, beacon.mAvgRssi != 0 ? beacon.mAvgRssi : beacon.mRssi, 0));
    }

    @Override
    public boolean equals(Object o) {
        // Equality depends only on bid, compared case-sensitively. rssi, battery and distance are
        // ignored, so two readings of the same beacon are equal.
        if (o instanceof NavBeacon) {
            return (this.bid.equals(((NavBeacon) o).bid));
        } else {
            return false;
        }
    }


    /**
     * Asks the detector instance registered under "CyPhySDK" to remove all of its records.
     */
    public static void updateBeaconContent() {
        CPMultiBeaconDetector.getInstance("CyPhySDK").removeAllRecords();
    }


    /**
     * Builds the redirect address from the selected base plus a query holding the raw bid and
     * CyPhy.mProjectId. The values are concatenated as they are, without URL encoding.
     */
    public static String getPushPopupLink(@NonNull NavBeacon sb) {
        return cloudName[CyPhy.getCurrentDomain()] + "cms/api/redirect/ibeacon-ad.php?ibeaconId=" + sb.bid + "&projectId=" + CyPhy.mProjectId;
    }


    /**
     * Carries over only bid, rssi and battery; distance, avgRssi and the split id parts are
     * dropped.
     */
    public ScannedBeacon toScannedBeacon() {
        return new ScannedBeacon(bid, rssi, battery);
    }

    /**
     * Reads push content from the local cache only, with no network call. Each failed step throws
     * an IOException naming the beacon: no cached record, an empty playlist or empty area1 array,
     * an unparsable playlist, no cover mediaId, no matching media record, or unparsable media
     * JSON. The cover step of the first slideshow supplies the media record whose fields fill the
     * returned DraggedMedia.
     */
    public static CyPhyDat getPushContent(Context context, NavBeacon sb) throws IOException {
        Long exist = -1L;
        try {
            // Any exception from the lookup is swallowed, leaving exist at -1, so the method then
            // reports the beacon as missing.
            exist = CyPhyDatabaseHandler.getInstance().isCPListExist("a@12345678", context, sb.bid.toLowerCase(Locale.US));
        } catch (Exception e) {
        }
        if (exist < 0) {
            throw new IOException("Beacon#" + sb.bid + " not exist in your project / content not found in cloud");
        } else {
            String playlist = CyPhyDatabaseHandler.getInstance().getSpecificCPListRecord("a@12345678", context, sb.bid.toLowerCase(Locale.US)).getData();
            // A playlist containing "area1":[] is rejected before parsing, because the code below
            // reads area1.slideshow.get(0).
            if (playlist == null || playlist.length() <= 0 || playlist.contains("\"area1\":[]")) {
                throw new IOException("Beacon#" + sb.bid + " playlist file invalid");
            } else {
                NewBeaconData data = new Gson().fromJson(playlist, NewBeaconData.class);
                if (data == null) {
                    throw new IOException("Beacon#" + sb.bid + " playlist data not parsable");
                } else {
                    if (data.playlistCover == null || data.playlistCover.mediaId == null) {
                        throw new IOException("Beacon#" + sb.bid + " playlist cover not set");
                    } else {
                        // The media record is found by the cover's mediaId among the first
                        // slideshow's steps. It is keyed with that slideshow's eventId and the
                        // playlist's dragX.
                        CPMedia file = findDat(context, data.area1.slideshow.get(0).steps, data.playlistCover.mediaId, data.dragX, data.area1.slideshow.get(0).eventId);
                        if (file == null) {
                            throw new IOException("Beacon#" + sb.bid + " playlist cover file not found");
                        } else {
                            String mediaCoverDat = file.getData();
                            // An empty-string url is rewritten to an empty JSON object before the
                            // media record is parsed into LogMedia.
                            LogMedia mediaData = new Gson().fromJson(mediaCoverDat.replace("\"url\":\"\"", "\"url\":{}"), LogMedia.class);
                            if (mediaData == null) {
                                throw new IOException("Beacon#" + sb.bid + " media data not parsable");
                            } else {
                                CyPhyDat dat = new CyPhyDat();

                                dat.physicalContent = sb.toScannedBeacon();

                                DraggedMedia media = new DraggedMedia();
                                // The file path is the drag directory plus the upper-cased bid
                                // with a .playlist suffix, e.g. PATH_DRAG + "ABC_1_2.playlist".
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
                                // Both preview paths are looked up again from the cached playlist
                                // by the media record's datId. Either one comes back empty when
                                // nothing matches.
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
                                // Popup messages from the playlist are copied one for one, in
                                // order. With no messages the list stays empty rather than null.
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


                                media.action = mediaData.getDragAction();
                                media.actionTime = mediaData.getDragActionAfterSec();


                                dat.mediaContent = media;

                                dat.range = data.ibRange;
                                // counter becomes the daily repush limit, e.g. "5" gives "5", and
                                // null or empty gives "99999". A non-numeric counter throws
                                // NumberFormatException, which is not an IOException.
                                dat.repushLimitPerDay = String.valueOf(data.counter != null && data.counter.length() > 0 ? Integer.parseInt(data.counter) : 99999);
                                // pushPeriod is in minutes and may be fractional; minutes times 60
                                // is truncated to whole seconds before scaling to milliseconds.
                                // Example: "1.5" gives 90 s and "90000"; "0.01" gives 0.6,
                                // truncated to 0 and "0"; null or empty gives "120000".
                                dat.repushTimeInMs = String.valueOf(data.pushPeriod != null && data.pushPeriod.length() > 0 ? ((long) (Double.parseDouble(data.pushPeriod) * 60) * 1000L) : (2 * 60 * 1000L)); // mins to ms

                                return dat;

                            }
                        }
                    }
                }
            }
        }


    }

    /**
     * Resolves the local .dat path for the step whose media matches mediaId. A step with nested
     * steps is matched through its first nested step, otherwise by its own mediaId and imgId.
     * dragX defaults to "361" when null or empty, so imgId "77" gives PATH_DRAG + "77_361.dat".
     * The first match wins, "" means none matched, and mediaId must not be null.
     */
    public static String findFilePath(List<NewBeaconData.Step> list, String mediaId, String dragX) {
        if (dragX == null || dragX.length() <= 0) {
            dragX = "361";
        }

        for (int i = 0; i < list.size(); i++) {
            if (list.get(i).steps != null && list.get(i).steps.size() > 0) {
                if (mediaId.equals(list.get(i).steps.get(0).mediaId)) {
                    return Constants.PATH_DRAG + list.get(i).steps.get(0).imgId + "_" + dragX + ".dat";
                }
            } else {
                if (mediaId.equals(list.get(i).mediaId)) {
                    return Constants.PATH_DRAG + list.get(i).imgId + "_" + dragX + ".dat";
                }
            }
        }
        return "";
    }

    /**
     * Uses the same matching as findFilePath, but loads the media record from the database keyed
     * eventId_imgId_dragX. Example: eventId "E1", imgId "77" and an empty dragX give "E1_77_361".
     * A lookup that throws is skipped and the search moves on to later steps. null means no step
     * matched or every matching lookup failed.
     */
    public static CPMedia findDat(Context context, List<NewBeaconData.Step> list, String mediaId, String dragX, String eventId) {
        if (dragX == null || dragX.length() <= 0) {
            dragX = "361";
        }
        for (int i = 0; i < list.size(); i++) {
            if (list.get(i).steps != null && list.get(i).steps.size() > 0) {
                if (mediaId.equals(list.get(i).steps.get(0).mediaId)) {
                    try {
                        return CyPhyDatabaseHandler.getInstance().getSpecificCPMediaRecord("a@12345678", context, eventId + "_" + list.get(i).steps.get(0).imgId + "_" + dragX);
                    } catch (Exception e) {
                    }
                }
            } else {
                if (mediaId.equals(list.get(i).mediaId)) {
                    try {
                        return CyPhyDatabaseHandler.getInstance().getSpecificCPMediaRecord("a@12345678", context, eventId + "_" + list.get(i).imgId + "_" + dragX);
                    } catch (Exception e) {
                    }
                }
            }
        }
        return null;
    }


    /**
     * Uses the same matching as the three-argument findFilePath, but under a per-project folder:
     * basePath + "/drag/" + projectId + "/" + imgId_dragX.dat.
     */
    public static String findFilePath(String projectId, List<NewBeaconData.Step> list, String mediaId, String dragX) {
        String basePath;
        // When external storage is mounted, the base sits under its root; otherwise NON_CACHE_PATH
        // is used alone as the base.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            basePath = Environment.getExternalStorageDirectory().getAbsolutePath() + Constants.NON_CACHE_PATH;
        } else {
            basePath = Constants.NON_CACHE_PATH;
        }

        String loadingPath = basePath + "/drag/" + projectId + "/";
        if (dragX == null || dragX.length() <= 0) {
            dragX = "361";
        }

        for (int i = 0; i < list.size(); i++) {
            if (list.get(i).steps != null && list.get(i).steps.size() > 0) {
                if (mediaId.equals(list.get(i).steps.get(0).mediaId)) {
                    return loadingPath + list.get(i).steps.get(0).imgId + "_" + dragX + ".dat";
                }
            } else {
                if (mediaId.equals(list.get(i).mediaId)) {
                    return loadingPath + list.get(i).imgId + "_" + dragX + ".dat";
                }
            }
        }
        return "";
    }

    /**
     * Variant of findDat whose database key leaves out the event id, giving imgId_dragX, e.g.
     * "77_361". projectId plays no part in the key.
     */
    public static CPMedia findDat(String projectId, Context context, List<NewBeaconData.Step> list, String mediaId, String dragX) {
        if (dragX == null || dragX.length() <= 0) {
            dragX = "361";
        }
        for (int i = 0; i < list.size(); i++) {
            if (list.get(i).steps != null && list.get(i).steps.size() > 0) {
                if (mediaId.equals(list.get(i).steps.get(0).mediaId)) {
                    try {
                        return CyPhyDatabaseHandler.getInstance().getSpecificCPMediaRecord("a@12345678", context, list.get(i).steps.get(0).imgId + "_" + dragX);
                    } catch (Exception e) {
                    }
                }
            } else {
                if (mediaId.equals(list.get(i).mediaId)) {
                    try {
                        return CyPhyDatabaseHandler.getInstance().getSpecificCPMediaRecord("a@12345678", context, list.get(i).imgId + "_" + dragX);
                    } catch (Exception e) {
                    }
                }
            }
        }
        return null;
    }


    /**
     * Returns the small preview path, prefix plus drag, for the step whose imgId matches, reading
     * the playlist cached for beaconId. A lookup exception, a missing record, or empty content
     * gives "".
     */
    private static String getImgUrlPath(Context context, String imgId, String beaconId) {
        String result;
        try {
            CPList cpList = CyPhyDatabaseHandler.getInstance().getSpecificCPListRecord("a@12345678", context, beaconId.toLowerCase(Locale.US));
            result = cpList == null ? "" : cpList.getData();
        } catch (Exception ignored) {
            return "";
        }

        if (result == null || result.length() <= 0 || result.contains("\"area1\":[]")) return "";
        NewBeaconData dragResponse = new Gson().fromJson(result, NewBeaconData.class);

        // get img_id
        if (imgId.contains("_")) imgId = imgId.split("_")[1];

        // A datId like "E1_77_361" has already been cut to its second segment, "77", before
        // matching. Steps with nested steps are matched by their first nested step, and the others
        // by their own imgId.
        for (int i = 0; i < dragResponse.area1.slideshow.get(0).steps.size(); i++) {
            if (dragResponse.area1.slideshow.get(0).steps.get(i).steps == null) {
                if (dragResponse.area1.slideshow.get(0).steps.get(i).imgId.equals(imgId)) {
                    return dragResponse.area1.slideshow.get(0).steps.get(i).prefix + dragResponse.area1.slideshow.get(0).steps.get(i).drag;
                }
            } else {
                if (dragResponse.area1.slideshow.get(0).steps.get(i).steps.get(0).imgId.equals(imgId)) {
                    return dragResponse.area1.slideshow.get(0).steps.get(i).steps.get(0).prefix + dragResponse.area1.slideshow.get(0).steps.get(i).steps.get(0).drag;
                }
            }
        }
        return "";
    }

    /**
     * Performs the same lookup as getImgUrlPath but returns prefix plus img for the large preview.
     * A missing record makes getData throw, which is caught and gives "".
     */
    private static String getLargeImgUrlPath(Context context, String imgId, String beaconId) {
        String result;
        try {
            result = CyPhyDatabaseHandler.getInstance().getSpecificCPListRecord("a@12345678", context, beaconId.toLowerCase(Locale.US)).getData();
        } catch (Exception ignored) {
            return "";
        }
        if (result == null || result.length() <= 0 || result.contains("\"area1\":[]")) return "";
        NewBeaconData dragResponse = new Gson().fromJson(result, NewBeaconData.class);


        // get img_id
        if (imgId.contains("_")) imgId = imgId.split("_")[1];

        for (int i = 0; i < dragResponse.area1.slideshow.get(0).steps.size(); i++) {
            if (dragResponse.area1.slideshow.get(0).steps.get(i).steps == null) {
                if (dragResponse.area1.slideshow.get(0).steps.get(i).imgId.equals(imgId)) {
                    return dragResponse.area1.slideshow.get(0).steps.get(i).prefix + dragResponse.area1.slideshow.get(0).steps.get(i).img;
                }
            } else {
                if (dragResponse.area1.slideshow.get(0).steps.get(i).steps.get(0).imgId.equals(imgId)) {
                    return dragResponse.area1.slideshow.get(0).steps.get(i).steps.get(0).prefix + dragResponse.area1.slideshow.get(0).steps.get(i).steps.get(0).img;
                }

            }
        }
        return "";
    }

    /**
     * Refreshes the cached playlist from the cloud when needed, then builds content from the cache
     * as getPushContent does. If the beacon is cached, a check request compares the server's
     * device data with the cached playlist. needUpdate starts true and becomes false only when all
     * compared values match. When an update is needed, full device details are downloaded and
     * stored for each listed beacon id before the cache is read again. Network and parse failures
     * in both stages are swallowed, so the result then rests on whatever is already cached.
     */
    public static CyPhyDat getDragContent2(Context context, NavBeacon sb) throws IOException {
        boolean needUpdate = true;
        // currentMediaId is set only by the check request; when it stays null, the playlist cover
        // chooses the media instead.
        String cppBid, currentMediaId = null;

        Long exist = -1L;
        try {
            exist = CyPhyDatabaseHandler.getInstance().isCPListExist("a@12345678", context, sb.bid.toLowerCase(Locale.US));
        } catch (Exception e) {
        }
        // Only a positive result runs the check. 0 or -1 skips it and leaves needUpdate true, so
        // the full download runs.
        if (exist > 0) {

            // contact cpp
            CustomHttpURLConnection conn = null;
            // The check request goes to cpp2.php on the selected base, with mode 1 and type
            // android.
            String url = cloudName[CyPhy.getCurrentDomain()] + "cms/api/cpp2.php";
            String beaconIds = sb.bid;
            String action = "get";
            try {
                HashMap<String, String> urlParams = new HashMap<>();
                urlParams.put("ibeaconId", beaconIds);
                urlParams.put("action", action);
                urlParams.put("type", "android");
                urlParams.put("user_mac", Tools.getMacAddress(context));
                urlParams.put("mode", "1");
                // The battery value is sent with a trailing comma, e.g. "87,".
                urlParams.put("battery", sb.battery + ",");
                urlParams.put("sdk_version", "android_" + CyPhy.getVersion());

                try {
                    // The project id comes from the first stored user record. With no user record
                    // the exception is swallowed and the parameter is left out.
                    UserRecord user = (UserRecord) CyPhyDatabaseHandler.getInstance().getAllUserRecord("a@12345678", context).get(0);
                    urlParams.put("projectId", user.getProjectId());
                } catch (Exception e) {
                }
                // Begin connection
                conn = new CustomHttpURLConnection(url, "GET", urlParams);
                conn.establish();
                int code = conn.getResponseCode();
                if (code == HttpURLConnection.HTTP_OK) {
                    String urlResponse = conn.getResponse();
                    // An empty body, or one containing "code":"404", skips the comparison and
                    // leaves needUpdate true.
                    if (urlResponse == null || urlResponse.length() <= 0 || urlResponse.equals("") || urlResponse.contains("\"code\":\"404\"") || urlResponse.trim().length() <= 0) {

                    } else {
                        // Empty-string url entries are dropped and an empty area1 array becomes an
                        // empty object before parsing into DeviceDetailsObject.
                        DeviceDetailsObject responseObj = new Gson().fromJson(urlResponse.replaceAll(",\"url\":\"\"", "").replaceAll("\"area1\":\\[\\]", "\"area1\":\\{\\}"), DeviceDetailsObject.class);
                        if (responseObj == null || responseObj.devices == null || responseObj.devices.size() <= 0) {

                        } else {
                            for (DeviceDetailsObject.Device device : responseObj.devices) {
                                // Devices without a slideshow are skipped; the first slideshow of
                                // each remaining device supplies the values compared below.
                                if (device == null || device.area1 == null || device.area1.slideshow == null || device.area1.slideshow.size() <= 0) {
                                    continue;
                                }
                                cppBid = device.ibeaconId;

                                if (cppBid != null && cppBid.length() > 0) {
                                    String cppPlaylist = device.area1.slideshow.get(0).playlistId;
                                    String cppUpdateTime = device.area1.slideshow.get(0).playlistUpdatedTime;
                                    String cppBreakTime = device.area1.slideshow.get(0).breakTime;
                                    String cppRepushTime = device.repushMins;
                                    String cppRepushCount = device.rePushTimes;
                                    String cppDeviceUpdateTime = device.lastUpdate;
                                    String cppRange = device.ibRange;
                                    // The media id comes from the first step, or from its first
                                    // nested step when it has nested steps. With several devices,
                                    // the last one processed wins.
                                    if (device.area1.slideshow.get(0).steps.get(0).steps == null) {
                                        currentMediaId = device.area1.slideshow.get(0).steps.get(0).mediaId;
                                    } else {
                                        currentMediaId = device.area1.slideshow.get(0).steps.get(0).steps.get(0).mediaId;
                                    }


                                    String[] cppBids = null;
                                    // ibeaconId may list several comma-separated ids; e.g.
                                    // "a_1_2,b_3_4" gives two entries.
                                    if (cppBid.contains(",")) {
                                        cppBids = cppBid.split(",");
                                    } else {
                                        cppBids = new String[]{cppBid};
                                    }
                                    if (cppBids != null && cppBids.length > 0) {
                                        // Each listed id repeats the comparison against the cache
                                        // record of sb.bid, so needUpdate ends with the outcome of
                                        // the last comparison made.
                                        for (String s : cppBids) {
                                            if (exist < 0) {
                                                needUpdate = true;
                                            } else {
                                                CPList cpList = CyPhyDatabaseHandler.getInstance().getSpecificCPListRecord("a@12345678", context, sb.bid.toLowerCase(Locale.US));
                                                String playlist = cpList != null ? cpList.getData() : null;
                                                if (playlist == null || playlist.trim().length() <= 0 || playlist.contains("\"area1\":[]")) {
                                                    needUpdate = true;
                                                } else {
                                                    NewBeaconData data = new Gson().fromJson(playlist, NewBeaconData.class);
                                                    if (data == null || data.area1 == null || data.area1.slideshow == null || data.area1.slideshow.size() <= 0) {
                                                        needUpdate = true;
                                                    } else {
                                                        String currentDomain = data.domain;
                                                        String currentDeviceUpdateTime;
                                                        String currentPlaylistUpdateTime = "";
                                                        String currentPlaylistId = "";
                                                        String currentRange;
                                                        String currentBreakTime = "";
                                                        String currentRepushTime;
                                                        String currentRepushCount;

                                                        // Cached data counts as current only when its domain
                                                        // field is "1"; any other value forces a refresh.
                                                        if (!currentDomain.equals("1")) {
                                                            needUpdate = true;
                                                        } else {
                                                            currentDeviceUpdateTime = data.lastUpdate;
                                                            currentRepushTime = data.pushPeriod;
                                                            currentRepushCount = data.counter;
                                                            currentRange = data.ibRange;

                                                            currentPlaylistUpdateTime = data.area1.slideshow.get(0).playlistUpdatedTime;
                                                            currentPlaylistId = data.area1.slideshow.get(0).playlistId;
                                                            currentBreakTime = data.area1.slideshow.get(0).breakTime;

                                                            // The first three checks compare cached and server
                                                            // values strictly. The later ones compare only when
                                                            // both sides are non-null, so a value missing on
                                                            // either side does not force an update. Example:
                                                            // equal update times and playlist id with a null
                                                            // cached pushPeriod leave needUpdate false when
                                                            // break time, repush count and range also match.
                                                            if (!currentDeviceUpdateTime.equals(cppDeviceUpdateTime)) {
                                                                needUpdate = true;
                                                            } else if (!currentPlaylistUpdateTime.equals(cppUpdateTime)) {
                                                                needUpdate = true;
                                                            } else if (!currentPlaylistId.equals(cppPlaylist)) {
                                                                needUpdate = true;
                                                            } else if (currentBreakTime != null && cppBreakTime != null && !currentBreakTime.equals(cppBreakTime)) {
                                                                needUpdate = true;
                                                            } else if (currentRepushTime != null && cppRepushTime != null && !currentRepushTime.equals(cppRepushTime)) {
                                                                needUpdate = true;
                                                            } else if (currentRepushCount != null && cppRepushCount != null && !currentRepushCount.equals(cppRepushCount)) {
                                                                needUpdate = true;
                                                            } else if (currentRange != null && cppRange != null && !currentRange.equals(cppRange)) {
                                                                needUpdate = true;
                                                            } else {
                                                                needUpdate = false;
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

                    }
                }


            } catch (Exception ignored) {

            } finally {
                // Any exception above is swallowed, so needUpdate keeps the last value set. The
                // connection is released whether or not the request succeeded.
                if (conn != null) {
                    conn.release();
                }
                conn = null;
            }
        }

        // The full download runs when no check ran, when the check failed, or when any compared
        // value differed.
        if (needUpdate) {

            CustomHttpURLConnection conn = null;
            DeviceDetailsObject responseObj = null;
            try {
                HashMap<String, String> urlParam = new HashMap<>();
                urlParam.put("ibeaconId", sb.bid);
                urlParam.put("action", "get");
                // This request sends fewer parameters than the check request: no battery, MAC
                // address, mode or type.
                urlParam.put("sdk_version", "android_" + CyPhy.getVersion());
                try {
                    UserRecord user = (UserRecord) CyPhyDatabaseHandler.getInstance().getAllUserRecord("a@12345678", context).get(0);
                    urlParam.put("projectId", user.getProjectId());
                } catch (Exception e) {
                }
                // Full details come from the selected cloud, as the update check did.
                conn = new CustomHttpURLConnection(cloudName[CyPhy.getCurrentDomain()] + "cms/api/deviceDetailsApi2.php", "GET", urlParam);
                conn.establish();
                int code = conn.getResponseCode();
                if (code == HttpURLConnection.HTTP_OK) {
                    String response = conn.getResponse();
                    // The response gets the same clean-up as the check response. A non-200 code or
                    // any exception leaves responseObj null, and then nothing is stored.
                    responseObj = new Gson().fromJson(response.replaceAll(",\"url\":\"\"", "").replaceAll("\"area1\":\\[\\]", "\"area1\":\\{\\}"), DeviceDetailsObject.class);
                } else {
                    responseObj = null;
                }
            } catch (Exception ignored) {
                responseObj = null;
            } finally {
                if (conn != null) {
                    conn.release();
                }
            }

            if (responseObj == null || responseObj.devices == null || responseObj.devices.size() <= 0) {

            } else {
                for (DeviceDetailsObject.Device device : responseObj.devices) {
                    if (device.area1 == null) continue;
                    String beaconIds = device.ibeaconId;

                    // The device is serialized back to JSON once, and the same text is stored
                    // under each listed id.
                    String deviceJson = new Gson().toJson(device).replaceAll(",\"url\":\"\"", "");
                    if (beaconIds != null && beaconIds.length() > 0) {
                        String[] beaconIdArray = beaconIds.split(",");
                        if (beaconIdArray != null && beaconIdArray.length > 0) {
                            // Every comma-separated id gets its own cache row, keyed by its
                            // lower-cased form, and the device's drag data is parsed once per id
                            // through Tools.parseDat.
                            for (String s : beaconIdArray) {
                                if (device.area1 != null && device.area1.slideshow != null && device.area1.slideshow.size() > 0) {
                                    // Save Playlist
                                    Tools.insertCPList(context, deviceJson, s.toLowerCase(Locale.US));

                                    // Parsing Drag Data
                                    Tools.parseDat(context, device.area1.slideshow.get(0).steps, device.dragX, device.cpp != null, device.device, device.area1.slideshow.get(0).eventId, device.area1.slideshow.get(0).event, device.area1.slideshow.get(0).eventTime, device.area1.slideshow.get(0).eventType, device.area1.slideshow.get(0).eventGps, device.domain, device.area1.slideshow.get(0).deviceGps, device.area1.slideshow.get(0).breakTime);
                                }
                            }
                        }
                    }
                }
            }
        }

        // Existence is checked again because the download may have just created the record. A
        // lookup exception leaves exist at its earlier value.
        try {
            exist = CyPhyDatabaseHandler.getInstance().isCPListExist("a@12345678", context, sb.bid.toLowerCase(Locale.US));
        } catch (Exception e) {
        }
        // From here the flow mirrors getPushContent, throwing the same IOException for each
        // missing piece.
        if (exist < 0) {
            throw new IOException("Beacon#" + sb.bid + " not exist in your project / content not found in cloud");
        } else {
            CPList cpList = CyPhyDatabaseHandler.getInstance().getSpecificCPListRecord("a@12345678", context, sb.bid.toLowerCase(Locale.US));
            String playlist = cpList == null ? null : cpList.getData();
            if (playlist == null || playlist.length() <= 0 || playlist.contains("\"area1\":[]")) {
                throw new IOException("Beacon#" + sb.bid + " playlist file invalid");
            } else {
                NewBeaconData data = new Gson().fromJson(playlist, NewBeaconData.class);
                if (data == null) {
                    throw new IOException("Beacon#" + sb.bid + " playlist data not parsable");
                } else {
                    CPMedia file = null;
                    // The media id from the check request takes priority; only without it does the
                    // playlist cover have to be set.
                    if (currentMediaId != null) {
                        file = findDat(context, data.area1.slideshow.get(0).steps, currentMediaId, data.dragX, data.area1.slideshow.get(0).eventId);
                    } else {
                        if (data.playlistCover == null || data.playlistCover.mediaId == null) {
                            throw new IOException("Beacon#" + sb.bid + " playlist cover not set");
                        }
                        file = findDat(context, data.area1.slideshow.get(0).steps, data.playlistCover.mediaId, data.dragX, data.area1.slideshow.get(0).eventId);
                    }


                    if (file == null) {
                        throw new IOException("Beacon#" + sb.bid + " playlist cover file not found");
                    } else {

                        String mediaCoverDat = file.getData();


                        LogMedia mediaData = new Gson().fromJson(mediaCoverDat.replace("\"url\":\"\"", "\"url\":{}"), LogMedia.class);
                        if (mediaData == null) {
                            throw new IOException("Beacon#" + sb.bid + " media data not parsable");
                        } else {
                            CyPhyDat dat = new CyPhyDat();

                            dat.physicalContent = sb.toScannedBeacon();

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
                            // The bid is passed lower-cased here, and getImgUrlPath lower-cases it
                            // again, so the lookup key is the same as in getPushContent.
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


                            // This path does not fill mediaPopupArray, unlike getPushContent.
                            media.mediaEventBreakTime = mediaData.getBreakTime();


                            media.action = mediaData.getDragAction();
                            media.actionTime = mediaData.getDragActionAfterSec();


                            dat.mediaContent = media;

                            dat.range = data.ibRange;
                            // Follows the same counter rule as getPushContent: null or empty gives
                            // "99999".
                            dat.repushLimitPerDay = String.valueOf(data.counter != null && data.counter.length() > 0 ? Integer.parseInt(data.counter) : 99999);
                            // Unlike getPushContent, this keeps the whole expression as a double,
                            // so the text has a decimal part. "1.5" gives "90000.0", and null or
                            // empty gives "120000.0" because the int default is widened to double.
                            dat.repushTimeInMs = String.valueOf(data.pushPeriod != null && data.pushPeriod.length() > 0 ? (Double.parseDouble(data.pushPeriod) * 60 * 1000) : (2 * 60 * 1000)); // mins to ms

                            return dat;

                        }
                    }
                }
            }
        }
    }

    /**
     * Builds content directly from one POST to the drag endpoint, without touching the cache. A
     * non-200 code or an empty body throws IOException, and the connection is released in every
     * case. The body is parsed twice: as a JsonObject for ibRange and as ResponseDragDat for the
     * media details. Several DraggedMedia fields are fixed values rather than server data.
     */
    @RequiresPermission(Manifest.permission.INTERNET)
    public static CyPhyDat getDragContent(Context context, NavBeacon sb) throws IOException {
        String url = cloudName[CyPhy.getCurrentDomain()] + "cms/api/d.php";

        HashMap<String, String> params = new HashMap<String, String>();
        params.put("ibeaconId", sb.bid);
        params.put("action", "get");
        params.put("sdk_version", "android_" + CyPhy.getVersion());

        CustomHttpURLConnection conn = null;
        try {
            conn = new CustomHttpURLConnection(url, "POST");

            // Add parameters to HTTP connection
            conn.addParams(params);

            // Begin connection
            conn.establish();
            int code = conn.getResponseCode();

            if (code == HttpURLConnection.HTTP_OK) {
                // Parse server response
                String response = conn.getResponse();

                if (response != null && response.length() > 0) {

                    // Empty-string url entries are removed before both parses.
                    if (response.contains(",\"url\":\"\""))
                        response = response.replace(",\"url\":\"\"", "");
                    JsonObject json = new JsonParser().parse(response).getAsJsonObject();
                    ResponseDragDat dragResponse = new Gson().fromJson(response, ResponseDragDat.class);

                    CyPhyDat dat = new CyPhyDat();

                    dat.physicalContent = sb.toScannedBeacon();

                    DraggedMedia media = new DraggedMedia();

                    media.setFilePath(Constants.PATH_DRAG + sb.bid.toUpperCase(Locale.US) + ".playlist");


                    media.mediaType = "Beacon";
                    media.mediaDesc = dragResponse.detail.getContent().getDetails().getCurrent().description;
                    media.mediaDel = dragResponse.detail.getContent().getDetails().getCurrent().del;
                    media.mediaEvent = dragResponse.detail.getContent().eventName;
                    media.mediaEventId = dragResponse.detail.getContent().eventId;
                    media.mediaEventType = dragResponse.detail.getContent().eventType;
                    String lat = "";
                    String lon = "";
                    // gps is read as "lat:lon"; e.g. "25.03:121.56" gives lat "25.03" and lon
                    // "121.56". Without a colon, both stay empty.
                    if (dragResponse.detail.getContent().getDetails().getCurrent().gps != null && dragResponse.detail.getContent().getDetails().getCurrent().gps.contains(":")) {
                        lat = dragResponse.detail.getContent().getDetails().getCurrent().gps.split(":")[0];
                        lon = dragResponse.detail.getContent().getDetails().getCurrent().gps.split(":")[1];
                    }
                    media.mediaGPSLat = lat;
                    media.mediaGPSLong = lon;
                    media.setHash(dragResponse.detail.getContent().getDetails().getCurrent().hashDrag != null && dragResponse.detail.getContent().getDetails().getCurrent().hashDrag.length() > 0 ? dragResponse.detail.getContent().getDetails().getCurrent().hashDrag : "");
                    String mailto = "";
                    String webLink = "";
                    String smsto = "";
                    // The info text fills one contact field. A "mailto:" value becomes the email
                    // without its prefix; otherwise an "sms:" value becomes the SMS number;
                    // otherwise the whole text becomes the web link. mailto is checked first.
                    if (dragResponse.detail.getContent().getDetails().getCurrent().info != null) {
                        if (dragResponse.detail.getContent().getDetails().getCurrent().info.contains("mailto:")) {
                            mailto = dragResponse.detail.getContent().getDetails().getCurrent().info.replace("mailto:", "");
                        } else if (dragResponse.detail.getContent().getDetails().getCurrent().info.contains("sms:")) {
                            smsto = dragResponse.detail.getContent().getDetails().getCurrent().info.replace("sms:", "");
                        } else {
                            webLink = dragResponse.detail.getContent().getDetails().getCurrent().info;
                        }
                    }
                    media.mediaInfoEmail = mailto;
                    media.mediaInfoLink = webLink;
                    media.mediaInfoSMS = smsto;
                    media.mediaLoc = dragResponse.detail.getContent().getDetails().getCurrent().loc;
                    media.mediaPreviewImagePath = dragResponse.detail.getContent().getDetails().getCurrent().getUrlIconLink();
                    media.mediaPreviewLargeImagePath = dragResponse.detail.getContent().getDetails().getCurrent().getDetailUrlIconLink();
                    // Share mode is fixed to "01" on this path.
                    media.mediaShMode = "01";
                    media.mediaTag = dragResponse.detail.getContent().getDetails().getCurrent().tag;
                    media.mediaTelNo = dragResponse.detail.getContent().getDetails().getCurrent().telNo;

                    // Any "url": key prefix is stripped from the url text before Tools.parseUrl
                    // turns it into the media URL.
                    media.mediaURL = Tools.parseUrl(context, dragResponse.detail.getContent().getDetails().getCurrent().getUrl().replace("\"url\":", ""));

                    media.mMediaId = dragResponse.detail.getContent().getDetails().getCurrent().mediaId;
                    media.mDevice = dragResponse.bindedDevice;
                    // This path has no local dat file, destination or share id, so these are set
                    // empty.
                    media.mDatPath = "";
                    media.mDestination = "";
                    media.mShareId = "";


                    media.action = dragResponse.detail.getContent().getDetails().getCurrent().dragAction;
                    media.actionTime = dragResponse.detail.getContent().getDetails().getCurrent().dragActionAfterSec;


                    dat.mediaContent = media;

                    // Range is read from the top-level ibRange field, while the repush limit and
                    // period are left empty here.
                    dat.range = json.get("ibRange").getAsString();
                    dat.repushLimitPerDay = "";
                    dat.repushTimeInMs = "";

                    return dat;
                } else {
                    throw new IOException("Fail to retrieve drag content, response = null");
                }
            } else {
                throw new IOException("Fail to retrieve drag content, connection response code = " + code);
            }
        } finally {
            if (conn != null) conn.release();
        }
    }


    @Override
    public String toString() {
        // Serializes the public fields with Gson, including type, with the values as text.
        return new Gson().toJson(this);
    }
}
