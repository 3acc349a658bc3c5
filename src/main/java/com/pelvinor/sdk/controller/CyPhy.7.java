package com.pelvinor.sdk.controller;

import android.Manifest;
import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.support.annotation.RequiresPermission;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.pelvinor.sdk.db.CyPhyDatabaseHandler;
import com.pelvinor.sdk.db.MediaPushRecord;
import com.pelvinor.sdk.db.UserRecord;
import com.pelvinor.sdk.model.CyPhyDat;
import com.pelvinor.sdk.model.DraggedMedia;
import com.pelvinor.sdk.model.LogMedia;
import com.pelvinor.sdk.model.RecommendObject;
import com.pelvinor.sdk.model.RecommendResponseObject;
import com.pelvinor.sdk.model.ScannedBeacon;
import com.pelvinor.sdk.model.ScannedEddystone;
import com.pelvinor.sdk.utility.Constants;
import com.pelvinor.sdk.utility.CustomHttpURLConnection;
import com.pelvinor.sdk.utility.Tools;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TimeZone;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * All state is static, so every CyPhy instance shares one context, listener, handler and drag
 * state. The detector callbacks write that state, and OnDragAction reads it.
 */
public class CyPhy implements DragMotionManager.DragMotionManagerDelegate, CPMulticastDetector.CPMulticastCallback,
        CPMultiBeaconDetector.CPMultiBeaconCallback {

    //region Constants
    private static String locale;

    /**
     * CyPhy Cloud Url
     */
    private static String[] cloudName = {
            "https://cloud.sdk-one.example/",
            "https://alt-cloud.sdk-one.example/",
            "https://cloud.partner-two.example/"
    };

    /**
     * CyPhy Domain Url
     */
    private static String[] domainName = {
            "https://api.sdk-one.example/",
            "https://alt-api.sdk-one.example/",
            "https://api.partner-two.example/"
    };

    //endregion

    private static boolean isBeaconMode = false;

    /**
     * The last beacon reported for dragging, held until its 30 s clean runs.
     */
    private static ScannedBeacon mBeacon = null;
    private static ScannedEddystone mEddystone = null;

    /**
     * The single listener. Every callback site checks it for null before use.
     */
    private static CyPhyListener mCallback = null;

    /**
     * The Context of the application
     */
    private static Context mContext;

    /**
     * The Config of CyPhy SDK
     */
    private static CyPhyConfig mConfig;

    /**
     * new Handler() binds to the Looper of whichever thread loads this class, so that thread must
     * already have a Looper. Every delayed clean posts to this one queue.
     */
    private static Handler mHandler = new Handler();

    /**
     * The multicast file offered for a Wifi drag. Null or empty means nothing can be dragged.
     */
    private static String mMulticastFilePath = null;

    /**
     * Index of the server set in use
     */
    private static int mDomain = 0;

    /**
     * Both push callbacks return without doing anything while this is false.
     */
    private static boolean isPushEnabled = false;

    /**
     * This gates CyPhyReadyToDrag and the beacon and Eddystone drag callbacks. The Wifi drag in
     * OnDragAction checks only mCallback.
     */
    private static boolean isDragEnabled = false;


    //region Image Search
    /**
     * Get the recommend imgs sorted by time. Optional parameters if not required, you can set them to *null* or empty.
     *
     * @param limit
     *         how many result need to be returned
     * @param offset
     *         the start point of the result for next page
     * @param after
     *         the after time for last "next page"
     * @param searchText
     *         the search text for some text keyword
     * @param tags
     *         the search text for some tag keyword
     * @param locationString
     *         the location string to search
     * @param latitude
     *         latitude of the searching location, only sent when within -85.05115 to 85.05115
     * @param longitude
     *         Longitude of the searching location, only sent when within -180 to 180
     * @param distance
     *         The distance control to define how much image tags need to include in the search, only sent when not negative
     * @param options
     *         The option parameter to return more imgs
     * @param filterTags
     *         image tag to filter after retrieving recommend imgs
     *
     * @return the recommended imgs
     *
     * @throws IOException
     *         the io exception
     */
    @RequiresPermission(Manifest.permission.INTERNET)
    public RecommendObject imageSearchByTime(String limit, String offset, String after, String searchText, String tags, String locationString, Double latitude, Double longitude, Double distance, String options, String filterTags) throws IOException {
        // Return when cant get permission
        if (!checkNetworkPermission()) {
            throw new NullPointerException("Permission not granted");
        }

        Long mUserId = CyPhyDatabaseHandler.getInstance().isUserExist("a@12345678", mContext);
        UserRecord mUserRecord = CyPhyDatabaseHandler.getInstance().getUserRecordById("a@12345678", mContext, mUserId);

        // Image search requires a stored user. A null id and -1 both mean there is none.
        if (mUserId == null || mUserId == -1) {
            throw new IOException("Please authenticate before retrieving image search data");
        }

        if (Constants.DEBUG) {
            Log.d(Constants.CYPHY_TAG, "Start Get Image Search by Time Tag#" + tags + " List process - " + new SimpleDateFormat("dd/MM/yyyy HH:mm:SS").format(new Date()));
        }

        RecommendObject result = null;
        CustomHttpURLConnection conn = null;
        try {
            HashMap<String, String> param = new HashMap<>();
            // Null or empty paging values default to "0", so limit, offset and after are always
            // present.
            param.put("limit", (limit != null && limit.length() > 0) ? limit : "0");
            param.put("offset", (offset != null && offset.length() > 0) ? offset : "0");
            param.put("after", (after != null && after.length() > 0) ? after : "0");
            param.put("userId", mUserRecord.getUserId());
            param.put("token", mUserRecord.getToken());
            // Null text filters are sent as empty strings, so these keys are always present.
            param.put("searchText", (searchText != null) ? searchText : "");
            param.put("location", (locationString != null) ? locationString : "");
            param.put("sdk_version", String.format("android_%s", CyPhy.getVersion()));

            // Out-of-range coordinates are left out, not clamped. For example, latitude 90 sends
            // no "lat" key at all, and null behaves the same.
            if (latitude != null && latitude >= -85.05115 && latitude <= 85.05115) {
                param.put("lat", String.valueOf(latitude));
            }
            if (longitude != null && longitude >= -180 && longitude <= 180) {
                param.put("long", String.valueOf(longitude));
            }
            // A negative distance is left out; 0 is sent, as "0.0".
            if (distance != null && distance >= 0) {
                param.put("distance", String.valueOf(distance));
            }
            param.put("tags", (tags != null) ? tags : "");
            param.put("option", (options == null) ? "" : options);
            param.put("filter", (filterTags == null) ? "" : filterTags);
            param.put("sortBy", "time");

            // mDomain indexes both domainName and cloudName, so the two arrays must stay the same
            // length and in the same order.
            conn = new CustomHttpURLConnection(domainName[mDomain] + "image/search", "POST");
            if (param != null) {
                conn.addParams(param);
            }
            conn.establish();
            int responseCode = conn.getResponseCode();
            if (responseCode == HttpURLConnection.HTTP_OK) {
                String response = conn.getResponse();
                Gson p = new Gson();
                RecommendResponseObject data = p.fromJson(response, RecommendResponseObject.class);

                // A body that parses but fails isValid is reported as an IOException, so callers
                // handle one failure type.
                if (!data.isValid()) {
                    throw new IOException("Data Retrieved Invalid");
                }

                result = data.toRecommendObject();

                // Image URLs are rewritten through Tools.parseUrl before they reach the caller.
                for (RecommendResponseObject.Img img : result.getImgs()) {
                    img.setUrl(Tools.parseUrl(mContext, img.getUrl()));
                }
            } else if(responseCode == HttpURLConnection.HTTP_BAD_GATEWAY || responseCode == HttpURLConnection.HTTP_NOT_FOUND) {
                throw new IOException("404/502 Error");

            } else {
                throw new IOException("Server Error Code = " + responseCode);
            }
        } catch (IOException ex) {
            // conn is nulled after release here so that the finally block does not release it a
            // second time.
            if (conn != null) {
                conn.release();
            }
            conn = null;

            if (Constants.DEBUG) {
                Log.d(Constants.CYPHY_TAG, "Complete Get Image Search by Time Tag#" + tags + " List process - " + new SimpleDateFormat("dd/MM/yyyy HH:mm:SS").format(new Date()));
            }
            throw ex;
        } finally {
            if (conn != null) {
                conn.release();
            }
            conn = null;
        }

        if (Constants.DEBUG) {
            Log.d(Constants.CYPHY_TAG, "Complete Get Image Search by Time Tag#" + tags + " List process - " + new SimpleDateFormat("dd/MM/yyyy HH:mm:SS").format(new Date()));
        }
        // This line is only reached after a 200 response that passed isValid. Every failure path
        // above throws.
        return result;
    }
    //endregion


    //region Authentication
    /**
     * Check whether sharing is enabled for the given account.
     *
     * @param context
     *         application context
     * @param id
     *         user email address
     * @param pw
     *         password
     *
     * @return true/ false
     *
     * @throws IOException
     *         Connection error
     * @throws JSONException
     *         JSON parse error
     * @throws PackageManager.NameNotFoundException
     *         Package name found issue
     */
    @RequiresPermission(Manifest.permission.INTERNET)
    public boolean isSharePermissionAvailable(Context context, String id, String pw) throws IOException, JSONException, PackageManager.NameNotFoundException {
        // Return when cant get permission
        if (!checkNetworkPermission()) {
            throw new NullPointerException("Permission not granted");
        }

        if (Constants.DEBUG) {
            Log.d(Constants.CYPHY_TAG, "Start Check Share Permission Task - " + new SimpleDateFormat("dd/MM/yyyy HH:mm:SS").format(new Date()));
        }

        String deviceType = "";
        TelephonyManager mTM = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        // A device with no phone radio reports deviceType "4"; any other device reports "2".
        if (mTM.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
            deviceType = "4";
        } else {
            deviceType = "2";
        }
        String deviceOS = Build.VERSION.RELEASE;
        String appVer = "";
        try {
            // The version comes from the static mContext, while appId uses the context argument.
            // With no mContext, appVer is "-1".
            PackageInfo pInfo = (mContext == null) ? null : mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);
            appVer = (pInfo == null) ? "-1" : String.valueOf(pInfo.versionCode);
        } catch (PackageManager.NameNotFoundException e) {
            throw e;
        }
        String appId = context.getPackageName();

        CustomHttpURLConnection conn = null;
        try {
            HashMap<String, String> param = new HashMap<>();
            param.put("email", id);
            param.put("password", pw);
            param.put("locale", locale);
            param.put("deviceType", deviceType);
            param.put("deviceOS", deviceOS);
            param.put("appId", appId);
            param.put("appVer", appVer);
            param.put("sdk_version", String.format("android_%s", CyPhy.getVersion()));

            conn = new CustomHttpURLConnection(cloudName[mDomain] + "cms/logonapi", "POST");
            if (param != null) {
                conn.addParams(param);
            }
            conn.establish();
            int responseCode = conn.getResponseCode();

            if (responseCode == HttpURLConnection.HTTP_OK) {
                String response = conn.getResponse();
                JSONObject obj = new JSONObject(response);
                // Sharing is on only when "enableShare" reads exactly "1". A missing key, "0" or
                // "true" all return false.
                if (obj.has("enableShare") && obj.getString("enableShare").equals("1")) {
                    return true;
                } else {
                    return false;
                }
            } else {
                throw new IOException("Server Error Code = " + responseCode);
            }
        } catch (JSONException | IOException ex) {
            if (conn != null) {
                conn.release();
            }
            conn = null;

            if (Constants.DEBUG) {
                Log.d(Constants.CYPHY_TAG, "Complete Check Share Permission Task - " + new SimpleDateFormat("dd/MM/yyyy HH:mm:SS").format(new Date()));
            }
            throw ex;
        }
    }
    //endregion


    //region Drag Action
    private boolean isAppOnForeground(Context context) {
        // Returns true only when a process named exactly like the package is in the foreground. A
        // null process list counts as background.
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> appProcesses = activityManager.getRunningAppProcesses();
        if (appProcesses == null) {
            return false;
        }
        final String packageName = context.getPackageName();
        for (ActivityManager.RunningAppProcessInfo appProcess : appProcesses) {
            if (appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND && appProcess.processName.equals(packageName)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void OnDragAction() {
        // Drags are ignored while the app is not in the foreground.
        if(!isAppOnForeground(mContext)){
            return ;
        }
        // Wifi mode uses the multicast file set by onStateChanged; beacon mode uses the last
        // beacon and Eddystone seen.
        if(isBeaconMode == false){

            // The path is set only within 30 s of a state-100 change and is cleared on pause.
            // Outside that window, a Wifi drag does nothing.
            if(mMulticastFilePath != null && mMulticastFilePath.length() > 0){
                LogMedia logMedia = null;
                try{
                    logMedia = LogMedia.initWithFileName(mMulticastFilePath);
                    if(logMedia !=null){
                        DraggedMedia draggedMedia = new DraggedMedia();
                        draggedMedia.setFilePath(mMulticastFilePath);
                        draggedMedia.mediaType = "Wifi";
                        draggedMedia.mediaDel = logMedia.getDel();
                        draggedMedia.mediaDesc = logMedia.getDesc();
                        draggedMedia.mediaEvent = logMedia.getEvent();
                        draggedMedia.mediaEventId = logMedia.getEventId();
                        draggedMedia.mediaEventType = logMedia.getEventType();
                        draggedMedia.mediaGPSLat = logMedia.getGPSLat();
                        draggedMedia.mediaGPSLong = logMedia.getGPSLong();
                        draggedMedia.setHash(logMedia.getHash());
                        draggedMedia.mediaInfoEmail = logMedia.getInfoEmail();
                        draggedMedia.mediaInfoLink = logMedia.getInfoLink();
                        draggedMedia.mediaInfoSMS = logMedia.getInfoSMS();
                        draggedMedia.mediaLoc = logMedia.getLoc();
                        draggedMedia.mediaPreviewLargeImagePath = logMedia.getPreviewImagePath();
                        // The preview path is the file path with every ".json" removed, e.g.
                        // "/m/a.jpg.json" becomes "/m/a.jpg".
                        draggedMedia.mediaPreviewImagePath = mMulticastFilePath.replace(".json", "");
                        draggedMedia.mediaShMode = logMedia.getShMode();
                        draggedMedia.mediaTag = logMedia.getTag();
                        draggedMedia.mediaTelNo = logMedia.getTelNo();
                        draggedMedia.mediaURL = Tools.parseUrl(mContext, logMedia.getURL());
                        draggedMedia.mMediaId = logMedia.getMediaId();
                        draggedMedia.mDevice = logMedia.getDevice();
                        draggedMedia.mImageId = logMedia.getImageId();
                        draggedMedia.action = logMedia.getDragAction();
                        draggedMedia.actionTime = logMedia.getDragActionAfterSec();

                        String[] cpEventActionDetails = new String[6];
                        // Media Info
                        Calendar calendar = Calendar.getInstance();

                        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd");
                        // The date and time are always computed in GMT+8, whatever the device
                        // zone. For example, 20:05 UTC on the 1st gives date "...02" and time
                        // "04:05+0800".
                        dateFormat.setTimeZone(TimeZone.getTimeZone("GMT+8"));
                        cpEventActionDetails[0] = String.valueOf(dateFormat.format(calendar.getTime()));
                        SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mmZ");
                        timeFormat.setTimeZone(TimeZone.getTimeZone("GMT+8"));
                        cpEventActionDetails[1] = timeFormat.format(calendar.getTime());
                        cpEventActionDetails[2] = draggedMedia.mediaHash;
                        cpEventActionDetails[3] = draggedMedia.mDevice;
                        cpEventActionDetails[4] = draggedMedia.mediaEventId;

                        // User Info
                        try {
                            Long mUserId = CyPhyDatabaseHandler.getInstance().isUserExist("a@12345678", mContext);
                            UserRecord mUserRecord = CyPhyDatabaseHandler.getInstance()
                                    .getUserRecordById("a@12345678", mContext, mUserId);
                            cpEventActionDetails[5] = mUserRecord.getUserId();
                        } catch (Exception ex) {
                        }

                        if(mCallback != null){
                            mCallback.CyPhyWifiDrag(draggedMedia);
                        }
                    }
                }catch(JsonSyntaxException ex){
                }
            }
        }else{

            // If both a beacon and an Eddystone are held, one drag fires both callbacks.
            if(mCallback != null && mBeacon != null && isDragEnabled ){
                mCallback.CyPhyBeaconDrag(mBeacon);
            }

            if(mCallback != null && mEddystone != null && isDragEnabled ){
                mCallback.CyPhyEddystoneDrag(mEddystone);
            }

        }
    }

    @Override
    public void onStateChanged(int state) {
        // Only state 100 is acted on; every other state is ignored.
        if(state == 100){
            if(mHandler == null){
                mHandler = new Handler();
            }
            // Cancelling before rescheduling restarts the 30 s drag window from the latest state
            // change rather than the first one.
            mHandler.removeCallbacks(cleanCPMulticast);

            String originMediaPath = null;
            originMediaPath = CPMulticastDetector.getInstance("CyPhySDK") != null ? CPMulticastDetector.getInstance("CyPhySDK").getShowingFilePath() : null;

            if(originMediaPath != null){
                mMulticastFilePath = originMediaPath;

            }else{
                mMulticastFilePath = null;
            }
            // 0 = wifi
            if(mCallback != null && isBeaconMode == false && isDragEnabled) {
                mCallback.CyPhyReadyToDrag(0, false);
            }
            // A clean is scheduled only when a path was found. A null path leaves no pending
            // clean.
            if(mMulticastFilePath != null){
                mHandler.postDelayed(cleanCPMulticast, 30000);
            }
        }
    }

    /**
     * This Runnable is static so that removeCallbacks and postDelayed from any CyPhy instance
     * refer to the same object. Otherwise a rescheduled clean would not cancel the earlier one.
     */
    private static final Runnable cleanCPMulticast = new Runnable() {
        @Override
        public void run() {
            mMulticastFilePath = null;
            // 1 = ble, 0 = wifi
            if(mCallback != null && isDragEnabled) {
                // The mode is read when the clean runs, not when it was scheduled. The second
                // argument true marks the window ending.
                mCallback.CyPhyReadyToDrag(isBeaconMode ? 1 : 0, true);
            }
        }
    };
    //endregion


    //region SDK Control
    /**
     * Pause all drag operation, it is recommended to call this method while onPause activity.
     * This stops the drag monitoring and the scanners.
     */
    public void pauseDrag() throws IOException {
        if (Constants.DEBUG) {
            Log.d(Constants.CYPHY_TAG, "Pause Drag Functions");
        }

        /**
         * Unregister the broadcast receiver
         */
        if (mContext != null && mReceiver != null) {
            mContext.unregisterReceiver(mReceiver);
        }

        /**
         * Stop DragMotionManager
         */
        if (DragMotionManager.getInstance("CyPhySDK") != null) {
            DragMotionManager.getInstance("CyPhySDK").stopDragMotionMonitoring();
        }

        /**
         * Stop CPMulticastDetector
         */
        if (CPMulticastDetector.getInstance("CyPhySDK") != null) {
            CPMulticastDetector.getInstance("CyPhySDK").stopScanning();
        }

        /**
         * Stop CPMultiBeaconDetector
         */
        if (CPMultiBeaconDetector.getInstance("CyPhySDK") != null) {
            CPMultiBeaconDetector.getInstance("CyPhySDK").stopScanning();
        }

        /**
         * Reset media values
         */
        mMulticastFilePath = null;
    }

    /**
     * Pause the push-BLE scanning
     */
    public void pauseScanPushBLE() throws IOException{

        /**
         * Stop CPMultiBeaconDetector
         */
        if(CPMultiBeaconDetector.getInstance("CyPhySDK") != null){
            CPMultiBeaconDetector.getInstance("CyPhySDK").stopScanning();
        }
    }

    /**
     * Pause Wifi Multicast scanning
     */
    public void pauseWifiMulticast(){
        if(CPMulticastDetector.getInstance("CyPhySDK") != null){
            CPMulticastDetector.getInstance("CyPhySDK").stopScanning();
        }
    }
    //endregion


    //region Beacon Callback
    @Override
    public void readyToBeaconDrag() {
    }

    /**
     * Call back for sending IBeacon ID to delegate for further drag action
     *
     * @param beacon
     *            the scanned beacon
     */
    @Override
    public void readyToDragBeaconId(ScannedBeacon beacon) {
        if(mHandler == null){
            mHandler = new Handler();
        }
        // The previous clean is cancelled first so the 30 s window counts from the newest beacon.
        mHandler.removeCallbacks(cleanCPBeacon);
        mBeacon = beacon;
        // 1 = ble
        if(mCallback != null && isBeaconMode && isDragEnabled){
            mCallback.CyPhyReadyToDrag(1, false);
        }
        if(mBeacon != null){
            // A null beacon clears mBeacon and leaves no clean pending.
            mHandler.postDelayed(cleanCPBeacon, 30000);
        }
    }


    /**
     * Call back for sending Eddystone ID to delegate for further drag action
     *
     * @param eddystone
     *            the scanned Eddystone
     */
    @Override
    public void readyToDragEddystoneId(ScannedEddystone eddystone) {
        if(mHandler == null){
            mHandler = new Handler();
        }
        // The previous clean is cancelled first so the 30 s window counts from the newest
        // Eddystone.
        mHandler.removeCallbacks(cleanCPEddystone);
        mEddystone = eddystone;
        // 1 = ble
        if(mCallback != null && isBeaconMode && isDragEnabled){
            mCallback.CyPhyReadyToDrag(1, false);
        }
        if(mEddystone != null){
            // A null Eddystone clears mEddystone and leaves no clean pending.
            mHandler.postDelayed(cleanCPEddystone, 30000);
        }
    }

    /**
     * Call back for sending Eddystone ID to the delegate for further push action
     *
     * @param eddystoneList
     *         the scanned Eddystones
     */
    @Override
    public void readyToPushEddystoneId(Collection<ScannedEddystone> eddystoneList) {
        // Push runs only when enabled and given a non-empty list. Once inside, CyPhyBeaconPush
        // fires even if every item was skipped, with an empty set.
        if(mCallback != null && eddystoneList != null && eddystoneList.size() > 0 && isPushEnabled == true){
            Set<CyPhyDat> result = new HashSet();
            for(ScannedEddystone sb : eddystoneList){
                try{
                    CyPhyDat dat = ScannedEddystone.getPushContent(mContext, sb);
                    MediaPushRecord record = new MediaPushRecord();
                    // The id is lowercased so push records for one Eddystone match however its id
                    // was cased when scanned.
                    record.setBeaconId(dat.physicalContent_es.id.toLowerCase());
                    record.setEventId(dat.mediaContent.mediaEventId);
                    record.setImgId(dat.mediaContent.mMediaId);
                    record.setLastPushTime((new Date()).getTime());
                    record.setDatDetail(dat.toString());
                    record.setPackageName(mContext.getPackageName());

                    Long repushTimeInMS = null;
                    try{
                        // repushTimeInMs is already in ms and is not scaled. An unparseable value
                        // is passed on as null.
                        repushTimeInMS = Long.parseLong(dat.repushTimeInMs);
                    }catch(Exception ex){
                        repushTimeInMS = null;
                    }

                    Integer repushLimitPerDay = null;
                    try{
                        repushLimitPerDay = Integer.parseInt(dat.repushLimitPerDay);
                    }catch(Exception ex){
                        repushLimitPerDay = null;
                    }

                    Long mediaEventBreakTime = null;
                    try{
                        // The break time arrives in seconds and is stored in ms, e.g. "30" becomes
                        // 30000. A missing or non-numeric value becomes null rather than 0.
                        mediaEventBreakTime = Long.parseLong(dat.mediaContent.mediaEventBreakTime) * 1000;
                    }catch(Exception ex){
                        mediaEventBreakTime = null;
                    }

                    Boolean canPush = false;
                    // The validity check runs before the insert, so it judges this push against
                    // earlier records only. The record is written only when the push is actually
                    // delivered.
                    canPush = CyPhyDatabaseHandler.getInstance().isBeaconPushRecordValid(mContext, record, repushTimeInMS, repushLimitPerDay, mediaEventBreakTime);
                    if(canPush){
                        result.add(dat);
                        CyPhyDatabaseHandler.getInstance().insertBeaconPushRecord(mContext, record);
                    }
                }catch(Exception ex){
                    // A failure on one item skips only that item; the rest of the list is still
                    // processed.
                    continue;
                }
            }

            /** Send Beacon push content back **/
            mCallback.CyPhyBeaconPush(result, mConfig.mBeaconScanningConfig.getScanningMode());
        }
    }

    /**
     * Call back for sending Beacon ID to the delegate for further push action
     *
     * @param beaconList
     *         the scanned beacons
     */
    @Override
    public void readyToPushBeaconId(Collection<ScannedBeacon> beaconList) {
        // Push runs only when enabled and given a non-empty list. Once inside, CyPhyBeaconPush
        // fires even if every item was skipped, with an empty set.
        if(mCallback != null && beaconList != null && beaconList.size() > 0 && isPushEnabled){
            Set<CyPhyDat> result = new HashSet();
            for(ScannedBeacon sb : beaconList){
                try{
                    CyPhyDat dat = ScannedBeacon.getPushContent(mContext, sb);
                    MediaPushRecord record = new MediaPushRecord();
                    // The id is lowercased so push records for one beacon match however its id was
                    // cased when scanned.
                    record.setBeaconId(dat.physicalContent.bid.toLowerCase());
                    record.setEventId(dat.mediaContent.mediaEventId);
                    record.setImgId(dat.mediaContent.mMediaId);
                    record.setLastPushTime((new Date()).getTime());
                    record.setDatDetail(dat.toString());
                    record.setPackageName(mContext.getPackageName());

                    Long repushTimeInMS = null;
                    try{
                        repushTimeInMS = Long.parseLong(dat.repushTimeInMs);
                    }catch(Exception ex){
                        repushTimeInMS = null;
                    }

                    Integer repushLimitPerDay = null;
                    try{
                        repushLimitPerDay = Integer.parseInt(dat.repushLimitPerDay);
                    }catch(Exception ex){
                        repushLimitPerDay = null;
                    }

                    Long mediaEventBreakTime = null;
                    try{
                        mediaEventBreakTime = Long.parseLong(dat.mediaContent.mediaEventBreakTime) * 1000;
                    }catch(Exception ex){
                        mediaEventBreakTime = null;
                    }

                    Boolean canPush = false;
                    // The validity check runs before the insert, so it judges this push against
                    // earlier records only. The record is written only when the push is actually
                    // delivered.
                    canPush = CyPhyDatabaseHandler.getInstance().isBeaconPushRecordValid(mContext, record, repushTimeInMS, repushLimitPerDay, mediaEventBreakTime);
                    if(canPush){
                        result.add(dat);
                        CyPhyDatabaseHandler.getInstance().insertBeaconPushRecord(mContext, record);
                    }
                }catch(Exception ex){
                    // A failure on one item skips only that item; the rest of the list is still
                    // processed.
                    continue;
                }
            }

            /** Send Beacon push content back **/
            mCallback.CyPhyBeaconPush(result, mConfig.mBeaconScanningConfig.getScanningMode());

        }
    }

    /**
     * Force refresh all the beacon media content
     */
    public void refreshAllBeaconMediaContent(){
        if (CPMultiBeaconDetector.getInstance("CyPhySDK") != null) {
            // This does nothing when no detector instance exists.
            CPMultiBeaconDetector.getInstance("CyPhySDK").removeAllRecords();
        }
    }
    //endregion

}
