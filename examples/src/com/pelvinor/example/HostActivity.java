/*
 * Runs as an SDK host screen: onCreate starts the SDK with the domain held in the static
 * cloudDomain, asks for authentication and switches on the Bluetooth, Wi-Fi and drag-sensor parts,
 * while resumeAll is called separately to turn each scan and service back on. Every listener
 * callback only writes one line through print, so standard output shows the order in which the SDK
 * answered. cloudDomain has to be set before the activity is created, because onCreate reads it
 * once.
 */
package com.pelvinor.example;

import android.app.Activity;
import android.os.Bundle;

import com.pelvinor.sdk.controller.CyPhy;
import com.pelvinor.sdk.controller.CyPhyConfig;
import com.pelvinor.sdk.model.CyPhyDat;
import com.pelvinor.sdk.model.DraggedMedia;
import com.pelvinor.sdk.model.NavBeacon;
import com.pelvinor.sdk.model.ScannedBeacon;
import com.pelvinor.sdk.model.ScannedEddystone;

import java.util.Collection;

/**
 * A host app's part: it starts the SDK against the cloud whose domain it is given, switches on
 * every scan and prints each callback and exception it gets.
 */
public class HostActivity extends Activity implements CyPhy.CyPhyListener {
    /** The domain argument of initSDK, e.g. "domain::http://127.0.0.1:PORT/cloud/". */
    public static String cloudDomain;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // One try covers every step, so the first exception skips all the steps after it. initSDK
        // runs first and gets this activity as its listener, and getInstance is read only after
        // it.
        try {
            CyPhy.initSDK(getApplicationContext(), cloudDomain, this);
            CyPhy sdk = CyPhy.getInstance();
            print("SDK " + CyPhy.getVersion() + " started, domain " + CyPhy.getCurrentDomain());
            sdk.auth(getApplicationContext());
            sdk.initBluetooth(getApplicationContext());
            sdk.initWifi(getApplicationContext());
            sdk.initDragSensor(getApplicationContext());
        } catch (Exception e) {
            print("exception: " + e);
        }
    }

    /** The resume calls, once authentication has answered. */
    public void resumeAll() {
        // Each resume call has its own try, so a call that throws is printed under its own name
        // and the calls after it still run.
        CyPhy sdk = CyPhy.getInstance();
        try { sdk.resumeBeaconScan(); } catch (Exception e) { print("resumeBeaconScan: " + e); }
        try { sdk.resumeWifiScan(); } catch (Exception e) { print("resumeWifiScan: " + e); }
        try { sdk.resumeCyPhyForegroundPush(); } catch (Exception e) { print("resumeCyPhyForegroundPush: " + e); }
        try { sdk.resumeCyPhyDrag(); } catch (Exception e) { print("resumeCyPhyDrag: " + e); }
        try { sdk.resumeCyPhyService(); } catch (Exception e) { print("resumeCyPhyService: " + e); }
    }

    /**
     * Shared by the activity and the test runner so that every line on standard output carries the
     * same "[host] " prefix.
     */
    static void print(String line) {
        System.out.println("[host] " + line);
    }

    public void CyPhyAuthenticationStatus(CyPhy.AuthenticateStatus status, Exception e) {
        // The exception's message is appended in parentheses only when e is not null; a status
        // without an exception prints alone.
        print("CyPhyAuthenticationStatus " + status + (e == null ? "" : " (" + e.getMessage() + ")"));
    }
    public void CyPhyBeaconDrag(ScannedBeacon beacon) { print("CyPhyBeaconDrag " + beacon.bid); }
    public void CyPhyEddystoneDrag(ScannedEddystone eddystone) { print("CyPhyEddystoneDrag " + eddystone.id); }
    /**
     * Only the number of items is printed; the scanning mode argument is not used.
     */
    public void CyPhyBeaconPush(Collection<CyPhyDat> dats, CyPhyConfig.ScanningMode mode) { print("CyPhyBeaconPush " + dats.size() + " item(s)"); }
    public void CyPhyReadyToDrag(int mode, boolean ready) { print("CyPhyReadyToDrag " + mode + " " + ready); }
    public void CyPhyWifiDrag(DraggedMedia media) { print("CyPhyWifiDrag " + media.mediaDesc); }
    public void onReceivedCyPhySpecialBeacon(CyPhyDat dat) { print("onReceivedCyPhySpecialBeacon " + dat); }
    /**
     * The collection callbacks print only their sizes, not the items.
     */
    public void onReceivedBeacons(Collection<ScannedBeacon> beacons) { print("onReceivedBeacons " + beacons.size()); }
    public void cyPhyNavigationBeacon(Collection<NavBeacon> beacons) { print("cyPhyNavigationBeacon " + beacons.size()); }
    public void onReceivedEddystone(Collection<ScannedEddystone> eddystones) { print("onReceivedEddystone " + eddystones.size()); }
    public void CyPhyFunctionException(Exception e) { print("CyPhyFunctionException " + e.getMessage()); }
}
