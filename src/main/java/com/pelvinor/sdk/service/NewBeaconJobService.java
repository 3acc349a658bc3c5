package com.pelvinor.sdk.service;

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

import java.io.IOException;
import java.util.AbstractMap;
import java.util.Arrays;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

import static com.pelvinor.sdk.utility.Constants.CYPHY_TAG;
import static com.pelvinor.sdk.utility.Constants.DEBUG;

@SuppressLint("NewApi")
public class NewBeaconJobService extends JobService {

    public static final String INTENT_ACTION_PARCEL_BEACON = "com.pelvinor.service.CyPhyBeacon.ADVERTISEMENT";
    public static final String INTENT_ACTION_RECEIVED = "com.pelvinor.service.CyPhyBeacon.RECEIVED";
    public static final String INTENT_ACTION_PARCEL_EDDYSTONEUID = "com.pelvinor.service.CyPhyEddystoneUID.ADVERTISEMENT";
    public static final String INTENT_ACTION_RECEIVED2 = "com.pelvinor.service.CyPhyEddystoneUID.RECEIVED";
    private Handler mHandler = new Handler();
    private Long interval = 5000L;
    private Long timeout = 120000L;
    private Long restInterval = -1L;
    private Long scanInterval = -1L;
    private String TAG = "N/A";
    private int mode;
    private boolean forceOld = false;
    private JobParameters parentSetting;
    private BluetoothAdapter mBluetoothAdapter;
    private boolean isScanning = false;

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public boolean onStartJob(JobParameters params) {

        parentSetting = params;
        interval = 5000L;
        timeout = 120000L;

        TAG = parentSetting.getExtras().getString("package", "N/A");
        interval = parentSetting.getExtras().getLong("interval", 5000L);
        timeout = parentSetting.getExtras().getLong("timeout", 120000L);
        mode = parentSetting.getExtras().getInt("mode", 0);
        restInterval = parentSetting.getExtras().getLong("rest_interval", -1L);
        scanInterval = parentSetting.getExtras().getLong("scan_interval", -1L);

        distanceMap = new ConcurrentHashMap<>();

        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        isScanning = false;

        if (DEBUG)
            Log.d(CYPHY_TAG, "CyPhyJobService<" + TAG + "> started, " +
                    "restIx = " + restInterval + ", scanIx = " + scanInterval + ", mode = " + mode);

        try {
            scanLeDevice(true);

            if (restInterval != -1 && scanInterval != -1) {
                mHandler.postDelayed(stopServiceTask, scanInterval);
            }
        } catch (Exception ignored) {

        }

        if (mode == 0 || mode == 6 || mode == 3 || mode == 5) {
            return true;
        }

        return false;
    }

    private Runnable stopServiceTask = new Runnable() {
        @Override
        public void run() {
            boolean isAppForeground = isAppOnForeground(NewBeaconJobService.this);
            if (isAppForeground) {
                mHandler.postDelayed(stopServiceTask, interval);
            } else {
                mHandler.removeCallbacks(testRunnable);
                scanLeDevice(false);

                JobScheduler mJobScheduler = (JobScheduler) getApplicationContext()
                        .getSystemService(Context.JOB_SCHEDULER_SERVICE);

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

                builder.setOverrideDeadline(restInterval);
                builder.setMinimumLatency(restInterval);
                builder.setExtras(extras);
                builder.setBackoffCriteria(restInterval, JobInfo.BACKOFF_POLICY_LINEAR);

                JobInfo info = builder.build();

                if (mJobScheduler.schedule(info) <= 0) {
                    mJobScheduler.cancel(id);
                    mJobScheduler.cancel(0);

                    mJobScheduler.schedule(info);
                }

                jobFinished(parentSetting, false);
            }
        }
    };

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
        scanLeDevice(false);
        mHandler.removeCallbacks(testRunnable);
        mHandler.removeCallbacks(stopServiceTask);
        if (DEBUG)
            Log.d(CYPHY_TAG, "CyPhyJobService<" + TAG + "> destroyed");

        if (mode == 0 || mode == 6 || mode == 3 || mode == 5) {
            return true;
        }
        return false;
    }

    private Runnable testRunnable = new Runnable() {

        @Override
        public void run() {

            if (DEBUG)
                Log.d(CYPHY_TAG, "CyPhyJobService Running");

            if (mBluetoothAdapter == null) {
                mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
            }

            boolean isBluetoothOn = mBluetoothAdapter != null && mBluetoothAdapter.isEnabled();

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

    private class BroadcastHandle extends AsyncTask<Boolean, Void, Boolean> {

        private Intent notifyIntent = null;
        private Intent notifyIntent2 = null;
        private Intent notifyIntent3 = null;
        private Intent notifyIntent4 = null;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            Intent in = new Intent("com.pelvinor.service.CyPhy.BEACON_RECEIVED");
            sendBroadcast(in);
            Intent in2 = new Intent("com.pelvinor.service.CyPhy.EDDYSTONEUID_RECEIVED");
            sendBroadcast(in2);
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            if (result) {

                if (notifyIntent != null)
                    sendBroadcast(notifyIntent);

                if (notifyIntent3 != null)
                    sendBroadcast(notifyIntent3);


                if (mode == 0 || mode == 6 || mode == 3 || mode == 5) {

                    if (Build.VERSION.SDK_INT < 24) {

                        if (notifyIntent2 != null)
                            sendBroadcast(notifyIntent2);

                        if (notifyIntent4 != null)
                            sendBroadcast(notifyIntent4);

                    } else {
                        try {

                            PackageManager pm = getPackageManager();

                            if (notifyIntent2 != null) {
                                Intent broadcastIntent = new Intent(notifyIntent2);
                                List<ResolveInfo> broadcastReceivers = pm.queryBroadcastReceivers(broadcastIntent, 0);

                                for (ResolveInfo info : broadcastReceivers) {
                                    broadcastIntent.setClassName(info.activityInfo.packageName, info.activityInfo.name);
                                    sendBroadcast(broadcastIntent);

                                }
                            }

                            if (notifyIntent4 != null) {
                                Intent broadcastIntent2 = new Intent(notifyIntent4);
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

            mHandler.removeCallbacks(testRunnable);
            mHandler.postDelayed(testRunnable, interval);
        }

        @Override
        protected Boolean doInBackground(Boolean... args) {

            try {

                if (args != null && args.length > 0) {
                    scanLeDevice(args[0]);
                }

                if ((name2BeaconMap == null || name2BeaconMap.entrySet().size() <= 0) &&
                        (name2EddystoneUIDMap == null || name2EddystoneUIDMap.entrySet().size() <= 0)) {
                    if (DEBUG)
                        Log.d(CYPHY_TAG, "CyPhyJobService Broadcast length = 0");
                    return false;
                }


                if (name2TimeMap != null && name2TimeMap.entrySet().size() > 0) {
                    for (String s : ((AbstractMap<String, Long>) name2TimeMap).keySet()) {
                        if ((name2TimeMap.get(s) + timeout) <= new Date(System.currentTimeMillis()).getTime()) {
                            name2TimeMap.remove(s);
                            name2BeaconMap.remove(s);
                            distanceMap.remove(s);

                        }
                    }
                }

                if (name2EddystoneUIDMap != null && name2EddystoneUIDMap.entrySet().size() > 0) {

                    for (String s : ((AbstractMap<String, CyPhyEddystoneUID>) name2EddystoneUIDMap).keySet()) {

                        // An entry without a last-seen time has already expired
                        Long lastSeen = name2TimeMap.get(s);
                        if (lastSeen == null || (lastSeen + timeout) <= new Date(System.currentTimeMillis()).getTime()) {
                            name2TimeMap.remove(s);
                            name2EddystoneUIDMap.remove(s);
                            distanceMap.remove(s);
                        }
                    }
                }


                CyPhyBeacon[] tmpList = name2BeaconMap.values().toArray(new CyPhyBeacon[name2BeaconMap.size()]);

                if (tmpList.length > 0) {
                    Bundle b = new Bundle();
                    String[] result = new String[tmpList.length];
                    for (int i = 0; i < result.length; i++) {
                        result[i] = tmpList[i].toString();
                    }
                    b.putStringArray(INTENT_ACTION_PARCEL_BEACON, result);
                    notifyIntent = new Intent(INTENT_ACTION_RECEIVED).putExtra("test", b);

                    Bundle b2 = new Bundle();
                    b2.putStringArray(INTENT_ACTION_PARCEL_BEACON, result);
                    notifyIntent2 = new Intent("com.pelvinor.service.CyPhy.BEACON_RECEIVED")
                            .putExtra("com.pelvinor.service.CyPhy.ACTION2", b2);


                    if (DEBUG)
                        Log.d(CYPHY_TAG, "CyPhyJobService Broadcast Beacon length = " + result.length);
                } else {
                    if (DEBUG)
                        Log.d(CYPHY_TAG, "CyPhyJobService Broadcast length = 0");
                }


                //Eddystone UID
                CyPhyEddystoneUID[] tmpList2 = name2EddystoneUIDMap.values().toArray(new CyPhyEddystoneUID[name2EddystoneUIDMap.size()]);
                if (tmpList2.length > 0) {
                    Bundle b = new Bundle();
                    String[] result = new String[tmpList2.length];
                    for (int i = 0; i < result.length; i++) {
                        result[i] = tmpList2[i].toString();
                    }
                    b.putStringArray(INTENT_ACTION_PARCEL_EDDYSTONEUID, result);
                    notifyIntent3 = new Intent(INTENT_ACTION_RECEIVED2).putExtra("test", b);

                    Bundle b2 = new Bundle();
                    b2.putStringArray(INTENT_ACTION_PARCEL_EDDYSTONEUID, result);
                    notifyIntent4 = new Intent("com.pelvinor.service.CyPhy.EDDYSTONEUID_RECEIVED")
                            .putExtra("com.pelvinor.service.CyPhy.ACTION3", b2);

                    if (DEBUG)
                        Log.d(CYPHY_TAG, "CyPhyJobService Broadcast Eddystone length = " + result.length);
                } else {
                    if (DEBUG)
                        Log.d(CYPHY_TAG, "CyPhyJobService Broadcast length = 0");
                }


                if (tmpList.length > 0 || tmpList2.length > 0)
                    return true;

                return false;
            } catch (Exception ignored) {
                if (DEBUG)
                    Log.d(CYPHY_TAG, "CyPhyJobService Broadcast length = 0");
                return false;
            }

        }
    }

    private ConcurrentHashMap<String, ConcurrentLinkedQueue<Double>> distanceMap;

    // Smooths the RSSI over the last 20 readings: median for more than 4, weighted average for 3 or 4
    private double calculatedNewRssi(CyPhyBeacon result) {
        try {
            if (result.mRssi >= 0) {
                return result.mRssi;
            } else {

                ConcurrentLinkedQueue<Double> queue = distanceMap.get(result.getEncryptedId());
                if (queue == null) {
                    queue = new ConcurrentLinkedQueue<>();
                }

                double avgRssi = 0.0;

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

                if (values.length > 4) {
                    Arrays.sort(values);
                    int middle = values.length / 2;

                    if (values.length % 2 == 1) {
                        avgRssi = values[middle];
                    } else {
                        avgRssi = (values[middle - 1] + values[middle]) / 2.0;
                    }

                } else if (values.length == 4) {
                    avgRssi = (0.40 * values[3] + 0.30 * values[2] + 0.20 * values[1] + 0.10 * values[0]);
                } else if (values.length == 3) {
                    avgRssi = (0.50 * values[2] + 0.30 * values[1] + 0.20 * values[0]);
                } else {
                    avgRssi = result.mRssi;
                }

                distanceMap.put(result.getEncryptedId(), queue);

                return avgRssi;
            }
        } catch (Exception ignored) {
            return result.mRssi;
        }
    }

    private volatile ConcurrentHashMap<String, CyPhyEddystoneUID> name2EddystoneUIDMap = new ConcurrentHashMap<>();
    private volatile ConcurrentHashMap<String, CyPhyBeacon> name2BeaconMap = new ConcurrentHashMap<>();
    private volatile ConcurrentHashMap<String, Long> name2TimeMap = new ConcurrentHashMap<>();

    @SuppressWarnings("deprecation")
    private BluetoothAdapter.LeScanCallback mLeScanCallback = new BluetoothAdapter.LeScanCallback() {
        @Override
        public void onLeScan(final BluetoothDevice device, final int rssi, final byte[] scanRecord) {

            isScanning = true;

            try {

                CyPhyBeacon result = new CyPhyBeacon(scanRecord, device, rssi);
                result.mAvgRssi = calculatedNewRssi(result);

                name2BeaconMap.put(result.getEncryptedId(), result);
                name2TimeMap.put(result.getEncryptedId(), new Date(System.currentTimeMillis()).getTime());
            } catch (Exception ignored) {
                try {

                    CyPhyEddystoneUID result = new CyPhyEddystoneUID(scanRecord, device, rssi);

                    name2EddystoneUIDMap.put(result.getEncryptedId(), result);
                    name2TimeMap.put(result.getEncryptedId(), new Date(System.currentTimeMillis()).getTime());
                } catch (Exception ignore) {

                }
            }
        }
    };

    private ScanCallback mScanCallback = new ScanCallback() {

        public void onScanResult(int callbackType, ScanResult mScanResult) {
            super.onScanResult(callbackType, mScanResult);

            isScanning = true;

            try {

                CyPhyBeacon result = new CyPhyBeacon(mScanResult);
                result.mAvgRssi = calculatedNewRssi(result);

                name2BeaconMap.put(result.getEncryptedId(), result);
                name2TimeMap.put(result.getEncryptedId(), new Date(System.currentTimeMillis()).getTime());
            } catch (Exception ignored) {
                try {

                    CyPhyEddystoneUID result = new CyPhyEddystoneUID(mScanResult);

                    name2EddystoneUIDMap.put(result.getEncryptedId(), result);
                    name2TimeMap.put(result.getEncryptedId(), new Date(System.currentTimeMillis()).getTime());
                } catch (Exception ignore) {

                }
            }
        }

        public void onBatchScanResults(List<ScanResult> results) {
            super.onBatchScanResults(results);

            isScanning = true;

            for (ScanResult mScanResult : results) {
                try {

                    CyPhyBeacon result = new CyPhyBeacon(mScanResult);
                    result.mAvgRssi = calculatedNewRssi(result);

                    name2BeaconMap.put(result.getEncryptedId(), result);
                    name2TimeMap.put(result.getEncryptedId(), new Date(System.currentTimeMillis()).getTime());
                } catch (Exception ignored) {
                    try {

                        CyPhyEddystoneUID result = new CyPhyEddystoneUID(mScanResult);

                        name2EddystoneUIDMap.put(result.getEncryptedId(), result);
                        name2TimeMap.put(result.getEncryptedId(), new Date(System.currentTimeMillis()).getTime());
                    } catch (Exception ignore) {

                    }
                }
            }
        }

        public void onScanFailed(int errorCode) {
            super.onScanFailed(errorCode);

            if (errorCode == android.bluetooth.le.ScanCallback.SCAN_FAILED_APPLICATION_REGISTRATION_FAILED) {

                // Restart the adapter and scan again
                if (ContextCompat.checkSelfPermission(NewBeaconJobService.this,
                        "android.permission.ACCESS_FINE_LOCATION") == PackageManager.PERMISSION_GRANTED
                        || ContextCompat.checkSelfPermission(NewBeaconJobService.this,
                        "android.permission.ACCESS_COARSE_LOCATION") == PackageManager.PERMISSION_GRANTED) {
                    if (mBluetoothAdapter != null) {
                        mBluetoothAdapter.disable();
                        mBluetoothAdapter.enable();
                        scanLeDevice(true);
                    }
                }
            }
        }

    };

    private void scanLeDevice(final boolean enable) {
        isScanning = enable;
        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (mBluetoothAdapter == null) {
            mHandler.removeCallbacks(testRunnable);
            return;
        }

        if (enable && mBluetoothAdapter.isEnabled()) {
            mBluetoothAdapter.startDiscovery();
        }

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            try {
                BluetoothLeScanner mBluetoothScanner = mBluetoothAdapter.getBluetoothLeScanner();

                if (mBluetoothScanner == null || forceOld) {
                    if (enable) {
                        mBluetoothAdapter.startLeScan(mLeScanCallback);
                        mHandler.removeCallbacks(testRunnable);
                        mHandler.post(testRunnable);
                    } else {
                        name2BeaconMap = new ConcurrentHashMap<>();
                        name2TimeMap = new ConcurrentHashMap<>();
                        mBluetoothAdapter.stopLeScan(mLeScanCallback);
                        mHandler.removeCallbacks(testRunnable);
                    }
                } else {
                    if (enable) {
                        ScanSettings.Builder mSetting = new ScanSettings.Builder();

                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            mSetting.setCallbackType(ScanSettings.CALLBACK_TYPE_ALL_MATCHES);
                            mSetting.setMatchMode(ScanSettings.MATCH_MODE_AGGRESSIVE);
                            mSetting.setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY);
                            mSetting.setNumOfMatches(ScanSettings.MATCH_NUM_MAX_ADVERTISEMENT);
                        }

                        mBluetoothScanner.startScan(null, mSetting.build(), mScanCallback);
                        mHandler.removeCallbacks(testRunnable);
                        mHandler.post(testRunnable);
                    } else {
                        name2BeaconMap = new ConcurrentHashMap<>();
                        name2TimeMap = new ConcurrentHashMap<>();
                        mBluetoothScanner.stopScan(mScanCallback);
                        mHandler.removeCallbacks(testRunnable);
                    }
                }

            } catch (Exception ex) {

                if (enable) {
                    mBluetoothAdapter.startLeScan(mLeScanCallback);
                    mHandler.removeCallbacks(testRunnable);
                    mHandler.post(testRunnable);
                } else {
                    name2BeaconMap = new ConcurrentHashMap<>();
                    name2TimeMap = new ConcurrentHashMap<>();
                    mBluetoothAdapter.stopLeScan(mLeScanCallback);
                    mHandler.removeCallbacks(testRunnable);
                }
            }
        } else {
            if (enable) {
                mBluetoothAdapter.startLeScan(mLeScanCallback);
                mHandler.removeCallbacks(testRunnable);
                mHandler.post(testRunnable);
            } else {
                name2BeaconMap = new ConcurrentHashMap<>();
                name2TimeMap = new ConcurrentHashMap<>();
                mBluetoothAdapter.stopLeScan(mLeScanCallback);
                mHandler.removeCallbacks(testRunnable);
            }
        }
    }

}
