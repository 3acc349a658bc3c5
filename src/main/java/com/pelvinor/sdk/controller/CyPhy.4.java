package com.pelvinor.sdk.controller;

import android.Manifest;
import android.content.Context;
import android.support.annotation.RequiresPermission;
import android.util.Log;

import com.pelvinor.sdk.db.CyPhyDatabaseHandler;
import com.pelvinor.sdk.db.UserRecord;
import com.pelvinor.sdk.model.FriendListObject;
import com.pelvinor.sdk.model.ImageDetailObject;
import com.pelvinor.sdk.model.ImageDetailResponseObject;
import com.pelvinor.sdk.model.LikeObject;
import com.pelvinor.sdk.model.LikeObjectWithEventGrouping;
import com.pelvinor.sdk.model.ProfileDetailObject;
import com.pelvinor.sdk.utility.Constants;
import com.pelvinor.sdk.utility.CustomHttpURLConnection;
import com.pelvinor.sdk.utility.Tools;
import com.google.gson.Gson;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

/**
 * Each public request method here follows the same order: check permission, read the stored user,
 * build POST parameters, send, require HTTP 200, parse with Gson, then require isValid() before
 * returning.
 */
public class CyPhy implements DragMotionManager.DragMotionManagerDelegate, CPMulticastDetector.CPMulticastCallback, CPMultiBeaconDetector.CPMultiBeaconCallback {

    // Domain Name
    private static String[] domainName = {"https://api.service-one.example/","https://api.service-two.example/","https://api.service-three.example/"};
    // Current Domin Used
    private static int mDomain = 0;
    // Application Context
    private static Context mContext = null;
    // Locale use
    private static String locale;


    /**
     * Get Friend List
     * @param targetUserId Target User Id
     * @param after
     * @param offset
     * @param limit
     * @return Friend List Object
     * @throws IOException
     */
    @RequiresPermission(Manifest.permission.INTERNET)
    public FriendListObject getFdList(String targetUserId, Integer after, Integer offset, Integer limit) throws IOException {
        // Check Network Permission
        if(!this.checkNetworkPermission()) {
            // A missing permission is reported as an unchecked NullPointerException, not
            // IOException, so callers that catch only IOException will not catch it.
            throw new NullPointerException("Permission not granted");
        }

        // Initialize return result
        FriendListObject result = null;

        // Get Authentication Token
        Long userId = CyPhyDatabaseHandler.getInstance().isUserExist("a@12345678",mContext);
        // The stored user record supplies the userId and token sent with every request below.
        UserRecord mUserRecord = CyPhyDatabaseHandler.getInstance().getUserRecordById("a@12345678", mContext, userId);
        // Both null and -1 mean no stored user. The method refuses before any network work and
        // before any field of the record is read.
        if(userId == null || userId == -1) {
            throw new IOException("Please authenticate before retrieving Friend List data");
        }

        // Log start of process
        if(Constants.DEBUG) {
            // Start and completion logs are written only when Constants.DEBUG is set. The
            // timestamp is formatted fresh on each call.
            Log.d(Constants.CYPHY_TAG, "Start Get Friend List process - " + new SimpleDateFormat("dd/MM/yyyy HH:mm:SS").format(new Date()));
        }

        // Trigger Server Request
        CustomHttpURLConnection conn = null;
        // An IOException from here on is logged and rethrown after releasing the connection. Any
        // other exception reaches only the finally block.
        try {
            // Initialize Parameter
            HashMap<String, String> param = new HashMap<>();
            // The caller's own id and token authenticate the request. userIdTarget chooses whose
            // list is read.
            param.put("userId",mUserRecord.getUserId());
            param.put("token",mUserRecord.getToken());
            // A null target falls back to the caller's own id, so passing null reads the caller's
            // own friend list.
            param.put("userIdTarget",(targetUserId != null) ? targetUserId : mUserRecord.getUserId());
            // Null paging values are sent as empty strings, so every key is always present. For
            // example, after=null, offset=20, limit=10 sends after="", offset="20", limit="10".
            param.put("after",(after != null) ? String.valueOf(after) : "");
            param.put("offset",(offset != null) ? String.valueOf(offset) : "");
            param.put("limit",(limit != null) ? String.valueOf(limit) : "");
            // The version key carries a platform prefix. If getVersion() gives "1.2", the value
            // sent is "android_1.2".
            param.put("sdk_version","android_"+this.getVersion());
            // Initialize URL Connection
            conn = new CustomHttpURLConnection(domainName[mDomain]+"my/fd","POST");
            if(param != null) {
                conn.addParams(param);
            }
            // The request is sent here. The status and body are read only after it returns.
            conn.establish();
            /**
             * Check HTTP Response Code
             */
            int responseCode = conn.getResponseCode();
            // Any status other than exactly 200 fails, including other 2xx codes.
            if(responseCode != 200) {
                // Server Error
                if (responseCode == 502 || responseCode == 404) {
                    // 404/502 Error
                    throw new IOException("404/502 Error");
                } else {
                    // The status is kept in the message, because all non-404/502 failures share
                    // this branch.
                    throw new IOException("Server Error Code = "+responseCode);
                }
            }

            // Convert JASON Return to Java Object
            String response = conn.getResponse();
            // Parse JSON to Friend List Object
            FriendListObject like = new Gson().fromJson(response,FriendListObject.class);
            // Check whether return object is valid or not
            if(like.isValid()) {
                // result is assigned only here, so a normal return always carries an object that
                // passed isValid().
                result = like;
            } else {
                // A body that parses but fails isValid() is turned into IOException, so callers
                // handle it like a failed request.
                throw new IOException("Friend List Object not valid");
            }

        } catch (IOException ex) {
            // Release Connection
            if (conn != null) {
                // The connection is released here, ahead of the completion log and the rethrow.
                conn.release();
                // Nulling the reference keeps the finally block from releasing the same connection
                // a second time.
                conn = null;
            }
            // Log completion before rethrowing
            if (Constants.DEBUG) {
                // Completion is logged on the failure path too, so every start log has a matching
                // completion log.
                Log.d(Constants.CYPHY_TAG, "Complete Get Friend List process - " + new SimpleDateFormat("dd/MM/yyyy HH:mm:SS").format(new Date()));
            }
            // The original exception is rethrown unchanged.
            throw ex;
        } finally {
            // Release Connection
            if (conn != null) {
                // This release covers the success path and any non-IOException thrown inside the
                // try.
                conn.release();
                conn = null;
            }
        }

        // Return Result
        if (Constants.DEBUG) {
            Log.d(Constants.CYPHY_TAG, "Complete Get Friend List process - " + new SimpleDateFormat("dd/MM/yyyy HH:mm:SS").format(new Date()));
        }
        return result;
    }

    /**
     * Get Image Details
     * @param shareId shareId. might be null
     * @param imgId Image ID
     * @param eventId Event ID
     * @return Return image details object
     * @throws Exception
     */
    @RequiresPermission(Manifest.permission.INTERNET)
    public ImageDetailObject getImageDetails(String shareId, String imgId, String eventId) throws Exception {
        // Check Network Permission
        if(!this.checkNetworkPermission()) {
            // This has the same unchecked-exception contract as the other request methods.
            throw new NullPointerException("Permission not granted");
        }

        // Initialize return result
        ImageDetailObject result = null;

        // Get Authentication Token
        Long userId = CyPhyDatabaseHandler.getInstance().isUserExist("a@12345678",mContext);
        UserRecord mUserRecord = CyPhyDatabaseHandler.getInstance().getUserRecordById("a@12345678", mContext, userId);
        if(userId == null || userId == -1) {
            // This stops the request before the stored record's id or token is used.
            throw new IOException("Please authenticate before retrieving image detail data");
        }

        // Log start of process
        if (Constants.DEBUG) {
            Log.d(Constants.CYPHY_TAG, "Start Get ImagerDetail#" + imgId + " process - " + new SimpleDateFormat("dd/MM/yyyy HH:mm:SS").format(new Date()));
        }

        // Trigger Server Request
        CustomHttpURLConnection conn = null;
        try {
            // Initialize Parameter
            HashMap<String, String> param = new HashMap<String, String>();
            param.put("userId", mUserRecord.getUserId());
            // shareId, imgId and eventId are stored exactly as given, null included. Only the
            // locale and version keys are built here.
            param.put("shareId", shareId);
            param.put("imgId", imgId);
            param.put("eventId", eventId);
            // locale is a static field shared by every instance, so the last value set is sent by
            // all of them.
            param.put("locale", locale);
            param.put("token", mUserRecord.getToken());
            param.put("sdk_version","android_"+this.getVersion());
            // Initialize URL Connection
            conn = new CustomHttpURLConnection(domainName[mDomain]+"image/detail","POST");
            if(param != null) {
                conn.addParams(param);
            }
            conn.establish();

            /**
             * Check HTTP Response Code
             * @description - 200 = ok and image detail data returned by the server
             *
             */
            int responseCode = conn.getResponseCode();
            if(responseCode != 200) {
                // Only 404 and 502 get their own message. Every other non-200 status falls to the
                // next line.
                if (responseCode == 502 || responseCode == 404) {
                    // 404/502 Error
                    throw new IOException("404/502 Error");
                } else {
                    // All other non-200 statuses produce this message, and the status code is not
                    // included.
                    throw new IOException("SDK Key Invalid Error");
                }
            }

            // Convert JASON Return to Java Object
            String response = conn.getResponse();
            // Parse JSON to Image Detail Response Object
            ImageDetailResponseObject imgResp = new Gson().fromJson(response,ImageDetailResponseObject.class);
            // Check whether return object is valid or not
            if(imgResp.isValid()) {
                // Parse URL link
                if (imgResp.getRelLink() != null) {
                    // The link is rewritten through Tools.parseUrl before conversion, so the
                    // returned object carries the rewritten form. A null link is left null.
                    imgResp.setRelLink(Tools.parseUrl(mContext, imgResp.getRelLink()));
                }
                // Convert to ImageDetailObject
                ImageDetailObject ro = imgResp.toImageDetailObject();
                // The caller receives the converted ImageDetailObject, not the raw response
                // object.
                result = ro;
            } else {
                // A response that fails isValid() is reported with this fixed message.
                throw new IOException("Your project does not contain any beacons");
            }

        } catch (IOException ex) {
            // Release Connection
            if (conn != null) {
                conn.release();
                conn = null;
            }
            // Log completion before rethrowing
            if (Constants.DEBUG) {
                Log.d(Constants.CYPHY_TAG, "Complete Get ImagerDetail#" + imgId + " process - " + new SimpleDateFormat("dd/MM/yyyy HH:mm:SS").format(new Date()));
            }
            throw ex;

        } finally {
            // Release Connection
            if (conn != null) {
                conn.release();
                conn = null;
            }
        }

        // Return Result
        if (Constants.DEBUG) {
            Log.d(Constants.CYPHY_TAG, "Complete Get ImagerDetail#" + imgId + " process - " + new SimpleDateFormat("dd/MM/yyyy HH:mm:SS").format(new Date()));
        }
        return result;
    }



    /**
     * Get Like List for the specified user id
     * @param after Return like event generated after specified timestamp
     * @param limit Number of like event to be taken
     * @param targetUserId Get like list of specific user id
     * @return Like Object
     */
    @RequiresPermission(Manifest.permission.INTERNET)
    public LikeObject getLikeList(Integer after, Integer limit, String targetUserId) throws Exception {
        // Check Network Permission
        if(!this.checkNetworkPermission()) {
            // Missing permission again surfaces as an unchecked exception.
            throw new NullPointerException("Permission not granted");
        }

        // Initialize return result
        LikeObject result = null;

        // Read Authentication Token from local storage
        Long mUserId = CyPhyDatabaseHandler.getInstance().isUserExist("a@12345678",mContext);
        UserRecord mUserRecord = CyPhyDatabaseHandler.getInstance().getUserRecordById("a@12345678", mContext, mUserId);
        if(mUserId == null || mUserId == -1) {
            throw new IOException("Please authenticate before retrieving like data");
        }

        // Log start of process
        if(Constants.DEBUG) {
            Log.d(Constants.CYPHY_TAG, "Start Get Like List process - " + new SimpleDateFormat("dd/MM/yyyy HH:mm:SS").format(new Date()));
        }

        // Trigger Server Request
        CustomHttpURLConnection conn = null;
        try {
            // Initialize Parameters
            HashMap<String, String> param = new HashMap<String, String>();
            param.put("userId",mUserRecord.getUserId());
            param.put("token",mUserRecord.getToken());
            // A null target means the caller's own like list.
            param.put("userIdTarget",(targetUserId == null) ? mUserRecord.getUserId() : targetUserId);
            // A null limit or after is sent as an empty string, not left out. For example,
            // limit=25, after=null sends limit="25", after="".
            param.put("limit",(limit != null) ? String.valueOf(limit) : "");
            param.put("after",(after != null) ? String.valueOf(after) : "");
            param.put("sdk_version","android_"+this.getVersion());
            // Initialize URL Connection
            conn = new CustomHttpURLConnection(domainName[mDomain]+"my/fav","POST");
            if(param != null) {
                conn.addParams(param);
            }
            conn.establish();

            /**
             * Check HTTP Response Code
             */
            int responseCode = conn.getResponseCode();
            if(responseCode != 200) {
                // Server Error
                if (responseCode == 502 || responseCode == 404) {
                    // 404/502 Error
                    throw new IOException("404/502 Error");
                } else {
                    // Non-200 statuses other than 404/502 keep their code in the message.
                    throw new IOException("Server Error Code = "+responseCode);
                }
            }
            // Convert JASON Return to Java Object
            String response = conn.getResponse();
            // Parse JSON to Like Object
            LikeObject like = new Gson().fromJson(response,LikeObject.class);
            // Check whether return object is valid or not
            if(like.isValid()) {
                result = like;
            } else {
                // The message carries the code field from the parsed body, not the HTTP status,
                // which was already 200.
                throw new IOException("Get like list fail, response code = "+like.code);
            }

        } catch (IOException ex) {
            // Release Connection
            if (conn != null) {
                conn.release();
                conn = null;
            }
            // Log completion before rethrowing
            if (Constants.DEBUG) {
                Log.d(Constants.CYPHY_TAG, "Complete Get Like List process - " + new SimpleDateFormat("dd/MM/yyyy HH:mm:SS").format(new Date()));
            }
            throw ex;
        } finally {
            // Release Connection
            if (conn != null) {
                conn.release();
                conn = null;
            }
        }

        // Return Result
        if (Constants.DEBUG) {
            Log.d(Constants.CYPHY_TAG, "Complete Get Like List process - " + new SimpleDateFormat("dd/MM/yyyy HH:mm:SS").format(new Date()));
        }
        return result;
    }

    /**
     * Get Like List with event grouping for the specified user id
     * @param after Return like event generated after specified timestamp
     * @param limit Number of like event to be taken
     * @param targetUserId Get like list of specific user id
     * @return Like Object
     */
    @RequiresPermission(Manifest.permission.INTERNET)
    public LikeObjectWithEventGrouping getLikeListWithEventGrouping(Integer after, Integer limit, String targetUserId) throws IOException {
        // Check Network Permission
        if(!this.checkNetworkPermission()) {
            // Missing permission is reported the same way as in the other request methods.
            throw new NullPointerException("Permission not granted");
        }

        // Initialize return result
        LikeObjectWithEventGrouping result = null;

        // Read Authentication Token from local storage
        Long mUserId = CyPhyDatabaseHandler.getInstance().isUserExist("a@12345678",mContext);
        UserRecord mUserRecord = CyPhyDatabaseHandler.getInstance().getUserRecordById("a@12345678", mContext, mUserId);
        if(mUserId == null || mUserId == -1) {
            throw new IOException("Please authenticate before retrieving like data");
        }

        // Log start of process
        if(Constants.DEBUG) {
            Log.d(Constants.CYPHY_TAG, "Start Get Like List process - " + new SimpleDateFormat("dd/MM/yyyy HH:mm:SS").format(new Date()));
        }

        // Trigger Server Request
        CustomHttpURLConnection conn = null;
        try {
            // Initialize Parameters
            HashMap<String, String> param = new HashMap<String, String>();
            param.put("userId",mUserRecord.getUserId());
            param.put("token",mUserRecord.getToken());
            // A null target falls back to the caller's own id.
            param.put("userIdTarget",(targetUserId == null) ? mUserRecord.getUserId() : targetUserId);
            param.put("limit",(limit != null) ? String.valueOf(limit) : "");
            param.put("after",(after != null) ? String.valueOf(after) : "");
            param.put("sdk_version","android_"+this.getVersion());
            // Initialize URL Connection
            conn = new CustomHttpURLConnection(domainName[mDomain]+"my/groupfavbytag","POST");
            // This uses the same endpoint as getLikeListWithEventGroupingWithTag, but sends no
            // tags, option or filter keys.
            if(param != null) {
                conn.addParams(param);
            }
            conn.establish();

            /**
             * Check HTTP Response Code
             */
            int responseCode = conn.getResponseCode();
            if(responseCode != 200) {
                // Server Error
                if (responseCode == 502 || responseCode == 404) {
                    // 404/502 Error
                    throw new IOException("404/502 Error");
                } else {
                    throw new IOException("Server Error Code = "+responseCode);
                }
            }
            // Convert JASON Return to Java Object
            String response = conn.getResponse();
            // Parse JSON to Like Object
            LikeObjectWithEventGrouping like = new Gson().fromJson(response, LikeObjectWithEventGrouping.class);
            // Check whether return object is valid or not
            if(like.isValid()) {
                result = like;
            } else {
                // The body's own code field is reported, since the HTTP status was 200.
                throw new IOException("Get like list fail, response code = "+like.code);
            }


        } catch (IOException ex) {
            // Release Connection
            if (conn != null) {
                conn.release();
                conn = null;
            }
            // Log completion before rethrowing
            if (Constants.DEBUG) {
                Log.d(Constants.CYPHY_TAG, "Complete Get Like List process - " + new SimpleDateFormat("dd/MM/yyyy HH:mm:SS").format(new Date()));
            }
            throw ex;
        } finally {
            // Release Connection
            if (conn != null) {
                conn.release();
                conn = null;
            }
        }

        // Return Result
        if (Constants.DEBUG) {
            Log.d(Constants.CYPHY_TAG, "Complete Get Like List process - " + new SimpleDateFormat("dd/MM/yyyy HH:mm:SS").format(new Date()));
        }
        return result;
    }

    /**
     * Get Like List with event grouping with tag filter for the specified user id
     * @param after Return like event generated after specified timestamp
     * @param limit Number of like event to be taken
     * @param targetUserId Get like list of specific user id
     * @param tags Filter like/fav grouping by what tag names
     * @param option Option for the tags
     * @param filter Filter value
     * @return Like Object
     */
    @RequiresPermission(Manifest.permission.INTERNET)
    public LikeObjectWithEventGrouping getLikeListWithEventGroupingWithTag(Integer after, Integer limit, String targetUserId, String tags, String option, String filter) throws IOException {
        // Check Network Permission
        if(!this.checkNetworkPermission()) {
            // Missing permission is reported the same way as in the other request methods.
            throw new NullPointerException("Permission not granted");
        }

        // Initialize return result
        LikeObjectWithEventGrouping result = null;

        // Read Authentication Token from local storage
        Long mUserId = CyPhyDatabaseHandler.getInstance().isUserExist("a@12345678",mContext);
        UserRecord mUserRecord = CyPhyDatabaseHandler.getInstance().getUserRecordById("a@12345678", mContext, mUserId);
        if(mUserId == null || mUserId == -1) {
            throw new IOException("Please authenticate before retrieving like data");
        }

        // Log start of process
        if(Constants.DEBUG) {
            Log.d(Constants.CYPHY_TAG, "Start Get Like List process - " + new SimpleDateFormat("dd/MM/yyyy HH:mm:SS").format(new Date()));
        }

        // Trigger Server Request
        CustomHttpURLConnection conn = null;
        try {
            // Initialize Parameters
            HashMap<String, String> param = new HashMap<String, String>();
            param.put("userId",mUserRecord.getUserId());
            param.put("token",mUserRecord.getToken());
            // A null target falls back to the caller's own id.
            param.put("userIdTarget",(targetUserId == null) ? mUserRecord.getUserId() : targetUserId);
            param.put("limit",(limit != null) ? String.valueOf(limit) : "");
            param.put("after",(after != null) ? String.valueOf(after) : "");
            // String.valueOf returns the String itself, so tags, option and filter go out as
            // given, or as "" when null.
            param.put("tags",(tags != null) ? String.valueOf(tags) : "");
            param.put("option",(option != null) ? String.valueOf(option) : "");
            param.put("filter",(filter != null) ? String.valueOf(filter) : "");
            param.put("sdk_version","android_"+this.getVersion());
            // Initialize URL Connection
            conn = new CustomHttpURLConnection(domainName[mDomain]+"my/groupfavbytag","POST");
            if(param != null) {
                conn.addParams(param);
            }
            conn.establish();

            /**
             * Check HTTP Response Code
             */
            int responseCode = conn.getResponseCode();
            if(responseCode != 200) {
                // Server Error
                if (responseCode == 502 || responseCode == 404) {
                    // 404/502 Error
                    throw new IOException("404/502 Error");
                } else {
                    throw new IOException("Server Error Code = "+responseCode);
                }
            }
            // Convert JASON Return to Java Object
            String response = conn.getResponse();
            // Parse JSON to Like Object
            LikeObjectWithEventGrouping like = new Gson().fromJson(response, LikeObjectWithEventGrouping.class);
            // Check whether return object is valid or not
            if(like.isValid()) {
                result = like;
            } else {
                throw new IOException("Get like list fail, response code = "+like.code);
            }


        } catch (Exception ex) {
            // Release Connection
            if (conn != null) {
                // Unlike the sibling methods, this catch takes any Exception, so runtime failures
                // are also released and logged before rethrowing.
                conn.release();
                conn = null;
            }
            // Log completion before rethrowing
            if (Constants.DEBUG) {
                Log.d(Constants.CYPHY_TAG, "Complete Get Like List process - " + new SimpleDateFormat("dd/MM/yyyy HH:mm:SS").format(new Date()));
            }
            // Rethrowing a catch-all Exception still compiles under "throws IOException", because
            // the only checked exception the try can throw is IOException.
            throw ex;
        } finally {
            // Release Connection
            if (conn != null) {
                conn.release();
                conn = null;
            }
        }

        // Return Result
        if (Constants.DEBUG) {
            Log.d(Constants.CYPHY_TAG, "Complete Get Like List process - " + new SimpleDateFormat("dd/MM/yyyy HH:mm:SS").format(new Date()));
        }
        return result;
    }

    /**
     * Get Profile Data
     * @param context Application Context
     * @param userId User ID of the specific profile. Might be null.
     * @param latitude Latitude of User. Might be null.
     * @param longitude Longitude of User. Might be null.
     * @return ProfileDetailObject
     * @throws IOException
     */
    @RequiresPermission(Manifest.permission.INTERNET)
    public ProfileDetailObject getProfileData(Context context, String userId, Double latitude, Double longitude) throws IOException {
        // Check Network Permission
        if(!this.checkNetworkPermission()) {
            // Missing permission is reported the same way as in the other request methods.
            throw new NullPointerException("Permission not granted");
        }

        // Initialize return result
        ProfileDetailObject result = null;

        // Read Authentication Token from local storage
        Long mUserId = CyPhyDatabaseHandler.getInstance().isUserExist("a@12345678",mContext);
        UserRecord mUserRecord = CyPhyDatabaseHandler.getInstance().getUserRecordById("a@12345678", mContext, mUserId);
        if(mUserId == null || mUserId == -1) {
            // This check runs before the IP lookup, so an unauthenticated call fails with
            // IOException even when the context is null.
            throw new IOException("Please authenticate before retrieving profile data");
        }

        // Log start of process
        if(Constants.DEBUG) {
            Log.d(Constants.CYPHY_TAG, "Start Get Profile Detail Process - " + new SimpleDateFormat("dd/MM/yyyy HH:mm:SS").format(new Date()));
        }

        // Get IP Address
        String ipAddr = (mContext == null) ? "-1" : Tools.getUserIPAddress(mContext);
        // "-1" is the sentinel set just above for a null application context. It is turned into an
        // unchecked exception before any request is built.
        if(ipAddr != null && ipAddr.equals("-1")) {
            // The message names the context because that sentinel comes only from the null-context
            // branch.
            throw new NullPointerException("Application Context = null");
        }

        // Trigger Server Request
        CustomHttpURLConnection conn = null;
        try {
            // Initialize Parameters
            HashMap<String, String> param = new HashMap<String, String>();
            param.put("userId",mUserRecord.getUserId());
            // A null userId means the caller's own profile.
            param.put("userIdTarget",(userId != null) ? userId : mUserRecord.getUserId());
            param.put("locale",locale);
            param.put("token",mUserRecord.getToken());
            // Coordinates are sent as Double.toString text, for example 22.3 becomes "22.3". Null
            // becomes "".
            param.put("lat",(latitude != null) ? String.valueOf(latitude) : "");
            param.put("long",(longitude != null) ? String.valueOf(longitude) : "");
            // ipAddr holds whatever Tools.getUserIPAddress returned, null included.
            param.put("ipAddr",ipAddr);
            param.put("sdk_version","android_"+this.getVersion());
            // Initialize URL Connection
            conn = new CustomHttpURLConnection(domainName[mDomain]+"profile/info","POST");
            if(param != null) {
                conn.addParams(param);
            }
            conn.establish();

            /**
             * Check HTTP Response Code
             * @description - 200 = ok and profile detail data returned by the server
             *
             */
            int responseCode = conn.getResponseCode();
            if(responseCode != 200) {
                // Server Error
                if (responseCode == 502 || responseCode == 404) {
                    // 404/502 Error
                    throw new IOException("404/502 Error");
                } else {
                    // Non-200 statuses other than 404/502 keep their code in the message.
                    throw new IOException("Server Error Code = "+responseCode);
                }
            }
            // Convert JASON Return to Java Object
            String response = conn.getResponse();
            // Parse JSON to Profile Detail Object
            ProfileDetailObject like = new Gson().fromJson(response,ProfileDetailObject.class);
            // Check whether return object is valid or not
            if(like.isValid()) {
                result = like;
            } else {
                // A body that fails isValid() is reported as IOException with a fixed message.
                throw new IOException("Your profile fails to be retrieved");
            }


        } catch (IOException ex) {
            // Release Connection
            if (conn != null) {
                conn.release();
                conn = null;
            }
            // Log completion before rethrowing
            if (Constants.DEBUG) {
                Log.d(Constants.CYPHY_TAG, "Complete Get Profile Detail Process - " + new SimpleDateFormat("dd/MM/yyyy HH:mm:SS").format(new Date()));
            }
            throw ex;
        } finally {
            // Release Connection
            if (conn != null) {
                conn.release();
                conn = null;
            }
        }

        // Return Result
        if (Constants.DEBUG) {
            Log.d(Constants.CYPHY_TAG, "Complete Get Profile Detail Process - " + new SimpleDateFormat("dd/MM/yyyy HH:mm:SS").format(new Date()));
        }
        // A normal return always carries an object that passed isValid().
        return result;
    }


}
