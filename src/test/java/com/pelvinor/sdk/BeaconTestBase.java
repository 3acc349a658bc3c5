/*
 * Gives the BLE tests what the platform and nearby beacons would supply under Robolectric.
 * startScanning brings up a validated SDK with Bluetooth on and the beacon scan resumed. startJob
 * then plays the scheduler, running NewBeaconJobService and returning the ScanCallback it
 * registered. The iBeacon and eddystone builders produce raw advertisements that hear feeds into
 * that callback, and pass advances main-looper time. Calls must come in that order, because the
 * builders need the adapter that startScanning sets.
 */
package com.pelvinor.sdk;

import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.ClipData;
import android.content.Context;
import android.net.Network;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;
import android.os.PersistableBundle;

import com.pelvinor.sdk.controller.CyPhy;
import com.pelvinor.sdk.service.NewBeaconJobService;

import org.robolectric.Robolectric;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.ReflectionHelpers.ClassParameter.from;

/** What Android and a beacon do for the BLE jobs: Bluetooth, the scheduled job, advertisements. */
public abstract class BeaconTestBase extends SdkTestBase {
    /**
     * Beacon ids take the form UUID_major_minor with five-digit fields, so iBeacon(1, 23, ...) is
     * reported as this id.
     */
    protected static final String PUSH_BEACON = "43795068-794D-6564-6961-426561636F6E_00001_00023";
    protected static final String DRAG_BEACON = "43795068-794D-6564-6961-426561636F6E_00001_00024";
    /**
     * Namespace, then the six instance bytes split into two halves: eddystone("0A0B0C0D0E0F", ...)
     * yields the "0A0B0C_0D0E0F" ending.
     */
    protected static final String EDDYSTONE = "43795068794D65646961_0A0B0C_0D0E0F";
    protected BluetoothAdapter adapter;
    /**
     * Set by startJob; holds the job service created there.
     */
    protected NewBeaconJobService service;

    /** A validated SDK with Bluetooth on, the project's beacons known and the beacon scan resumed. */
    protected CyPhy startScanning() throws Exception {
        // Bluetooth is enabled before initBluetooth, and the project list is fetched before
        // resumeBeaconScan, so the scan has beacons to match as soon as it runs.
        adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        CyPhy sdk = startValidated();
        sdk.initBluetooth(app);
        sdk.refreshProjectBeaconList(app);
        sdk.resumeBeaconScan();
        return sdk;
    }

    /** Android starts the scheduled job. */
    protected ScanCallback startJob() {
        JobScheduler jobs = (JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        JobInfo job = null;
        // Keeps the last pending job run by NewBeaconJobService; if startScanning has not
        // scheduled one, job stays null and getId below throws.
        for (JobInfo pending : jobs.getAllPendingJobs())
            if (pending.getService().getClassName().equals(NewBeaconJobService.class.getName())) job = pending;
        service = Robolectric.buildService(NewBeaconJobService.class).create().get();
        // JobParameters has no public constructor, so it is built reflectively with the job's id
        // and extras and empty values elsewhere; the argument list must match the constructor of
        // the Android level Robolectric runs.
        JobParameters params = ReflectionHelpers.callConstructor(JobParameters.class, from(IBinder.class, null),
                from(String.class, null), from(int.class, job.getId()), from(PersistableBundle.class, job.getExtras()),
                from(Bundle.class, null), from(ClipData.class, null), from(int.class, 0), from(boolean.class, false),
                from(boolean.class, false), from(boolean.class, false), from(Uri[].class, null),
                from(String[].class, null), from(Network.class, null));
        service.onStartJob(params);
        // Returns the first callback that onStartJob registered with the LE scanner; if the job
        // started no scan, next() throws.
        return shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks().iterator().next();
    }

    /** Advertisements heard, then time passes (under the job's 10 s scan window). */
    protected void hear(ScanCallback callback, ScanResult... results) {
        // Each result is delivered at once as a match; no time passes here, so callers call pass()
        // to let the SDK process it.
        for (ScanResult r : results) callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, r);
    }

    protected static void pass(int seconds) {
        // Runs every main-looper task that falls due within the given seconds, including delayed
        // ones.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    /** An iBeacon advertisement in the layout service/Utility.java parses, 62 bytes. */
    protected ScanResult iBeacon(int major, int minor, int battery, int rssi) {
        // Bytes not written below stay 0 in the 62-byte record.
        byte[] b = new byte[62];
        byte[] head = {0x02, 0x01, 0x06, 0x1A, (byte) 0xFF, 0x4C, 0x00, 0x02, 0x15};
        System.arraycopy(head, 0, b, 0, head.length);
        byte[] uuid = hex("43795068794D65646961426561636F6E");
        System.arraycopy(uuid, 0, b, 9, 16);
        // Major and minor are written big-endian: major 1 gives b[25]=0 and b[26]=1, minor 23
        // gives b[27]=0 and b[28]=23.
        b[25] = (byte) (major >> 8); b[26] = (byte) major;
        b[27] = (byte) (minor >> 8); b[28] = (byte) minor;
        b[29] = (byte) -59;
        b[30] = 0x0C; b[31] = (byte) 0xFF;
        // A second block from byte 30 carries the battery at 37 and repeats major and minor at 38
        // to 41.
        b[37] = (byte) battery;
        b[38] = (byte) (major >> 8); b[39] = (byte) major;
        b[40] = (byte) (minor >> 8); b[41] = (byte) minor;
        // Each minor gets its own device address, so minor 23 gives "00:11:22:33:44:17" and
        // distinct beacons are not merged.
        return result(b, "00:11:22:33:44:" + String.format("%02X", minor), rssi);
    }

    /** An Eddystone-UID advertisement of the project's namespace, 62 bytes. */
    protected ScanResult eddystone(String instance, int rssi) {
        // The namespace goes in bytes 13 to 22 and the instance in 23 to 28; a second block from
        // byte 31 has 90 at byte 34, and unset bytes stay 0.
        byte[] b = new byte[62];
        byte[] head = {0x02, 0x01, 0x06, 0x03, 0x03, (byte) 0xAA, (byte) 0xFE, 0x17, 0x16, (byte) 0xAA, (byte) 0xFE, 0x00, (byte) -20};
        System.arraycopy(head, 0, b, 0, head.length);
        System.arraycopy(hex("43795068794D65646961"), 0, b, 13, 10);
        System.arraycopy(hex(instance), 0, b, 23, 6);
        b[31] = 0x05; b[32] = (byte) 0xFF; b[34] = 90;
        // Every Eddystone shares one address, so two built here look like the same device.
        return result(b, "00:11:22:33:44:EE", rssi);
    }

    private ScanResult result(byte[] bytes, String mac, int rssi) {
        // ScanRecord.parseFromBytes is hidden from apps, so it is called through reflection.
        ScanRecord record = ReflectionHelpers.callStaticMethod(ScanRecord.class, "parseFromBytes", from(byte[].class, bytes));
        // adapter must already be set, by startScanning or directly as in the legacy service test,
        // or this call fails.
        BluetoothDevice device = adapter.getRemoteDevice(mac);
        return new ScanResult(device, record, rssi, 0);
    }

    private static byte[] hex(String s) {
        byte[] out = new byte[s.length() / 2];
        // Two hex digits per byte: "0A0B0C0D0E0F" gives six bytes 0x0A to 0x0F; an odd final digit
        // is ignored.
        for (int i = 0; i < out.length; i++) out[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
        return out;
    }
}
