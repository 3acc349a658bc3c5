/*
 * Checks that Bluetooth state broadcasts switch the beacon scan. Turning Bluetooth off stops
 * reports, and turning it on schedules the scan job again so reports resume. The check also holds
 * after a second resume cycle and a pause. The state helper sends the system broadcast and idles
 * so the SDK's receiver handles it before the asserts run.
 */
package com.pelvinor.sdk;

import android.app.job.JobScheduler;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.ScanCallback;
import android.content.Context;
import android.content.Intent;

import com.pelvinor.sdk.controller.CyPhy;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** J3, J9: Bluetooth off and on switch the beacon scan, across the host's onResume and onPause. */
public class BluetoothSwitchTest extends BeaconTestBase {

    @Test
    public void bluetoothOffStopsTheBeaconReportsAndOnRestartsThem() throws Exception {
        CyPhy sdk = startScanning();
        JobScheduler jobs = (JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        ScanCallback scan = startJob();
        hear(scan, iBeacon(1, 23, 80, -60));
        pass(3);
        assertTrue(listener.beacons.size() > 0);

        // Cancelling every job first means the pending-job count after turning Bluetooth on
        // reflects only what the ON handler scheduled.
        jobs.cancelAll();
        state(BluetoothAdapter.STATE_OFF);
        int reports = listener.beacons.size();
        pass(3);
        assertEquals(reports, listener.beacons.size());

        state(BluetoothAdapter.STATE_ON);
        // Exactly one pending job shows that switching Bluetooth on reschedules the scan without
        // duplicating it.
        assertEquals(1, jobs.getAllPendingJobs().size());
        pass(3);
        assertTrue(listener.beacons.size() > reports);
        sdk.release();
    }

    @Test
    public void twoResumePauseCyclesKeepTheSwitchAndReleaseAfterThem() throws Exception {
        CyPhy sdk = startScanning();
        sdk.pauseDrag();
        // Calling initBluetooth and resumeBeaconScan a second time, after pauseDrag, mimics a
        // second onResume; the off switch below must still stop reports.
        sdk.initBluetooth(app);
        sdk.resumeBeaconScan();
        ScanCallback scan = startJob();
        hear(scan, iBeacon(1, 23, 80, -60));
        pass(3);
        assertTrue(listener.beacons.size() > 0);

        ((JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE)).cancelAll();
        state(BluetoothAdapter.STATE_OFF);
        int reports = listener.beacons.size();
        pass(3);
        assertEquals(reports, listener.beacons.size());
        sdk.pauseDrag();
        sdk.release();
    }

    private void state(int state) {
        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, state));
        idle();
    }
}
