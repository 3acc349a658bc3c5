/*
 * Broadcast receiver that subclasses extend to get scan results: it decodes string arrays of Gson
 * JSON from the intent bundle and passes the decoded records to abstract callbacks. For the beacon
 * action, each entry becomes a ScannedBeacon, and in the navigation push modes also a NavBeacon.
 * The scanned set is always delivered before the navigation set. For the Eddystone-UID action,
 * entries are decoded directly into CyPhyEddystoneUID objects. A broadcast with no extras or no
 * bundle counts as a heartbeat and goes to onAlive.
 */
package com.pelvinor.sdk.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.pelvinor.sdk.model.NavBeacon;
import com.pelvinor.sdk.model.ScannedBeacon;
import com.pelvinor.sdk.utility.Constants;
import com.google.gson.Gson;

import java.util.Collection;
import java.util.HashSet;

public abstract class CyPhyServiceReceiver extends BroadcastReceiver {

    private static Gson mGson = new Gson();
    /**
     * Replaced on every broadcast, so subclasses can use it inside the callbacks made during that
     * onReceive call.
     */
    protected Context context;

    public interface CyPhyServiceReceiverCallback {
        void outMediaNotify(int type);
    }

    public void onReceive(Context context, Intent intent) {
        this.context = context;

        if (intent.getAction().equals(Constants.INTENT_ACTION_BEACON_RECEIVED)) {
            // A missing extras bundle or inner bundle is reported as onAlive. A bundle whose array
            // is missing or empty returns quietly and makes no callback at all.
            if (intent.getExtras() == null) {
                onAlive();
                return;
            }

            Bundle bundle = intent.getExtras().getBundle(Constants.INTENT_ACTION_ACTION2);

            if (bundle == null) {
                onAlive();
                return;
            }

            String[] advArr = bundle.getStringArray(Constants.INTENT_ACTION_PARCEL_BEACON);
            if (advArr == null || advArr.length <= 0)
                return;

            Collection<ScannedBeacon> result = new HashSet<ScannedBeacon>();
            Collection<NavBeacon> navResult = new HashSet<NavBeacon>();

            for (int i = 0; i < advArr.length; i++) {
                // Gson fills the fields from JSON without running the validating constructors, so
                // UUID, RSSI and other checks are not applied again here.
                CyPhyBeacon cyphyBeacon = mGson.fromJson(advArr[i], CyPhyBeacon.class);
                ScannedBeacon beacon = new ScannedBeacon(cyphyBeacon);
                result.add(beacon);

                // Navigation beacons are built only in push modes ALL, NAV_4DBM and NAV_N12DBM. In
                // other modes navResult stays empty and no navigation callback is made.
                if (Constants.PUSHMODE == Constants.PushMode.ALL ||
                        Constants.PUSHMODE == Constants.PushMode.NAV_4DBM ||
                        Constants.PUSHMODE == Constants.PushMode.NAV_N12DBM) {

                    NavBeacon navBeacon = new NavBeacon(cyphyBeacon);
                    navResult.add(navBeacon);
                }
            }

            // Scanned beacons are always delivered before the navigation set.
            onReceivedBeacons(result);

            if (Constants.PUSHMODE == Constants.PushMode.ALL ||
                    Constants.PUSHMODE == Constants.PushMode.NAV_4DBM ||
                    Constants.PUSHMODE == Constants.PushMode.NAV_N12DBM) {

                cyPhyNavigationBeacon(navResult);
            }
        }

        // This is a separate if rather than an else-if, so both action checks run on every intent,
        // though an action can match only one.
        if (intent.getAction().equals(Constants.INTENT_ACTION_EDDYSTONEUID_RECEIVED)) {
            if (intent.getExtras() == null) {
                onAlive();
                return;
            }

            Bundle bundle = intent.getExtras().getBundle(Constants.INTENT_ACTION_ACTION3);

            if (bundle == null) {
                onAlive();
                return;
            }

            String[] advArr =
                    bundle.getStringArray(Constants.INTENT_ACTION_PARCEL_EDDYSTONEUID);
            if (advArr == null || advArr.length <= 0)
                return;

            Collection<CyPhyEddystoneUID> result = new HashSet<CyPhyEddystoneUID>();

            for (int i = 0; i < advArr.length; i++) {
                // Entries with the same MAC address collapse to one, because CyPhyEddystoneUID
                // equality and hash use only the MAC.
                result.add(mGson.fromJson(advArr[i], CyPhyEddystoneUID.class));

            }

            // Called only when the array had at least one entry.
            onReceivedEddystone(result);
        }
    }

    /**
     *  Get CyPhyBeacon list for scanned at this time returns ScannedBeacon values.
     *
     *  @param beaconsCollection scanned beacons
     */
    protected abstract void onReceivedBeacons(Collection<ScannedBeacon> beaconsCollection);

    /**
     * Get Nav Beacon List
     * */
    protected abstract void cyPhyNavigationBeacon(Collection<NavBeacon> beaconsCollection);

    /**
     * Called when a broadcast arrives without beacon data.
     */
    protected abstract void onAlive();

    /**
     *  Get Eddystone list for scanned at this time.
     *
     *  @param eddyCollection scanned Eddystone UID beacons
     */
    protected abstract void onReceivedEddystone(Collection<CyPhyEddystoneUID> eddyCollection);
}
