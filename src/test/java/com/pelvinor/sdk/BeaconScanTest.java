/*
 * Checks the BLE scan path from the scheduled job to the host listener. Only the project's beacons
 * and its Eddystone are reported, and in NAV_4DBM mode the push beacon is also reported for
 * navigation. Another host job must survive the SDK's scheduling. A pause made while a pass is
 * under way must hold, leaving that pass's single report as the only one.
 */
package com.pelvinor.sdk;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.bluetooth.le.ScanCallback;
import android.content.ComponentName;
import android.content.Context;
import android.os.Looper;

import com.pelvinor.sdk.controller.CyPhy;
import com.pelvinor.sdk.model.ScannedBeacon;
import com.pelvinor.sdk.model.ScannedEddystone;
import com.pelvinor.sdk.utility.Constants;

import org.junit.Test;

import java.util.HashSet;
import java.util.Set;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J4: BLE scan and report. */
public class BeaconScanTest extends BeaconTestBase {

    @Test
    public void advertisementsReachTheHostThroughJobAndDetector() throws Exception {
        JobScheduler jobs = (JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        // A host job with id 4242 and a 60 s delay, scheduled before the SDK starts, lets the next
        // assert show that startScanning leaves other jobs alone.
        jobs.schedule(new JobInfo.Builder(4242, new ComponentName(app, "host.SyncService")).setMinimumLatency(60000).build());
        CyPhy sdk = startScanning();
        assertTrue("the host's own job stays", jobs.getPendingJob(4242) != null);
        sdk.setCyPhyPushMode(Constants.PushMode.NAV_4DBM);
        ScanCallback scan = startJob();
        // Major 9, minor 9 is not in the project list, so it must be filtered out.
        hear(scan, iBeacon(1, 23, 80, -60), eddystone("0A0B0C0D0E0F", -62), iBeacon(9, 9, 50, -60));
        pass(3);

        Set<String> heard = new HashSet<>();
        for (java.util.Collection<ScannedBeacon> beacons : listener.beacons)
            for (ScannedBeacon b : beacons) heard.add(b.bid);
        assertTrue(heard.contains(PUSH_BEACON));
        assertFalse("only the project's beacons", heard.contains("43795068-794D-6564-6961-426561636F6E_00009_00009"));
        ScannedEddystone es = listener.eddystones.get(listener.eddystones.size() - 1).iterator().next();
        assertEquals(EDDYSTONE, es.id);
        assertFalse(listener.navigation.isEmpty());
        assertEquals(PUSH_BEACON, listener.navigation.get(listener.navigation.size() - 1).iterator().next().bid);
    }

    @Test
    public void scanPausedDuringAPassStaysPaused() throws Exception {
        CyPhy sdk = startScanning();
        ScanCallback scan = startJob();
        hear(scan, iBeacon(1, 23, 80, -60));
        // The host pauses on the first report, while that pass has yet to finish.
        for (int i = 0; i < 100 && listener.beacons.isEmpty(); i++) shadowOf(Looper.getMainLooper()).runOneTask();
        sdk.pauseScanPushBLE();
        pass(5);
        // One report after five more seconds shows the scan never resumed.
        assertEquals(1, listener.beacons.size());
    }
}
