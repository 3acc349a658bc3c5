/*
 * Receives the internal broadcasts of NewBeaconService and parses each string in the bundle back
 * into a CyPhyBeacon or CyPhyEddystoneUID with Gson. It then upper-cases the UUID or namespace id
 * and passes the whole array to the callback given at construction.
 */
package com.pelvinor.sdk.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.google.gson.Gson;

import java.util.Locale;

public class NewBeaconServiceReceiver extends BroadcastReceiver {
    //Private Data
    private final Gson mGson;

    /**
     * With the no-argument constructor this stays null. Broadcasts are still parsed, but the
     * results are not delivered anywhere.
     */
    private BeaconServiceReceiverCallback mCallback = null;

    public interface BeaconServiceReceiverCallback {
        public void receiveNotification(CyPhyBeacon[] beaconArray);
        public void receiveNotification(CyPhyEddystoneUID[] eddystoneUIDArray);
    }

    //Constructor
    public NewBeaconServiceReceiver() {
        mCallback = null;
        mGson = new Gson();
    }

    //Constructor
    public NewBeaconServiceReceiver(BeaconServiceReceiverCallback callback) {
        mCallback = callback;
        mGson = new Gson();
    }

    //Overriding Methods
    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            // A null action throws NullPointerException here, and the catch block at the end
            // swallows it.
            if (intent.getAction().equals(NewBeaconService.INTENT_ACTION_RECEIVED)) {
                if (context != null && intent.getExtras() != null) {
                    Bundle b=intent.getExtras().getBundle("test");
                    if(b==null) { return; }

                    String[] data = b.getStringArray(NewBeaconService.INTENT_ACTION_PARCEL_BEACON);
                    if(data==null || data.length<=0) { return; }
                    CyPhyBeacon[] beacons = new CyPhyBeacon[data.length];
                    for(int i=0;i<data.length;i++){
                        // Each string is a CyPhyBeacon's toString output from the service, read
                        // back here as JSON. A null mUUID throws, and the whole batch is then
                        // dropped.
                        beacons[i] = mGson.fromJson(data[i],CyPhyBeacon.class);
                        beacons[i].mUUID = beacons[i].mUUID.toUpperCase(Locale.US);
                    }
                    if (mCallback != null) {
                        mCallback.receiveNotification(beacons);
                    }
                }
            }
            // This is a separate if rather than an else-if, but an action can match only one of
            // the two constants.
            if (intent.getAction().equals(NewBeaconService.INTENT_ACTION_RECEIVED2)) {
                if (context != null && intent.getExtras() != null) {
                    Bundle b=intent.getExtras().getBundle("test");

                    if(b==null) { return; }

                    String[] data = b.getStringArray(NewBeaconService.INTENT_ACTION_PARCEL_EDDYSTONEUID);
                    if(data==null || data.length<=0) { return; }
                    CyPhyEddystoneUID[] beacons = new CyPhyEddystoneUID[data.length];
                    for(int i=0;i<data.length;i++){
                        beacons[i] = mGson.fromJson(data[i],CyPhyEddystoneUID.class);
                        // Only namespaceId is upper-cased. Other string fields keep the case they
                        // had in the JSON.
                        beacons[i].namespaceId = beacons[i].namespaceId.toUpperCase(Locale.US);
                    }
                    if (mCallback != null) {
                        mCallback.receiveNotification(beacons);
                    }
                }
            }
        } catch (Exception err) {

        }
    }
}
