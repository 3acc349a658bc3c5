package com.pelvinor.sdk.controller;
import android.content.Context;
import android.support.annotation.RequiresPermission;
import android.util.Log;

import com.pelvinor.sdk.db.CyPhyDatabaseHandler;
import com.pelvinor.sdk.db.UserRecord;
import com.pelvinor.sdk.model.DeviceDetailsObject;
import com.pelvinor.sdk.model.DraggedMedia;
import com.pelvinor.sdk.model.LogMedia;
import com.pelvinor.sdk.model.NewBeaconData;
import com.pelvinor.sdk.model.ProjectBeaconData;
import com.pelvinor.sdk.model.RecommendEventObject;
import com.pelvinor.sdk.model.RecommendObject;
import com.pelvinor.sdk.model.RecommendResponseObject;
import com.pelvinor.sdk.utility.Constants;
import com.pelvinor.sdk.utility.CustomHttpURLConnection;
import com.pelvinor.sdk.utility.Tools;
import com.google.gson.Gson;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Public SDK entry point. All state (key, context, domain index, beacon list) is static, so every
 * instance shares it. It also implements the drag-motion, multicast and multi-beacon callback
 * interfaces.
 */
public class CyPhy implements DragMotionManager.DragMotionManagerDelegate, CPMulticastDetector.CPMulticastCallback, CPMultiBeaconDetector.CPMultiBeaconCallback{

    /**
     * CMS base URLs, selected by mDomain
     */
    private static String[] cloudName = {"https://cloud.sdk-vendor.example/", "https://cloud2.sdk-vendor.example/",
            "https://cloud.partner-site.example/"};

    /**
     * API base URLs, selected by mDomain
     */
    private static String[] domainName = {"https://api.sdk-vendor.example/", "https://api2.sdk-vendor.example/",
            "https://api.partner-site.example/"};

    /**
     * Starts as null. getProjectAd and getProjectAd2 send whatever value it holds as sdk_key.
     */
    private static String mKey = null;

    /**
     * Shared context used for the user database lookups and for URL parsing in getRecommendList.
     */
    private static Context mContext;

    /**
     * store project beacon info list (major, minor, url, beacon id) from SAAS
     */
    private static List<ProjectBeaconData.ProjectBeacon> projectBeaconList = new ArrayList<ProjectBeaconData.ProjectBeacon>();

    /**
     * When false, getProjectDragBeacon and getProjectPushBeacon return null without reading
     * projectBeaconList.
     */
    private static boolean isSelf = true;

    /**
     * mDomain indexes both cloudName and domainName, so it must stay within 0..2 and the two
     * arrays must keep the same length and order. For example, 1 selects both the api2 and the
     * cloud2 base URLs.
     */
    private static int mDomain = 0;

    /**
     * Get the project ad url for the given location
     * @param latitude Latitude of the centre point, may be null
     * @param longitude Longitude of the centre point, may be null
     * @param distance Search radius, may be null
     * @return First ad url, or null if no ad is to be shown
     * @throws IOException Network error
     * @throws JSONException Json parse error
     */
    @RequiresPermission("android.permission.INTERNET")
    public String getProjectAd(Double latitude, Double longitude, Double distance) throws IOException,JSONException{
        // A missing permission surfaces as an unchecked NullPointerException, so it is not among
        // the declared exceptions callers are forced to handle.
        if (!checkNetworkPermission()) {
            throw new NullPointerException("Permission not granted");
        }
        if (Constants.DEBUG){
            Log.d(Constants.CYPHY_TAG, "Start Get Project Ad process - " + (new SimpleDateFormat("dd/MM/yyyy HH:mm:SS")).format(new java.util.Date()));
        }
        CustomHttpURLConnection conn = null;
        try {
            HashMap<String, String> param = new HashMap<String, String>();
            param.put("sdk_key", mKey);
            // Null coordinates are sent as empty strings instead of being left out, so the request
            // always carries every key. A latitude of 22.3 is sent as "22.3".
            param.put("long", longitude == null ? "" : String.valueOf(longitude));
            param.put("lat", latitude == null ? "" : String.valueOf(latitude));
            param.put("dist", distance == null ? "" : String.valueOf(distance));
            param.put("sdk_version", "android_" + getVersion());

            conn = new CustomHttpURLConnection(domainName[mDomain] + "my/ad", "POST");
            if (param != null) {
                conn.addParams(param);
            }

            conn.establish();
            int serverResponseCode = conn.getResponseCode();
            // A 404 or 502 gets a generic message, and any other non-200 status is reported as an
            // invalid key. Both throw inside try, so the catch releases the connection.
            if (serverResponseCode != 200) {
                if (serverResponseCode != 502 && serverResponseCode != 404) {
                    throw new IOException("SDK Key Invalid Error");
                }
                throw new IOException("404/502 Error");
            }
            // The response is read before release. The success path has no finally block, so this
            // is the only release when no exception occurs.
            String result = conn.getResponse();
            if (conn != null) {
                conn.release();
            }

            if (Constants.DEBUG){
                Log.d(Constants.CYPHY_TAG, "Complete Get Project Ad process - " + (new SimpleDateFormat("dd/MM/yyyy HH:mm:SS")).format(new java.util.Date()));
            }
            // This is a plain substring test, so the response must contain "code":"0" exactly: a
            // quoted zero with no spaces. A numeric 0 or any whitespace after the colon skips
            // parsing, and the method returns null.
            if (result.contains("\"code\":\"0\"")){
                JSONObject jObj = new JSONObject(result);
                if (jObj.has("url") && jObj.has("show")){
                    // getString coerces a JSON boolean, so either true or "true" passes this
                    // check.
                    if (jObj.getString("show").equals("true")){
                        JSONArray jArr = jObj.getJSONArray("url");
                        // Only the first URL is returned, and an empty array yields null.
                        if (jArr.length() > 0)
                            return (String) jArr.get(0);
                    }
                }
            }
            return null;
        }catch(JSONException | IOException ex){
            // On failure, conn is released and the original exception is rethrown unchanged, so
            // callers see the real cause.
            if (conn != null) {
                conn.release();
                conn = null;
            }
            if (Constants.DEBUG){
                Log.d(Constants.CYPHY_TAG, "Complete Get Project Ad process - " + (new SimpleDateFormat("dd/MM/yyyy HH:mm:SS")).format(new java.util.Date()));
            }
            throw ex;
        }
    }

    /**
     * This matches getProjectAd except for the endpoint "my/collectionad". It uses the same
     * parameters, the same status mapping and the same rules for reading the response.
     */
    @RequiresPermission("android.permission.INTERNET")
    public String getProjectAd2(Double latitude, Double longitude, Double distance) throws IOException,JSONException{
        if (!checkNetworkPermission()) {
            throw new NullPointerException("Permission not granted");
        }
        if (Constants.DEBUG){
            Log.d(Constants.CYPHY_TAG, "Start Get Collection Ad process - " + (new SimpleDateFormat("dd/MM/yyyy HH:mm:SS")).format(new java.util.Date()));
        }
        CustomHttpURLConnection conn = null;
        try {
            HashMap<String, String> param = new HashMap<String, String>();
            param.put("sdk_key", mKey);
            param.put("long", longitude == null ? "" : String.valueOf(longitude));
            param.put("lat", latitude == null ? "" : String.valueOf(latitude));
            param.put("dist", distance == null ? "" : String.valueOf(distance));
            param.put("sdk_version", "android_" + getVersion());

            conn = new CustomHttpURLConnection(domainName[mDomain] + "my/collectionad", "POST");
            if (param != null) {
                conn.addParams(param);
            }
            conn.establish();
            int serverResponseCode = conn.getResponseCode();
            if (serverResponseCode != 200) {
                if (serverResponseCode != 502 && serverResponseCode != 404) {
                    throw new IOException("SDK Key Invalid Error");
                }
                throw new IOException("404/502 Error");
            }
            String result = conn.getResponse();
            if (conn != null) {
                conn.release();
            }

            if (Constants.DEBUG){
                Log.d(Constants.CYPHY_TAG, "Complete Get Collection Ad process - " + (new SimpleDateFormat("dd/MM/yyyy HH:mm:SS")).format(new java.util.Date()));
            }
            if (result.contains("\"code\":\"0\"")){
                JSONObject jObj = new JSONObject(result);
                if (jObj.has("url") && jObj.has("show")){
                    if (jObj.getString("show").equals("true")){
                        JSONArray jArr = jObj.getJSONArray("url");
                        if (jArr.length() > 0)
                            return (String) jArr.get(0);
                    }
                }
            }
            return null;
        }catch(JSONException | IOException ex){
            if (conn != null) {
                conn.release();
                conn = null;
            }
            if (Constants.DEBUG){
                Log.d(Constants.CYPHY_TAG, "Complete Get Collection Ad process - " + (new SimpleDateFormat("dd/MM/yyyy HH:mm:SS")).format(new java.util.Date()));
            }
            throw ex;
        }
    }

    /**
     * Builds one DraggedMedia per step of each device that has an area1. It requires a stored user
     * record and returns an empty list when the response has no devices.
     */
    @RequiresPermission("android.permission.INTERNET")
    public List<DraggedMedia> getProjectBuildInMedia(Context context, Integer major, Integer minor) throws Exception{
        if (!checkNetworkPermission()) {
            throw new NullPointerException("Permission not granted");
        }
        // Null or negative major and minor values are rejected, while zero is accepted.
        if (major == null || minor == null || major < 0 || minor < 0) {
            throw new NullPointerException("Please fill in the correct major & minor");
        }
        // A result of null or -1 means no stored user, which is treated as not authenticated.
        Long userId = CyPhyDatabaseHandler.getInstance().isUserExist("a@12345678", mContext);

        if (userId == null || userId == -1){
            throw new IOException("Please authenticate before retrieving project data");
        }else{
            if (Constants.DEBUG){
                Log.d(Constants.CYPHY_TAG, "Start Get Project Build-in Media process - " + (new SimpleDateFormat("dd/MM/yyyy HH:mm:SS")).format(new java.util.Date()));
            }
            List<DraggedMedia> result = new ArrayList<DraggedMedia>();
            CustomHttpURLConnection conn = null;
            try{
                HashMap<String, String> param = new HashMap<String, String>();
                // The beacon id is the fixed prefix followed by "_major_minor". For example, major
                // 1 and minor 2 give "43795068-794D-6564-6961-426561636F6E_1_2".
                String bid = "43795068-794D-6564-6961-426561636F6E" + "_" + major + "_" + minor;
                param.put("ibeaconId", bid);
                param.put("action", "get");
                param.put("sdk_version", "android_" + getVersion());
                // projectId is optional: if no user record can be read, the request goes out
                // without it.
                try{
                    UserRecord user = CyPhyDatabaseHandler.getInstance().getAllUserRecord("a@12345678", mContext).get(0);
                    param.put("projectId", user.getProjectId());
                }catch(Exception ex){
                    // No user found
                }

                // This endpoint is a GET with the parameters passed to the constructor, whereas
                // the POST endpoints add them through addParams.
                conn = new CustomHttpURLConnection(cloudName[mDomain] + "cms/api/deviceDetailsApi2.php", "GET", param);
                conn.establish();
                int serverResponseCode = conn.getResponseCode();
                if (serverResponseCode != 200) {
                    if (serverResponseCode != 502 && serverResponseCode != 404) {
                        throw new IOException("Server Response Error Code = " + serverResponseCode);
                    }
                    throw new IOException("404/502 Error");
                }
                String response = conn.getResponse();
                Gson gson = new Gson();
                // Drop empty url fields and turn an empty area1 array into an object so Gson can parse it
                String rawJson = response.replaceAll(",\"url\":\"\"", "").replaceAll("\"area1\":\\[\\]", "\"area1\":\\{\\}");

                // Gson yields null for an empty body, which is reported as invalid data.
                DeviceDetailsObject json = gson.fromJson(rawJson, DeviceDetailsObject.class);
                if(json == null){
                    throw new IOException("Data Retrieved Invalid");
                }
                if (json.devices != null && json.devices.size() > 0) {
                    for (DeviceDetailsObject.Device device : json.devices) {
                        // Devices without an area1 are skipped instead of failing the whole call.
                        if (device.area1 == null)
                            continue;
                        // The device is serialized and re-parsed as NewBeaconData, removing empty
                        // url fields a second time because the first pass covered only the raw
                        // response.
                        String rawNewBeaconData = new Gson().toJson(device).replaceAll(",\"url\":\"\"", "");
                        NewBeaconData data = gson.fromJson(rawNewBeaconData, NewBeaconData.class);
                        if (data == null) {
                            throw new Exception("Beacon#" + bid + " playlist data not found or not parsable");
                        }else {

                            // Only the first slideshow of area1 supplies the steps and the event
                            // fields below. A missing or empty slideshow raises an unchecked
                            // exception, which skips the catch logging, but finally still releases
                            // conn.
                            for (NewBeaconData.Step item : data.area1.slideshow.get(0).steps) {
                                // Each step is serialized back to JSON, and an empty url string
                                // becomes an empty object so that LogMedia sees an object-shaped
                                // url field.
                                LogMedia mediaData = gson.fromJson(new Gson().toJson(item).replace("\"url\":\"\"", "\"url\":{}"), LogMedia.class);
                                if (mediaData == null) {
                                    throw new Exception("Beacon#" + bid + " media data not parsable");
                                }
                                DraggedMedia media = new DraggedMedia();
                                media.setFilePath("");
                                media.mediaType = "Beacon";
                                media.mediaDesc = item.desc;
                                media.mediaDel = item.del;
                                media.mediaEvent = data.area1.slideshow.get(0).event;
                                media.mediaEventId = data.area1.slideshow.get(0).eventId;
                                media.mediaEventType = data.area1.slideshow.get(0).eventType;
                                media.mediaEventGps = data.area1.slideshow.get(0).eventGps;
                                media.mediaDeviceGps = data.area1.slideshow.get(0).scheduleGps;
                                media.mediaGPSLat = mediaData.getGPSLat();
                                media.mediaGPSLong = mediaData.getGPSLong();
                                media.setHash(mediaData.getHash());
                                media.mediaInfoEmail = mediaData.getInfoEmail();
                                media.mediaInfoLink = mediaData.getInfoLink();
                                media.mediaInfoSMS = mediaData.getInfoSMS();
                                media.mediaLoc = mediaData.getLoc();
                                // The preview path is prefix plus file name, so prefix "img/" and
                                // drag "a.png" give "img/a.png". A null part is concatenated as
                                // the text "null".
                                media.mediaPreviewImagePath = item.prefix + item.drag;
                                media.mediaPreviewLargeImagePath = item.prefix + item.img;
                                media.mediaShMode = mediaData.getShMode();
                                media.mediaTag = mediaData.getTag();
                                media.mediaTelNo = mediaData.getTelNo();
                                media.action = mediaData.getDragAction();
                                media.actionTime = mediaData.getDragActionAfterSec();
                                // Prefer url _0, fall back to url _2
                                String initialURL = item.url != null && item.url._0 != null && item.url._0.length() > 0 ? item.url._0 : item.url != null && item.url._2 != null && item.url._2.length() > 0 ? item.url._2 : "";
                                // The URL from _0 or _2 is resolved with the caller's context,
                                // while the database lookups above use the static mContext. An
                                // empty string is passed through when neither URL is set.
                                media.mediaURL = Tools.parseUrl(context,initialURL);
                                media.mMediaId = mediaData.getMediaId();
                                media.mDevice = mediaData.getDevice();
                                media.mDatPath = "";
                                media.mDestination = item.destination;
                                media.mShareId = mediaData.getShareId();
                                media.mImageId = mediaData.getImageId();
                                media.mediaEventBreakTime = mediaData.getBreakTime();

                                // Every step's media gets one Popup per beacon message, built as a
                                // new object each time. With 3 steps and 2 messages, that gives 6
                                // Popup objects.
                                media.mediaPopupArray = new ArrayList<DraggedMedia.Popup>();
                                if (data.message != null && data.message.size() > 0) {
                                    for (NewBeaconData.Message ms : data.message) {
                                        DraggedMedia.Popup item1 = media.new Popup();
                                        item1.period = ms.period;
                                        item1.type = ms.type;
                                        item1.url = ms.url;
                                        media.mediaPopupArray.add(item1);
                                    }
                                }
                                result.add(media);
                            }
                        }
                    }
                }

            }catch(IOException ex){
                // The connection is released and set to null here so that the finally block below
                // does not release it a second time.
                if (conn != null) {
                    conn.release();
                    conn = null;
                }
                if (Constants.DEBUG){
                    Log.d(Constants.CYPHY_TAG, "CompleteGet Project Build-in Media process - " + (new SimpleDateFormat("dd/MM/yyyy HH:mm:SS")).format(new java.util.Date()));
                }
                throw ex;
            }finally {
                // This covers the success path and any non-IO exception, since only IOException is
                // caught above.
                if (conn != null) {
                    conn.release();
                    conn = null;
                }
            }

            if (Constants.DEBUG){
                Log.d(Constants.CYPHY_TAG, "Complete Get Project Build-in Media process - " + (new SimpleDateFormat("dd/MM/yyyy HH:mm:SS")).format(new java.util.Date()));
            }

            return result;

        }


    }

    /**
     * Returns project beacons of ibType "d" that have at least one beacon id. It returns null when
     * isSelf is false or the list is empty, and an empty list when nothing matches. An ibType of
     * null raises NullPointerException.
     */
    public List<ProjectBeaconData.ProjectBeacon> getProjectDragBeacon(){
        if (!isSelf)
            return null;
        List<ProjectBeaconData.ProjectBeacon> result = new ArrayList<ProjectBeaconData.ProjectBeacon>();
        if (projectBeaconList != null && projectBeaconList.size() > 0) {
            for (ProjectBeaconData.ProjectBeacon beacon : projectBeaconList) {
                if (beacon.ibType.equals("d")){
                    if (beacon.getBeaconId() != null && beacon.getBeaconId().size() > 0){
                        result.add(beacon);
                    }
                }
            }
            return result;
        }else{
            return null;
        }
    }

    /**
     * Same rules as getProjectDragBeacon, but for beacons of ibType "p".
     */
    public List<ProjectBeaconData.ProjectBeacon> getProjectPushBeacon(){
        if (!isSelf)
            return null;
        List<ProjectBeaconData.ProjectBeacon> result = new ArrayList<ProjectBeaconData.ProjectBeacon>();
        if (projectBeaconList != null && projectBeaconList.size() > 0) {
            for (ProjectBeaconData.ProjectBeacon beacon : projectBeaconList) {
                if (beacon.ibType.equals("p")){
                    if (beacon.getBeaconId() != null && beacon.getBeaconId().size() > 0){
                        result.add(beacon);
                    }
                }
            }
            return result;
        }else{
            return null;
        }
    }

    /**
     * Get recommend event list from API
     * @param after Paging marker, may be null
     * @param offset Paging offset, may be null
     * @param limit Number of items requested from server within one call
     * @return RecommendList you have searched which can be accessed through get __ method
     * @throws IOException network error
     */
    @RequiresPermission("android.permission.INTERNET")
    public RecommendEventObject getRecommendEventList(Integer after, Integer offset, Integer limit) throws IOException{
        if (!checkNetworkPermission()) {
            throw new NullPointerException("Permission not granted");
        }
        Long userId = CyPhyDatabaseHandler.getInstance().isUserExist("a@12345678", mContext);

        UserRecord mUserRecord = CyPhyDatabaseHandler.getInstance().getUserRecordById("a@12345678", mContext, userId);
        // A stored-user id of null or -1 means not authenticated, and the call fails before any
        // request is made.
        if (userId == null || userId == -1){
            throw new IOException("Please authenticate before retrieving recommend event data");
        }else {
            if (Constants.DEBUG){
                Log.d(Constants.CYPHY_TAG, "Start Get Event List process - " + (new SimpleDateFormat("dd/MM/yyyy HH:mm:SS")).format(new java.util.Date()));
            }
            RecommendEventObject result = null;
            CustomHttpURLConnection conn = null;
            try{
                HashMap<String, String> param = new HashMap<String, String>();
                // The server id from the stored record is sent, not the local row id.
                param.put("userId", mUserRecord.getUserId());
                param.put("after", after != null ? after+"" : "");
                param.put("offset", offset != null ? offset+"" : "");
                param.put("limit", limit != null ? limit+"" : "");
                param.put("sdk_version", "android_" + getVersion());
                conn = new CustomHttpURLConnection(domainName[mDomain] + "event/recommend", "POST");
                if (param != null) {
                    conn.addParams(param);
                }
                conn.establish();
                int serverResponseCode = conn.getResponseCode();
                if (serverResponseCode != 200) {
                    if (serverResponseCode != 502 && serverResponseCode != 404) {
                        throw new IOException("Server Error Code = " + serverResponseCode);
                    }
                    throw new IOException("404/502 Error");
                }
                String response = conn.getResponse();
                Gson gson = new Gson();
                RecommendEventObject json = gson.fromJson(response, RecommendEventObject.class);
                // Only a response that passes isValid is returned. Anything else becomes an
                // IOException, so a non-null return always passed validation.
                if(json.isValid()){
                    result = json;
                }else{
                    throw new IOException("Recommend Event Object not valid");
                }
            }catch(IOException ex){
                if (conn != null) {
                    conn.release();
                    conn = null;
                }
                if (Constants.DEBUG){
                    Log.d(Constants.CYPHY_TAG, "Complete Get Event List process - " + (new SimpleDateFormat("dd/MM/yyyy HH:mm:SS")).format(new java.util.Date()));
                }
                throw ex;
            }finally {
                if (conn != null) {
                    conn.release();
                    conn = null;
                }
            }
            if (Constants.DEBUG){
                Log.d(Constants.CYPHY_TAG, "Complete Get Event List process - " + (new SimpleDateFormat("dd/MM/yyyy HH:mm:SS")).format(new java.util.Date()));
            }
            return result;
        }
    }

    /**
     * Get recommend list from API
     * @param after Paging marker, may be null
     * @param offset Paging offset, may be null
     * @param limit Number of image request from server within one call
     * @param tags Tag that a user searching
     * @param locationString Location string that a user searching
     * @param latitude The latitude of the centre point for search
     * @param longitude The longitude of the centre point for search
     * @param distance Search radius(meter)
     * @param options Search options
     * @param filterTags Tags used as filter
     * @param isExactLocationString Search using exact location string, else using fuzzy search
     * @return RecommendList you have searched which can be accessed through get method
     * @throws NullPointerException Service is not started
     * @throws IOException Network error
     */
    @RequiresPermission("android.permission.INTERNET")
    public RecommendObject getRecommendList(
            Integer after, Integer offset, Integer limit,
            String tags, String locationString,
            Double latitude, Double longitude, Double distance,
            String options,
            String filterTags, boolean isExactLocationString) throws IOException, NullPointerException {
        if (!checkNetworkPermission()) {
            throw new NullPointerException("Permission not granted");
        }
        Long userId = CyPhyDatabaseHandler.getInstance().isUserExist("a@12345678", mContext);

        UserRecord mUserRecord = CyPhyDatabaseHandler.getInstance().getUserRecordById("a@12345678", mContext, userId);
        if (userId == null || userId == -1){
            throw new IOException("Please authenticate before retrieving recommend data");
        }else {
            if (Constants.DEBUG){
                Log.d(Constants.CYPHY_TAG, "Start Get Recommend Tag#" + tags + " List process - " + (new SimpleDateFormat("dd/MM/yyyy HH:mm:SS")).format(new java.util.Date()));
            }
            RecommendObject result = null;

            CustomHttpURLConnection conn = null;
            try {
                HashMap<String, String> param = new HashMap<String, String>();
                param.put("userId", mUserRecord.getUserId());
                param.put("after", after != null ? after+"" : "");
                param.put("offset", offset != null ? offset+"" : "");
                param.put("limit", limit != null ? limit+"" : "");

                // restrictLocation is always sent, and always empty.
                param.put("restrictLocation", "");

                param.put("tags", tags != null ? tags : "");
                param.put("nearBy", locationString != null ? locationString : "");
                // Only send coordinates within the valid map range
                if (latitude != null && latitude >= -85.05115 && latitude <= 85.05115)
                    param.put("lat", String.valueOf(latitude));
                // Out-of-range coordinates are left out instead of clamped. Latitude is limited to
                // the Web Mercator bound of ±85.05115 and longitude to ±180, so a longitude of
                // 200.0 is not sent at all.
                if(longitude != null && longitude >= -180 && longitude <= 180) {
                    param.put("long", String.valueOf(longitude));
                }

                // A negative distance is dropped, while zero is sent as "0.0".
                if(distance != null && distance >= 0.0) {
                    param.put("dist", String.valueOf(distance));
                }

                param.put("option", options != null ? options : "");
                param.put("filter", filterTags != null ? filterTags : "");
                // isExactLocationString switches the server function between "nearby" (exact
                // match) and "recommend" (fuzzy match).
                param.put("func", isExactLocationString ? "nearby" : "recommend");
                param.put("sdk_version", "android_" + getVersion());

                conn = new CustomHttpURLConnection(domainName[mDomain] + "image/recommend", "POST");
                if (param != null) {
                    conn.addParams(param);
                }
                int serverResponseCode = conn.getResponseCode();
                if (serverResponseCode != 200) {
                    if (serverResponseCode != 502 && serverResponseCode != 404) {
                        throw new IOException("SDK Key Invalid Error");
                    }
                    throw new IOException("404/502 Error");
                }
                String response = conn.getResponse();
                Gson gson = new Gson();
                RecommendResponseObject json = gson.fromJson(response, RecommendResponseObject.class);
                if(json.isValid()){
                    RecommendObject ro = json.toRecommendObject();
                    result = ro;
                    // Each image URL is replaced in place by its Tools.parseUrl form before the
                    // result is returned.
                    for (RecommendResponseObject.Img img : result.getImgs()){
                        img.setUrl(Tools.parseUrl(mContext, img.getUrl()));
                    }
                }else{
                    throw new IOException("Your project does not contain any beacons");
                }
            }catch(IOException | NullPointerException ex){
                if (conn != null) {
                    conn.release();
                    conn = null;
                }
                if (Constants.DEBUG){
                    Log.d(Constants.CYPHY_TAG, "Complete Get Recommend Tag#" + tags + " List process - " + (new SimpleDateFormat("dd/MM/yyyy HH:mm:SS")).format(new java.util.Date()));
                }
                throw ex;
            }finally {
                if (conn != null) {
                    conn.release();
                    conn = null;
                }
            }

            if (Constants.DEBUG){
                Log.d(Constants.CYPHY_TAG, "Complete Get Recommend Tag#" + tags + " List process - " + (new SimpleDateFormat("dd/MM/yyyy HH:mm:SS")).format(new java.util.Date()));
            }
            return result;
        }
    }

}
