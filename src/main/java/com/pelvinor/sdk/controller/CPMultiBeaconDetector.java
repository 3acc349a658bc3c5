/*
 * Tracks nearby iBeacons and Eddystone devices that a background scanner reports, sorts them into
 * push, drag and navigation sets by their project type, and fetches their content from a cloud
 * API. Broadcasts from the scanning job or service arrive through the two receiveNotification
 * methods, which fill static concurrent maps with each id's latest reading and last-seen time. Two
 * main-thread loops, started by startScanning or setCyPhyScan(true), then work on those maps. The
 * assignment pass expires stale entries and reports in-range push ids and the strongest drag id to
 * the callback, while the cloud pass requests content for ids not yet synced and stores it. The
 * records set and the failure counters let the cloud pass skip ids that are current or keep
 * failing. initWith must run first, since every path reads the static context and config it sets.
 */
package com.pelvinor.sdk.controller;

import android.Manifest;
import android.app.ActivityManager;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.PersistableBundle;
import android.util.Log;

import com.pelvinor.sdk.db.CyPhyDatabaseHandler;
import com.pelvinor.sdk.db.OutPushRecord;
import com.pelvinor.sdk.db.ScanBeacon;
import com.pelvinor.sdk.db.UserRecord;
import com.pelvinor.sdk.model.CyPhyDat;
import com.pelvinor.sdk.model.DeviceDetailsObject;
import com.pelvinor.sdk.model.DraggedMedia;
import com.pelvinor.sdk.model.NavBeacon;
import com.pelvinor.sdk.model.NewBeaconData;
import com.pelvinor.sdk.model.ProjectBeaconData;
import com.pelvinor.sdk.model.ScannedBeacon;
import com.pelvinor.sdk.model.ScannedEddystone;
import org.altbeacon.bluetooth.BluetoothCrashResolver;
import com.pelvinor.sdk.service.CyPhyBeacon;
import com.pelvinor.sdk.service.CyPhyEddystoneUID;
import com.pelvinor.sdk.service.NewBeaconJobService;
import com.pelvinor.sdk.service.NewBeaconService;
import com.pelvinor.sdk.service.NewBeaconServiceReceiver;
import com.pelvinor.sdk.utility.Constants;
import com.pelvinor.sdk.utility.CustomHttpURLConnection;
import com.pelvinor.sdk.utility.Tools;
import com.google.gson.Gson;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * All detection state sits in static fields, so only one detector is live at a time; the
 * constructor and setCyPhyScan(true) point mCurrent at themselves, and scanner broadcasts reach
 * the instance whose receiver was registered last.
 */
public class CPMultiBeaconDetector implements
		NewBeaconServiceReceiver.BeaconServiceReceiverCallback {
	// Variables
	static private CyPhyConfig mConfig;
	/**
	 * Base URLs for the cloud API; the entry is picked by CyPhy.getCurrentDomain() and an endpoint
	 * path such as "cms/api/cpp2.php" is appended directly, so each entry must end with "/".
	 */
	static private String[] cloudName = { "https://cloud-a.example/", "https://cloud-b.example/",
			"https://cloud-c.example/" };
	/**
	 * Derived from the scanning mode; push ids reach the callback under this flag only while the
	 * app's process is in the foreground.
	 */
	static private boolean enabledForegroundPush = false;
	/**
	 * Also derived from the scanning mode; when set, push ids reach the callback whatever the
	 * app's foreground state.
	 */
	static private boolean enabledBackgroundPush = false;
	/**
	 * Starts false and changes only through setCyPhyDrag; drag callbacks also need the app in the
	 * foreground.
	 */
	static private boolean enabledDrag = false;
	/**
	 * Set by setCyPhyScan; onProgressUpdate delivers detection callbacks only while it is true.
	 */
	static private boolean enabledScan = false;
	static private boolean enabledService = false;
	/**
	 * Project beacons keyed by each id exactly as given to setProjectBeaconList; the value's
	 * ibType of "p" or "d" decides whether a scanned id joins the push or the drag set.
	 */
	static private ConcurrentHashMap<String, ProjectBeaconData.ProjectBeacon> projectBeaconList = new ConcurrentHashMap<String, ProjectBeaconData.ProjectBeacon>();
	/**
	 * Latest reading of each push-mode iBeacon, keyed by uppercase id; the matching last-seen time
	 * is in pushBeaconTimeList.
	 */
	static private ConcurrentHashMap<String, ScannedBeacon> pushBeaconList = new ConcurrentHashMap<String, ScannedBeacon>();
	static private ConcurrentHashMap<String, ScannedEddystone> pushEddystoneList = new ConcurrentHashMap<String, ScannedEddystone>();
	/**
	 * Last-seen times for push ids, shared by pushBeaconList and pushEddystoneList, so one
	 * timestamp entry controls the expiry of both maps for that id.
	 */
	static private ConcurrentHashMap<String, Long> pushBeaconTimeList = new ConcurrentHashMap<String, Long>();
	/**
	 * Latest reading of each drag-mode iBeacon, keyed by uppercase id, with last-seen times in
	 * dragBeaconTimeList, which drag Eddystones share.
	 */
	static private ConcurrentHashMap<String, ScannedBeacon> dragBeaconList = new ConcurrentHashMap<String, ScannedBeacon>();
	static private ConcurrentHashMap<String, ScannedEddystone> dragEddystoneList = new ConcurrentHashMap<String, ScannedEddystone>();
	static private ConcurrentHashMap<String, Long> dragBeaconTimeList = new ConcurrentHashMap<String, Long>();
	/**
	 * Number of cloud requests that returned no content for an id; once the count reaches the
	 * configured failure limit, the cloud pass skips that id until its time in
	 * failureBeaconTimeList is older than the retry timeout.
	 */
	static private ConcurrentHashMap<String, Integer> failureBeaconList = new ConcurrentHashMap<String, Integer>();
	static private ConcurrentHashMap<String, Long> failureBeaconTimeList = new ConcurrentHashMap<String, Long>();
	/**
	 * Navigation readings for project beacons, filled only when Constants.PUSHMODE is ALL or one
	 * of the NAV modes, and expired with the same beacon timeout as the push and drag maps.
	 */
	static private ConcurrentHashMap<String, NavBeacon> navBeaconList = new ConcurrentHashMap<String, NavBeacon>();
	static private ConcurrentHashMap<String, Long> navBeaconTimeList = new ConcurrentHashMap<String, Long>();
	/**
	 * Receives every detection result; release sets it to null.
	 */
	static private CPMultiBeaconCallback mCallback = null;
	
	/**
	 * Shared by the permission checks, database calls and receiver registration; it is set in
	 * initWith before anything else reads it.
	 */
	static private Context mContext = null;
	static private CPMultiBeaconDetector mCurrent = null;
	static private String mCurrentBeacon = null;
	/**
	 * Bound to the main looper, so both loops are posted to and started from the main thread,
	 * which is also where each pass's onPostExecute re-posts the next one.
	 */
	static private Handler mHandler = new Handler(Looper.getMainLooper());
	/**
	 * Uppercase ids whose stored content matched the cloud at their last check; the cloud pass
	 * skips them until removeDedicatedRecords or removeAllRecords takes them out.
	 */
	static private Set<String> records = new HashSet<String>();
	/**
	 * Started by the constructor and by setCyPhyScan(true), and stopped and cleared by
	 * setCyPhyScan(false) or release.
	 */
	static private BluetoothCrashResolver resolver = null;

	// Services
	static private Intent mServiceIntent;
	/**
	 * One Gson instance serves every parse and serialisation in both passes.
	 */
	static private Gson mGson = new Gson();
	/**
	 * Kept after scheduling so that setCyPhyService(false) can cancel the job through the same
	 * scheduler.
	 */
	static private JobScheduler mJobScheduler;

	// Handling Variables
	private int ffCount = 0;
	/**
	 * Read by both loops to decide whether to post the next pass, and by the receivers to drop
	 * broadcasts while stopped.
	 */
	private boolean isScanning = false;
	// Service Proxy
	private NewBeaconServiceReceiver mBeaconReceiver = null;

    

	// Methods
	public static void setDomainDynamic(String key, String domain){
		// Only the first base URL is replaced, and only when the key equals the fixed string
		// tested here; any other key, including null, leaves cloudName unchanged.
		if(key != null && key.equals("a@12345678")){
			cloudName[0] = domain;
		}
	}

	/**
	 * Both BLUETOOTH and BLUETOOTH_ADMIN must be granted; with no context set, the check is
	 * skipped and reports true.
	 */
	private static boolean checkBlueToothPermission() {
		if (mContext != null) {
			if (!Tools.checkPermission(mContext,
					Manifest.permission.BLUETOOTH)
					|| !Tools.checkPermission(mContext,
							Manifest.permission.BLUETOOTH_ADMIN)) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Unlike the Bluetooth check, this one has no null guard and passes mContext straight through.
	 */
	private static boolean checkNetworkPermission() {
		return Tools.checkPermission(mContext, Manifest.permission.INTERNET);
	}

	/**
	 * On Android 13 and later the receiver is registered as not exported, so only broadcasts sent
	 * from inside the app reach it; older versions have no such flag and take the two-argument
	 * form.
	 */
	private void registerBeaconReceiver(IntentFilter filter) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
			mContext.registerReceiver(mBeaconReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
		else
			mContext.registerReceiver(mBeaconReceiver, filter);
	}

	/*
	 * Interface Start Here
	 */

	public interface CPMultiBeaconCallback {
        /**
         * Called from onProgressUpdate with the merged push and drag Eddystone readings, whenever
         * at least one is known and scanning is enabled.
         */
        public void detectEddystone(Collection<ScannedEddystone> esList);
        /**
         * Receives the merged push and drag iBeacon readings of one assignment pass; it is not
         * called when that set is empty.
         */
        public void detectBeacons(Collection<ScannedBeacon> beacons);
		/**
		 * Receives the drag beacon with the highest RSSI among ids that have a valid stored list,
		 * only when drag is enabled and the app is in the foreground.
		 */
		public void readyToDragBeaconId(ScannedBeacon beacon);
		public void readyToDragEddystoneId(ScannedEddystone eddystone);
		/**
		 * Receives the push beacons whose scanned distance lies within their stored list's range;
		 * it can be called with an empty collection.
		 */
		public void readyToPushBeaconId(Collection<ScannedBeacon> beacons);
		public void readyToPushEddystoneId(Collection<ScannedEddystone> eddystones);
        /**
         * Receives every current navigation reading, and only in the ALL and NAV push modes.
         */
        public void cyPhyNavigationBeacon(Collection<NavBeacon> beacons);
        public void readyToBeaconDrag();
		/**
		 * Called from the cloud pass when a device details request returns a status other than 200
		 * and a default beacon is configured.
		 */
		public void receivedSpecialBeacon(CyPhyDat data);
	}

	/**
	 * Returns the live detector only for the tag "CyPhySDK" and null for any other tag; the tag
	 * must not be null, because equals is called on it.
	 */
	public static CPMultiBeaconDetector getInstance(String tag) {
		// Singleton
		if (tag.equals("CyPhySDK")) {
			return mCurrent;
		}
		return null;

	}

	/**
	 * The context is stored before the permission check because checkBlueToothPermission reads
	 * mContext; without it, the check would see null and pass.
	 */
	public static CPMultiBeaconDetector initWith(Context context, CPMultiBeaconCallback callback, CyPhyConfig config) throws IOException {
		mContext = context;
		if (checkBlueToothPermission()) {
			return new CPMultiBeaconDetector(context, callback, config);
		}
		else {
			throw new IOException("Permission not granted");
		}
	}

	/**
	 * Stops the crash resolver, ignoring any error, and drops the static callback, context and
	 * instance; it does not remove posted loop tasks, which stopScanning or setCyPhyScan(false)
	 * does.
	 */
	public static void release() {
		if (Constants.DEBUG)
			Log.d(Constants.CYPHY_BEACON, "Release Beacon Detector");
		if(resolver != null){
			try{
				resolver.stop();
			}
			catch(Exception ex){
			}
		}
		resolver = null;
		mCallback = null;
		mContext = null;
		mCurrent = null;
	}

	/*
	 * Interface End Here
	 */

    private final Runnable assignJobTask = new Runnable() {
        // Each run starts one assignment pass on a background thread; the pass's onPostExecute
        // re-posts this runnable, which forms the loop.
        public void run() {
			if (checkBlueToothPermission())
				new AssignJobAsyncTask().execute();
        }
    };

	/**
	 * One assignment pass over the shared maps; a new instance is created for each pass, so its
	 * result fields start empty and carry results from doInBackground to onProgressUpdate and
	 * onPostExecute.
	 */
	private class AssignJobAsyncTask extends AsyncTask<String, ScannedBeacon, Boolean> {
    	/**
    	 * Sampled once per pass in doInBackground and then used by onPostExecute to decide on
    	 * foreground-only callbacks.
    	 */
    	private boolean appOnForeground = false;
		/**
		 * Push iBeacons found within range during this pass; being a HashSet, it holds each
		 * reading object once.
		 */
		private Collection<ScannedBeacon> returnPushBeaconList = new HashSet<ScannedBeacon>();
        private Collection<ScannedEddystone> returnPushEddystoneList = new HashSet<ScannedEddystone>();
		/**
		 * Strongest valid drag iBeacon of this pass, or null when none qualified.
		 */
		private ScannedBeacon returnBeacon = null;
		private ScannedEddystone returnEddystone = null;
		/**
		 * Union of push and drag readings for this pass; a drag reading replaces a push reading
		 * with the same id because it is copied second.
		 */
		private Map<String, ScannedBeacon> reportBeaconList = new HashMap<String, ScannedBeacon>();
        private Map<String, ScannedEddystone> reportEddystoneList = new HashMap<String, ScannedEddystone>();

        
        
    	/**
    	 * Runs on the main thread after doInBackground, so callbacks are delivered there.
    	 */
    	@Override
        protected void onPostExecute(Boolean result) {
    		super.onPostExecute(result);

    		// No push or drag callback is made unless a Bluetooth adapter exists and is switched
    		// on.
    		BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

    		if(mCallback != null && mBluetoothAdapter != null && mBluetoothAdapter.isEnabled()){ 	
    			// Push ids are reported only in the ALL and PUSH modes, and then only when
    			// background push is on or foreground push is on with the app in front.
    			if(Constants.PUSHMODE == Constants.PushMode.ALL || Constants.PUSHMODE == Constants.PushMode.PUSH){
    				if(enabledBackgroundPush || (enabledForegroundPush && appOnForeground)){
    					mCallback.readyToPushBeaconId(returnPushBeaconList);
                        mCallback.readyToPushEddystoneId(returnPushEddystoneList);
    				}
    			}
    			// The drag beacon and drag Eddystone are each reported separately, under the same
    			// drag and foreground conditions.
    			if(returnBeacon != null && enabledDrag && appOnForeground){
    				mCallback.readyToDragBeaconId(returnBeacon);
    			}
    			if(returnEddystone != null && enabledDrag && appOnForeground){
    				mCallback.readyToDragEddystoneId(returnEddystone);
    			}
    		}

            // The next assignment pass is posted on every completion while scanning, whatever the
            // callback or Bluetooth state; a stop during a pass ends the loop.
            if (isScanning)
                mHandler.postDelayed(assignJobTask,
                        mConfig.mBeaconScanningConfig.getForegroundScanInterval());
        }

        /**
         * Gets the merged beacon array from publishProgress, while Eddystone readings come from
         * the task field reportEddystoneList filled in the same pass.
         */
        @Override
        protected void onProgressUpdate(ScannedBeacon... values){
            if(mCallback != null && enabledScan) {
				if(values.length > 0){
                	// The varargs array is turned into a set before the callback, so the callback
                	// receives a collection it can keep.
                	mCallback.detectBeacons(new HashSet<ScannedBeacon>(Arrays.asList(values)));
					if(Constants.PUSHMODE == Constants.PushMode.ALL || Constants.PUSHMODE == Constants.PushMode.NAV_4DBM || Constants.PUSHMODE == Constants.PushMode.NAV_N12DBM){
						mCallback.cyPhyNavigationBeacon(navBeaconList.values());
					}
            	}

                // This runs even when the beacon array was empty, so Eddystone-only passes still
                // reach detectEddystone.
                if(reportEddystoneList.size() > 0){
                    mCallback.detectEddystone(new HashSet<ScannedEddystone>(reportEddystoneList.values()));
                }
			}
        }
        
		/**
		 * Clears expired failures, merges and publishes current readings, expires stale ids, then
		 * picks push candidates in range and the strongest drag ids, in that order, so that expiry
		 * happens before selection.
		 */
		@Override
		protected Boolean doInBackground(String... params) {
			boolean flush = true;

			// A negative retry timeout keeps failure counts forever; otherwise, for example, a
			// 60000 ms timeout clears an id that failed at time 1000 once the clock reaches 61000.
			if(mConfig.mNetworkConfig.getFailureRetryTimeout() >= 0L){
				for(String bid: failureBeaconTimeList.keySet()){
					if(failureBeaconTimeList.get(bid) + mConfig.mNetworkConfig.getFailureRetryTimeout() <= System.currentTimeMillis()){
						failureBeaconTimeList.remove(bid);
						failureBeaconList.remove(bid);
					}
				}
			}

			// Read before the merge so that onPostExecute judges foreground state as of this pass.
			appOnForeground = isAppOnForeground(mContext);

			// Push entries are copied first, so drag entries copied below win on a shared id.
			for(String bid: pushBeaconList.keySet()){
				reportBeaconList.put(bid, pushBeaconList.get(bid));
			}

            for(String es: pushEddystoneList.keySet()){
                reportEddystoneList.put(es, pushEddystoneList.get(es));
            }

			for(String bid: dragBeaconList.keySet()){
				reportBeaconList.put(bid, dragBeaconList.get(bid));
			}

            for(String es: dragEddystoneList.keySet()){
                reportEddystoneList.put(es, dragEddystoneList.get(es));
            }

			// Progress is published when either kind has readings; if only Eddystones exist, an
			// empty beacon array is passed.
			if(reportBeaconList != null && reportBeaconList.size() > 0|| reportEddystoneList != null && reportEddystoneList.size() > 0){
				publishProgress(reportBeaconList == null ? new ScannedBeacon[0] : (ScannedBeacon[])reportBeaconList.values().toArray(new ScannedBeacon[reportBeaconList.size()]));
            }

			// An id expires when its last-seen time plus the beacon timeout is not after now; for
			// example, with a 10000 ms timeout, an id last seen at 5000 is dropped once the clock
			// reaches 15000, and its push Eddystone entry goes with it.
			if(pushBeaconTimeList != null && pushBeaconTimeList.entrySet() != null && pushBeaconTimeList.entrySet().size() > 0){
				for(String bid: pushBeaconTimeList.keySet()){
					if(pushBeaconTimeList.get(bid) + mConfig.mBeaconScanningConfig.getBeaconTimeoutInterval() <= System.currentTimeMillis()){
                        pushBeaconTimeList.remove(bid);
                        pushEddystoneList.remove(bid);
						pushBeaconList.remove(bid);
					}
				}
			}

			if(dragBeaconTimeList != null && dragBeaconTimeList.entrySet() != null && dragBeaconTimeList.entrySet().size() > 0){
				for(String bid: dragBeaconTimeList.keySet()){
					if(dragBeaconTimeList.get(bid) + mConfig.mBeaconScanningConfig.getBeaconTimeoutInterval() <= System.currentTimeMillis()){
                        dragBeaconTimeList.remove(bid);
                        dragEddystoneList.remove(bid);
						dragBeaconList.remove(bid);
					}
				}
			}

			// Navigation readings exist only in these modes, so they are expired only in these
			// modes.
			if(Constants.PUSHMODE == Constants.PushMode.ALL || Constants.PUSHMODE == Constants.PushMode.NAV_4DBM || Constants.PUSHMODE == Constants.PushMode.NAV_N12DBM) {
				if (navBeaconTimeList != null && navBeaconTimeList.entrySet() != null && navBeaconTimeList.entrySet().size() > 0) {
					for (String bid : navBeaconTimeList.keySet()) {
						if (navBeaconTimeList.get(bid) + mConfig.mBeaconScanningConfig.getBeaconTimeoutInterval() <= System.currentTimeMillis()) {
							navBeaconTimeList.remove(bid);
							navBeaconList.remove(bid);
						}
					}
				}
			}


			// Copies taken so that receivers can keep updating the live maps while this pass makes
			// slow database calls.
			HashMap<String, ScannedBeacon> tmpPushList = new HashMap<String, ScannedBeacon>(pushBeaconList);
            HashMap<String, ScannedEddystone> tmpPushEsList = new HashMap<String, ScannedEddystone>(pushEddystoneList);

			if(tmpPushList != null && tmpPushList.size() > 0 && tmpPushList.keySet() != null && tmpPushList.keySet().size() > 0){
				flush &= false;
				for(String bid: tmpPushList.keySet()){
					Long listId = -1L;
					try{
						// A result of -1, or any exception, means no stored list exists for the
						// lowercase id, and the beacon is not a push candidate.
						listId = CyPhyDatabaseHandler.getInstance().isCPListExist("a@12345678", mContext,bid.toLowerCase(Locale.US));
					}
					catch(Exception ex){
						listId = -1L;
					}
	
					if(listId >= 0){
						ScannedBeacon sb = tmpPushList.get(bid);
						NewBeaconData data;
						String playlist = "";
						try{
							// If the stored record cannot be read, the id is skipped for this
							// pass.
							playlist = CyPhyDatabaseHandler.getInstance().getSpecificCPListRecord("a@12345678", mContext, sb.bid.toLowerCase(Locale.US)).getData();
							}catch(Exception ex){
								continue;
							}
						// The stored playlist JSON supplies ibRange, against which the scanned
						// distance is compared.
						data = mGson.fromJson(playlist, NewBeaconData.class);
				         
						if(data != null){
							// A push candidate needs a stored list and a scanned distance within
							// that list's ibRange. For example, distance "2.5" against range "3"
							// qualifies, while "4.0" does not. An id whose record or range cannot
							// be read is skipped.
							try{
								if (Double.parseDouble(sb.distance) <= Double.parseDouble(data.ibRange)) {
									returnPushBeaconList.add(tmpPushList.get(bid));
								}
							}catch(Exception ex){
							}
						}
					}
				}
			}

            // Eddystone push candidates follow the same rule as iBeacons: a stored list plus a
            // distance within its ibRange.
            if(tmpPushEsList != null && tmpPushEsList.size() > 0 && tmpPushEsList.keySet() != null && tmpPushEsList.keySet().size() > 0){
                flush &= false;
                for(String es: tmpPushEsList.keySet()){
                    Long listId = -1L;
                    try{
                        listId = CyPhyDatabaseHandler.getInstance().isCPListExist("a@12345678", mContext,es.toLowerCase(Locale.US));
                    }
                    catch(Exception ex){
                        listId = -1L;
                    }

                    if(listId >= 0){
                        ScannedEddystone sb = tmpPushEsList.get(es);
                        NewBeaconData data;
                        String playlist = "";
                        try{
                            playlist = CyPhyDatabaseHandler.getInstance().getSpecificCPListRecord("a@12345678", mContext, sb.id.toLowerCase(Locale.US)).getData();
                        }catch(Exception ex){
                            continue;
                        }
                        data = mGson.fromJson(playlist, NewBeaconData.class);

                        if(data != null){
                            try{
                                // A distance or range that is not numeric throws, and that
                                // Eddystone is then left out.
                                if (Double.parseDouble(sb.distance) <= Double.parseDouble(data.ibRange)) {
                                    returnPushEddystoneList.add(tmpPushEsList.get(es));
                                }
                            }catch(Exception ex){
                            }
                        }
                    }
                }
            }

			// A drag id that expired also loses any push entry and push timestamp under the same
			// id.
			if(dragBeaconTimeList != null && dragBeaconTimeList.entrySet() != null && dragBeaconTimeList.entrySet().size() > 0){
				for(String bid: dragBeaconTimeList.keySet()){
					if(dragBeaconTimeList.get(bid) + mConfig.mBeaconScanningConfig.getBeaconTimeoutInterval() <= System.currentTimeMillis()){
						pushBeaconTimeList.remove(bid);
						pushBeaconList.remove(bid);
                        dragBeaconTimeList.remove(bid);
                        dragBeaconList.remove(bid);
					}
				}
			}

			// The drag copies are taken after expiry, so ids removed above are not candidates.
			HashMap<String, ScannedBeacon> tmpDragList = new HashMap<String, ScannedBeacon>(dragBeaconList);
            HashMap<String, ScannedEddystone> tmpDragEsList = new HashMap<String, ScannedEddystone>(dragEddystoneList);

			if(tmpDragList != null && tmpDragList.size() > 0 && tmpDragList.keySet() != null && tmpDragList.keySet().size() > 0){
				flush &= false;
				
				// Starts below any real RSSI, so the first valid drag id always becomes the
				// choice.
				Double maxRssi = -200d;
				for(String bid: tmpDragList.keySet()){
					Long listId = -1L;
					try{
						listId = CyPhyDatabaseHandler.getInstance().isCPListExist("a@12345678", mContext, bid.toLowerCase(Locale.US));
					}
					catch(Exception ex){
						listId = -1L;
					}
					
					if(listId >= 0){
						boolean valid = false;
						try{
							// An id needs both a stored list and a list that isCPListValid
							// accepts; a lookup that throws counts as invalid.
							valid = CyPhyDatabaseHandler.getInstance().isCPListValid("a@12345678", mContext, listId);
						}
						catch(Exception ex){
							valid = false;
						}
						
						if(valid){
							ScannedBeacon sb = tmpDragList.get(bid);
							// The strictly greater test picks the strongest signal, for example
							// -55 over -70, and on a tie keeps whichever id the map yielded first.
							if(Double.valueOf(sb.rssi) > maxRssi){
								maxRssi = Double.valueOf(sb.rssi);
								returnBeacon = sb;
							}
						}
					}
				}
			}

            if(tmpDragEsList != null && tmpDragEsList.size() > 0 && tmpDragEsList.keySet() != null && tmpDragEsList.keySet().size() > 0){
                flush &= false;

                Double maxRssi = -200d;
                for(String es: tmpDragEsList.keySet()){
                    Long listId = -1L;
                    try{
                        listId = CyPhyDatabaseHandler.getInstance().isCPListExist("a@12345678", mContext, es.toLowerCase(Locale.US));
                    }
                    catch(Exception ex){
                        listId = -1L;
                    }

                    if(listId >= 0){
                        boolean valid = false;
                        try{
                            valid = CyPhyDatabaseHandler.getInstance().isCPListValid("a@12345678", mContext, listId);
                        }
                        catch(Exception ex){
                            valid = false;
                        }

                        if(valid){
                            ScannedEddystone sb = tmpDragEsList.get(es);
                            if(Double.valueOf(sb.rssi) > maxRssi){
                                maxRssi = Double.valueOf(sb.rssi);
                                returnEddystone = sb;
                            }
                        }
                    }
                }

                return null;
            }

			return null;
		}

		
		
		/**
		 * True only when a running process has exactly the package's name and foreground
		 * importance; a null process list counts as background.
		 */
		private boolean isAppOnForeground(Context context) {
			ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
			List<ActivityManager.RunningAppProcessInfo> appProcesses = activityManager.getRunningAppProcesses();

			if( appProcesses == null ) return false;

			final String packageName = context.getPackageName( );

			for( ActivityManager.RunningAppProcessInfo appProcess : appProcesses ) {
				if( appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND && appProcess.processName.equals( packageName ) ) return true;
			}
			return false;
		}



    }

    // Cloud query task
    private final Runnable divisionTask = new Runnable() {
        // Each run starts one cloud pass if the INTERNET permission is granted; otherwise nothing
        // is scheduled, and the loop stops until it is posted again.
        public void run() {
        	if (checkNetworkPermission())
        		new DivisionAsyncTask().execute();
        }
    };

	/**
	 * One cloud pass: sorts current ids into request groups, asks the cloud for content, stores
	 * what comes back and counts failures for ids that got none.
	 */
	private class DivisionAsyncTask extends AsyncTask<Void, Void, Void> {
    	/**
    	 * Removes any pending copy of the runnable, so that only the post made in onPostExecute
    	 * keeps the loop going.
    	 */
    	public void onPreExecute(){
    		mHandler.removeCallbacks(divisionTask);
    	}
    	
    	@Override
		public void onPostExecute(Void result){
            // The next cloud query runs after the configured network cycle, while scanning.
            if (isScanning)
                mHandler.postDelayed(divisionTask, mConfig.mNetworkConfig.getNetworkCycle());
    	}

		/**
		 * Builds three groups: cppList for push ids with a stored list, deviceList for push ids
		 * without one, and ncdeviceList for drag ids. Ids at or over the failure limit, or already
		 * in records, are skipped.
		 */
		public Void doInBackground(Void... params) {
			// Snapshots of the live maps, so that the grouping and the battery lookup see one
			// consistent view.
			HashMap<String, ScannedBeacon> tmpDragBeaconList = new HashMap<String, ScannedBeacon>(dragBeaconList);
			HashMap<String, ScannedBeacon> tmpPushBeaconList = new HashMap<String, ScannedBeacon>(pushBeaconList);
            HashMap<String, ScannedEddystone> tmpDragESList = new HashMap<String, ScannedEddystone>(dragEddystoneList);
            HashMap<String, ScannedEddystone> tmpPushESList = new HashMap<String, ScannedEddystone>(pushEddystoneList);

			Set<String> cppList = new HashSet<String>();
			Set<String> deviceList = new HashSet<String>();
			Set<String> ncdeviceList = new HashSet<String>();

			if(tmpDragBeaconList != null && tmpDragBeaconList.size() > 0 && tmpDragBeaconList.keySet() != null){
				for(String bid: tmpDragBeaconList.keySet()){
					// The if has an empty body, so only the else does work; a drag id is queued
					// unless its failure count has reached a non-negative limit or its uppercase
					// form is already in records.
					if((mConfig.mNetworkConfig.getFailureLimit() >= 0 && failureBeaconList != null && failureBeaconList.size() > 0 && failureBeaconList.keySet().contains(bid) && failureBeaconList.get(bid) >= mConfig.mNetworkConfig.getFailureLimit()) || (records != null && records.size() > 0 && records.contains(bid.toUpperCase(Locale.US))));
					else
						ncdeviceList.add(bid);
				}
			}

            if(tmpDragESList != null && tmpDragESList.size() > 0 && tmpDragESList.keySet() != null){
                for(String es: tmpDragESList.keySet()){
                    if((mConfig.mNetworkConfig.getFailureLimit() >= 0 && failureBeaconList != null && failureBeaconList.size() > 0 && failureBeaconList.keySet().contains(es) && failureBeaconList.get(es) >= mConfig.mNetworkConfig.getFailureLimit()) || (records != null && records.size() > 0 && records.contains(es.toUpperCase(Locale.US))));
                    else
						ncdeviceList.add(es);
                }
            }

			if(tmpPushBeaconList != null && tmpPushBeaconList.size() > 0 && tmpPushBeaconList.keySet() != null){
				for(String bid: tmpPushBeaconList.keySet()){
					if((mConfig.mNetworkConfig.getFailureLimit() >= 0 && failureBeaconList != null && failureBeaconList.size() > 0 && failureBeaconList.keySet().contains(bid) && failureBeaconList.get(bid) >= mConfig.mNetworkConfig.getFailureLimit()) || (records != null && records.size() > 0 && records.contains(bid.toUpperCase(Locale.US))));
					else{
						Long listId = -1L;
						try{
							listId = CyPhyDatabaseHandler.getInstance().isCPListExist("a@12345678", mContext,bid.toLowerCase(Locale.US));
						}
						catch(Exception ex){
							listId = -1L;
						}
						
						// A stored list means the cloud only needs to confirm that it is current
						// through the cpp endpoint; otherwise the id needs a full device details
						// fetch.
						if(listId != -1)
							cppList.add(bid);
						else
							deviceList.add(bid);
					}
				}
			}

            if(tmpPushESList != null && tmpPushESList.size() > 0 && tmpPushESList.keySet() != null){
                for(String es: tmpPushESList.keySet()){
                    if((mConfig.mNetworkConfig.getFailureLimit() >= 0 && failureBeaconList != null && failureBeaconList.size() > 0 && failureBeaconList.keySet().contains(es) && failureBeaconList.get(es) >= mConfig.mNetworkConfig.getFailureLimit()) || (records != null && records.size() > 0 && records.contains(es.toUpperCase(Locale.US))));
                    else{
                        Long listId = -1L;
                        try{
                            listId = CyPhyDatabaseHandler.getInstance().isCPListExist("a@12345678", mContext,es.toLowerCase(Locale.US));
                        }
                        catch(Exception ex){
                            listId = -1L;
                        }

                        if(listId != -1)
                            cppList.add(es);
                        else
							deviceList.add(es);
                    }
                }
            }
			
			// Asks the cpp endpoint about push ids that already have stored lists; ids found stale
			// move to deviceList, and ids found current go into records.
			if(cppList != null && cppList.size() > 0){
				CustomHttpURLConnection conn = null;
				String url = cloudName[CyPhy.getCurrentDomain()] + "cms/api/cpp2.php";
				String beaconIds = "";
				String beaconBattery = "";
				int count = 0;
				
				// Ids are joined by commas, and each battery is followed by a comma; for ids A and
				// B, with A at 90 and B in neither map, this gives "A,B" and "90,,".
				for (String bid : cppList) {
					beaconIds += (count == 0 ? "" : ",") + bid;
					
					if(tmpDragBeaconList != null && tmpDragBeaconList.containsKey(bid)){
						beaconBattery += tmpDragBeaconList.get(bid).battery + ",";
					}
					else if(tmpPushBeaconList != null && tmpPushBeaconList.containsKey(bid)){
						beaconBattery += tmpPushBeaconList.get(bid).battery + ",";
					}
					else{
						beaconBattery += ",";
					}
					count++;
				}
				String action = "get";
				
				try {

					HashMap<String, String> urlParams = new HashMap<String, String>();
					urlParams.put("ibeaconId", beaconIds);
					urlParams.put("action", action);
					urlParams.put("type", "android");
					urlParams.put("user_mac", Tools.getMacAddress(mContext));
					urlParams.put("battery", beaconBattery);
					urlParams.put("mode", "0");
					urlParams.put("sdk_version", "android_" + CyPhy.getVersion());
					try{
						// The project id comes from the first stored user record; if none exists
						// or the read throws, the parameter is simply left out.
						UserRecord user = CyPhyDatabaseHandler.getInstance().getAllUserRecord("a@12345678", mContext).get(0);
						urlParams.put("projectId", user.getProjectId());
					}
					catch(Exception ex){
						//ignore
					}
					
					conn = new CustomHttpURLConnection(url, "GET", urlParams);
					
					conn.establish();
					
					int code = conn.getResponseCode();

					// Only a 200 response is parsed; other codes, and any exception, end this step
					// and leave cppList ids unresolved for this pass.
					if (code == 200) {
						String urlResponse = conn.getResponse();

						// A body reporting code 404 is treated as having no content.
						if (urlResponse != null
								&& urlResponse.length() > 0
								&& !urlResponse.equals("")
								&& !urlResponse.contains("\"code\":\"404\""))
							if (urlResponse.trim().length() > 0) {
								try {
									// Empty url fields are removed and an empty area1 array
									// becomes an object before parsing, for example "area1":[]
									// turns into "area1":{}, so that Gson can bind area1 to its
									// object type.
									DeviceDetailsObject responseObj = mGson
											.fromJson(
													urlResponse.replaceAll(
															",\"url\":\"\"", "")
															.replaceAll(
																	"\"area1\":\\[\\]",
																	"\"area1\":\\{\\}"),
													DeviceDetailsObject.class);

									if (responseObj != null
											&& responseObj.devices != null
											&& responseObj.devices.size() > 0) {
										for (DeviceDetailsObject.Device device : responseObj.devices) {
											if (device != null
													&& device.area1 != null
													&& device.area1.slideshow != null
													&& device.area1.slideshow.size() > 0) {
												String cppBid = device.ibeaconId;
												
												if(cppBid != null && cppBid.length() > 0){
													//update info
													String cppPlaylist = device.area1.slideshow.get(0).playlistId;
													String cppUpdateTime = device.area1.slideshow.get(0).playlistUpdatedTime;
													String cppBreakTime = device.area1.slideshow.get(0).breakTime;
													String cppRepushTime = device.repushMins;
													String cppRepushCount = device.rePushTimes;
													String cppDeviceUpdateTime = device.lastUpdate;
													String cppRange = device.ibRange;
													String mode = device.pushStatus;
													
													String[] cppBids = null;
													
													// A device entry may list several ids separated by
													// commas; each id is handled on its own.
													if (cppBid.contains(","))
														cppBids = cppBid.split(",");
													else
														cppBids = new String[] { cppBid };

													if(cppBids != null && cppBids.length > 0){
														// pushStatus "0" moves an id from the push maps to
														// the drag maps and "1" moves it back; iBeacon maps
														// are checked first, so each id moves in at most one
														// pair.
														for(String s: cppBids){
															// Mode Switching
															if (mode.equals("0") && pushBeaconList.containsKey(s)) {
																ScannedBeacon sb = pushBeaconList.get(s);
																pushBeaconList.remove(s);
																dragBeaconList.put(s, sb);
															} else if (mode.equals("1") && dragBeaconList.containsKey(s)) {
																ScannedBeacon sb = dragBeaconList.get(s);
																dragBeaconList.remove(s);
																pushBeaconList.put(s, sb);
															}
															else if (mode.equals("0") && pushEddystoneList.containsKey(s)) {
                                                                ScannedEddystone sb = pushEddystoneList.get(s);
                                                                pushEddystoneList.remove(s);
                                                                dragEddystoneList.put(s, sb);
                                                            } else if (mode.equals("1") && dragEddystoneList.containsKey(s)) {
                                                                ScannedEddystone sb = dragEddystoneList.get(s);
                                                                dragEddystoneList.remove(s);
                                                                pushEddystoneList.put(s, sb);
                                                            }
														}

														// needUpdate starts true; it ends false only when a
														// stored copy exists and every compared field
														// matches.
														for(String s: cppBids){
															boolean needUpdate = true;
															Long listId = -1L;
															
															try{
																listId = CyPhyDatabaseHandler.getInstance().isCPListExist("a@12345678", mContext,s.toLowerCase(Locale.US));
															}
															catch(Exception ex){
																listId = -1L;
															}
																
															if(listId < 0){
																needUpdate = true;
															}
															else{
																String playlist = CyPhyDatabaseHandler.getInstance().getSpecificCPListRecord("a@12345678", mContext,s.toLowerCase(Locale.US)).getData();
																
																// An empty or blank stored playlist, or one with an
																// empty area1 array, always forces a refresh.
																if(playlist != null && playlist.trim().length() > 0 && !playlist.contains("\"area1\":[]")){
																	// Check Update time
																	try{
																		NewBeaconData data = mGson.fromJson(playlist, NewBeaconData.class);

																		if(data != null && data.area1 != null && data.area1.slideshow != null && data.area1.slideshow.size() > 0){
																			String currentDomain = data.domain;
																			String currentPlaylistId = "",currentPlaylistUpdateTime = "",currentBreakTime="";
																			String currentRepushTime=data.pushPeriod,currentRepushCount=data.counter,currentRange=data.ibRange;
																			String currentPushStatus=data.mode,currentDeviceUpdateTime=data.lastUpdate;

																			currentPlaylistUpdateTime = data.area1.slideshow.get(0).playlistUpdatedTime;
																			currentPlaylistId = data.area1.slideshow.get(0).playlistId;
																			currentBreakTime = data.area1.slideshow.get(0).breakTime;
																			
																			// A stored domain other than "1" always forces a
																			// refresh. Otherwise fields are compared in order,
																			// and the first difference decides; for the later
																			// fields a null on either side counts as a match.
																			if(!currentDomain.equals("1"))
																				needUpdate = true;
																			else{
																				if(!cppDeviceUpdateTime.equals(currentDeviceUpdateTime)){
																					needUpdate = true;
																				}
																				else if(!currentPlaylistUpdateTime.equals(cppUpdateTime)){
																					needUpdate = true;
																				}
																				else if(!currentPlaylistId.equals(cppPlaylist)){
																					needUpdate = true;
																				}
																				else if(currentBreakTime != null && cppBreakTime!= null && !currentBreakTime.equals(cppBreakTime)){
																					needUpdate = true;
																				}
																				else if(currentRepushTime != null && cppRepushTime!= null && !currentRepushTime.equals(cppRepushTime)){
																					needUpdate = true;
																				}
																				else if(currentRepushCount != null && cppRepushCount!= null && !currentRepushCount.equals(cppRepushCount)){
																					needUpdate = true;
																				}
																				else if(currentRange != null && cppRange!= null && !currentRange.equals(cppRange)){
																					needUpdate = true;
																				}
																				else if(currentPushStatus != null && mode!= null && !currentPushStatus.equals(mode)){
																					needUpdate = true;
																				}
																				else {
																					needUpdate = false;
																				}
																			}
						
																		}
																		else
																			needUpdate = true;
																	}
																	catch(Exception ex){
																		needUpdate = true;
																	}
																}
																else
																	needUpdate = true;
															}
															
															// Stale ids are queued in uppercase for the full
															// fetch below, and current ones are marked as
															// synced.
															if(needUpdate){
																deviceList.add(s.toUpperCase(Locale.US));
															}
															else{
																records.add(s.toUpperCase(Locale.US));
															}
														}
													}
												}
											}
											else{
												// A device with no slideshow has every listed id
												// queued for a full device details fetch.
												String cppBid = device.ibeaconId;
												
												if(cppBid != null && cppBid.length() > 0){
													String[] cppBids = null;
													
													if (cppBid.contains(","))
														cppBids = cppBid.split(",");
													else
														cppBids = new String[] { cppBid };

													if(cppBids != null && cppBids.length > 0){
														for(String s: cppBids){
															deviceList.add(s.toUpperCase(Locale.US));
														}
													}
												}
											}
												
										}
									}

								} catch (Exception ex) {
								}
							}
						}
					
				} catch (Exception ex) {
				}finally {
					// The connection is released whether the request succeeded, failed or threw.
					if (conn != null)
						conn.release();
					conn = null;
				}
			}

			// Full fetch for ids with no stored list or a stale one; ids the response fills are
			// taken out of deviceList, and those left over are counted as failures.
			if(deviceList != null && deviceList.size() > 0){
				CustomHttpURLConnection conn = null;
				DeviceDetailsObject responseObj = null;
				String param = "";
				try {
					HashMap<String, String> urlParam = new HashMap<String, String>();
					int i = 0;
					// Ids are joined by commas, for example A and B become "A,B".
					for(String s: deviceList){
						param += (i == 0 ? "" : ",") + s;
						i++;
					}
					urlParam.put("ibeaconId", param);
					urlParam.put("sdk_version", "android_" + CyPhy.getVersion());
					urlParam.put("action", "get");
					try{
						UserRecord user = CyPhyDatabaseHandler.getInstance().getAllUserRecord("a@12345678", mContext).get(0);
						urlParam.put("projectId", user.getProjectId());
					}
					catch(Exception ex){
						//ignore
					}
					
					conn = new CustomHttpURLConnection(cloudName[CyPhy.getCurrentDomain()] + "cms/api/deviceDetailsApi2.php", "GET", urlParam);

					conn.establish();
					
					int code = conn.getResponseCode();

					if (code == 200) {
						String response = conn.getResponse();
						
						// The same clean-up as the cpp response is applied before parsing.
						responseObj = mGson.fromJson(response.replaceAll(",\"url\":\"\"", "").replaceAll("\"area1\":\\[\\]","\"area1\":\\{\\}"),DeviceDetailsObject.class);
					}
					else{
						// On any status other than 200, a configured default beacon is turned into
						// a media record and sent through receivedSpecialBeacon instead of stored
						// content.
						responseObj = null;
						if(CyPhy.getInstance() != null && CyPhy.getInstance().getDefaultBeacon() != null){
							DeviceDetailsObject.Device defaultBeacon = CyPhy.getInstance().getDefaultBeacon();
							// The default beacon is reported with fixed reading values rather than
							// a scan.
							ScannedBeacon sb = new ScannedBeacon(defaultBeacon.ibeaconId, "-60", "100", "1");
							CyPhyDat cd = new CyPhyDat();
							cd.physicalContent = sb;
							CyPhyDat dat = new CyPhyDat();
							dat.physicalContent = sb;
							dat.range = defaultBeacon.ibRange;
							// Missing repush values fall back to 99999 repeats per day and two
							// minutes; for example, repushMins "5" gives 5 × 60 × 1000 = 300000
							// ms.
							dat.repushLimitPerDay = String.valueOf(defaultBeacon.rePushTimes != null && defaultBeacon.rePushTimes.length() > 0 ? Integer.parseInt(defaultBeacon.rePushTimes) : 99999);
							dat.repushTimeInMs = String.valueOf(defaultBeacon.repushMins != null && defaultBeacon.repushMins.length() > 0 ? Long.parseLong(defaultBeacon.repushMins) * 60L * 1000L : 2 * 60L * 1000L);

							DraggedMedia media = new DraggedMedia();
							// The playlist path is built from the drag folder and the uppercase id
							// with a ".playlist" suffix.
							media.setFilePath(Constants.PATH_DRAG + sb.bid.toUpperCase(Locale.US)+ ".playlist");
							media.mediaType = "Beacon";
							media.mediaDel = defaultBeacon.area1.slideshow.get(0).steps.get(0).del;
							media.mediaDesc = defaultBeacon.area1.slideshow.get(0).steps.get(0).desc;
							media.mediaEvent = defaultBeacon.area1.slideshow.get(0).event;
							media.mediaEventId = defaultBeacon.area1.slideshow.get(0).eventId;
							media.mediaEventType = defaultBeacon.area1.slideshow.get(0).eventType;
							media.mediaEventGps = defaultBeacon.area1.slideshow.get(0).eventGps;
							media.mediaDeviceGps = defaultBeacon.area1.slideshow.get(0).deviceGps;

							{
								String mediaGps = defaultBeacon.area1.slideshow.get(0).steps.get(0).gps;
								// A GPS string splits at ":" into latitude and longitude, for
								// example "22.3:114.1" gives "22.3" and "114.1"; without a colon
								// both stay null.
								if(mediaGps != null && mediaGps.contains(":")){
									media.mediaGPSLat = mediaGps.split(":")[0];
									media.mediaGPSLong = mediaGps.split(":")[1];
								}
								else{
									media.mediaGPSLat = null;
									media.mediaGPSLong = null;
								}
							}

							media.setHash(defaultBeacon.area1.slideshow.get(0).steps.get(0).hash);

							{
								String mediaInfo = defaultBeacon.area1.slideshow.get(0).steps.get(0).info;
								// Info starting with "mailto::" becomes the email with the prefix
								// removed, "sms::" becomes the SMS number, and any other value is
								// kept as the link.
								media.mediaInfoEmail = (mediaInfo != null && mediaInfo.contains("mailto::") ? mediaInfo.replace("mailto::", "") : null);
								media.mediaInfoLink = (mediaInfo != null && !mediaInfo.contains("mailto::") && !mediaInfo.contains("sms::") ? mediaInfo.replace("mailto::", "") : null);
								media.mediaInfoSMS = (mediaInfo != null && mediaInfo.contains("sms::") ? mediaInfo.replace("sms::", "") : null);
							}

							media.mediaLoc = defaultBeacon.area1.slideshow.get(0).steps.get(0).loc;
							media.mediaPreviewImagePath = defaultBeacon.area1.slideshow.get(0).steps.get(0).prefix + defaultBeacon.area1.slideshow.get(0).steps.get(0).img;
							media.mediaPreviewLargeImagePath = defaultBeacon.area1.slideshow.get(0).steps.get(0).prefix + defaultBeacon.area1.slideshow.get(0).steps.get(0).img;
							media.mediaShMode = defaultBeacon.area1.slideshow.get(0).steps.get(0).sh;
							media.mediaTag = defaultBeacon.area1.slideshow.get(0).steps.get(0).tag;
							media.mediaTelNo = defaultBeacon.area1.slideshow.get(0).steps.get(0).tel;

							{
								// The url._1 value is preferred when present, otherwise url._0 is
								// used, and the result then goes through Tools.parseUrl.
								String url = (defaultBeacon.area1.slideshow.get(0).steps.get(0).url._1 != null ? defaultBeacon.area1.slideshow.get(0).steps.get(0).url._1 : defaultBeacon.area1.slideshow.get(0).steps.get(0).url._0);
								url = Tools.parseUrl(mContext, url);
								media.mediaURL = url;
							}

							media.mMediaId = defaultBeacon.area1.slideshow.get(0).steps.get(0).mediaId;
							media.mDevice = defaultBeacon.device;
							media.mDatPath = defaultBeacon.area1.slideshow.get(0).steps.get(0).imgId;
							media.mDestination = defaultBeacon.area1.slideshow.get(0).steps.get(0).destination;
							media.mShareId = defaultBeacon.area1.slideshow.get(0).steps.get(0).shareid;
							media.mImageId = defaultBeacon.area1.slideshow.get(0).steps.get(0).imageid;
							media.mediaEventBreakTime = defaultBeacon.area1.slideshow.get(0).breakTime;
							media.mediaPopupArray = new ArrayList<DraggedMedia.Popup>();
							// Each server message becomes a popup with its period, type and url;
							// with no messages, the list stays empty rather than null.
							if(defaultBeacon.message != null && defaultBeacon.message.size() > 0){
								for(DeviceDetailsObject.Message ms: defaultBeacon.message){
									DraggedMedia.Popup item = media.new Popup();
									item.period = ms.period;
									item.type = ms.type;
									item.url = ms.url;

									media.mediaPopupArray.add(item);
								}
							}

							media.action = defaultBeacon.area1.slideshow.get(0).steps.get(0).dragAction;
							media.actionTime = defaultBeacon.area1.slideshow.get(0).steps.get(0).dragActionAfterSec;

							cd.mediaContent = media;
							mCallback.receivedSpecialBeacon(cd);
						}
					}
						

				} catch (Exception ex) {
					responseObj = null;
				}finally {
					if (conn != null)
						conn.release();
				}

				
				// Each device with area1 covers one or more comma-separated ids, and every id is
				// handled on its own inside its own try, so one bad id does not stop the rest.
				if (responseObj != null && responseObj.devices != null
						&& responseObj.devices.size() > 0) {
					for(DeviceDetailsObject.Device device: responseObj.devices){ 
						if(device.area1 != null) {
							String beaconIds = device.ibeaconId;

							String deviceJson = mGson.toJson(device).replaceAll(
									",\"url\":\"\"", "");
							if (beaconIds != null && beaconIds.length() > 0) {
								// The device JSON is serialised once and stored under every id the
								// device lists.
								String[] beaconIdArray = beaconIds.split(",");
								if (beaconIdArray != null
										&& beaconIdArray.length > 0) {
									List<String> removeList = new ArrayList<String>();

									for (String bid : beaconIdArray) {
										try {
											if (device.area1 != null
													&& device.area1.slideshow != null
													&& device.area1.slideshow
															.size() > 0) {
												// Store mediaData
												// into database first

												if(deviceList.contains(bid))
													deviceList.remove(bid);

												// The device JSON is stored under the lowercase id,
												// which is the form the isCPListExist lookups in
												// both passes use.
												Tools.insertCPList(mContext,
														deviceJson, bid.toLowerCase(Locale.US));
												// Parse Dat file
												Tools.parseDat(
														mContext,
														device.area1.slideshow
																.get(0).steps,
														device.dragX,
														device.cpp != null,
														device.device,
														device.area1.slideshow
																.get(0).eventId,
														device.area1.slideshow
																.get(0).event,
														device.area1.slideshow
																.get(0).eventTime,
														device.area1.slideshow
																.get(0).eventType,
														device.area1.slideshow
																.get(0).eventGps,
														device.domain, device.area1.slideshow.get(0).deviceGps, device.area1.slideshow.get(0).breakTime);

												// Add to successful list
												records.add(bid.toUpperCase(Locale.US));
											} else {
												// No slideshow on cloud:
												// delete the stored record

												removeList.add(bid);

												try{
													CyPhyDatabaseHandler.getInstance().deleteCPListRecord("a@12345678", mContext, bid);
												}
												catch(Exception ex){}
											}
										} catch (Exception ex) {
										}
									}
								}
							}
						}
					}
				}

				// Each id still queued gets its count raised by one, starting from 0, and a fresh
				// failure time; with a limit of 3, the third miss makes the grouping step skip the
				// id until the retry timeout passes.
				for(String bid : deviceList){
					failureBeaconList.put(bid, ((failureBeaconList != null && failureBeaconList.size() > 0 && failureBeaconList.keySet().contains(bid)) ? failureBeaconList.get(bid) : 0) + 1);
					failureBeaconTimeList.put(bid, System.currentTimeMillis());
				}
			}

			// Drag ids get the same full fetch, storage and failure counting as deviceList, with
			// ncdeviceList as the leftover list.
			if(ncdeviceList != null && ncdeviceList.size() > 0){
				CustomHttpURLConnection conn = null;
				DeviceDetailsObject responseObj = null;
				String param = "";
				try {
					HashMap<String, String> urlParam = new HashMap<String, String>();
					int i = 0;
					for(String s: ncdeviceList){
						param += (i == 0 ? "" : ",") + s;
						i++;
					}
					urlParam.put("ibeaconId", param);
					urlParam.put("sdk_version", "android_" + CyPhy.getVersion());
					urlParam.put("action", "get");
					try{
						UserRecord user = CyPhyDatabaseHandler.getInstance().getAllUserRecord("a@12345678", mContext).get(0);
						urlParam.put("projectId", user.getProjectId());
					}
					catch(Exception ex){
					}

					conn = new CustomHttpURLConnection(cloudName[CyPhy.getCurrentDomain()] + "cms/api/deviceDetailsApi2.php", "GET", urlParam);
					conn.establish();

					int code = conn.getResponseCode();

					if (code == 200) {
						String response = conn.getResponse();

						responseObj = mGson.fromJson(response.replaceAll(",\"url\":\"\"", "").replaceAll("\"area1\":\\[\\]","\"area1\":\\{\\}"),DeviceDetailsObject.class);
					}
					else{
						responseObj = null;
						if(CyPhy.getInstance() != null && CyPhy.getInstance().getDefaultBeacon() != null){
							DeviceDetailsObject.Device defaultBeacon = CyPhy.getInstance().getDefaultBeacon();
							ScannedBeacon sb = new ScannedBeacon(defaultBeacon.ibeaconId, "-60", "100", "1");
							CyPhyDat cd = new CyPhyDat();
							cd.physicalContent = sb;
							CyPhyDat dat = new CyPhyDat();
							dat.physicalContent = sb;
							dat.range = defaultBeacon.ibRange;
							dat.repushLimitPerDay = String.valueOf(defaultBeacon.rePushTimes != null && defaultBeacon.rePushTimes.length() > 0 ? Integer.parseInt(defaultBeacon.rePushTimes) : 99999);
							dat.repushTimeInMs = String.valueOf(defaultBeacon.repushMins != null && defaultBeacon.repushMins.length() > 0 ? Long.parseLong(defaultBeacon.repushMins) * 60L * 1000L : 2 * 60L * 1000L);

							DraggedMedia media = new DraggedMedia();
							media.setFilePath(Constants.PATH_DRAG + sb.bid.toUpperCase(Locale.US)+ ".playlist");
							media.mediaType = "Beacon";
							media.mediaDel = defaultBeacon.area1.slideshow.get(0).steps.get(0).del;
							media.mediaDesc = defaultBeacon.area1.slideshow.get(0).steps.get(0).desc;
							media.mediaEvent = defaultBeacon.area1.slideshow.get(0).event;
							media.mediaEventId = defaultBeacon.area1.slideshow.get(0).eventId;
							media.mediaEventType = defaultBeacon.area1.slideshow.get(0).eventType;
							media.mediaEventGps = defaultBeacon.area1.slideshow.get(0).eventGps;
							media.mediaDeviceGps = defaultBeacon.area1.slideshow.get(0).deviceGps;

							{
								String mediaGps = defaultBeacon.area1.slideshow.get(0).steps.get(0).gps;
								if(mediaGps != null && mediaGps.contains(":")){
									media.mediaGPSLat = mediaGps.split(":")[0];
									media.mediaGPSLong = mediaGps.split(":")[1];
								}
								else{
									media.mediaGPSLat = null;
									media.mediaGPSLong = null;
								}
							}

							media.setHash(defaultBeacon.area1.slideshow.get(0).steps.get(0).hash);

							{
								String mediaInfo = defaultBeacon.area1.slideshow.get(0).steps.get(0).info;
								media.mediaInfoEmail = (mediaInfo != null && mediaInfo.contains("mailto::") ? mediaInfo.replace("mailto::", "") : null);
								media.mediaInfoLink = (mediaInfo != null && !mediaInfo.contains("mailto::") && !mediaInfo.contains("sms::") ? mediaInfo.replace("mailto::", "") : null);
								media.mediaInfoSMS = (mediaInfo != null && mediaInfo.contains("sms::") ? mediaInfo.replace("sms::", "") : null);
							}

							media.mediaLoc = defaultBeacon.area1.slideshow.get(0).steps.get(0).loc;
							media.mediaPreviewImagePath = defaultBeacon.area1.slideshow.get(0).steps.get(0).prefix + defaultBeacon.area1.slideshow.get(0).steps.get(0).img;
							media.mediaPreviewLargeImagePath = defaultBeacon.area1.slideshow.get(0).steps.get(0).prefix + defaultBeacon.area1.slideshow.get(0).steps.get(0).img;
							media.mediaShMode = defaultBeacon.area1.slideshow.get(0).steps.get(0).sh;
							media.mediaTag = defaultBeacon.area1.slideshow.get(0).steps.get(0).tag;
							media.mediaTelNo = defaultBeacon.area1.slideshow.get(0).steps.get(0).tel;

							{
								String url = (defaultBeacon.area1.slideshow.get(0).steps.get(0).url._1 != null ? defaultBeacon.area1.slideshow.get(0).steps.get(0).url._1 : defaultBeacon.area1.slideshow.get(0).steps.get(0).url._0);
								url = Tools.parseUrl(mContext, url);
								media.mediaURL = url;
							}

							media.mMediaId = defaultBeacon.area1.slideshow.get(0).steps.get(0).mediaId;
							media.mDevice = defaultBeacon.device;
							media.mDatPath = defaultBeacon.area1.slideshow.get(0).steps.get(0).imgId;
							media.mDestination = defaultBeacon.area1.slideshow.get(0).steps.get(0).destination;
							media.mShareId = defaultBeacon.area1.slideshow.get(0).steps.get(0).shareid;
							media.mImageId = defaultBeacon.area1.slideshow.get(0).steps.get(0).imageid;
							media.mediaEventBreakTime = defaultBeacon.area1.slideshow.get(0).breakTime;
							media.mediaPopupArray = new ArrayList<DraggedMedia.Popup>();
							if(defaultBeacon.message != null && defaultBeacon.message.size() > 0){
								for(DeviceDetailsObject.Message ms: defaultBeacon.message){
									DraggedMedia.Popup item = media.new Popup();
									item.period = ms.period;
									item.type = ms.type;
									item.url = ms.url;

									media.mediaPopupArray.add(item);
								}
							}

							media.action = defaultBeacon.area1.slideshow.get(0).steps.get(0).dragAction;
							media.actionTime = defaultBeacon.area1.slideshow.get(0).steps.get(0).dragActionAfterSec;

							cd.mediaContent = media;
							mCallback.receivedSpecialBeacon(cd);
						}
					}


				} catch (Exception ex) {
					responseObj = null;
				}finally {
					if (conn != null)
						conn.release();
				}


				// Ids the response fills are removed from ncdeviceList, so only ids still without
				// content are counted as failures below.
				if (responseObj != null && responseObj.devices != null
						&& responseObj.devices.size() > 0) {
					for(DeviceDetailsObject.Device device: responseObj.devices){
						if(device.area1 != null) {
							String beaconIds = device.ibeaconId;

							String deviceJson = mGson.toJson(device).replaceAll(
									",\"url\":\"\"", "");
							if (beaconIds != null && beaconIds.length() > 0) {
								String[] beaconIdArray = beaconIds.split(",");
								if (beaconIdArray != null
										&& beaconIdArray.length > 0) {
									List<String> removeList = new ArrayList<String>();

									for (String bid : beaconIdArray) {
										try {
											if (device.area1 != null
													&& device.area1.slideshow != null
													&& device.area1.slideshow
													.size() > 0) {
												// Store mediaData
												// into database first

												if(ncdeviceList.contains(bid))
													ncdeviceList.remove(bid);

												Tools.insertCPList(mContext,
														deviceJson, bid.toLowerCase(Locale.US));
												// Parse Dat file
												Tools.parseDat(
														mContext,
														device.area1.slideshow
																.get(0).steps,
														device.dragX,
														device.cpp != null,
														device.device,
														device.area1.slideshow
																.get(0).eventId,
														device.area1.slideshow
																.get(0).event,
														device.area1.slideshow
																.get(0).eventTime,
														device.area1.slideshow
																.get(0).eventType,
														device.area1.slideshow
																.get(0).eventGps,
														device.domain, device.area1.slideshow.get(0).deviceGps, device.area1.slideshow.get(0).breakTime);

												// Add to successful list
												records.add(bid.toUpperCase(Locale.US));
											} else {
												// No slideshow on cloud:
												// delete the stored record

												removeList.add(bid);

												try{
													CyPhyDatabaseHandler.getInstance().deleteCPListRecord("a@12345678", mContext, bid);
												}
												catch(Exception ex){}
											}
										} catch (Exception ex) {
										}
									}
								}
							}
						}
					}
				}

				// The failure count and time are shared with push ids, so an id's misses add up
				// whichever group it was queued in.
				for(String bid : ncdeviceList){
					failureBeaconList.put(bid, ((failureBeaconList != null && failureBeaconList.size() > 0 && failureBeaconList.keySet().contains(bid)) ? failureBeaconList.get(bid) : 0) + 1);
					failureBeaconTimeList.put(bid, System.currentTimeMillis());
				}
			}


			return null;
		}
    	
    }

	/**
	 * Static state is set before the permission check, so a failed check still leaves the context,
	 * callback and config replaced.
	 */
	private CPMultiBeaconDetector(Context context, CPMultiBeaconCallback callback, CyPhyConfig config) throws IOException {
		if (Constants.DEBUG)
			Log.d(Constants.CYPHY_BEACON, "Start initialize Beacon Detector - " + new SimpleDateFormat("dd/MM/yyyy HH:mm:ss").format(new Date()));

		mCurrent = this;
		mContext = context;
		mCallback = callback;
		mConfig = config;

		// Scanning mode decides which push types and the service are enabled
		int mode = config.mBeaconScanningConfig.getScanningMode().getMode();
		// Modes below 4 allow foreground push and even modes allow background push; for example,
		// mode 0 enables both plus the service, mode 2 enables both pushes without the service,
		// and mode 5 enables only the service.
		enabledForegroundPush = mode < 4;
		enabledBackgroundPush = mode % 2 == 0;
		enabledDrag = false;
		enabledScan = false;
		enabledService = mode == 0 || mode == 6 || mode == 3 || mode == 5;

		if (!checkBlueToothPermission())
			throw new IOException("Permission not granted");

		// Started here so Bluetooth crash handling runs from initialisation, even before scanning
		// is switched on.
		resolver = new BluetoothCrashResolver(context);
		resolver.start();

		if (Constants.DEBUG)
			Log.d(Constants.CYPHY_BEACON, "Finish initialize Beacon Detector - " + new SimpleDateFormat("dd/MM/yyyy HH:mm:ss").format(new Date()));
	}

	/**
	 * Recomputes the push and service flags from the new mode but leaves drag and scan unchanged;
	 * the loops pick up new intervals when they next post.
	 */
	public void setConfig(CyPhyConfig config) {
		mConfig = config;
		int mode = mConfig.mBeaconScanningConfig.getScanningMode().getMode();
		enabledForegroundPush = mode < 4;
		enabledBackgroundPush = mode % 2 == 0;
		enabledService = mode == 0 || mode == 6 || mode == 3 || mode == 5;
	}

	/**
	 * Enabling schedules the background scanner as a job on API 21 and later, or as a started
	 * service before that, and then re-registers the broadcast receiver; disabling reverses these
	 * steps.
	 */
	public void setCyPhyService(boolean enabled) {
		if (enabled) {
			if (Build.VERSION.SDK_INT >= 21) {
				try {
					mJobScheduler = (JobScheduler) mContext.getApplicationContext().getSystemService(Context.JOB_SCHEDULER_SERVICE);
					int i = 0;
					try {
						// The job id is the stored notify id for this package, or 0 when no record
						// exists or the read fails.
						OutPushRecord record = CyPhyDatabaseHandler.getInstance().getSpecificOutPushRecord("a@12345678", mContext, mContext.getPackageName());
						if (record != null)
							i = record.getNotifyId();
					}
					catch (IOException ex) {
					}

					JobInfo.Builder builder = new JobInfo.Builder(i, new ComponentName(mContext, NewBeaconJobService.class));
					// The scanner gets the package name, timeouts, intervals and mode as job
					// extras under fixed keys.
					PersistableBundle extras = new PersistableBundle();
					extras.putString("package", mContext.getApplicationContext().getPackageName());
					extras.putLong("timeout", mConfig.mBeaconScanningConfig.getBeaconTimeoutInterval());
					extras.putLong("interval", mConfig.mBeaconScanningConfig.getOffscreenScanInterval());
					extras.putInt("mode", mConfig.mBeaconScanningConfig.getScanningMode().getMode());
					Long restInterval = mConfig.mBeaconScanningConfig.getServiceRestingInterval();
					Long scanInterval = mConfig.mBeaconScanningConfig.getServiceScanInterval();
					extras.putLong("rest_interval", restInterval);
					extras.putLong("scan_interval", scanInterval);
					builder.setExtras(extras);
					// The job starts between the minimum and maximum start offsets, and a failed
					// run is retried with linear backoff starting at one second.
					builder.setOverrideDeadline(mConfig.mBeaconScanningConfig.getScanningStartOffsetMax());
					builder.setBackoffCriteria(1000L, JobInfo.BACKOFF_POLICY_LINEAR);
					builder.setMinimumLatency(mConfig.mBeaconScanningConfig.getScanningStartOffsetMin());

					// Both the stored id and id 0 are cancelled first, so that a job scheduled
					// under either id is replaced rather than duplicated.
					mJobScheduler.cancel(i);
					mJobScheduler.cancel(0);
					// Retry once if scheduling fails
					if (mJobScheduler.schedule(builder.build()) <= 0) {
						mJobScheduler.cancel(i);
						mJobScheduler.cancel(0);
						mJobScheduler.schedule(builder.build());
					}
				}
				catch (Exception ex) {
				}
			}
			else {
				// Before API 21, the same settings are passed in a Bundle to a started service.
				mServiceIntent = new Intent(mContext.getApplicationContext(), NewBeaconService.class);
				if (mServiceIntent != null) {
					Bundle extras = new Bundle();
					extras.putString("package", mContext.getApplicationContext().getPackageName());
					extras.putLong("timeout", mConfig.mBeaconScanningConfig.getBeaconTimeoutInterval());
					extras.putLong("interval", mConfig.mBeaconScanningConfig.getOffscreenScanInterval());
					extras.putInt("mode", mConfig.mBeaconScanningConfig.getScanningMode().getMode());
					extras.putLong("rest_interval", mConfig.mBeaconScanningConfig.getServiceRestingInterval());
					extras.putLong("scan_interval", mConfig.mBeaconScanningConfig.getServiceScanInterval());
					mServiceIntent.putExtras(extras);
					mContext.startService(mServiceIntent);
				}
			}

			// One receiver listens for both the iBeacon and the Eddystone broadcast actions.
			IntentFilter beaconFilter = new IntentFilter(Constants.INTENT_ACTION_RECEIVED);
			IntentFilter eddystoneFilter = new IntentFilter(Constants.INTENT_ACTION_RECEIVED2);
			try {
				// Unregistering first keeps a single registration when this is called again; the
				// exception raised when nothing is registered yet is ignored.
				mContext.unregisterReceiver(mBeaconReceiver);
			}
			catch (Exception ex) {
			}
			mBeaconReceiver = new NewBeaconServiceReceiver(mCurrent);
			registerBeaconReceiver(beaconFilter);
			registerBeaconReceiver(eddystoneFilter);
		}
		else {
			// Disabling cancels only the job under the stored notify id, or stops the pre-21
			// service, and then drops the scheduler, intent and receiver references.
			if (mBeaconReceiver != null)
				mContext.unregisterReceiver(mBeaconReceiver);

			if (Build.VERSION.SDK_INT >= 21) {
				int i = 0;
				try {
					OutPushRecord record = CyPhyDatabaseHandler.getInstance().getSpecificOutPushRecord("a@12345678", mContext, mContext.getPackageName());
					if (record != null)
						i = record.getNotifyId();
				}
				catch (IOException ex) {
				}
				if (mJobScheduler != null)
					mJobScheduler.cancel(i);
			}
			else if (mServiceIntent != null) {
				mContext.stopService(mServiceIntent);
			}

			mJobScheduler = null;
			mServiceIntent = null;
			mBeaconReceiver = null;
		}
		// Set last, so it reflects the caller's request even if scheduling above threw.
		enabledService = enabled;
	}

	/**
	 * Only changes the flag; the assignment pass reads it when deciding on drag callbacks.
	 */
	public void setCyPhyDrag(boolean enabled) {
		enabledDrag = enabled;
	}

	/**
	 * Enabling schedules the scanner and registers the receiver like setCyPhyService, then
	 * restarts both loops and the crash resolver. Disabling unregisters the receiver, stops the
	 * resolver and cancels the loops, but leaves the job or service in place.
	 */
	public void setCyPhyScan(boolean enabled) {
		if (enabled) {
			if (Build.VERSION.SDK_INT >= 21) {
				try {
					mJobScheduler = (JobScheduler) mContext.getApplicationContext().getSystemService(Context.JOB_SCHEDULER_SERVICE);
					int i = 0;
					try {
						OutPushRecord record = CyPhyDatabaseHandler.getInstance().getSpecificOutPushRecord("a@12345678", mContext, mContext.getPackageName());
						if (record != null)
							i = record.getNotifyId();
					}
					catch (IOException ex) {
					}

					JobInfo.Builder builder = new JobInfo.Builder(i, new ComponentName(mContext, NewBeaconJobService.class));
					PersistableBundle extras = new PersistableBundle();
					extras.putString("package", mContext.getApplicationContext().getPackageName());
					extras.putLong("timeout", mConfig.mBeaconScanningConfig.getBeaconTimeoutInterval());
					extras.putLong("interval", mConfig.mBeaconScanningConfig.getOffscreenScanInterval());
					extras.putInt("mode", mConfig.mBeaconScanningConfig.getScanningMode().getMode());
					Long restInterval = mConfig.mBeaconScanningConfig.getServiceRestingInterval();
					Long scanInterval = mConfig.mBeaconScanningConfig.getServiceScanInterval();
					extras.putLong("rest_interval", restInterval);
					extras.putLong("scan_interval", scanInterval);
					builder.setExtras(extras);
					builder.setOverrideDeadline(mConfig.mBeaconScanningConfig.getScanningStartOffsetMax());
					builder.setBackoffCriteria(1000L, JobInfo.BACKOFF_POLICY_LINEAR);
					builder.setMinimumLatency(mConfig.mBeaconScanningConfig.getScanningStartOffsetMin());

					mJobScheduler.cancel(i);
					mJobScheduler.cancel(0);
					// Only the scanning job is replaced; the host app's other jobs stay.
					// Retry once if scheduling fails
					if (mJobScheduler.schedule(builder.build()) <= 0) {
						mJobScheduler.cancel(i);
						mJobScheduler.cancel(0);
						mJobScheduler.schedule(builder.build());
					}
				}
				catch (Exception ex) {
				}
			}
			else {
				mServiceIntent = new Intent(mContext.getApplicationContext(), NewBeaconService.class);
				if (mServiceIntent != null) {
					Bundle extras = new Bundle();
					extras.putString("package", mContext.getApplicationContext().getPackageName());
					extras.putLong("timeout", mConfig.mBeaconScanningConfig.getBeaconTimeoutInterval());
					extras.putLong("interval", mConfig.mBeaconScanningConfig.getOffscreenScanInterval());
					extras.putInt("mode", mConfig.mBeaconScanningConfig.getScanningMode().getMode());
					extras.putLong("rest_interval", mConfig.mBeaconScanningConfig.getServiceRestingInterval());
					extras.putLong("scan_interval", mConfig.mBeaconScanningConfig.getServiceScanInterval());
					mServiceIntent.putExtras(extras);
					mContext.getApplicationContext().startService(mServiceIntent);
				}
			}

			IntentFilter beaconFilter = new IntentFilter(Constants.INTENT_ACTION_RECEIVED);
			IntentFilter eddystoneFilter = new IntentFilter(Constants.INTENT_ACTION_RECEIVED2);
			try {
				mContext.unregisterReceiver(mBeaconReceiver);
			}
			catch (Exception ex) {
			}
			mBeaconReceiver = new NewBeaconServiceReceiver(mCurrent);
			registerBeaconReceiver(beaconFilter);
			registerBeaconReceiver(eddystoneFilter);

			if (Constants.DEBUG)
				Log.d(Constants.CYPHY_BEACON, "Start Beacon Detector");

			// Pending tasks are removed before posting, so a repeated call does not leave a second
			// chain of each loop queued.
			mHandler.removeCallbacks(divisionTask);
			mHandler.removeCallbacks(assignJobTask);
			isScanning = true;
			mCurrent = this;
			// Runs before the null check below, so it restarts an existing resolver; when there is
			// none, the next block creates and starts one.
			initBeacon(mContext);

			if (resolver == null) {
				resolver = new BluetoothCrashResolver(mContext);
				resolver.start();
			}

			// Both loops start at once on the main thread and then pace themselves through their
			// own delays.
			mHandler.post(divisionTask);
			mHandler.post(assignJobTask);
		}
		else {
			if (mBeaconReceiver != null && mContext != null)
				mContext.unregisterReceiver(mBeaconReceiver);
			mBeaconReceiver = null;

			if (resolver != null) {
				resolver.stop();
				resolver = null;
			}

			// Cleared before removing callbacks, so a pass already running does not re-post itself
			// when it finishes.
			isScanning = false;

			if (mHandler != null) {
				mHandler.removeCallbacks(divisionTask);
				mHandler.removeCallbacks(assignJobTask);
			}
		}
		enabledScan = enabled;
	}

	public String getCurrentBeacon() {
		return mCurrentBeacon;
	}

	/**
	 * Only restarts a resolver that already exists, and only above API 17.
	 */
	private void initBeacon(Context context) {
		if (Build.VERSION.SDK_INT > 17 && resolver != null)
			resolver.start();
	}

    /**
     * Receives Eddystone readings from the scanner broadcast; only ids present in
     * projectBeaconList are tracked, and each one is placed in the push or drag maps with a fresh
     * last-seen time.
     */
    @Override
	public void receiveNotification(CyPhyEddystoneUID[] eddystone) {
        if(isScanning){
            if(eddystone != null && eddystone.length > 0){
                if(projectBeaconList != null && projectBeaconList.size() > 0){
                    for(CyPhyEddystoneUID beacon: eddystone){
                        // Ids are uppercased here, so projectBeaconList keys must also be
                        // uppercase for the lookup to match.
                        String currentEsId = beacon.getEncryptedId().toUpperCase(Locale.US);
                        ScannedEddystone currentBeacon = new ScannedEddystone(currentEsId, String.valueOf(beacon.mRssi), String.valueOf(beacon.mBattery));

                        if(projectBeaconList.keySet() != null && projectBeaconList.keySet().size() > 0 && projectBeaconList.keySet().contains(currentEsId.toUpperCase(Locale.US))){
                            // An ibType of "d" means drag and "p" means push; any other type gives
                            // "-1", and the reading is then ignored.
                            if(projectBeaconList.get(currentEsId.toUpperCase(Locale.US)).ibType.equals("d")){
                                //drag mode
                                currentBeacon.type = "0";

                            }
                            else if(projectBeaconList.get(currentEsId.toUpperCase(Locale.US)).ibType.equals("p")){
                                //push mode
                                currentBeacon.type = "1";
                            }
                            else{
                                currentBeacon.type = "-1";
                            }

                            // Moving an id into one set first removes it from the other, so each
                            // id is in at most one of the push or drag maps.
                            if(currentBeacon.type.equals("1")){
                                dragEddystoneList.remove(currentEsId);
                                dragBeaconTimeList.remove(currentEsId);
                                pushEddystoneList.put(currentEsId, currentBeacon);
                                pushBeaconTimeList.put(currentEsId, System.currentTimeMillis());
                            }
                            else if(currentBeacon.type.equals("0")){
                                pushEddystoneList.remove(currentEsId);
                                pushBeaconTimeList.remove(currentEsId);
                                dragEddystoneList.put(currentEsId, currentBeacon);
                                dragBeaconTimeList.put(currentEsId, System.currentTimeMillis());
                            }
                        }
                    }
                }
            }
        }
	}


	/**
	 * Receives iBeacon readings: all of them are saved for the battery report, then those present
	 * in projectBeaconList are added to the navigation, push or drag maps as their type and push
	 * mode allow.
	 */
	@Override
	public void receiveNotification(CyPhyBeacon[] beacon) {
		if (isScanning) {
			if (beacon != null && beacon.length > 0) {
				List<NavBeacon> tmpList = new ArrayList<NavBeacon>();
				// Every scanned beacon and its battery are kept for the battery report.
				List<ScanBeacon> scanned = new ArrayList<ScanBeacon>();
				for (CyPhyBeacon b : beacon)
					scanned.add(new ScanBeacon(null, b.getEncryptedId(), String.valueOf(b.mBatteryCapacity), System.currentTimeMillis()));
				// Saved before the project filter, so beacons outside the project are stored too,
				// with the beacon timeout passed along.
				CyPhyDatabaseHandler.getInstance().insertBatchBeaconId(mContext, scanned, mConfig.mBeaconScanningConfig.getBeaconTimeoutInterval());
				for (CyPhyBeacon b : beacon){
					NavBeacon navB = new NavBeacon(b);
					// An average RSSI of "0.0" is read as no average yet, and the current RSSI is
					// used in its place.
					navB.avgRssi = navB.avgRssi.equals("0.0") ? navB.rssi : navB.avgRssi;
					tmpList.add(navB);
				}

				if (tmpList != null && tmpList.size() > 0) {
					if (projectBeaconList != null && projectBeaconList.size() > 0) {
						for(NavBeacon navBeacon: tmpList) {
							ScannedBeacon currentBeacon = navBeacon.toScannedBeacon();
							String currentBid = currentBeacon.bid.toUpperCase(Locale.US);

							if (projectBeaconList.keySet() != null
									&& projectBeaconList.keySet().size() > 0
									&& projectBeaconList.keySet().contains(
									currentBid.toUpperCase(Locale.US))) {
				                    
				                    // Navigation readings are kept only in the ALL and NAV push
				                    // modes; the push or drag sorting below runs in every mode.
				                    if (Constants.PUSHMODE == Constants.PushMode.ALL || Constants.PUSHMODE == Constants.PushMode.NAV_4DBM || Constants.PUSHMODE == Constants.PushMode.NAV_N12DBM) {
										navBeaconList.put(currentBid, navBeacon);
										navBeaconTimeList.put(currentBid, System.currentTimeMillis());
				                    }
									
										if(projectBeaconList.get(currentBid.toUpperCase(Locale.US)).ibType.equals("d")){
												//drag mode
												currentBeacon.type = "0";
				
										}
										else if(projectBeaconList.get(currentBid.toUpperCase(Locale.US)).ibType.equals("p")){
												//push mode
												currentBeacon.type = "1";
										}
										else{
												currentBeacon.type = "-1";
										}
										
										// As with Eddystones, an id moves between the push and
										// drag maps and gets a new last-seen time, which restarts
										// its expiry.
										if(currentBeacon.type.equals("1")){
												dragBeaconList.remove(currentBid);
												dragBeaconTimeList.remove(currentBid);
												pushBeaconList.put(currentBid, currentBeacon);
												pushBeaconTimeList.put(currentBid, System.currentTimeMillis());
										}
										else if(currentBeacon.type.equals("0")){
												pushBeaconList.remove(currentBid);
												pushBeaconTimeList.remove(currentBid);
												dragBeaconList.put(currentBid, currentBeacon);
												dragBeaconTimeList.put(currentBid, System.currentTimeMillis());
										}
								
								}

						}
					}
				}
			}
		}
	}

	/**
	 * Clearing the set makes the next cloud pass query every current id again.
	 */
	public void removeAllRecords() {
		if (records != null)
			records.clear();
	}

	/**
	 * The id is uppercased to match how the set stores ids, so the next cloud pass checks that id
	 * again.
	 */
	public void removeDedicatedRecords(String bid) {
		if (records != null)
			records.remove(bid.toUpperCase(Locale.US));
	}

	/**
	 * Entries are added or replaced but never removed, and each id is stored exactly as given;
	 * since the receivers look ids up in uppercase, only uppercase ids will be matched.
	 */
	public void setProjectBeaconList(List<ProjectBeaconData.ProjectBeacon> list) {
		if (projectBeaconList == null)
			projectBeaconList = new ConcurrentHashMap<String, ProjectBeaconData.ProjectBeacon>();

		for (ProjectBeaconData.ProjectBeacon beacon : list) {
			if (beacon.getBeaconId() != null
					&& beacon.getBeaconId().size() > 0) {
				for (String beaconId : beacon.getBeaconId()) {
					projectBeaconList.put(beaconId, beacon);
				}
			}
		}
	}

    /**
     * Starts both loops without scheduling the scanner or registering a receiver, so readings
     * arrive only if a scanner and receiver were set up through setCyPhyService or setCyPhyScan.
     */
    public void startScanning() throws IOException {
    	if (!checkBlueToothPermission())
    		throw new IOException("Permission not granted");

		if (Constants.DEBUG)
			Log.d(Constants.CYPHY_BEACON, "Start Beacon Detector");

		mHandler.removeCallbacks(divisionTask);
		mHandler.removeCallbacks(assignJobTask);
        isScanning = true;
		mCurrent = this;

		mHandler.post(divisionTask);
    	mHandler.post(assignJobTask);
    }

    /**
     * Stops both loops and makes the receivers drop broadcasts, while the receiver, resolver and
     * background scanner stay as they are.
     */
    public void stopScanning() throws NullPointerException {
		if (Constants.DEBUG)
			Log.d(Constants.CYPHY_BEACON, "Stop Beacon Detector");
		isScanning = false;

		mHandler.removeCallbacks(divisionTask);
    	mHandler.removeCallbacks(assignJobTask);
    }
}
