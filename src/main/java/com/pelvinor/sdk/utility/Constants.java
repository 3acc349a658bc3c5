/*
 * Holds process-wide SDK settings and string constants in static fields: log tags, intent action
 * names, beacon UUIDs, an Eddystone namespace, a cache-path segment and file-path fields. DEBUG,
 * PUSHMODE, mProfile, the tags and the PATH_ fields are not final, so any code can change them at
 * run time and every reader sees the new value.
 */
package com.pelvinor.sdk.utility;

import com.pelvinor.sdk.model.EstimationProfile;

public class Constants {


    public static boolean DEBUG = true;

    public static PushMode PUSHMODE = PushMode.PUSH;

    public static EstimationProfile  mProfile = EstimationProfile.defaultProfile;

    // Cyphy Debug LOG-TAG
    public static String CYPHY_TAG = "CyPhySDK";
    public static String CYPHY_WIFI  = "CyPhyWifi";
    public static String CYPHY_BEACON = "CyPhyBeacon";
    public static String CYPHY_DRAG_SENSOR = "CyPhyDragSensor";

    //Action Intent
    public static final String INTENT_ACTION_RECEIVED  = "com.pelvinor.service.CyPhyBeacon.RECEIVED";
    public static final String INTENT_ACTION_RECEIVED2  = "com.pelvinor.service.CyPhyEddystoneUID.RECEIVED";
    public static final String INTENT_ACTION_PARCEL_BEACON  = "com.pelvinor.service.CyPhyBeacon.ADVERTISEMENT";
    public static final String INTENT_ACTION_PARCEL_EDDYSTONEUID  = "com.pelvinor.service.CyPhyEddystoneUID.ADVERTISEMENT";
    /**
     * Begins with a dot, unlike the full action names around it, so it is only a suffix and not a
     * complete action string; INTENT_ACTION_ACTION is the same.
     */
    public static final String INTENT_ACTION_NOTIFY  = ".CyPhy.NOTIFICATION";
    public static final String INTENT_ACTION_BEACON_RECEIVED  = "com.pelvinor.service.CyPhy.BEACON_RECEIVED";
    public static final String INTENT_ACTION_EDDYSTONEUID_RECEIVED  = "com.pelvinor.service.CyPhy.EDDYSTONEUID_RECEIVED";
    public static final String INTENT_ACTION_ACTION = ".CyPhy.ACTION";
    public static final String INTENT_ACTION_ACTION2 = "com.pelvinor.service.CyPhy.ACTION2";
    public static final String INTENT_ACTION_ACTION3 = "com.pelvinor.service.CyPhy.ACTION3";

    public static final String NON_CACHE_PATH = "/com.pelvinor.sdk/";

    // Cyphy Beacon Types
    public static final String BEACON_UUID1 = "43795068-794D-6564-6961-426561636F6E";
    /**
     * Aliases the first UUID, so both names hold an equal string.
     */
    public static final String BEACON_UUID2 = BEACON_UUID1;
    public static final String BEACON_UUID3 = "FFFFFFFF-FFFF-FFFF-FFFF-FFFFFFFFFFFF";

    // Cyphy Eddy Stone Beacon NameSpace
    public static final String EDDYSTONE_NAMESPACE1    = "43795068794D65646961";

    /**
     * These start as empty strings and are not final, so their value at any point depends on what
     * code has assigned them.
     */
    public static String PATH_FILES = "";
    public static String PATH_DRAG = "";
    public static String PATH_BATTERY = "";

    public enum PushMode {
        NAV_4DBM, NAV_N12DBM, PUSH,ALL
    }

}
