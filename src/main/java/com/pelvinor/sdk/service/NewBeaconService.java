/*
 * Runs a background service that keeps a Bluetooth LE scan open, parses each advertisement into a
 * CyPhyBeacon or, if that fails, a CyPhyEddystoneUID, and stores it by its encrypted id along with
 * a last-seen time. onStartCommand reads package, interval, timeout and mode from the start
 * intent, then calls scanLeDevice(true), which starts the scan and posts scanCycleRunnable. Each
 * cycle runs a BroadcastHandle task that drops entries not seen within timeout ms and turns the
 * rest into string arrays inside intents. Its onPostExecute sends those intents and reposts the
 * runnable after interval ms. The scan callback writes the ConcurrentHashMaps while the task
 * prunes and reads them, and onDestroy sets isDestroyed so the loop stops rescheduling.
 */
package com.pelvinor.sdk.service;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

import com.pelvinor.sdk.utility.Constants;


import java.util.Iterator;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Scan Bluetooth in the background at a configurable interval (5 seconds by default) and send the information back through the broadcast.
 */
public class NewBeaconService extends Service{
    //Notification name to used for broadcasts
    public static final String INTENT_ACTION_RECEIVED = "com.pelvinor.service.CyPhyBeacon.RECEIVED";
    /**
     * Despite its name, this string is used as the bundle key for the beacon string array, not as
     * an intent action.
     */
    public static final String INTENT_ACTION_PARCEL_BEACON = "com.pelvinor.service.CyPhyBeacon.ADVERTISEMENT";

    /**
     * This is the action for the Eddystone-UID internal broadcast; the next constant is the bundle
     * key for its string array.
     */
    public static final String INTENT_ACTION_RECEIVED2 = "com.pelvinor.service.CyPhyEddystoneUID.RECEIVED";
    public static final String INTENT_ACTION_PARCEL_EDDYSTONEUID = "com.pelvinor.service.CyPhyEddystoneUID.ADVERTISEMENT";

    /**
     * Set to true by every scan callback and by scanLeDevice(true), and to false by
     * scanLeDevice(false). scanCycleRunnable reads it to decide whether the next task must restart
     * the scan.
     */
    private boolean isScanning = false;
    /**
     * Set only in onDestroy. onPostExecute checks it so that a task finishing after destruction
     * does not post another cycle.
     */
    private boolean isDestroyed = false;
    /**
     * The no-argument Handler binds to the looper of the thread that constructs the service, which
     * is the main thread. scanCycleRunnable therefore always runs there.
     */
    private Handler mHandler = new Handler();
    /**
     * onCreate resets both values to these defaults, and each start command may override them from
     * its extras.
     */
    private Long interval=5000L, timeout=120000L;    //in ms
    /**
     * Modes 0, 3, 5 and 6 enable the host broadcasts in onPostExecute and a START_STICKY return.
     * Every other value sends only the internal broadcasts.
     */
    private int mode;

    //Private Nested Classes
    private class BroadcastHandle extends AsyncTask<Boolean, Void, Boolean> {
        /**
         * Each intent stays null unless doInBackground finds entries of its kind. A new task is
         * created for each cycle, so intents from an earlier cycle never carry over.
         */
        private Intent beaconIntent=null, hostBeaconIntent=null, eddystoneIntent=null, hostEddystoneIntent=null;
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Boolean doInBackground(Boolean... scan) {
            // execute() with no arguments gives an empty array, which leaves the scan as it is.
            // true restarts the scan and posts a run of scanCycleRunnable; false stops the scan
            // and clears the beacon and time maps.
            if(scan!=null && scan.length>0) {
                scanLeDevice(scan[0]);
            }
            // When both maps are empty, the method returns false and nothing is sent, but
            // onPostExecute still reschedules the next cycle.
            if(name2BeaconMap.size()>0 || name2EddystoneUIDMap.size()>0) {
                if(name2TimeMap!=null && name2TimeMap.entrySet().size()>0) {
                    // The iterator of a ConcurrentHashMap key set is weakly consistent. Removing
                    // entries while iterating does not throw ConcurrentModificationException.
                    Iterator<String> iter = name2TimeMap.keySet().iterator();
                    while(iter.hasNext()) {
                        String uuid = iter.next();
                        // Example: an entry last seen at 1,000,000 ms with the default 120000 ms
                        // timeout is removed by the first cycle that runs at or after 1,120,000
                        // ms.
                        if(name2TimeMap.get(uuid) + timeout <= System.currentTimeMillis()) {
                            name2TimeMap.remove(uuid);
                            name2BeaconMap.remove(uuid);
                            rssiHistoryMap.remove(uuid);
                        }
                    }
                }
                if(name2EddystoneUIDMap!=null && name2EddystoneUIDMap.entrySet().size()>0) {
                    Iterator<String> iter = name2EddystoneUIDMap.keySet().iterator();
                    while(iter.hasNext()) {
                        String uuid = iter.next();
                        // The time map may have been reset while Eddystone entries remained
                        Long lastSeen = name2TimeMap.get(uuid);
                        if(lastSeen == null || lastSeen + timeout <= System.currentTimeMillis()) {
                            name2TimeMap.remove(uuid);
                            name2EddystoneUIDMap.remove(uuid);
                            rssiHistoryMap.remove(uuid);
                        }
                    }
                }
                // The array is sized from the current map size. If the map changes before toArray
                // runs, toArray allocates a new array of the right length.
                CyPhyBeacon[] beacons = name2BeaconMap.values().toArray(new CyPhyBeacon[name2BeaconMap.values().size()]);
                if(beacons.length > 0) {
                    Bundle b = new Bundle();
                    String[] result = new String[beacons.length];
                    for(int i = 0 ; i<result.length ; i++) {
                        result[i] = beacons[i].toString();
                    }
                    b.putStringArray(INTENT_ACTION_PARCEL_BEACON,result);
                    // The extra key "test" must match the key that NewBeaconServiceReceiver reads
                    // with getBundle. The same strings also go into a second intent that uses the
                    // Constants action and extra key.
                    beaconIntent = new Intent(INTENT_ACTION_RECEIVED).putExtra("test",b);
                    Bundle b2 = new Bundle();
                    b2.putStringArray(INTENT_ACTION_PARCEL_BEACON,result);
                    // The host intent is built on every cycle that has entries, but onPostExecute
                    // sends it only in the host modes.
                    hostBeaconIntent = new Intent(Constants.INTENT_ACTION_BEACON_RECEIVED).putExtra(Constants.INTENT_ACTION_ACTION2,b2);
                    if(Constants.DEBUG) { Log.d(Constants.CYPHY_TAG,"CyPhyService Broadcast length = " + beacons.length); }
                } else {
                    if(Constants.DEBUG) { Log.d(Constants.CYPHY_TAG,"CyPhyService Broadcast length = " + 0); }
                }
                CyPhyEddystoneUID[] eddystones = name2EddystoneUIDMap.values().toArray(new CyPhyEddystoneUID[name2EddystoneUIDMap.size()]);
                if(eddystones.length > 0) {
                    Bundle b = new Bundle();
                    String[] result = new String[eddystones.length];
                    for(int i = 0 ; i<result.length ; i++) {
                        result[i] = eddystones[i].toString();
                    }
                    b.putStringArray(INTENT_ACTION_PARCEL_EDDYSTONEUID,result);
                    eddystoneIntent = new Intent(INTENT_ACTION_RECEIVED2).putExtra("test",b);
                    Bundle b2 = new Bundle();
                    b2.putStringArray(INTENT_ACTION_PARCEL_EDDYSTONEUID,result);
                    hostEddystoneIntent = new Intent(Constants.INTENT_ACTION_EDDYSTONEUID_RECEIVED).putExtra(Constants.INTENT_ACTION_ACTION3,b2);
                    if(Constants.DEBUG) { Log.d(Constants.CYPHY_TAG,"CyPhyService Broadcast Beacon length = " + result.length); }
                } else {
                    if(Constants.DEBUG) { Log.d(Constants.CYPHY_TAG,"CyPhyService Broadcast length = " + 0); }
                }
                // A true result means at least one kind still has entries after pruning. A false
                // result skips all sends in onPostExecute.
                return beacons.length > 0 || eddystones.length > 0;
            } else {
                if(Constants.DEBUG) { Log.d(Constants.CYPHY_TAG,"CyPhyService Broadcast length = " + 0); }
                return false;
            }
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            // onPostExecute runs on the main thread, so sendBroadcast and the handler calls below
            // happen there.
            if(result) {
                if(beaconIntent!=null){
                    sendBroadcast(beaconIntent);
                }
                if(eddystoneIntent!=null){
                    sendBroadcast(eddystoneIntent);
                }
                // This is the same set of modes that makes onStartCommand return START_STICKY, so
                // the two checks should be changed together.
                if(mode == 0 || mode == 6 || mode == 3 || mode == 5) {
                    if(hostBeaconIntent!=null) {
                        sendBroadcast(hostBeaconIntent);
                    }
                    if(hostEddystoneIntent!=null) {
                        sendBroadcast(hostEddystoneIntent);
                    }
                }
            }
            // Rescheduling happens for every result, including false, so cycles continue while
            // nothing is in range, until the service is destroyed. Removing first keeps at most
            // one pending run.
            if(!isDestroyed) {
                mHandler.removeCallbacks(scanCycleRunnable);
                mHandler.postDelayed(scanCycleRunnable, interval);
            }
        }
    }

    //Private Data
    private ConcurrentHashMap<String, ConcurrentLinkedQueue<Double>> rssiHistoryMap=new ConcurrentHashMap<String, ConcurrentLinkedQueue<Double>>();

    //Overriding Methods
    @Override
    public void onCreate() {
        // These are the same defaults that onStartCommand uses when an extra is missing.
        interval=5000L;
        timeout=120000L;
        hostPackage = "N/A";
        mode = 0;
    }

    private String hostPackage = "N/A";
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if(intent!=null && intent.getExtras()!=null) {
            // Each start command overwrites all four settings. A null intent, as on a sticky
            // restart, keeps the previous values.
            hostPackage=intent.getExtras().getString("package","N/A");
            interval=intent.getExtras().getLong("interval",5000L);
            timeout=intent.getExtras().getLong("timeout",120000L);
            mode=intent.getExtras().getInt("mode",0);
        }
        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if(Constants.DEBUG) { Log.d(Constants.CYPHY_TAG,"CyPhyService<" + hostPackage + "> started"); }
        // scanLeDevice(true) starts the scan and posts the first cycle immediately, without
        // waiting for interval.
        scanLeDevice(true);
        return mode==0 || mode==6 ||  mode == 3|| mode == 5?Service.START_STICKY:Service.START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // isDestroyed is set before the scan stops, so any task still running will not repost the
        // runnable.
        isDestroyed = true;
        scanLeDevice(false);
        mHandler.removeCallbacks(scanCycleRunnable);
        if(Constants.DEBUG) { Log.d(Constants.CYPHY_TAG,"CyPhyService<" + hostPackage + "> destroyed"); }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    //Periodically drops stale beacons and broadcasts the current lists; stops scanning when BT is powered down on device.
    private Runnable scanCycleRunnable = new Runnable() {
        public void run() {
            boolean isBluetoothOn = true;
            // A device without an adapter is treated the same as one with Bluetooth turned off.
            if (mBluetoothAdapter == null || !mBluetoothAdapter.isEnabled()) {
                isBluetoothOn = false;
            }
            if(isBluetoothOn) {
                // After Bluetooth has been off, isScanning is false, so true restarts the scan.
                // Otherwise the task only prunes and broadcasts.
                if(!isScanning)
                    new BroadcastHandle().execute(true);
                else
                    new BroadcastHandle().execute();
            } else if(!isBluetoothOn){
                // Passing false stops the scan and empties the beacon and time maps. Receivers
                // then get nothing until Bluetooth is back on.
                new BroadcastHandle().execute(false);
            } else {
                mHandler.removeCallbacks(scanCycleRunnable);
                mHandler.postDelayed(scanCycleRunnable, interval);
            }
        }
    };

    // To discover nearby Bluetooth devices
    private BluetoothAdapter mBluetoothAdapter;
    /**
     * The Eddystone map is never reassigned, only pruned. The two maps below are volatile because
     * scanLeDevice(false) replaces them with new instances.
     */
    private volatile ConcurrentHashMap<String,CyPhyEddystoneUID> name2EddystoneUIDMap=new ConcurrentHashMap<String,CyPhyEddystoneUID>();
    private volatile ConcurrentHashMap<String,CyPhyBeacon> name2BeaconMap=new ConcurrentHashMap<String,CyPhyBeacon>();
    private volatile ConcurrentHashMap<String,Long> name2TimeMap=new ConcurrentHashMap<String,Long>();
    private BluetoothAdapter.LeScanCallback mLeScanCallback = new BluetoothAdapter.LeScanCallback() {
        @Override
        public void onLeScan(final BluetoothDevice device, final int rssi,final byte[] advertisement) {
            // Every advertisement marks the service as scanning, which tells scanCycleRunnable not
            // to restart the scan.
            isScanning = true;

            try {
                // If the CyPhyBeacon constructor throws, the advertisement is treated as some
                // other format. A device seen again replaces its entry and refreshes its last-seen
                // time.
                CyPhyBeacon result = new CyPhyBeacon(advertisement,device,rssi);
                result.mAvgRssi = calculatedNewRssi(result);
                name2BeaconMap.put(result.getEncryptedId(), result);
                name2TimeMap.put(result.getEncryptedId(),System.currentTimeMillis());
            } catch(Exception err) { //Not parsable as a CyPhyBeacon; try Eddystone-UID instead.
                try{
                    // If this constructor also throws, the advertisement is ignored.
                    CyPhyEddystoneUID result = new CyPhyEddystoneUID(advertisement,device,rssi);
                    name2EddystoneUIDMap.put(result.getEncryptedId(), result);
                    name2TimeMap.put(result.getEncryptedId(),System.currentTimeMillis());
                }catch(Exception err1){

                }
            }


        }
    };

    // Weighted average of the last three RSSI readings, newest weighted highest.
    private double calculatedNewRssi(CyPhyBeacon result){
        try {
            // A non-negative RSSI is returned unchanged and is not added to the history.
            if(result.mRssi>=0)
                return result.mRssi;
            // The first reading for an id starts its history, and the raw value is returned.
            if(!rssiHistoryMap.containsKey(result.getEncryptedId()) || rssiHistoryMap.get(result.getEncryptedId())==null){
                ConcurrentLinkedQueue<Double> queue = new ConcurrentLinkedQueue<Double>();
                queue.add(result.mRssi);
                rssiHistoryMap.put(result.getEncryptedId(), queue);
                return result.mRssi;
            }
            else  {
                ConcurrentLinkedQueue<Double> queue = rssiHistoryMap.get(result.getEncryptedId());
                // Until three readings are stored, the raw value is returned and only added to the
                // history.
                if(queue == null || queue.size()<3){
                    queue.add(result.mRssi);
                    rssiHistoryMap.put(result.getEncryptedId(), queue);
                    return result.mRssi;
                }

                // Example: with history [-60, -62, -64] and a new reading of -70, the queue
                // becomes [-62, -64, -70]. The result is -62×0.2 + -64×0.3 + -70×0.5 = -66.6.
                double weightedRssi = 0;
                int count =0;
                // Removing the oldest reading before adding the newest keeps the queue at exactly
                // three readings.
                queue.poll();
                queue.add(result.mRssi);
                Iterator<Double> iter = queue.iterator();
                while(iter.hasNext())
                {
                    Double rssi = iter.next();
                    if(count ==0)
                        weightedRssi += rssi*0.2;
                    else if(count ==1)
                        weightedRssi += rssi*0.3;
                    else if(count ==2)
                        weightedRssi += rssi*0.5;
                    else
                        break;
                    count ++;
                }
                rssiHistoryMap.put(result.getEncryptedId(), queue);
                return weightedRssi;
            }
        } catch(Exception e){
            // Any exception falls back to the raw reading, so a failure here never blocks storing
            // the beacon.
            return result.mRssi;
        }
    }

    //Private Methods
    private void scanLeDevice(final boolean enable) {

        // The flag is set before the adapter check, so it reflects the request even when no
        // adapter exists.
        isScanning = enable;
        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (mBluetoothAdapter == null) {
            mHandler.removeCallbacks(scanCycleRunnable);
            return;
        }

        if (enable) {
            if(mBluetoothAdapter!=null) { mBluetoothAdapter.startLeScan(mLeScanCallback); }
            mHandler.removeCallbacks(scanCycleRunnable);
            // post runs the cycle as soon as the main looper is free, rather than after interval.
            mHandler.post(scanCycleRunnable);
        } else {
            // Only the beacon and time maps are replaced. The Eddystone map and the RSSI history
            // keep their entries, and the next cycle drops those Eddystone entries because their
            // last-seen time is now missing.
            name2BeaconMap=new ConcurrentHashMap<String,CyPhyBeacon>();
            name2TimeMap=new ConcurrentHashMap<String,Long>();
            if(mBluetoothAdapter!=null) { mBluetoothAdapter.stopLeScan(mLeScanCallback); }
            mHandler.removeCallbacks(scanCycleRunnable);
        }
    }

    /**
     * Formats the first 16 bytes as lowercase hex groups of 4, 2, 2, 2 and 6 bytes joined by
     * dashes. For example, bytes 0x00 through 0x0f give "00010203-0405-0607-0809-0a0b0c0d0e0f". An
     * array shorter than 16 bytes throws ArrayIndexOutOfBoundsException.
     */
    public String getGuidFromByteArray(byte[] bytes) {
        StringBuilder sb = new StringBuilder();

        byte i = 0;

        sb.append(toTwoDigitHex(bytes[i++]));
        sb.append(toTwoDigitHex(bytes[i++]));
        sb.append(toTwoDigitHex(bytes[i++]));
        sb.append(toTwoDigitHex(bytes[i++]));
        sb.append("-");

        sb.append(toTwoDigitHex(bytes[i++]));
        sb.append(toTwoDigitHex(bytes[i++]));
        sb.append("-");

        sb.append(toTwoDigitHex(bytes[i++]));
        sb.append(toTwoDigitHex(bytes[i++]));
        sb.append("-");

        sb.append(toTwoDigitHex(bytes[i++]));
        sb.append(toTwoDigitHex(bytes[i++]));
        sb.append("-");

        sb.append(toTwoDigitHex(bytes[i++]));
        sb.append(toTwoDigitHex(bytes[i++]));
        sb.append(toTwoDigitHex(bytes[i++]));
        sb.append(toTwoDigitHex(bytes[i++]));
        sb.append(toTwoDigitHex(bytes[i++]));
        sb.append(toTwoDigitHex(bytes[i]));

        return sb.toString();
    }

    private String toTwoDigitHex(byte value)
    {
        // Masking with 0xFF maps a negative byte to 0–255, so (byte)-1 gives "ff" rather than
        // "ffffffff". Values up to 15 get a leading zero, for example 10 gives "0a".
        String str = Integer.toHexString(value & 0xFF);
        if ((value & 0xFF) <= 15) {
            str = "0" + Integer.toHexString(value & 0xFF);
        }
        return str;
    }


}
