/*
 * Receives a server response deserialized by Gson, with each field bound to the JSON key named in
 * its @SerializedName. Accessors hand out the token, user id, push settings and project id as the
 * raw strings received. The two interval getters parse their strings into milliseconds, giving -1
 * for a missing or unparseable value. isValid tests the response code, and getAuthCache supplies a
 * default string when no value arrived.
 */
package com.pelvinor.sdk.model;

import android.support.annotation.NonNull;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class AuthenticationData {

    @SerializedName("code")
    private String code;
    @SerializedName("errMsg")
    public String errorMessage;
    @SerializedName("token")
    private String token;
    @SerializedName("userId")
    private String userId;
    @SerializedName("username")
    public String username;
    @SerializedName("profileImgURL")
    private String profileImgURL;
    /**
     * The JSON key numid fills the field named id.
     */
    @SerializedName("numid")
    private String id;
    @SerializedName("location")
    private String location;
    @SerializedName("enableAddrBk")
    private String enableAddrBk;
    @SerializedName("uuid")
    private String uuid;
    @SerializedName("fansListLastUpdate")
    private String fansListLastUpdate;
    @SerializedName("fdListLastUpdate")
    private String fdListLastUpdateTime;
    @SerializedName("push_interval")
    private String pushInterval;
    @SerializedName("push_limit")
    private String pushLimit;
    @SerializedName("projectId")
    private String projectId;
    @SerializedName("auth_cache")
    private String authCache;
    @SerializedName("rest_val")
    private String serviceRestIx;
    @SerializedName("scan_val")
    private String serviceScanIx;
    /**
     * Entries use the Device type nested in DeviceDetailsObject; the list stays null when the
     * response has no devices key.
     */
    @SerializedName("devices")
    public List<DeviceDetailsObject.Device> devices = null;

    public String getToken() {
        return token;
    }

    @NonNull
    public Long getServiceScanIx() {
        // Null or empty input returns -1 without parsing; otherwise "30" gives 30000, while "abc"
        // or any text Long.parseLong rejects lands in the catch and also gives -1.
        if (serviceScanIx == null || serviceScanIx.length() <= 0) return -1L;
        // convert seconds value to milliseconds
        try {
            return Long.parseLong(serviceScanIx) * 1000L;
        }
        catch (Exception e)
        {
            return -1L;
        }
    }

    @NonNull
    public Long getServiceRestIx() {
        if (serviceRestIx == null || serviceRestIx.length() <= 0) return -1L;
        // convert seconds value to milliseconds
        try {
            return Long.parseLong(serviceRestIx) * 1000L;
        }
        catch (Exception e)
        {
            return -1L;
        }
    }

    @NonNull
    public boolean isValid()
    {
        // True only when the code string is exactly "0"; any other code, such as "1", marks the
        // response as not valid.
        return code.equals("0");
    }

    public String getUser() {
        return userId;
    }

    public String getPushInterval() {
        return pushInterval;
    }
    public String getPushLimit() {
        return pushLimit;
    }
    public String getProjectId() {
        return projectId;
    }

    public String getAuthCache() {
        // A null or empty authCache falls back to the string "3600000"; otherwise the received
        // string is returned without parsing.
        return (authCache == null || authCache.length() <= 0) ? "3600000" : authCache;
    }
}
