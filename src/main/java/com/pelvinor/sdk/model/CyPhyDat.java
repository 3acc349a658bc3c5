/*
 * Holds one content entry, with a range, re-push settings kept as strings, media content and a
 * detected beacon of one of two kinds, and reports which kind is present. toString renders the
 * whole object as JSON through a single shared Gson instance.
 */
package com.pelvinor.sdk.model;

import com.google.gson.Gson;

public class  CyPhyDat {

    static public enum CyPhyBeaconType
    {
        CYPHY_BEACON,
        CYPHY_EDDYSTONE,
        CYPHY_INVALID
    }

    public String range;
    public String repushTimeInMs;
    public String repushLimitPerDay;
    public DraggedMedia mediaContent;
    public ScannedBeacon physicalContent = null;
    public ScannedEddystone physicalContent_es = null;

    private static Gson mGson = new Gson();
    public CyPhyBeaconType getType()
    {
        // physicalContent is tested first, so an object holding both kinds reports CYPHY_BEACON,
        // and one holding neither reports CYPHY_INVALID.
        if(this.physicalContent != null)
            return CyPhyBeaconType.CYPHY_BEACON;
        else if(this.physicalContent_es != null)
            return CyPhyBeaconType.CYPHY_EDDYSTONE;
        else
            return CyPhyBeaconType.CYPHY_INVALID;
    }

    public String toString()
    {
        return mGson.toJson(this);
    }
}
