package com.pelvinor.sdk.controller;
import android.Manifest;
import android.content.Context;
import android.support.annotation.RequiresPermission;
import android.util.Log;

import com.pelvinor.sdk.db.CyPhyDatabaseHandler;
import com.pelvinor.sdk.db.UserRecord;
import com.pelvinor.sdk.model.CyPhyDat;
import com.pelvinor.sdk.model.DraggedMedia;
import com.pelvinor.sdk.model.NavBeacon;
import com.pelvinor.sdk.model.RecommendUserObject;
import com.pelvinor.sdk.model.ScannedBeacon;
import com.pelvinor.sdk.model.ScannedEddystone;
import com.pelvinor.sdk.utility.Constants;
import com.pelvinor.sdk.utility.CustomHttpURLConnection;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;

/**
 * <h1>CyPhy Controller Module</h1>
 * The CyPhy class handles and manages all controller operation for the CyPhy SDK
 */
public class CyPhy implements DragMotionManager.DragMotionManagerDelegate,
        CPMulticastDetector.CPMulticastCallback, CPMultiBeaconDetector.CPMultiBeaconCallback {

    /**
     * The listener is static, so every CyPhy instance forwards detection events to the same one.
     */
    private static CyPhyListener mCallback = null; //Callback

    private static String locale; //Locale string

    /**
     * This selects the base URL for every request. The default of 0 uses the first entry.
     */
    private static int mDomain = 0; //Index into domainName

    /**
     * Each base URL ends in "/" because endpoint paths such as "image/upload" are appended
     * directly. mDomain must stay in 0..2, or the lookup throws ArrayIndexOutOfBoundsException.
     */
    private static String[] domainName = new String[]{
            "https://api.vendor.example/",
            "https://staging-api.vendor.example/",
            "https://cp-api.partner.example/"
    };
    /**
     * This static context is passed to every database lookup made before a request.
     */
    private static Context mContext;

    /**
     * Share Media Operation for DraggedMedia
     *
     * @param dat     DraggedMedia data: user photo with additional information
     * @param comment comment attached to the shared media
     * @return True if operation success, false otherwise
     * @throws IOException IOException if data is null, the SDK is not initialized
     *                     or server return 502 Error || 404 Error || other code.
     */

    @RequiresPermission(Manifest.permission.INTERNET)
    public boolean shareMedia(DraggedMedia dat, String comment) throws IOException {

        // A missing permission surfaces as NullPointerException, so callers catching only
        // IOException will not see it.
        if (!checkNetworkPermission()) {
            throw new NullPointerException("Permission not granted");
        }
        Long mUserId = CyPhyDatabaseHandler.getInstance().isUserExist("a@12345678", mContext);
        UserRecord mUserRecord = CyPhyDatabaseHandler.getInstance()
                .getUserRecordById("a@12345678", mContext, mUserId);
        // A null dat is rejected before any connection is opened.
        if (dat == null) {
            throw new IOException("Input data invalid");
        }

        // A null id or -1 both mean no stored user. Both lead to the "Please initialize"
        // IOException below.
        if (mUserId != null && mUserId != -1) {
            if (Constants.DEBUG) {
                Log.d(Constants.CYPHY_TAG,
                        "Start Share Media process - " + new SimpleDateFormat("dd/MM/yyyy HH:mm:SS").format(new Date()));
            }
            int responseCode = 0;
            CustomHttpURLConnection conn = null;
            try {
                HashMap<String, String> param = new HashMap<String, String>();
                param.put("userId", mUserRecord.getUserId());
                param.put("token", mUserRecord.getToken());
                param.put("step", "1");
                // Every optional field is sent as an empty string when null or empty, so the
                // request always carries the same set of keys.
                param.put("hash", (dat.mediaHash!=null&&dat.mediaHash.length() > 0) ? dat.mediaHash : "");
                param.put("event", (dat.mediaEvent!=null&&dat.mediaEvent.length() > 0) ? dat.mediaEvent : "");
                param.put("tags", (dat.mediaTag!=null&&dat.mediaTag.length() > 0) ? dat.mediaTag : "");
                param.put("tagsUser", "");
                param.put("loc", (dat.mediaLoc!=null&&dat.mediaLoc.length() > 0) ? dat.mediaLoc : "");
                param.put("tel", (dat.mediaTelNo!=null&&dat.mediaTelNo.length() > 0) ? dat.mediaTelNo : "");
                param.put("sms", (dat.mediaInfoSMS!=null&&dat.mediaInfoSMS.length() > 0) ? dat.mediaInfoSMS : "");
                String info;
                // info takes the first non-empty source in this order: email, link, SMS. For
                // example, with both email "x@y" and a link set, info is "mailto:x@y" and the link
                // is dropped.
                if (dat.mediaInfoEmail!=null&&dat.mediaInfoEmail.length() > 0) {
                    info = "mailto:" + dat.mediaInfoEmail;
                } else if (dat.mediaInfoLink!=null&&dat.mediaInfoLink.length() > 0) {
                    info = dat.mediaInfoLink;
                } else if (dat.mediaInfoSMS!=null&&dat.mediaInfoSMS.length() > 0) {
                    info = "sms:" + dat.mediaInfoSMS;
                } else {
                    info = "";
                }
                param.put("info", info);
                // The URL is sent with a "0": prefix. For example, "abc" becomes "0":abc with the
                // quotes kept.
                param.put("relLink", dat.mediaURL!=null&&dat.mediaURL.length() > 0 ? "\"0\":" + dat.mediaURL : "");
                param.put("restrictLocation", "");
                param.put("desc", dat.mediaDesc!=null&&dat.mediaDesc.length() > 0 ? dat.mediaDesc : "");
                param.put("eventId", dat.mediaEventId!=null&&dat.mediaEventId.length() > 0 ? dat.mediaEventId : "");
                param.put("eventType", dat.mediaEventType!=null&&dat.mediaEventType.length() > 0 ? dat.mediaEventType : "");
                param.put("shMode", dat.mediaShMode!=null&&dat.mediaShMode.length() > 0 ? dat.mediaShMode : "");
                param.put("gpsLat", (dat.mediaGPSLat!=null&&dat.mediaGPSLat.length() > 0) ? dat.mediaGPSLat : "");
                param.put("gpsLong", (dat.mediaGPSLong!=null&&dat.mediaGPSLong.length() > 0) ? dat.mediaGPSLong : "");
                // This is always the constant "1", whatever mDomain currently selects.
                param.put("domain", "1");
                param.put("comment", comment == null ? "" : comment);
                param.put("shOther", "");
                param.put("locale", locale);
                param.put("destination", dat.mDestination == null ? "" : dat.mDestination);
                param.put("deviceId", dat.mDevice);
                param.put("sdk_version", "android_" + getVersion());
                conn = new CustomHttpURLConnection(
                        domainName[mDomain] + "image/upload", "POST");
                if (param != null) {
                    conn.addParams(param);
                }
                conn.establish();
                responseCode = conn.getResponseCode();
                if (responseCode == HttpURLConnection.HTTP_OK) {
                    String response = conn.getResponse();
                    // Success is judged by finding the exact text "code":"0" in the raw body, with
                    // no spaces. A 200 reply without that text returns false instead of throwing.
                    if (response.contains("\"code\":\"0\"")) {

                        if (Constants.DEBUG) {
                            Log.d(Constants.CYPHY_TAG, "Complete Share Media process - " +
                                    new SimpleDateFormat("dd/MM/yyyy HH:mm:SS").format(new Date()));
                        }
                        return true;
                    }
                } else {
                    // 404 and 502 share one message. Every other non-200 code is reported as an
                    // SDK key error.
                    if (responseCode == 502 || responseCode == 404) {
                        throw new IOException("404/502 Error");
                    } else {
                        throw new IOException("SDK Key Invalid Error");
                    }
                }
                if (Constants.DEBUG) {
                    Log.d(Constants.CYPHY_TAG,
                            "Complete Share Media process - " + new SimpleDateFormat("dd/MM/yyyy HH:mm:SS").format(new Date()));
                }
                return false;
            } catch (IOException ex) {
                if (conn != null) {
                    conn.release();
                }
                conn = null;
                if (Constants.DEBUG) {
                    Log.d(Constants.CYPHY_TAG,
                            "Complete Share Media process - " + new SimpleDateFormat("dd/MM/yyyy HH:mm:SS").format(new Date()));
                }
                throw ex;
            }
        } else {
            throw new IOException("Please initialize before sharing media");
        }
    }

    /**
     * Searches users on the server with optional text and paging bounds. It requires a stored user
     * and throws IOException for a missing user, an invalid reply, or any non-200 code.
     */
    @RequiresPermission(Manifest.permission.INTERNET)
    public RecommendUserObject userSearch(String searchText, Integer after, Integer offset, Integer limit) throws IOException {

        if (!checkNetworkPermission()) {
            throw new NullPointerException("Permission not granted");
        }
        Long userId = CyPhyDatabaseHandler.getInstance().isUserExist("a@12345678", mContext);
        UserRecord mUserRecord = CyPhyDatabaseHandler.getInstance().getUserRecordById("a@12345678", mContext, userId);

        if (userId != null && userId != -1) {
            if (Constants.DEBUG) {
                Log.d(Constants.CYPHY_TAG, "Start Get User Search List process - " +
                        new SimpleDateFormat("dd/MM/yyyy HH:mm:SS").format(new Date()));
            }
            RecommendUserObject result = null;
            CustomHttpURLConnection conn = null;
            try {
                HashMap<String, String> param = new HashMap<String, String>();
                param.put("userId", mUserRecord.getUserId());
                param.put("token", mUserRecord.getToken());
                param.put("searchText", searchText!=null?searchText:"");
                // A null bound is sent as an empty string. Otherwise the number is sent as text,
                // so after = 20 sends "20".
                param.put("after", (after!=null)?after+"":"");
                param.put("offset", (offset!=null)?offset+"":"");
                param.put("limit", (limit!=null)?limit+"":"");
                param.put("sdk_version", "android_" + getVersion());
                conn = new CustomHttpURLConnection(
                        domainName[mDomain] + "user/search", "POST");
                if (param != null) {
                    conn.addParams(param);
                }
                conn.establish();
                int responseCode = conn.getResponseCode();
                if (responseCode == HttpURLConnection.HTTP_OK) {
                    String response = conn.getResponse();
                    Gson mGson = new Gson();
                    RecommendUserObject data = mGson.fromJson(response, RecommendUserObject.class);
                    // A 200 reply whose object fails isValid() becomes an IOException, so a
                    // non-null result is returned whenever the method returns normally.
                    if (data.isValid()) {
                        result = data;
                    } else {
                        throw new IOException("Recommend User Search Object not valid");
                    }
                } else {
                    if (responseCode == 502 || responseCode == 404) {
                        throw new IOException("404/502 Error");
                    }
                    throw new IOException("Server Error Code = " + responseCode);
                }
            } catch (IOException ex) {
                if (conn != null) {
                    conn.release();
                }
                conn = null;
                if (Constants.DEBUG) {
                    Log.d(Constants.CYPHY_TAG,
                            "Complete Get User Search List process - " + new SimpleDateFormat("dd/MM/yyyy HH:mm:SS").format(new Date()));
                }
                throw ex;
            } finally {
                if (conn != null) {
                    conn.release();
                }
                conn = null;
            }
            if (Constants.DEBUG) {
                Log.d(Constants.CYPHY_TAG,
                        "Complete Get User Search List process - " + new SimpleDateFormat("dd/MM/yyyy HH:mm:SS").format(new Date()));
            }
            return result;

        } else {
            throw new IOException("Please authenticate before retrieving recommend user search data");
        }
    }

    /**
     * Retrieve CyPhy large preview path for DraggedMedia obtain via Wifi network
     *
     * @param data DraggedMedia data
     * @return DraggedMedia data: The large preview path will be added to the existing DraggedMedia data
     * and return back
     * @throws IOException IOException if the user is not authenticated, the lookup fails
     *                     or server return 502 Error || 404 Error || other code.
     *                     The error code will be provided in the exception message
     */
    @RequiresPermission(Manifest.permission.INTERNET)
    public DraggedMedia wifiDataFillInLargePreviewPath(DraggedMedia data) throws IOException {

        if (!checkNetworkPermission()) {
            throw new NullPointerException("Permission not granted");
        }
        Long mUserId = CyPhyDatabaseHandler.getInstance().isUserExist("a@12345678", mContext);
        if (mUserId != null && mUserId != -1) {
            if (Constants.DEBUG) {
                Log.d(Constants.CYPHY_TAG, "Start Retrieve Wifi Large Preview Path Process - " +
                        new SimpleDateFormat("dd/MM/yyyy HH:mm:SS").format(new Date()));
            }
            CustomHttpURLConnection conn = null;
            try {
                HashMap<String, String> param = new HashMap<String, String>();
                // Only the part of mediaHash before the first underscore is sent. For example,
                // "ab12_3" sends "ab12", and a hash with no underscore is sent whole. A null data
                // or null hash fails here with NullPointerException, not IOException.
                param.put("hash", data.mediaHash.split("_")[0]);
                param.put("sdk_version", "android_" + getVersion());
                conn = new CustomHttpURLConnection(
                        domainName[mDomain] + "image/getbigimage", "POST");
                if (param != null) {
                    conn.addParams(param);
                }
                conn.establish();
                int responseCode = conn.getResponseCode();
                if (responseCode == HttpURLConnection.HTTP_OK) {

                    String response = conn.getResponse();
                    JsonParser mParser = new JsonParser();
                    JsonObject jObject = mParser.parse(response).getAsJsonObject();
                    String code = jObject.get("code").getAsString();
                    // Both a code of "0" and a "bigurl" key are required. Any other reply fails
                    // the lookup with IOException.
                    if (code.equals("0") && jObject.has("bigurl")) {
                        // The passed object is changed in place, and that same object is returned.
                        data.mediaPreviewLargeImagePath = jObject.get("bigurl").getAsString();
                    } else {
                        throw new IOException("Retrieve Large Preview Path Fail, please check input");
                    }
                } else {
                    if (responseCode == 502 || responseCode == 404) {
                        throw new IOException("404/502 Error");
                    }
                    throw new IOException("Server Error Code = " + responseCode);
                }
            } catch (IOException ex) {
                if (conn != null) {
                    conn.release();
                }
                conn = null;
                if (Constants.DEBUG) {
                    Log.d(Constants.CYPHY_TAG,
                            "Complete Retrieve Wifi Large Preview Path process - " + new SimpleDateFormat("dd/MM/yyyy HH:mm:SS").format(new Date()));
                }
                throw ex;
            } finally {
                if (conn != null) {
                    conn.release();
                }
                conn = null;
            }
            if (Constants.DEBUG) {
                Log.d(Constants.CYPHY_TAG,
                        "Complete Retrieve Wifi Large Preview Path process - " + new SimpleDateFormat("dd/MM/yyyy HH:mm:SS").format(new Date()));
            }
            return data;

        } else {
            throw new IOException("Please authenticate before retrieving wifi large preview path");
        }
    }

    /**
     * Retrieve CyPhy large preview path for CyPhyDat data obtained via Beacon detection
     *
     * @param data CyPhyDat data
     * @return CyPhyDat data: The large preview path will be added to the existing CyPhyDat data
     * and return back
     * @throws IOException IOException if the user is not authenticated, the lookup fails
     *                     or server return 502 Error || 404 Error || other code.
     *                     The error code will be provided in the exception message
     */
    public CyPhyDat beaconDataFillInLargePreviewPath(CyPhyDat data) throws IOException {
        Long mUserId = CyPhyDatabaseHandler.getInstance().isUserExist("a@12345678", mContext);
        if (mUserId != null && mUserId != -1) {
            if (Constants.DEBUG) {
                Log.d(Constants.CYPHY_TAG,
                        "Start Retrieve Beacon Large Preview Path Process - " + new SimpleDateFormat("dd/MM/yyyy HH:mm:SS").format(new Date()));
            }
            CustomHttpURLConnection conn = null;
            try {
                HashMap<String, String> param = new HashMap<String, String>();
                // The hash comes from data.mediaContent, so mediaContent must be non-null. It is
                // cut at the first underscore the same way as in the Wifi variant.
                param.put("hash", data.mediaContent.mediaHash.split("_")[0]);
                param.put("sdk_version", "android_" + getVersion());
                conn = new CustomHttpURLConnection(
                        domainName[mDomain] + "image/getbigimage", "POST");
                if (param != null) {
                    conn.addParams(param);
                }
                conn.establish();
                int responseCode = conn.getResponseCode();
                if (responseCode == HttpURLConnection.HTTP_OK) {

                    String response = conn.getResponse();
                    JsonParser mParser = new JsonParser();
                    JsonObject jObject = mParser.parse(response).getAsJsonObject();
                    String code = jObject.get("code").getAsString();
                    if (code.equals("0") && jObject.has("bigurl")) {
                        // The path is written into data.mediaContent, not onto data itself.
                        data.mediaContent.mediaPreviewLargeImagePath = jObject.get("bigurl").getAsString();
                    } else {
                        throw new IOException("Retrieve Large Preview Path Fail, please check input");
                    }
                } else {
                    if (responseCode == 502 || responseCode == 404) {
                        throw new IOException("404/502 Error");
                    }
                    throw new IOException("Server Error Code = " + responseCode);
                }
            } catch (IOException ex) {
                if (conn != null) {
                    conn.release();
                }
                conn = null;
                if (Constants.DEBUG) {
                    Log.d(Constants.CYPHY_TAG,
                            "Complete Retrieve Beacon Large Preview Path process - " + new SimpleDateFormat("dd/MM/yyyy HH:mm:SS").format(new Date()));
                }
                throw ex;
            } finally {
                if (conn != null) {
                    conn.release();
                }
                conn = null;
            }
            if (Constants.DEBUG) {
                Log.d(Constants.CYPHY_TAG,
                        "Complete Retrieve Beacon Large Preview Path process - " + new SimpleDateFormat("dd/MM/yyyy HH:mm:SS").format(new Date()));
            }
            return data;

        } else {
            throw new IOException("Please authenticate before retrieving wifi large preview path");
        }
    }

    /**
     * This callback method  will return all detected Nearby CyPhy CP beacons
     */
    @Override
    public void detectBeacons(Collection<ScannedBeacon> beaconList) {
        // Detected beacons are dropped silently while no listener is set.
        if (mCallback != null) {
            mCallback.onReceivedBeacons(beaconList);
        }
    }

    /**
     * This callback method  will return all detected Nearby CyPhy CP Special beacons
     */
    @Override
    public void receivedSpecialBeacon(CyPhyDat beacon) {
        if (mCallback != null) {
            mCallback.onReceivedCyPhySpecialBeacon(beacon);
        }
    }

    /**
     * This callback method  will return all detected Nearby CyPhy CP Navigation beacons which a user is nearby to
     */
    @Override
    public void cyPhyNavigationBeacon(Collection<NavBeacon> beaconList) {
        if (mCallback != null) {
            mCallback.cyPhyNavigationBeacon(beaconList);
        }
    }

    /**
     * Forwards detected Eddystone beacons to the listener, or drops them when none is set.
     */
    @Override
    public void detectEddystone(Collection<ScannedEddystone> eddystoneList) {
        if (mCallback != null) {
            mCallback.onReceivedEddystone(eddystoneList);
        }
    }


}
