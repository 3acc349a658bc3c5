package com.pelvinor.sdk;

import android.app.job.JobScheduler;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.ScanCallback;
import android.content.Context;
import android.content.Intent;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** J9: Bluetooth off and on switch the beacon scan. */
public class BluetoothSwitchTest extends BeaconTestBase {

    @Test
    public void bluetoothOffStopsTheBeaconReportsAndOnRestartsThem() throws Exception {
        startScanning();
        JobScheduler jobs = (JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        ScanCallback scan = startJob();
        hear(scan, iBeacon(1, 23, 80, -60));
        pass(3);
        assertTrue(listener.beacons.size() > 0);

        jobs.cancelAll();
        state(BluetoothAdapter.STATE_OFF);
        int reports = listener.beacons.size();
        pass(3);
        assertEquals(reports, listener.beacons.size());

        state(BluetoothAdapter.STATE_ON);
        assertEquals(1, jobs.getAllPendingJobs().size());
        pass(3);
        assertTrue(listener.beacons.size() > reports);
    }

    private void state(int state) {
        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, state));
        idle();
    }
}
