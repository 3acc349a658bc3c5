/*
 * Scans for Bluetooth LE advertisements inside a scheduled job and keeps republishing what it has
 * heard as broadcasts. onStartJob reads its settings from the job extras and starts a scan. The
 * scan callbacks parse each advertisement into a CyPhyBeacon or, failing that, a
 * CyPhyEddystoneUID, and store it with a last-seen time in shared concurrent maps keyed by
 * encrypted id. scanCycleRunnable then runs a BroadcastHandle every interval milliseconds, which
 * drops stale entries off the main thread and broadcasts the rest as string arrays. When both rest
 * and scan intervals are given, stopServiceTask ends the scan after scanInterval and schedules the
 * job to run again after restInterval.
 */
package com.pelvinor.sdk.service;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.PersistableBundle;
import android.support.v4.content.ContextCompat;
import android.util.Log;

import com.pelvinor.sdk.db.CyPhyDatabaseHandler;
import com.pelvinor.sdk.db.OutPushRecord;
import com.pelvinor.sdk.utility.Constants;

import java.io.IOException;
import java.util.AbstractMap;
import java.util.Arrays;

import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

import static com.pelvinor.sdk.utility.Constants.CYPHY_TAG;
import static com.pelvinor.sdk.utility.Constants.DEBUG;

/**
 * NewApi lint is silenced for the whole class; the newer Bluetooth calls and the host broadcast
 * path are guarded at runtime by Build.VERSION checks in scanLeDevice and onPostExecute.
 */
@SuppressLint("NewApi")
public class NewBeaconJobService extends JobService {

    /**
     * The ADVERTISEMENT strings are bundle keys for the arrays of device strings, and the RECEIVED
     * strings are the actions of the broadcasts this service sends under its own names, each
     * carrying that bundle in the "test" extra.
     */
    public static final String INTENT_ACTION_PARCEL_BEACON = "com.pelvinor.service.CyPhyBeacon.ADVERTISEMENT";
    public static final String INTENT_ACTION_RECEIVED = "com.pelvinor.service.CyPhyBeacon.RECEIVED";
    public static final String INTENT_ACTION_PARCEL_EDDYSTONEUID = "com.pelvinor.service.CyPhyEddystoneUID.ADVERTISEMENT";
    public static final String INTENT_ACTION_RECEIVED2 = "com.pelvinor.service.CyPhyEddystoneUID.RECEIVED";
    /**
     * Built with no looper argument, so it binds to the thread that constructs the service, which
     * is the main thread; every runnable here and each onPostExecute run on it one at a time.
     */
    private Handler mHandler = new Handler();
    /**
     * Period in milliseconds between broadcast cycles, and between foreground re-checks in
     * stopServiceTask.
     */
    private Long interval = 5000L;
    /**
     * A device not seen for this many milliseconds is dropped in the next cycle.
     */
    private Long timeout = 120000L;
    /**
     * Both duty-cycle values stay -1 unless the job extras supply them; only when both are set
     * does the job stop itself and reschedule.
     */
    private Long restInterval = -1L;
    private Long scanInterval = -1L;
    /**
     * Used only in log messages.
     */
    private String hostPackage = "N/A";
    private int mode;
    /**
     * When true, scanLeDevice uses the legacy startLeScan path even where a BluetoothLeScanner is
     * available.
     */
    private boolean forceOld = false;
    private JobParameters jobParams;
    private BluetoothAdapter mBluetoothAdapter;
    /**
     * Set by scanLeDevice and by every scan callback; scanCycleRunnable reads it to decide whether
     * the next cycle should start the scan.
     */
    private boolean isScanning = false;

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public boolean onStartJob(JobParameters params) {

        jobParams = params;
        interval = 5000L;
        timeout = 120000L;

        // The job extras are the only input, and stopServiceTask writes the same keys back when it
        // reschedules, so a change to one key must be made in both places.
        hostPackage = jobParams.getExtras().getString("package", "N/A");
        interval = jobParams.getExtras().getLong("interval", 5000L);
        timeout = jobParams.getExtras().getLong("timeout", 120000L);
        mode = jobParams.getExtras().getInt("mode", 0);
        restInterval = jobParams.getExtras().getLong("rest_interval", -1L);
        scanInterval = jobParams.getExtras().getLong("scan_interval", -1L);

        // A fresh history on each start, so smoothed RSSI builds up again from nothing in every
        // run.
        rssiHistoryMap = new ConcurrentHashMap<>();

        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        isScanning = false;

        if (DEBUG)
            Log.d(CYPHY_TAG, "CyPhyJobService<" + hostPackage + "> started, " +
                    "restIx = " + restInterval + ", scanIx = " + scanInterval + ", mode = " + mode);

        try {
            // Starting the scan also posts scanCycleRunnable, so the first broadcast cycle runs at
            // once.
            scanLeDevice(true);

            // Self-stopping is set up only when both intervals came from the extras; for example,
            // scan_interval 10000 checks after about 10 s whether to end scanning.
            if (restInterval != -1 && scanInterval != -1) {
                mHandler.postDelayed(stopServiceTask, scanInterval);
            }
        } catch (Exception ignored) {

        }

        // Returning true tells JobScheduler that the work goes on after this method returns, so
        // the job stays running until jobFinished or onStopJob; for other modes the job counts as
        // done at once.
        return mode == 0 || mode == 6 || mode == 3 || mode == 5;
    }

    /**
     * Ends one scan window and queues the next job run.
     */
    private Runnable stopServiceTask = new Runnable() {
        @Override
        public void run() {
            // While the app is in the foreground, scanning is not stopped; the check repeats every
            // interval ms.
            if (isAppOnForeground(NewBeaconJobService.this)) {
                mHandler.postDelayed(stopServiceTask, interval);
            } else {
                mHandler.removeCallbacks(scanCycleRunnable);
                scanLeDevice(false);

                JobScheduler jobScheduler = (JobScheduler) getApplicationContext()
                        .getSystemService(Context.JOB_SCHEDULER_SERVICE);

                // The job id comes from a stored OutPushRecord's notify id, and falls back to 0
                // when there is no record or the lookup throws IOException.
                int id;

                try {
                    OutPushRecord record = CyPhyDatabaseHandler.getInstance().getSpecificOutPushRecord(
                            "a@12345678", NewBeaconJobService.this, getPackageName());

                    id = (record != null ? record.getNotifyId() : 0);
                } catch (IOException e) {
                    id = 0;
                }
                JobInfo.Builder builder = new JobInfo.Builder(id, new ComponentName(NewBeaconJobService.this, NewBeaconJobService.class));

                PersistableBundle extras = new PersistableBundle();
                extras.putString("package", getPackageName());
                extras.putLong("timeout", timeout);
                extras.putLong("interval", interval);
                extras.putInt("mode", mode);
                extras.putLong("rest_interval", restInterval);
                extras.putLong("scan_interval", scanInterval);

                // The same value serves as latency, deadline and backoff, so the next run is due
                // once restInterval ms have passed; for example, 60000 gives a run about one
                // minute later.
                builder.setOverrideDeadline(restInterval);
                builder.setMinimumLatency(restInterval);
                builder.setExtras(extras);
                builder.setBackoffCriteria(restInterval, JobInfo.BACKOFF_POLICY_LINEAR);

                JobInfo info = builder.build();

                // A result of 0 or less is treated as failure: the jobs under this id and under 0
                // are cancelled, and scheduling is tried once more.
                if (jobScheduler.schedule(info) <= 0) {
                    jobScheduler.cancel(id);
                    jobScheduler.cancel(0);

                    jobScheduler.schedule(info);
                }

                // false asks for no retry of this run; the next run is the one just scheduled.
                jobFinished(jobParams, false);
            }
        }
    };

    /**
     * Counts as foreground when the top activity of the first task returned has a class name
     * containing this package's name.
     */
    private boolean isAppOnForeground(Context context) {
        ActivityManager activityManager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningTaskInfo> taskList = activityManager.getRunningTasks(10);
        if (!taskList.isEmpty()) {
            ActivityManager.RunningTaskInfo runningTaskInfo = taskList.get(0);

            if (runningTaskInfo.topActivity != null && runningTaskInfo.topActivity.getClassName().contains(getPackageName())) {
                return true;
            }
        }
        return false;
    }

    // Destroying function
    @Override
    public boolean onStopJob(JobParameters params) {
        // Scanning stops first, then both pending runnables are removed so neither fires after the
        // job ends.
        scanLeDevice(false);
        mHandler.removeCallbacks(scanCycleRunnable);
        mHandler.removeCallbacks(stopServiceTask);
        if (DEBUG)
            Log.d(CYPHY_TAG, "CyPhyJobService<" + hostPackage + "> destroyed");

        // Uses the same set of modes as onStartJob; returning true asks JobScheduler to reschedule
        // the stopped job.
        return mode == 0 || mode == 6 || mode == 3 || mode == 5;
    }

    /**
     * One broadcast cycle; onPostExecute reposts it, so it repeats every interval ms until it is
     * removed.
     */
    private Runnable scanCycleRunnable = new Runnable() {

        @Override
        public void run() {

            if (DEBUG)
                Log.d(CYPHY_TAG, "CyPhyJobService Running");

            if (mBluetoothAdapter == null) {
                mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
            }

            boolean isBluetoothOn = mBluetoothAdapter != null && mBluetoothAdapter.isEnabled();

            // The argument tells doInBackground what to do with the scan: true starts it when not
            // yet scanning, no argument leaves it running, and false stops it when Bluetooth is
            // off.
            if (isBluetoothOn) {
                if (!isScanning) {
                    new BroadcastHandle().execute(true);
                } else {
                    new BroadcastHandle().execute();
                }

            } else {
                new BroadcastHandle().execute(false);
            }
        }
    };

    /**
     * Does expiry and intent building off the main thread in doInBackground, then sends the
     * intents from the main thread in onPostExecute; the intent fields carry the results from one
     * to the other.
     */
    private class BroadcastHandle extends AsyncTask<Boolean, Void, Boolean> {

        private Intent beaconIntent = null;
        private Intent hostBeaconIntent = null;
        private Intent eddystoneIntent = null;
        private Intent hostEddystoneIntent = null;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Every cycle begins by sending both host actions with no extras, before any device
            // data has been gathered.
            Intent in = new Intent(Constants.INTENT_ACTION_BEACON_RECEIVED);
            sendBroadcast(in);
            Intent in2 = new Intent(Constants.INTENT_ACTION_EDDYSTONEUID_RECEIVED);
            sendBroadcast(in2);
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            // result is true only when at least one beacon or Eddystone UID remained after expiry.
            if (result) {

                if (beaconIntent != null)
                    sendBroadcast(beaconIntent);

                if (eddystoneIntent != null)
                    sendBroadcast(eddystoneIntent);


                if (mode == 0 || mode == 6 || mode == 3 || mode == 5) {

                    // Below Android N the host intents go out as implicit broadcasts.
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {


                        if (hostBeaconIntent != null)
                            sendBroadcast(hostBeaconIntent);

                        if (hostEddystoneIntent != null)
                            sendBroadcast(hostEddystoneIntent);

                    } else {
                        try {

                            // From N on, each receiver that PackageManager resolves for the action
                            // gets its own explicit copy addressed by setClassName; the one Intent
                            // is re-targeted and sent again for each receiver.
                            PackageManager pm = getPackageManager();

                            if (hostBeaconIntent != null) {
                                Intent broadcastIntent = new Intent(hostBeaconIntent);
                                List<ResolveInfo> broadcastReceivers = pm.queryBroadcastReceivers(broadcastIntent, 0);

                                for (ResolveInfo info : broadcastReceivers) {
                                    broadcastIntent.setClassName(info.activityInfo.packageName, info.activityInfo.name);
                                    sendBroadcast(broadcastIntent);

                                }
                            }

                            if (hostEddystoneIntent != null) {
                                Intent broadcastIntent2 = new Intent(hostEddystoneIntent);
                                List<ResolveInfo> broadcastReceivers2 = pm.queryBroadcastReceivers(broadcastIntent2, 0);

                                for (ResolveInfo info : broadcastReceivers2) {
                                    broadcastIntent2.setClassName(info.activityInfo.packageName, info.activityInfo.name);
                                    sendBroadcast(broadcastIntent2);
                                }
                            }
                        } catch (Exception ignored) {

                        }
                    }
                }
            }

            // Runs whatever the result, so the cycle goes on after an empty or failed round;
            // removing first keeps at most one post pending.
            mHandler.removeCallbacks(scanCycleRunnable);
            mHandler.postDelayed(scanCycleRunnable, interval);
        }

        @Override
        protected Boolean doInBackground(Boolean... args) {

            try {

                // execute() with no arguments leaves the scan as it is.
                if (args != null && args.length > 0) {
                    scanLeDevice(args[0]);
                }

                // Returns false early when neither map holds anything, so no intents are built.
                if ((name2BeaconMap == null || name2BeaconMap.entrySet().size() <= 0) &&
                        (name2EddystoneUIDMap == null || name2EddystoneUIDMap.entrySet().size() <= 0)) {
                    if (DEBUG)
                        Log.d(CYPHY_TAG, "CyPhyJobService Broadcast length = 0");
                    return false;
                }


                // An entry whose last-seen time plus timeout is not after now is removed from the
                // time, beacon and RSSI maps; for example, with timeout 120000 and a last sighting
                // at 1,000,000 ms, it goes from 1,120,000 ms on. ConcurrentHashMap iteration
                // allows removal during the loop.
                if (name2TimeMap != null && name2TimeMap.entrySet().size() > 0) {
                    // Calling keySet through AbstractMap binds the call to the Set-returning
                    // signature rather than ConcurrentHashMap's KeySetView one.
                    for (String s : ((AbstractMap<String, Long>) name2TimeMap).keySet()) {
                        if ((name2TimeMap.get(s) + timeout) <= System.currentTimeMillis()) {
                            name2TimeMap.remove(s);
                            name2BeaconMap.remove(s);
                            rssiHistoryMap.remove(s);

                        }
                    }
                }

                // The time map holds Eddystone keys too, so the beacon loop above may already have
                // dropped an Eddystone's time entry; such entries are then removed here.
                if (name2EddystoneUIDMap != null && name2EddystoneUIDMap.entrySet().size() > 0) {

                    for (String s : ((AbstractMap<String, CyPhyEddystoneUID>) name2EddystoneUIDMap).keySet()) {

                        // An entry without a last-seen time has already expired
                        Long lastSeen = name2TimeMap.get(s);
                        if (lastSeen == null || (lastSeen + timeout) <= System.currentTimeMillis()) {
                            name2TimeMap.remove(s);
                            name2EddystoneUIDMap.remove(s);
                            rssiHistoryMap.remove(s);
                        }
                    }
                }


                // Takes a snapshot of the values, since the scan callbacks may keep adding while
                // this runs.
                CyPhyBeacon[] beacons = name2BeaconMap.values().toArray(new CyPhyBeacon[name2BeaconMap.size()]);

                if (beacons.length > 0) {
                    Bundle b = new Bundle();
                    String[] result = new String[beacons.length];
                    for (int i = 0; i < result.length; i++) {
                        // Each device is sent as its toString form.
                        result[i] = beacons[i].toString();
                    }
                    b.putStringArray(INTENT_ACTION_PARCEL_BEACON, result);
                    // The same array goes into two intents: one under this service's own action
                    // and "test" extra, and one under the host action and key from Constants.
                    beaconIntent = new Intent(INTENT_ACTION_RECEIVED).putExtra("test", b);

                    Bundle b2 = new Bundle();
                    b2.putStringArray(INTENT_ACTION_PARCEL_BEACON, result);
                    hostBeaconIntent = new Intent(Constants.INTENT_ACTION_BEACON_RECEIVED)
                            .putExtra(Constants.INTENT_ACTION_ACTION2, b2);


                    if (DEBUG)
                        Log.d(CYPHY_TAG, "CyPhyJobService Broadcast Beacon length = " + result.length);
                } else {
                    if (DEBUG)
                        Log.d(CYPHY_TAG, "CyPhyJobService Broadcast length = 0");
                }


                //Eddystone UID
                CyPhyEddystoneUID[] eddystones = name2EddystoneUIDMap.values().toArray(new CyPhyEddystoneUID[name2EddystoneUIDMap.size()]);
                if (eddystones.length > 0) {
                    Bundle b = new Bundle();
                    String[] result = new String[eddystones.length];
                    for (int i = 0; i < result.length; i++) {
                        result[i] = eddystones[i].toString();
                    }
                    b.putStringArray(INTENT_ACTION_PARCEL_EDDYSTONEUID, result);
                    eddystoneIntent = new Intent(INTENT_ACTION_RECEIVED2).putExtra("test", b);

                    Bundle b2 = new Bundle();
                    b2.putStringArray(INTENT_ACTION_PARCEL_EDDYSTONEUID, result);
                    hostEddystoneIntent = new Intent(Constants.INTENT_ACTION_EDDYSTONEUID_RECEIVED)
                            .putExtra(Constants.INTENT_ACTION_ACTION3, b2);

                    if (DEBUG)
                        Log.d(CYPHY_TAG, "CyPhyJobService Broadcast Eddystone length = " + result.length);
                } else {
                    if (DEBUG)
                        Log.d(CYPHY_TAG, "CyPhyJobService Broadcast length = 0");
                }


                // True when either array is non-empty; onPostExecute sends intents only then.
                return beacons.length > 0 || eddystones.length > 0;
            } catch (Exception ignored) {
                if (DEBUG)
                    Log.d(CYPHY_TAG, "CyPhyJobService Broadcast length = 0");
                return false;
            }

        }
    }

    /**
     * Keyed by encrypted id; each queue holds up to the last 20 raw RSSI readings, oldest first.
     */
    private ConcurrentHashMap<String, ConcurrentLinkedQueue<Double>> rssiHistoryMap;

    // Smooths the RSSI over the last 20 readings: median for more than 4, weighted average for 3 or 4
    private double calculatedNewRssi(CyPhyBeacon result) {
        try {
            // A non-negative RSSI is returned as it is and not recorded in the history.
            if (result.mRssi >= 0) {
                return result.mRssi;
            } else {

                ConcurrentLinkedQueue<Double> queue = rssiHistoryMap.get(result.getEncryptedId());
                if (queue == null) {
                    queue = new ConcurrentLinkedQueue<>();
                }

                double avgRssi = 0.0;

                // Polling before adding keeps the queue at 20: the 21st reading pushes out the
                // oldest.
                if (queue.size() >= 20) {
                    queue.poll();
                }

                queue.add(result.mRssi);

                Iterator<Double> iter = queue.iterator();
                int count = 0;
                Double[] values = new Double[queue.size()];

                while (iter.hasNext()) {
                    double value = iter.next();
                    values[count] = value;
                    count++;
                }

                // Median example: sorted -80, -75, -70, -65, -60 gives values[2] = -70; with six
                // readings middle is 3, and values[2] and values[3] are averaged.
                if (values.length > 4) {
                    Arrays.sort(values);
                    int middle = values.length / 2;

                    if (values.length % 2 == 1) {
                        avgRssi = values[middle];
                    } else {
                        avgRssi = (values[middle - 1] + values[middle]) / 2.0;
                    }

                } else if (values.length == 4) {
                    // Values are unsorted here, in arrival order, so the newest gets the largest
                    // weight: -70, -72, -74, -76 (oldest first) give 0.1*-70 + 0.2*-72 + 0.3*-74 +
                    // 0.4*-76 = -74.0.
                    avgRssi = (0.40 * values[3] + 0.30 * values[2] + 0.20 * values[1] + 0.10 * values[0]);
                } else if (values.length == 3) {
                    avgRssi = (0.50 * values[2] + 0.30 * values[1] + 0.20 * values[0]);
                } else {
                    // With one or two readings the raw value is used.
                    avgRssi = result.mRssi;
                }

                // Stored back so that a newly created queue is kept for the next reading.
                rssiHistoryMap.put(result.getEncryptedId(), queue);

                return avgRssi;
            }
        } catch (Exception ignored) {
            // On any failure the raw reading is used.
            return result.mRssi;
        }
    }

    /**
     * volatile because scanLeDevice swaps in new beacon and time maps while the callbacks and
     * BroadcastHandle use them; the time map is shared by beacons and Eddystone UIDs.
     */
    private volatile ConcurrentHashMap<String, CyPhyEddystoneUID> name2EddystoneUIDMap = new ConcurrentHashMap<>();
    private volatile ConcurrentHashMap<String, CyPhyBeacon> name2BeaconMap = new ConcurrentHashMap<>();
    private volatile ConcurrentHashMap<String, Long> name2TimeMap = new ConcurrentHashMap<>();

    @SuppressWarnings("deprecation")
    private BluetoothAdapter.LeScanCallback mLeScanCallback = new BluetoothAdapter.LeScanCallback() {
        @Override
        public void onLeScan(final BluetoothDevice device, final int rssi, final byte[] scanRecord) {

            // Any result marks the scan as active.
            isScanning = true;

            try {

                // The record is parsed as a CyPhyBeacon first; if that constructor throws, it is
                // tried as a CyPhyEddystoneUID, and if that also throws it is dropped. Only
                // beacons get a smoothed RSSI.
                CyPhyBeacon result = new CyPhyBeacon(scanRecord, device, rssi);
                result.mAvgRssi = calculatedNewRssi(result);

                name2BeaconMap.put(result.getEncryptedId(), result);
                name2TimeMap.put(result.getEncryptedId(), System.currentTimeMillis());
            } catch (Exception ignored) {
                try {

                    CyPhyEddystoneUID result = new CyPhyEddystoneUID(scanRecord, device, rssi);

                    name2EddystoneUIDMap.put(result.getEncryptedId(), result);
                    name2TimeMap.put(result.getEncryptedId(), System.currentTimeMillis());
                } catch (Exception ignore) {

                }
            }
        }
    };

    /**
     * Callback for the BluetoothLeScanner path, with the same parse order as mLeScanCallback.
     */
    private ScanCallback mScanCallback = new ScanCallback() {

        public void onScanResult(int callbackType, ScanResult scanResult) {
            super.onScanResult(callbackType, scanResult);

            isScanning = true;

            try {

                CyPhyBeacon result = new CyPhyBeacon(scanResult);
                result.mAvgRssi = calculatedNewRssi(result);

                name2BeaconMap.put(result.getEncryptedId(), result);
                name2TimeMap.put(result.getEncryptedId(), System.currentTimeMillis());
            } catch (Exception ignored) {
                try {

                    CyPhyEddystoneUID result = new CyPhyEddystoneUID(scanResult);

                    name2EddystoneUIDMap.put(result.getEncryptedId(), result);
                    name2TimeMap.put(result.getEncryptedId(), System.currentTimeMillis());
                } catch (Exception ignore) {

                }
            }
        }

        public void onBatchScanResults(List<ScanResult> results) {
            super.onBatchScanResults(results);

            isScanning = true;

            // Each result has its own try, so one record that fails to parse does not lose the
            // rest of the batch.
            for (ScanResult scanResult : results) {
                try {

                    CyPhyBeacon result = new CyPhyBeacon(scanResult);
                    result.mAvgRssi = calculatedNewRssi(result);

                    name2BeaconMap.put(result.getEncryptedId(), result);
                    name2TimeMap.put(result.getEncryptedId(), System.currentTimeMillis());
                } catch (Exception ignored) {
                    try {

                        CyPhyEddystoneUID result = new CyPhyEddystoneUID(scanResult);

                        name2EddystoneUIDMap.put(result.getEncryptedId(), result);
                        name2TimeMap.put(result.getEncryptedId(), System.currentTimeMillis());
                    } catch (Exception ignore) {

                    }
                }
            }
        }

        public void onScanFailed(int errorCode) {
            super.onScanFailed(errorCode);

            // Only a registration failure leads to recovery, and only with a location permission
            // granted: the adapter is disabled and enabled, and scanning restarts.
            if (errorCode == ScanCallback.SCAN_FAILED_APPLICATION_REGISTRATION_FAILED) {

                // Restart the adapter and scan again
                if (ContextCompat.checkSelfPermission(NewBeaconJobService.this,
                        Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                        || ContextCompat.checkSelfPermission(NewBeaconJobService.this,
                        Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                    if (mBluetoothAdapter != null) {
                        mBluetoothAdapter.disable();
                        mBluetoothAdapter.enable();
                        scanLeDevice(true);
                    }
                }
            }
        }

    };

    /**
     * Starts or stops scanning with the newest API available and keeps scanCycleRunnable in step:
     * starting posts it at once, and stopping removes it.
     */
    private void scanLeDevice(final boolean enable) {
        isScanning = enable;
        // The adapter is fetched again on each call; without one the cycle is cancelled and
        // nothing else happens.
        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (mBluetoothAdapter == null) {
            mHandler.removeCallbacks(scanCycleRunnable);
            return;
        }

        if (enable && mBluetoothAdapter.isEnabled()) {
            // Classic discovery runs alongside the LE scan.
            mBluetoothAdapter.startDiscovery();
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            try {
                BluetoothLeScanner scanner = mBluetoothAdapter.getBluetoothLeScanner();

                // The legacy API is used when no LE scanner is available or forceOld is set.
                if (scanner == null || forceOld) {
                    if (enable) {
                        mBluetoothAdapter.startLeScan(mLeScanCallback);
                        mHandler.removeCallbacks(scanCycleRunnable);
                        mHandler.post(scanCycleRunnable);
                    } else {
                        // Stopping discards beacons and last-seen times by swapping in new maps;
                        // the Eddystone and RSSI history maps are kept.
                        name2BeaconMap = new ConcurrentHashMap<>();
                        name2TimeMap = new ConcurrentHashMap<>();
                        mBluetoothAdapter.stopLeScan(mLeScanCallback);
                        mHandler.removeCallbacks(scanCycleRunnable);
                    }
                } else {
                    if (enable) {
                        ScanSettings.Builder settings = new ScanSettings.Builder();

                        // From M on, the scan reports every match at low latency; below M the
                        // builder's defaults apply.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            settings.setCallbackType(ScanSettings.CALLBACK_TYPE_ALL_MATCHES);
                            settings.setMatchMode(ScanSettings.MATCH_MODE_AGGRESSIVE);
                            settings.setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY);
                            settings.setNumOfMatches(ScanSettings.MATCH_NUM_MAX_ADVERTISEMENT);
                        }

                        // A null filter list means every advertisement is reported.
                        scanner.startScan(null, settings.build(), mScanCallback);
                        mHandler.removeCallbacks(scanCycleRunnable);
                        mHandler.post(scanCycleRunnable);
                    } else {
                        name2BeaconMap = new ConcurrentHashMap<>();
                        name2TimeMap = new ConcurrentHashMap<>();
                        scanner.stopScan(mScanCallback);
                        mHandler.removeCallbacks(scanCycleRunnable);
                    }
                }

            } catch (Exception ex) {

                // If the LE scanner path throws, the same start or stop is done with the legacy
                // API.
                if (enable) {
                    mBluetoothAdapter.startLeScan(mLeScanCallback);
                    mHandler.removeCallbacks(scanCycleRunnable);
                    mHandler.post(scanCycleRunnable);
                } else {
                    name2BeaconMap = new ConcurrentHashMap<>();
                    name2TimeMap = new ConcurrentHashMap<>();
                    mBluetoothAdapter.stopLeScan(mLeScanCallback);
                    mHandler.removeCallbacks(scanCycleRunnable);
                }
            }
        } else {
            // Below Lollipop only the legacy API exists.
            if (enable) {
                mBluetoothAdapter.startLeScan(mLeScanCallback);
                mHandler.removeCallbacks(scanCycleRunnable);
                mHandler.post(scanCycleRunnable);
            } else {
                name2BeaconMap = new ConcurrentHashMap<>();
                name2TimeMap = new ConcurrentHashMap<>();
                mBluetoothAdapter.stopLeScan(mLeScanCallback);
                mHandler.removeCallbacks(scanCycleRunnable);
            }
        }
    }

}
