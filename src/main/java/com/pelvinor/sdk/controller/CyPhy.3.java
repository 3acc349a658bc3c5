package com.pelvinor.sdk.controller;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.annotation.RequiresPermission;
import android.util.Log;

import com.pelvinor.sdk.db.CyPhyDatabaseHandler;
import com.pelvinor.sdk.db.UserRecord;
import com.pelvinor.sdk.model.FollowResult;
import com.pelvinor.sdk.model.ImageDetailObject;
import com.pelvinor.sdk.model.LikeResult;
import com.pelvinor.sdk.model.RecommendEventObject;
import com.pelvinor.sdk.model.RecommendObject;
import com.pelvinor.sdk.model.RecommendResponseObject;
import com.pelvinor.sdk.utility.Constants;
import com.pelvinor.sdk.utility.CustomHttpURLConnection;
import com.google.gson.Gson;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Entry point of the SDK. It implements the drag-motion, multicast and beacon callbacks so that
 * one instance can be handed to each detector. All state lives in static fields, so every instance
 * shares the same key, context, domain and scan flags.
 */
public class CyPhy implements DragMotionManager.DragMotionManagerDelegate, CPMulticastDetector.CPMulticastCallback, CPMultiBeaconDetector.CPMultiBeaconCallback{

    private static Context mContext;
    private static String locale;
    private static CyPhyConfig mConfig;

    /// API reference link
    private static String[] domainName = {"https://api.vendor.example/",
                                        "https://alt-api.vendor.example/",
                                            "https://api.partner.example/"};

    /**
     * Set by auth() from manifest meta-data and null until then.
     */
    private static String mKey = null;

    /**
     * Index into domainName that selects the base URL for every request.
     */
    private static int mDomain = 0;

    private static IntentFilter mBLEFilter = new IntentFilter("android.bluetooth.adapter.action.STATE_CHANGED");

    private static boolean isBeaconMode = false;
    private static boolean isScanBeaconEnabled = false;
    private static boolean isScanWifiEnabled = false;

    /**
     * Turns scanning on in the shared beacon detector. getInstance("CyPhySDK") yields null when
     * the detector has not been set up. In that case an IOException is thrown and
     * isScanBeaconEnabled keeps its previous value.
     */
    @RequiresPermission(allOf = { "android.permission.ACCESS_COARSE_LOCATION", "android.permission.ACCESS_FINE_LOCATION", "android.permission.BLUETOOTH_ADMIN", "android.permission.BLUETOOTH" })
    public void resumeBeaconScan() throws IOException {
        CPMultiBeaconDetector mDetector = CPMultiBeaconDetector.getInstance("CyPhySDK");
        if ( mDetector != null ) {
            mDetector.setCyPhyScan(true);
            isScanBeaconEnabled = true;
        }
        else throw new IOException("Please call initBluetooth() before resume CyPhy Beacon Scan");
    }

    /**
     * Counterpart of resumeBeaconScan. The flag changes only when the detector exists.
     */
    public void pauseBeaconScan() throws IOException {
        CPMultiBeaconDetector mDetector = CPMultiBeaconDetector.getInstance("CyPhySDK");
        if ( mDetector != null ) {
            mDetector.setCyPhyScan(false);
            isScanBeaconEnabled = false;
        }
        else throw new IOException("Please call initBluetooth() before pause CyPhy Beacon Scan");
    }

    /**
     * Same pattern for the multicast detector. The flag changes only when getInstance returns a
     * detector.
     */
    public void resumeWifiScan() throws IOException {
        CPMulticastDetector mDetector = CPMulticastDetector.getInstance("CyPhySDK");
        if ( mDetector != null ) {
            mDetector.setWifiScan(true);
            isScanWifiEnabled = true;
        }
        else throw new IOException("Please call initWifi() before resume CyPhy Wifi Scan");
    }

    /**
     * Counterpart of resumeWifiScan, with the same null rule.
     */
    public void pauseWifiScan() throws IOException  {
        CPMulticastDetector mDetector = CPMulticastDetector.getInstance("CyPhySDK");
        if ( mDetector != null ) {
            mDetector.setWifiScan(false);
            isScanWifiEnabled = false;
        }
        else throw new IOException("Please call initWifi() before pause CyPhy Wifi Scan");
    }

    /**
     * Reads the SDK key from the application's manifest meta-data and starts authentication with
     * that key and the package name.
     */
    @RequiresPermission(allOf = {"android.permission.INTERNET", "android.permission.ACCESS_WIFI_STATE"})
    public void auth(Context context) throws PackageManager.NameNotFoundException, NullPointerException {
        // Missing network permission is reported as a NullPointerException, as in every network
        // call here. Callers must catch it separately from IOException.
        if ( !checkNetworkPermission() ) throw new NullPointerException("Permission not granted");

        ApplicationInfo ai = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
        Bundle bundle = ai.metaData;
        // getString returns "-1" when the meta-data key is absent, so "-1" is treated the same as
        // a missing key.
        mKey = bundle.getString("com.cyphy.sdk.key", "-1");
        if ( ai == null || bundle == null || mKey == null || mKey.equals("-1") ) throw new NullPointerException("Please ensure your Package Name & SDK Key is correct");
        if ( Constants.DEBUG ) Log.d(Constants.CYPHY_TAG, "Instant Authentication process [" + context.getPackageName() + "]");
        new Authentication().execute(mKey, context.getPackageName());
    }

    /**
     * Guards initBluetooth so that its body runs once per process.
     */
    private static boolean isInitBluetooth = false;
    public void initBluetooth(Context context) throws IOException {

        if ( !isInitBluetooth ){
            // The flag is set before any other work. A second call returns at once, even if the
            // first call threw partway through.
            isInitBluetooth = true;
            BluetoothAdapter mBleAdapter = BluetoothAdapter.getDefaultAdapter();

            // beacon mode only when a Bluetooth adapter exists and is enabled
            isBeaconMode = ( mBleAdapter != null && mBleAdapter.isEnabled() );

            // re-register the Bluetooth state BroadcastReceiver
            mBLEFilter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED );
            // unregisterReceiver throws if the receiver is not registered, so that error is
            // ignored. Unregistering first keeps repeated registration from stacking receivers.
            try{ mContext.unregisterReceiver(mReceiver); }
            catch ( Exception ignore ){ }
            mContext.registerReceiver(mReceiver, mBLEFilter);
        }
    }

    public void initWifi(Context context) throws IOException {
        // Registers this instance as the multicast callback. The Wi-Fi scan methods ask for this
        // call first.
        CPMulticastDetector.initWith(context, this);
    }

    public void initDragSensor(Context context) throws IOException {
        // Passes the shared mConfig through as it stands.
        DragMotionManager.initWith(context, this, mConfig);
    }

    @RequiresPermission("android.permission.INTERNET")
    public LikeResult addFavMedia(final ImageDetailObject dat) throws IOException, JSONException {
        if ( !checkNetworkPermission() ) throw new NullPointerException("Permission not granted");


        // The same fixed key is passed to isUserExist and getUserRecordById in every request
        // method, and the two calls must use matching keys.
        Long mUserId = CyPhyDatabaseHandler.getInstance().isUserExist("a@12345678", mContext);
        // The record is fetched before the id is checked. It is only read inside the branch where
        // the id is neither null nor -1.
        UserRecord mUserRecord = CyPhyDatabaseHandler.getInstance().getUserRecordById("a@12345678", mContext, mUserId);

        // Input is checked after the database lookups but before any request is built. The event,
        // image and share ids must all be non-null.
        if ( dat == null ) throw new NullPointerException("Input data null pointer exception");
        if ( dat.getEventId() == null ) throw new NullPointerException("Invalid media event exception");
        if ( dat.getImageid() == null ) throw new NullPointerException("Invalid media id exception");
        if ( dat.getShareid() == null ) throw new NullPointerException("Invalid share record exception");

        // The null check must come first, because mUserId != -1 unboxes the Long and would throw
        // on null. A null or -1 id means no stored user, and the call is refused.
        if ( mUserId != null && mUserId != -1 ) {
            if ( Constants.DEBUG ) Log.d(Constants.CYPHY_TAG, "Start Like Media process - " + new SimpleDateFormat("dd/MM/yyyy HH:mm:SS").format(new Date()));
            LikeResult result = null;
            CustomHttpURLConnection conn = null;
            try {
                HashMap<String, String> param = new HashMap<>();
                param.put("userId", mUserRecord.getUserId());
                param.put("token", mUserRecord.getToken());
                param.put("shareId", dat.getShareid());
                param.put("imgId", dat.getImageid());
                param.put("eventId", dat.getEventId());
                param.put("locale", locale);
                param.put("sdk_version", "android_" + getVersion());

                // mDomain indexes domainName, so it must stay between 0 and 2. With 0, the request
                // goes to the first base URL followed by "fav/like".
                conn = new CustomHttpURLConnection(domainName[mDomain] + "fav/like", "POST");
                if ( param != null ) conn.addParams(param);
                conn.establish();
                int responseCode = conn.getResponseCode();
                if ( responseCode == 200 ) {
                    String response = conn.getResponse();
                    // The body is parsed before its code is checked. A 200 response that is not
                    // JSON fails with JSONException, which the catch releases and rethrows.
                    JSONObject jObj = new JSONObject(response);
                    // The code is matched as raw text in the body. Code 0 gives "like" and code
                    // 101 gives "dislike". Any other body is thrown as an IOException whose
                    // message is the whole response.
                    if ( response.contains("\"code\":0") ) {
                        // This method has no finally block, so each success branch releases the
                        // connection itself. Every other exit goes through the catch below.
                        if ( conn != null ) conn.release();
                        result = new LikeResult();
                        result.like = "like";
                        result.likeCount = jObj.getInt("collectCount");
                        result.shareId = dat.getShareid();
                    }
                    else if ( response.contains("\"code\":101") ) {
                        if ( conn != null ) conn.release();
                        result = new LikeResult();
                        result.like = "dislike";
                        result.likeCount = jObj.getInt("collectCount");
                        result.shareId = dat.getShareid();
                    }
                    else throw new IOException(response);
                }
                else if ( responseCode == 502 || responseCode == 404 ) throw new IOException("404/502 Error");
                else throw new IOException("Server Error Code = " + responseCode);
            }
            catch ( JSONException | IOException ex ) {
                if ( conn != null ) conn.release();
                conn = null;
                if ( Constants.DEBUG ) Log.d(Constants.CYPHY_TAG, "Complete Like Media process - " + new SimpleDateFormat("dd/MM/yyyy HH:mm:SS").format(new Date()));
                throw ex;
            }
            return result;
        }
        else throw new IOException("Please initialize before sharing media");
    }

    @RequiresPermission("android.permission.INTERNET")
    public LikeResult addFavMedia( RecommendResponseObject.Img dat) throws IOException, JSONException {
        if ( !checkNetworkPermission() ) throw new NullPointerException("Permission not granted");

        Long mUserId = CyPhyDatabaseHandler.getInstance().isUserExist("a@12345678", mContext);
        UserRecord mUserRecord = CyPhyDatabaseHandler.getInstance().getUserRecordById("a@12345678", mContext, mUserId);

        if ( dat == null ) throw new NullPointerException("Input data null pointer exception");
        if ( dat.getEventId() == null ) throw new NullPointerException("Invalid media event exception");
        if ( dat.getImageid() == null ) throw new NullPointerException("Invalid media id exception");
        if ( dat.getShareid() == null ) throw new NullPointerException("Invalid share record exception");

        if ( mUserId != null && mUserId != -1 ) {
            if ( Constants.DEBUG ) Log.d(Constants.CYPHY_TAG, "Start Like Media process - " + new SimpleDateFormat("dd/MM/yyyy HH:mm:SS").format(new Date()));
            LikeResult result = null;
            CustomHttpURLConnection conn = null;
            try {
                HashMap<String, String> param = new HashMap<>();
                param.put("userId", mUserRecord.getUserId());
                param.put("token", mUserRecord.getToken());
                param.put("shareId", dat.getShareid());
                param.put("imgId", dat.getImageid());
                param.put("eventId", dat.getEventId());
                param.put("locale", locale);
                param.put("sdk_version", "android_" + getVersion());

                conn = new CustomHttpURLConnection(domainName[mDomain] + "fav/like", "POST");
                if ( param != null ) conn.addParams(param);
                conn.establish();
                int responseCode = conn.getResponseCode();
                if ( responseCode == 200 ) {
                    String response = conn.getResponse();
                    JSONObject jObj = new JSONObject(response);
                    if ( response.contains("\"code\":0") ) {
                        if ( conn != null ) conn.release();
                        result = new LikeResult();
                        result.like = "like";
                        result.likeCount = jObj.getInt("collectCount");
                        result.shareId = dat.getShareid();
                    }
                    else if ( response.contains("\"code\":101") ) {
                        if ( conn != null ) conn.release();
                        result = new LikeResult();
                        result.like = "dislike";
                        result.likeCount = jObj.getInt("collectCount");
                        result.shareId = dat.getShareid();
                    }
                    else throw new IOException(response);
                }
                else if ( responseCode == 502 || responseCode == 404 ) throw new IOException("404/502 Error");
                else throw new IOException("Server Error Code = " + responseCode);
            }
            catch ( IOException | JSONException ex ) {
                if ( conn != null ) conn.release();
                conn = null;
                if ( Constants.DEBUG ) Log.d(Constants.CYPHY_TAG, "Complete Like Media process - " + new SimpleDateFormat("dd/MM/yyyy HH:mm:SS").format(new Date()));
                throw ex;
            }
            return result;
        }
        else throw new IOException("Please initialize before sharing media");
    }


    @RequiresPermission("android.permission.INTERNET")
    public RecommendEventObject eventSearch(String searchText, Integer after, Integer offset, Integer limit) throws IOException {
        if ( !checkNetworkPermission() ) throw new NullPointerException("Permission not granted");
        Long userId = CyPhyDatabaseHandler.getInstance().isUserExist("a@12345678", mContext);
        UserRecord mUserRecord = CyPhyDatabaseHandler.getInstance().getUserRecordById("a@12345678", mContext, userId);
        if ( userId != null && userId != -1 ) {
            if ( Constants.DEBUG ) Log.d(Constants.CYPHY_TAG, "Start Get Recommend Event Search List process - " + new SimpleDateFormat("dd/MM/yyyy HH:mm:SS").format(new Date()));
            RecommendEventObject result = null;
            CustomHttpURLConnection conn = null;
            try {
                HashMap<String, String> param = new HashMap<>();
                param.put("userId", mUserRecord.getUserId());
                param.put("token", mUserRecord.getToken());
                // Null arguments are sent as empty strings rather than left out. A null limit
                // gives "limit" = "", while a limit of 20 gives "20".
                param.put("searchText", searchText != null ? searchText : "");
                param.put("after", after != null ? after + "" : "");
                param.put("offset", offset != null ? offset + "" : "");
                param.put("limit", limit != null ? limit + "" : "");
                param.put("sdk_version", "android_" + getVersion());


                conn = new CustomHttpURLConnection(domainName[mDomain] + "event/search", "POST");
                if ( param != null ) conn.addParams(param);
                conn.establish();
                int responseCode = conn.getResponseCode();
                if ( responseCode == 200 ) {
                    String response = conn.getResponse();
                    RecommendEventObject data = new Gson().fromJson(response, RecommendEventObject.class);
                    // A response failing isValid() becomes an IOException. When this method
                    // returns, the result is a valid object.
                    if ( data.isValid() ) result = data;
                    else throw new IOException("Recommend Event Search Object not valid");
                }
                else if ( responseCode == 502 || responseCode == 404 ) throw new IOException("404/502 Error");
                else throw new IOException("Server Error Code = " + responseCode);
            }
            catch ( IOException ex ) {
                // Completion is logged on both the failure path here and the success path after
                // the finally block.
                if ( conn != null ) conn.release();
                conn = null;
                if ( Constants.DEBUG ) Log.d(Constants.CYPHY_TAG, "Complete Get Event Search List process - " + new SimpleDateFormat("dd/MM/yyyy HH:mm:SS").format(new Date()));
                throw ex;
            }
            finally {
                // The catch block sets conn to null after releasing it, so this release runs only
                // when the request succeeded, and a failed request is never released twice.
                if ( conn != null ) conn.release();
                conn = null;
            }
            if ( Constants.DEBUG ) Log.d(Constants.CYPHY_TAG, "Complete Get Event Search List process - " + new SimpleDateFormat("dd/MM/yyyy HH:mm:SS").format(new Date()));
            return result;
        }
        else throw new IOException("Please authenticate before retrieving recommend event search data");
    }

    @RequiresPermission("android.permission.INTERNET")
    public FollowResult followUser( String followUserId, String followUsername ) throws IOException {
        if ( !checkNetworkPermission() ) throw new NullPointerException("Permission not granted");
        Long mUserId = CyPhyDatabaseHandler.getInstance().isUserExist("a@12345678", mContext);
        UserRecord mUserRecord = CyPhyDatabaseHandler.getInstance().getUserRecordById("a@12345678", mContext, mUserId);
        if ( mUserId != null && mUserId != -1 ) {
            if ( followUserId != null && followUsername != null ) {
                if ( Constants.DEBUG ) Log.d(Constants.CYPHY_TAG, "Start Follow \"" + followUsername + "\" process - " + new SimpleDateFormat("dd/MM/yyyy HH:mm:SS").format(new Date()));
                FollowResult result = null;
                CustomHttpURLConnection conn = null;
                try {
                    HashMap<String, String> param = new HashMap<>();
                    param.put("userId", mUserRecord.getUserId());
                    param.put("token", mUserRecord.getToken());
                    param.put("userIdFollow", followUserId);
                    param.put("userFollowName", followUsername);
                    // The locale is sent as the fixed value "zh_TW" here, not the locale field
                    // that addFavMedia sends.
                    param.put("locale", "zh_TW");
                    param.put("sdk_version", "android_" + getVersion());

                    conn = new CustomHttpURLConnection(domainName[mDomain] + "user/follow", "POST");
                    if ( param != null ) conn.addParams(param);
                    conn.establish();
                    int responseCode = conn.getResponseCode();
                    if ( responseCode == 200 ) {
                        String response = conn.getResponse();
                        FollowResult data = new Gson().fromJson(response, FollowResult.class);
                        if ( data.isValid() ) result = data;
                        else throw new IOException("Follow fail, response code = " + data.code);
                    }
                    else if ( responseCode == 502 || responseCode == 404 ) throw new IOException("404/502 Error");
                    else throw new IOException("Server Error Code = " + responseCode);
                }
                catch ( IOException ex ) {
                    if ( conn != null ) conn.release();
                    conn = null;
                    if ( Constants.DEBUG ) Log.d(Constants.CYPHY_TAG, "Complete Follow \"" + followUsername + "\" process - " + new SimpleDateFormat("dd/MM/yyyy HH:mm:SS").format(new Date()));
                    throw ex;
                }
                finally {
                    if ( conn != null ) conn.release();
                    conn = null;
                }
                if ( Constants.DEBUG ) Log.d(Constants.CYPHY_TAG, "Complete Follow \"" + followUsername + "\" process - " + new SimpleDateFormat("dd/MM/yyyy HH:mm:SS").format(new Date()));
                return result;
            } else throw new IOException("Please ensure follow id & follow name are not null");
        }
        else throw new IOException("Please authenticate before retrieving like data");
    }

    @RequiresPermission("android.permission.INTERNET")
    public RecommendObject getEventMediaList( String eventId, Integer after, Integer offset, Integer limit ) throws IOException {
        if ( !checkNetworkPermission() ) throw new NullPointerException("Permission not granted");
        Long userId = CyPhyDatabaseHandler.getInstance().isUserExist("a@12345678", mContext);
        UserRecord mUserRecord = CyPhyDatabaseHandler.getInstance().getUserRecordById("a@12345678", mContext, userId);
        if ( userId != null && userId != -1 ) {
            if ( Constants.DEBUG ) Log.d(Constants.CYPHY_TAG, "Start Get Event Media #" + eventId + " List process - " + new SimpleDateFormat("dd/MM/yyyy HH:mm:SS").format(new Date()));
            RecommendObject result = null;
            CustomHttpURLConnection conn = null;
            try {
                HashMap<String, String> param = new HashMap<>();
                // This request sends userId without token, unlike the other calls in this class.
                param.put("userId", mUserRecord.getUserId());
                param.put("after", after != null ? after + "" : "");
                param.put("offset", offset != null ? offset + "" : "");
                param.put("limit", limit != null ? limit + "" : "");
                param.put("eventId", eventId != null ? eventId : "");
                param.put("sdk_version", "android_" + getVersion());

                conn = new CustomHttpURLConnection(domainName[mDomain] + "image/relatedShare", "POST");
                if ( param != null ) conn.addParams(param);
                conn.establish();
                int responseCode = conn.getResponseCode();
                if ( responseCode == 200 ) {
                    String response = conn.getResponse();
                    RecommendResponseObject data = new Gson().fromJson(response, RecommendResponseObject.class);
                    // A valid response is converted with toRecommendObject. The raw response
                    // object is never returned.
                    if ( data.isValid() ) result = data.toRecommendObject();
                    else throw new IOException("Your project does not contain any beacons");
                }
                else if ( responseCode == 502 || responseCode == 404 ) throw new IOException("404/502 Error");
                else throw new IOException("Server Error Code = " + responseCode);
            }
            catch ( IOException ex ) {
                if ( conn != null ) conn.release();
                conn = null;
                if ( Constants.DEBUG ) Log.d(Constants.CYPHY_TAG, "Complete Get Event Media #" + eventId + " List process - " + new SimpleDateFormat("dd/MM/yyyy HH:mm:SS").format(new Date()));
                throw ex;
            }
            finally {
                if ( conn != null ) conn.release();
                conn = null;
            }
            if ( Constants.DEBUG ) Log.d(Constants.CYPHY_TAG, "Complete Get Event Media #" + eventId + " List process - " + new SimpleDateFormat("dd/MM/yyyy HH:mm:SS").format(new Date()));
            return result;
        }
        else throw new IOException("Please authenticate before retrieving event media data");
    }


}
