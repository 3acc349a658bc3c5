/*
 * Gson model of a project's beacon list. device holds the current beacons, removed lists beacon
 * ids dropped from the project, and code and errMsg report the result. Both toString methods
 * serialize through one static Gson, which Gson skips as a static field.
 */
package com.pelvinor.sdk.model;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class ProjectBeaconData {
    public class RemovedBeacon {
        @SerializedName("ibeaconId")
        public String ibeaconId;
    }
    
    public class ProjectBeacon {
        @SerializedName("deviceId")
        public String deviceId;

        @SerializedName("ibeaconId")
        private String ibeaconId;
        
        /**
         * Builds a fresh set on each call from the comma-separated ibeaconId, so duplicates
         * collapse: "a,b,a" gives {a, b}. A null or empty value gives an empty set, and a value
         * without commas becomes a one-element set.
         */
        public Set<String> getBeaconId() {
            Set<String> list = new HashSet<String>();
            if(ibeaconId != null && ibeaconId.contains(",")) {
                String[] ids = ibeaconId.split(",");
                for(String id : ids) {
                    list.add(id);
                }
            } else {
                if(ibeaconId != null && ibeaconId.length() > 0) {
                    list.add(ibeaconId);
                }
            }
            return list;
        }

        @SerializedName("ibRange")
        public String ibRange;

        @SerializedName("ibType")
        public String ibType;

        @SerializedName("datetime")
        public String dataTime;

        @SerializedName("lotKey")
        public String lotKey;
        
        @SerializedName("firmware")
        public String firmwareVer;
        
        @Override
        public String toString() {
            return mGson.toJson(this);
        }
    }

    @SerializedName("device")
    public List<ProjectBeacon> device = new ArrayList<ProjectBeacon>();

    @SerializedName("removed")
    public List<RemovedBeacon> removedDevice = new ArrayList<RemovedBeacon>();

    @SerializedName("code")
    public String code;

    @SerializedName("errMsg")
    public String errMsg;

    private static Gson mGson = new Gson();
    @Override
    public String toString() {
        return mGson.toJson(this);
    }
}
