package com.pelvinor.sdk.controller;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.annotation.RequiresPermission;
import android.util.Log;

import com.pelvinor.sdk.db.CyPhyDatabaseHandler;
import com.pelvinor.sdk.db.OutPushRecord;
import com.pelvinor.sdk.db.ProjectBeacon;
import com.pelvinor.sdk.db.UserRecord;
import com.pelvinor.sdk.model.CyPhyDat;
import com.pelvinor.sdk.model.ProjectBeaconData;
import com.pelvinor.sdk.utility.Constants;
import com.pelvinor.sdk.utility.CustomHttpMultipartConnection;
import com.pelvinor.sdk.utility.CustomHttpURLConnection;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

/**
 * Implements the callbacks of the drag-motion manager, the multicast detector and the multi-beacon
 * detector.
 */
public class CyPhy implements DragMotionManager.DragMotionManagerDelegate, CPMulticastDetector.CPMulticastCallback,
        CPMultiBeaconDetector.CPMultiBeaconCallback{

    // server base addresses, selected by mDomain
    private static String[] cloudName = {"https://cloud-a.example/", "https://cloud-b.example/",
            "https://cloud-c.example/"};
    private static String[] domainName = {"https://api-a.example/", "https://api-b.example/",
            "https://api-c.example/"};
    /**
     * Gates refreshProjectBeaconList. When false, the refresh returns false at once.
     */
    private static boolean isSelf = true;
    private static Context mContext;
    /**
     * Cleared by release().
     */
    private static CyPhy mCurrent = null;

    /**
     * Reset to null by release().
     */
    private static String mMulticastFilePath = null;
    private static List<ProjectBeaconData.ProjectBeacon> projectBeaconList = new ArrayList<ProjectBeaconData.ProjectBeacon>();
    /**
     * Must stay within 0..2 to index cloudName and domainName.
     */
    private static int mDomain = 0;

    @RequiresPermission("android.permission.INTERNET")
    public boolean refreshProjectBeaconList(Context pContext) throws PackageManager.NameNotFoundException, IOException {
        String sdkKey = "-1";
        // A missing permission is reported as a NullPointerException, not an IOException. Callers
        // that catch only IOException will not see it.
        if (!checkNetworkPermission()){
            throw new NullPointerException("Permission not granted");
        }else{
            // When isSelf is false, the refresh does nothing and returns false.
            if(!isSelf) return false;
            ApplicationInfo ai = pContext.getPackageManager().getApplicationInfo(pContext.getPackageName(), PackageManager.GET_META_DATA);
            if(ai!=null) {
                Bundle bundle = ai.metaData;
                // "-1" stands for an absent key and raises an IOException on the next line.
                sdkKey = bundle.getString("com.cyphy.sdk.key", "-1");
                if(sdkKey.equals("-1")) throw new IOException("CyPhy SDK key not found/invalid");
            }else throw new IOException("Context Application Info not found");

            Long outPushId = CyPhyDatabaseHandler.getInstance().isOutPushRecordExist("a@12345678", mContext);
            OutPushRecord outPushRecord = null;
            // Null or -1 means there is no stored out-push record.
            if(outPushId!=null && outPushId!=-1) {
                outPushRecord = CyPhyDatabaseHandler.getInstance().getOutPushRecordById("a@12345678", mContext, outPushId);
            }

            if(Constants.DEBUG) Log.d(Constants.CYPHY_TAG,"Start Refresh Project Beacon List process - "+(new SimpleDateFormat("dd/MM/yyyy HH:mm:SS")).format(new Date()));

            CustomHttpURLConnection conn = null;
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
            try{
                HashMap<String,String> toPostData = new HashMap<String,String>();
                // By this point the key is always present, because a "-1" key has already thrown.
                if (sdkKey!=null && !sdkKey.equals("-1")){
                    toPostData.put("key", sdkKey);
                }

                //get last record from database (if any)

                List<ProjectBeacon> lastRecord = CyPhyDatabaseHandler.getInstance().getAllProjectBeaconDetail(mContext);
                // Keyed by beacon id. If stored records share an id, the last one read wins.
                HashMap<String,ProjectBeacon> id2RecordMap = new HashMap<String, ProjectBeacon>();
                for(ProjectBeacon tmpLastRecord : lastRecord){
                    id2RecordMap.put(tmpLastRecord.getBeaconId(),tmpLastRecord);
                }
                // True only when at least one stored beacon record was read.
                boolean useLastBeaconRecord = (lastRecord!=null && lastRecord.size()>0);
                // A stored timestamp counts only when it is present and greater than zero.
                boolean useLastBeaconTimestamp = (outPushRecord!=null && outPushRecord.getLastUpdateTime()!=null && outPushRecord.getLastUpdateTime()>0);
                toPostData.put("sdk_version","android_"+this.getVersion());
                // Sends the stored update date only when a stored timestamp and stored beacons
                // both exist. If either is missing, "datetime" is sent as an empty string.
                if(useLastBeaconTimestamp && useLastBeaconRecord) {
                    // The yyyy-MM-dd pattern drops the time of day, so only the calendar date of
                    // the last update is sent.
                    String fDate = dateFormat.format(new Date(outPushRecord.getLastUpdateTime()));
                    toPostData.put("datetime", fDate);
                }else{
                    toPostData.put("datetime", "");
                }
                //make call to server
                conn = new CustomHttpURLConnection(cloudName[mDomain]+ "cms/api/getIbeaconBySdkKey.php","GET",toPostData);
                conn.establish();

                // ensure response code is "OK(200)"
                int responseCode = conn.getResponseCode();
                Gson mGson = new Gson();
                String response="";
                ProjectBeaconData data;
                if (responseCode == 200) {
                    response = conn.getResponse();
                    data = new Gson().fromJson(response, ProjectBeaconData.class);
                    // A code other than "0" or "404" leaves the try without throwing, and the
                    // method returns false.
                    if (data.code.equals("0")) {
                        //process delta beacon detail
                        if(conn!=null) conn.release();
                        if(data.device !=null && data.device.size()>0){
                            try{
                                // The new update time is taken from the first device's dataTime,
                                // parsed as yyyy-MM-dd, which gives midnight local time of that
                                // day. If parsing fails, it falls back to the first stored
                                // record's time.
                                outPushRecord.setLastUpdateTime(dateFormat.parse(data.device.get(0).dataTime).getTime());
                            }catch(Exception ex){
                                if(lastRecord!=null && lastRecord.size() > 0) {
                                    outPushRecord.setLastUpdateTime(lastRecord.get(0).getLastUpdateTime());
                                }
                            }

                            for(ProjectBeaconData.ProjectBeacon item : data.device){
                                if(item.getBeaconId()!=null && item.getBeaconId().size()>0) {
                                    for(String bid : item.getBeaconId()){
                                        ProjectBeacon rec= new ProjectBeacon();
                                        rec.setBeaconId(bid);
                                        // Every beacon id of an item gets its own record holding
                                        // the whole item as JSON. An item with three beacon ids
                                        // yields three records with identical detail.
                                        rec.setDetail(mGson.toJson(item));
                                        rec.setPackageName(mContext.getPackageName());
                                        rec.setLastUpdateTime((new Date()).getTime());
                                        // Carries over the stored row id, so the new record keeps
                                        // the id of the record it replaces. If a beacon id appears
                                        // under several items, the later item overwrites the
                                        // earlier one in the map.
                                        if(id2RecordMap.containsKey(bid)){
                                            rec.setId(id2RecordMap.get(bid).getId());
                                        }
                                        id2RecordMap.put(bid,rec);
                                    }
                                }
                            }
                        }else{
                            if(lastRecord!=null && lastRecord.size() > 0) {
                                outPushRecord.setLastUpdateTime(lastRecord.get(0).getLastUpdateTime());
                            }
                        }
                        //process removal of beacon detail
                        if(useLastBeaconTimestamp && useLastBeaconRecord && data.removedDevice!=null && data.removedDevice.size()>0){
                            for(ProjectBeaconData.RemovedBeacon removedItem : data.removedDevice){
                                id2RecordMap.remove(removedItem.ibeaconId);
                            }
                        }
                        // Rebuilt from the map, so an item listed under several beacon ids appears
                        // once per id in this list.
                        projectBeaconList = new ArrayList<ProjectBeaconData.ProjectBeacon>();
                        for(ProjectBeacon pb:id2RecordMap.values()){
                            projectBeaconList.add(mGson.fromJson(pb.getDetail(),ProjectBeaconData.ProjectBeacon.class));
                        }
                        // The out-push record and beacon details are saved before the new list is
                        // handed to the detector.
                        CyPhyDatabaseHandler.getInstance().insertOutPushRecord("a@12345678",mContext,outPushRecord);
                        CyPhyDatabaseHandler.getInstance().saveSpecificProjectBeaconDetail("a@12345678",mContext,id2RecordMap.values());
                        CPMultiBeaconDetector.getInstance("CyPhySDK").setProjectBeaconList(projectBeaconList);

                        if(Constants.DEBUG) Log.d(Constants.CYPHY_TAG,"Complete Refresh Project Beacon List process - "+(new SimpleDateFormat("dd/MM/yyyy HH:mm:SS")).format(new Date()));

                        return true;
                    }else if(data.code.equals("404")){
                        throw new IOException("Your project does not contain any beacons");
                    }
                }else if (responseCode == 404 || responseCode == 502) {
                    // Both 404 and 502 map to the same IOException. The catch below releases the
                    // connection and rethrows.
                    throw new IOException("404/502 Error");
                } else {
                    // Any non-200 status other than 404 and 502 is reported as an invalid key.
                    throw new IOException("SDK Key Invalid Error");
                }
            }catch(IOException ex){
                if(conn!=null) conn.release();
                conn = null;
                if(Constants.DEBUG) Log.d(Constants.CYPHY_TAG,"Complete Refresh Project Beacon List process - "+(new SimpleDateFormat("dd/MM/yyyy HH:mm:SS")).format(new Date()));
                throw ex;
            }

            if(Constants.DEBUG) Log.d(Constants.CYPHY_TAG,"Complete Refresh Project Beacon List process - "+(new SimpleDateFormat("dd/MM/yyyy HH:mm:SS")).format(new Date()));

            return false;
        }
    }

    /**
     * Clears the detector's records for this beacon id. Does nothing when there is no detector
     * instance.
     */
    public void refreshSpecificBeaconMediaContent(String beaconId) {
        if(CPMultiBeaconDetector.getInstance("CyPhySDK")!=null) CPMultiBeaconDetector.getInstance("CyPhySDK").removeDedicatedRecords(beaconId);
    }

    public void release()throws IOException {

        if(Constants.DEBUG) Log.d(Constants.CYPHY_TAG,"Release CyPhySDK resources & functions");

        // The receiver is unregistered only when both the context and the receiver are set.
        if(mContext!=null && mReceiver!=null) mContext.unregisterReceiver(mReceiver);
        // Each detector is stopped through its instance before its static release runs.
        if(DragMotionManager.getInstance("CyPhySDK")!=null) DragMotionManager.getInstance("CyPhySDK").stopDragMotionMonitoring();
        DragMotionManager.release();

        if(CPMulticastDetector.getInstance("CyPhySDK")!=null) CPMulticastDetector.getInstance("CyPhySDK").stopScanning();
        CPMulticastDetector.release();

        if(CPMultiBeaconDetector.getInstance("CyPhySDK")!=null) CPMultiBeaconDetector.getInstance("CyPhySDK").stopScanning();
        CPMultiBeaconDetector.release();

        mMulticastFilePath = null;
        // mCurrent is cleared last, after every detector and manager has been released.
        mCurrent = null;
    }

    /**
     * Shared by all profile and share requests and sent as the "locale" field.
     */
    private static String locale;
    @RequiresPermission("android.permission.INTERNET")
    public boolean setProfileAvatar(File profilefile)throws IOException{
        if (!checkNetworkPermission()){
            throw new NullPointerException("Permission not granted");
        }else {

            if(Constants.DEBUG) Log.d(Constants.CYPHY_TAG,"Start Set Profile Avatar process - "+(new SimpleDateFormat("dd/MM/yyyy HH:mm:SS", Locale.US)).format(new Date()));

            // The user record is fetched before userId is validated. The check below rejects a
            // null or -1 id, meaning no initialized user.
            Long userId = CyPhyDatabaseHandler.getInstance().isUserExist("a@12345678", mContext);
            UserRecord mUserRecord = CyPhyDatabaseHandler.getInstance().getUserRecordById("a@12345678", mContext,userId);

            if(userId==null || userId==-1) throw new IOException("Please initialize before setting profile avatar");

            CustomHttpMultipartConnection conn = null;
            boolean boolResult = false;
            try {
                // A multipart upload. The file goes in a part named "filedata".
                conn = new CustomHttpMultipartConnection(domainName[mDomain]+ "profile/avatar");

                HashMap<String,File> toPostFile = new HashMap<String,File>();
                toPostFile.put("filedata",profilefile);
                conn.addFilePart(toPostFile);

                HashMap<String, String> toPostData = new HashMap<String, String>();

                toPostData.put("userId", mUserRecord.getUserId());
                toPostData.put("locale", locale);
                toPostData.put("token", mUserRecord.getToken());
                toPostData.put("sdk_version","android_"+this.getVersion());
                conn.addFormField(toPostData);
                conn.establish();

                // ensure response code is "OK(200)"
                int responseCode = conn.getResponseCode();
                if (responseCode == 200) {
                    String response = conn.getResponse();
                    JsonParser parser = new JsonParser();
                    JsonObject jObj = parser.parse(response).getAsJsonObject();

                    // The response must carry both "code" and "errMsg". errMsg is read even when
                    // code is "0".
                    String codeResponse = jObj.get("code").getAsString();
                    String errMsg = jObj.get("errMsg").getAsString();

                    if(!codeResponse.equals("0")){
                        throw new IOException(errMsg);
                    }

                    boolResult = true;
                } else if (responseCode == 404 || responseCode == 502) {

                    throw new IOException("404/502 Error");
                } else {
                    throw new IOException("Server Error Code = " + responseCode);
                }
            } catch (IOException ioe) {

                if(Constants.DEBUG) Log.d(Constants.CYPHY_TAG,"Complete Set Profile Avatar process - "+(new SimpleDateFormat("dd/MM/yyyy HH:mm:SS", Locale.US)).format(new Date()));

                throw ioe;
            } finally {
                // Releases the connection on every path, including after a success.
                if(conn!=null) conn.release();
            }

            // Reached only on success. Failures log in the catch and rethrow.
            if(Constants.DEBUG) Log.d(Constants.CYPHY_TAG,"Complete Set Profile Avatar process - "+(new SimpleDateFormat("dd/MM/yyyy HH:mm:SS", Locale.US)).format(new Date()));

            return boolResult;
        }
    }

    @RequiresPermission("android.permission.INTERNET")
    public boolean setProfileInfo(String username, String mobileNo, String mobileCountryPrefix, String vCardOrg, String vCardTitle, String vCardUrl, String vCardEmail, String vCardCompanyTags)throws IOException {

        if (!checkNetworkPermission()){
            throw new NullPointerException("Permission not granted");
        }else{
            Long userId = CyPhyDatabaseHandler.getInstance().isUserExist("a@12345678", mContext);
            UserRecord mUserRecord = CyPhyDatabaseHandler.getInstance().getUserRecordById("a@12345678", mContext,userId);

            if(userId==null || userId==-1) throw new IOException("Please initialize before setting profile info");

            CustomHttpURLConnection conn = null;
            boolean boolResult = false;

            if(Constants.DEBUG) Log.d(Constants.CYPHY_TAG,"Start Set Profile Info process - "+(new SimpleDateFormat("dd/MM/yyyy HH:mm:SS")).format(new Date()));


            try {
                HashMap<String, String> toPostData = new HashMap<String,String>();
                toPostData.put("userId", mUserRecord.getUserId());
                // The locale is sent twice, under "location" and under "locale".
                toPostData.put("location",locale);
                toPostData.put("token", mUserRecord.getToken());
                toPostData.put("username",username);
                toPostData.put("mobileNo",mobileNo);
                toPostData.put("mobileNoCtry",mobileCountryPrefix);
                toPostData.put("organization",vCardOrg);
                toPostData.put("title", vCardTitle);
                toPostData.put("website", vCardUrl);
                toPostData.put("email", vCardEmail);
                toPostData.put("tags", vCardCompanyTags);
                toPostData.put("locale", locale);

                toPostData.put("sdk_version","android_"+this.getVersion());

                conn = new CustomHttpURLConnection(domainName[mDomain]+ "profile/modify","POST");

                // add form field to the request
                if (toPostData != null) {
                    conn.addParams(toPostData);
                }

                conn.establish();

                int responseCode = conn.getResponseCode();
                if (responseCode == 200) {
                    String response = conn.getResponse();

                    JsonParser parser = new JsonParser();
                    JsonObject jObj = parser.parse(response).getAsJsonObject();

                    String code = jObj.get("code").getAsString();
                    String errMsg = jObj.get("errMsg").getAsString();

                    if(!code.equals("0")){
                        throw new IOException(errMsg);
                    }
                    boolResult = true;
                } else if (responseCode == 404 || responseCode == 502) {
                    throw new IOException("404/502 Error");
                } else {
                    throw new IOException("Server Error Code = " + responseCode);
                }
            } catch (IOException e) {
                if(Constants.DEBUG) Log.d(Constants.CYPHY_TAG,"Complete Set Profile Info process - "+(new SimpleDateFormat("dd/MM/yyyy HH:mm:SS")).format(new Date()));
                throw e;
            } finally {
                if(conn!=null) conn.release();
            }
            if(Constants.DEBUG) Log.d(Constants.CYPHY_TAG,"Complete Set Profile Info process - "+(new SimpleDateFormat("dd/MM/yyyy HH:mm:SS")).format(new Date()));

            return boolResult;
        }
    }

    @RequiresPermission("android.permission.INTERNET")
    public boolean shareMedia(CyPhyDat mediaContent, String comment) throws IOException {
        if (!checkNetworkPermission()){
            throw new NullPointerException("Permission not granted");
        }else{
            Long userId = CyPhyDatabaseHandler.getInstance().isUserExist("a@12345678", mContext);
            UserRecord mUserRecord = CyPhyDatabaseHandler.getInstance().getUserRecordById("a@12345678", mContext,userId);

            // Input is validated before the user check, so invalid media fails first even for an
            // uninitialized user.
            if(mediaContent==null || mediaContent.mediaContent==null) throw new IOException("Input data invalid");

            if(userId==null || userId==-1) throw new IOException("Please initialize before sharing media");


            if(Constants.DEBUG) Log.d(Constants.CYPHY_TAG,"Start Share Media process - "+(new SimpleDateFormat("dd/MM/yyyy HH:mm:SS")).format(new Date()));

            boolean boolResult = false;
            CustomHttpURLConnection conn = null;
            try {
                HashMap<String, String> toPostData = new HashMap<String,String>();
                toPostData.put("userId", mUserRecord.getUserId());
                toPostData.put("token", mUserRecord.getToken());
                toPostData.put("step", "1");

                // For each optional field, null and empty both become "".
                toPostData.put("hash", mediaContent.mediaContent.mediaHash!=null && mediaContent.mediaContent.mediaHash.length()>0 ? mediaContent.mediaContent.mediaHash:"");
                toPostData.put("event", mediaContent.mediaContent.mediaEvent!=null&& mediaContent.mediaContent.mediaEvent.length()>0 ? mediaContent.mediaContent.mediaEvent:"");
                toPostData.put("tags", mediaContent.mediaContent.mediaTag!=null&& mediaContent.mediaContent.mediaTag.length()>0 ? mediaContent.mediaContent.mediaTag:"");
                toPostData.put("tagsUser", "");

                toPostData.put("loc", mediaContent.mediaContent.mediaLoc!=null&& mediaContent.mediaContent.mediaLoc.length()>0 ? mediaContent.mediaContent.mediaLoc:"");
                toPostData.put("tel", mediaContent.mediaContent.mediaTelNo!=null&& mediaContent.mediaContent.mediaTelNo.length()>0 ? mediaContent.mediaContent.mediaTelNo:"");
                toPostData.put("sms", mediaContent.mediaContent.mediaInfoSMS!=null&& mediaContent.mediaContent.mediaInfoSMS.length()>0 ? mediaContent.mediaContent.mediaInfoSMS:"");

                String info = "";
                // Only one "info" value is sent, chosen in this order: email with a "mailto:"
                // prefix, then the link as it is, then SMS with an "sms:" prefix. SMS is also sent
                // raw under "sms".
                if(mediaContent.mediaContent.mediaInfoEmail!=null&& mediaContent.mediaContent.mediaInfoEmail.length()>0)
                    info = "mailto:"+mediaContent.mediaContent.mediaInfoEmail;
                else if(mediaContent.mediaContent.mediaInfoLink!=null&& mediaContent.mediaContent.mediaInfoLink.length()>0)
                    info = mediaContent.mediaContent.mediaInfoLink;
                else if(mediaContent.mediaContent.mediaInfoSMS!=null&& mediaContent.mediaContent.mediaInfoSMS.length()>0)
                    info = "sms:"+mediaContent.mediaContent.mediaInfoSMS;

                toPostData.put("info", info);

                // The URL is prefixed with "0": including the quotes around 0, so URL U is sent as
                // "0":U. An absent URL becomes "".
                toPostData.put("relLink", mediaContent.mediaContent.mediaURL!=null&& mediaContent.mediaContent.mediaURL.length()>0 ? "\"0\":"+mediaContent.mediaContent.mediaURL:"");
                toPostData.put("restrictLocation", "");
                toPostData.put("desc", mediaContent.mediaContent.mediaDesc!=null&& mediaContent.mediaContent.mediaDesc.length()>0 ? mediaContent.mediaContent.mediaDesc:"");
                toPostData.put("eventId", mediaContent.mediaContent.mediaEventId!=null&& mediaContent.mediaContent.mediaEventId.length()>0 ? mediaContent.mediaContent.mediaEventId:"");
                toPostData.put("eventType", mediaContent.mediaContent.mediaEventType!=null&& mediaContent.mediaContent.mediaEventType.length()>0 ? mediaContent.mediaContent.mediaEventType:"");
                toPostData.put("shMode", mediaContent.mediaContent.mediaShMode!=null&& mediaContent.mediaContent.mediaShMode.length()>0 ? mediaContent.mediaContent.mediaShMode:"");
                toPostData.put("gpsLat", mediaContent.mediaContent.mediaGPSLat!=null&& mediaContent.mediaContent.mediaGPSLat.length()>0 ? mediaContent.mediaContent.mediaGPSLat:"");
                toPostData.put("gpsLong", mediaContent.mediaContent.mediaGPSLong!=null&& mediaContent.mediaContent.mediaGPSLong.length()>0 ? mediaContent.mediaContent.mediaGPSLong:"");
                // "domain" is always "1", whatever mDomain is.
                toPostData.put("domain", "1");
                toPostData.put("comment", comment!=null ? comment:"");
                toPostData.put("shOther", "");
                toPostData.put("locale", locale);
                // A null destination becomes "" under the key "dist".
                toPostData.put("dist", mediaContent.mediaContent.mDestination!=null ? mediaContent.mediaContent.mDestination:"");
                // deviceId is passed as it is, with no null-to-empty substitution, unlike the
                // other fields.
                toPostData.put("deviceId",mediaContent.mediaContent.mDevice);
                toPostData.put("sdk_version","android_"+this.getVersion());

                conn = new CustomHttpURLConnection(domainName[mDomain]+ "image/upload","POST");

                // add form field to the request
                if (toPostData != null) {
                    conn.addParams(toPostData);
                }

                conn.establish();

                int responseCode = conn.getResponseCode();
                if (responseCode == 200) {
                    String response = conn.getResponse();

                    // Success is decided by a substring match on "code":"0" in the raw body, with
                    // no JSON parsing. A body written as "code": "0", with a space, does not
                    // match. Any other code returns false instead of throwing, unlike the profile
                    // methods.
                    if(response.contains("\"code\":\"0\"")){
                        boolResult = true;
                    }else{
                        boolResult = false;
                    }
                } else if (responseCode == 404 || responseCode == 502) {
                    throw new IOException("404/502 Error");
                } else {
                    throw new IOException("Server Error Code = " + responseCode);
                }
            } catch (IOException e) {
                if(Constants.DEBUG) Log.d(Constants.CYPHY_TAG,"Complete Share Media process - "+(new SimpleDateFormat("dd/MM/yyyy HH:mm:SS")).format(new Date()));
                throw e;

            } finally {
                if(conn!=null) conn.release();
            }
            if(Constants.DEBUG) Log.d(Constants.CYPHY_TAG,"Complete Share Media process - "+(new SimpleDateFormat("dd/MM/yyyy HH:mm:SS")).format(new Date()));
            return boolResult;
        }

    }
}
