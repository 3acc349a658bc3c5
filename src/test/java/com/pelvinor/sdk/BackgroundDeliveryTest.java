/*
 * Checks that, with the SDK in a service mode, beacon and Eddystone reports reach a host subclass
 * of CyPhyServiceReceiver. Both the API 21 job scan and the older LE scan path of NewBeaconService
 * are covered. HostReceiver writes each collection it gets into static lists, and
 * registerHostReceiver clears them before each test. That registration must come before scanning
 * starts, or early broadcasts are lost. The test also round-trips an Eddystone through a Parcel
 * and checks that destroying the legacy service leaves no LE scan running.
 */
package com.pelvinor.sdk;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.Intent;
import android.content.ComponentName;
import android.content.IntentFilter;
import android.os.Looper;
import android.os.Parcel;

import com.pelvinor.sdk.model.NavBeacon;
import com.pelvinor.sdk.model.ScannedBeacon;
import com.pelvinor.sdk.service.CyPhyEddystoneUID;
import com.pelvinor.sdk.service.CyPhyServiceReceiver;
import com.pelvinor.sdk.service.NewBeaconService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J10: background delivery to a host's CyPhyServiceReceiver in a service mode. */
public class BackgroundDeliveryTest extends BeaconTestBase {
    /**
     * Static so that any HostReceiver instance, whether the framework makes it from the package
     * manager entry or the test registers it, adds to the same lists the asserts read.
     */
    static final List<Collection<ScannedBeacon>> beacons = new ArrayList<>();
    static final List<Collection<CyPhyEddystoneUID>> eddystones = new ArrayList<>();

    /** A host app's receiver, declared in its manifest for both actions. */
    public static class HostReceiver extends CyPhyServiceReceiver {
        protected void onReceivedBeacons(Collection<ScannedBeacon> b) { beacons.add(b); }
        protected void cyPhyNavigationBeacon(Collection<NavBeacon> n) { }
        protected void onAlive() { }
        protected void onReceivedEddystone(Collection<CyPhyEddystoneUID> e) { eddystones.add(e); }
    }

    @Test
    public void serviceModeBroadcastsReachTheHostReceiver() throws Exception {
        registerHostReceiver();
        startScanning().resumeCyPhyService();
        ScanCallback scan = startJob();
        hear(scan, eddystone("0A0B0C0D0E0F", -62));
        // Three seconds of main-looper time let the scan pass finish and the broadcast be
        // delivered before the list is read.
        pass(3);
        assertEquals(EDDYSTONE, eddystones.get(0).iterator().next().getEncryptedId());
        hear(scan, iBeacon(1, 23, 80, -60));
        pass(3);
        assertTrue(beacons.size() > 0);
        // The first beacon collection, not the last, must hold the push beacon heard at major 1,
        // minor 23.
        assertEquals(PUSH_BEACON, beacons.get(0).iterator().next().bid);

        // Across processes the Eddystone travels as a parcel.
        Parcel parcel = Parcel.obtain();
        // Writing with flags 0 and rewinding to position 0 before reading is needed, or
        // readParcelable starts at the end of the data.
        parcel.writeParcelable(eddystones.get(0).iterator().next(), 0);
        parcel.setDataPosition(0);
        CyPhyEddystoneUID read = parcel.readParcelable(CyPhyEddystoneUID.class.getClassLoader());
        assertEquals(EDDYSTONE, read.getEncryptedId());
        // Exactly one receiver must resolve for this action, so the scan path and the service path
        // do not each register their own.
        assertEquals("one receiver for scan and service", 1,
                shadowOf(app).getReceiversForIntent(new Intent("com.pelvinor.service.CyPhyBeacon.RECEIVED")).size());
    }

    @Test
    public void serviceBelowApi21DeliversEddystonesUnderTheKeyTheReceiverReads() throws Exception {
        registerHostReceiver();
        adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        // Mode 0 selects the service path under test; create followed by startCommand runs the
        // same lifecycle Android would when starting it.
        ServiceController<NewBeaconService> legacy = Robolectric.buildService(NewBeaconService.class, new Intent().putExtra("mode", 0)).create().startCommand(0, 1);
        for (ScanResult heard : new ScanResult[]{eddystone("0A0B0C0D0E0F", -62), iBeacon(1, 23, 80, -60)}) {
            // The pre-21 callback takes the device, RSSI and raw record bytes separately, so each
            // ScanResult is split apart to feed it the way that API delivers.
            shadowOf(adapter).getLeScanCallbacks().iterator().next().onLeScan(heard.getDevice(), heard.getRssi(), heard.getScanRecord().getBytes());
            pass(6);
        }
        assertEquals(EDDYSTONE, eddystones.get(0).iterator().next().getEncryptedId());
        assertEquals(PUSH_BEACON, beacons.get(0).iterator().next().bid);

        // Destroyed during a cycle: the scan stays stopped.
        shadowOf(Looper.getMainLooper()).runOneTask();
        legacy.destroy();
        pass(12);
        // Twelve seconds cover any delayed restart, so an empty callback set shows the scan was
        // not started again after destruction.
        assertTrue(shadowOf(adapter).getLeScanCallbacks().isEmpty());
    }

    private void registerHostReceiver() {
        beacons.clear();
        eddystones.clear();
        ComponentName receiver = new ComponentName(app, HostReceiver.class);
        // Adding the component and its filter to the package manager makes the receiver resolvable
        // as if declared in a manifest; the runtime registration below is what actually receives.
        shadowOf(app.getPackageManager()).addReceiverIfNotPresent(receiver);
        IntentFilter filter = new IntentFilter("com.pelvinor.service.CyPhy.BEACON_RECEIVED");
        filter.addAction("com.pelvinor.service.CyPhy.EDDYSTONEUID_RECEIVED");
        shadowOf(app.getPackageManager()).addIntentFilterForReceiver(receiver, filter);
        app.registerReceiver(new HostReceiver(), filter, android.content.Context.RECEIVER_NOT_EXPORTED);
    }
}
