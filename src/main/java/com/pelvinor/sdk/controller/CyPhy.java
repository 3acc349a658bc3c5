package com.pelvinor.sdk.controller;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;
import android.util.SparseArray;
import com.pelvinor.sdk.db.CyPhyDatabaseHandler;
import com.pelvinor.sdk.db.OutPushRecord;
import com.pelvinor.sdk.db.ScanBeacon;
import com.pelvinor.sdk.db.UserRecord;
import com.pelvinor.sdk.model.AuthenticationData;
import com.pelvinor.sdk.model.CyPhyDat;
import com.pelvinor.sdk.model.DeviceDetailsObject;
import com.pelvinor.sdk.model.DraggedMedia;
import com.pelvinor.sdk.model.EstimationProfile;
import com.pelvinor.sdk.model.NavBeacon;
import com.pelvinor.sdk.model.ScannedBeacon;
import com.pelvinor.sdk.model.ScannedEddystone;
import com.pelvinor.sdk.utility.Constants;
import com.pelvinor.sdk.utility.CustomHttpMultipartConnection;
import com.pelvinor.sdk.utility.CustomHttpURLConnection;
import com.pelvinor.sdk.utility.DeviceUuidFactory;
import com.pelvinor.sdk.utility.Tools;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.lang.reflect.Type;
import java.net.HttpURLConnection;
import java.net.UnknownHostException;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager.NameNotFoundException;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import com.pelvinor.sdk.controller.CyPhyConfig.ScanningMode;
import com.pelvinor.sdk.model.ProjectBeaconData;
import java.util.ArrayList;
import android.content.pm.ApplicationInfo;
import android.os.Bundle;
import android.support.annotation.RequiresPermission;
import com.pelvinor.sdk.model.FollowResult;
import com.pelvinor.sdk.model.ImageDetailObject;
import com.pelvinor.sdk.model.LikeResult;
import com.pelvinor.sdk.model.RecommendEventObject;
import com.pelvinor.sdk.model.RecommendObject;
import com.pelvinor.sdk.model.RecommendResponseObject;
import org.json.JSONException;
import org.json.JSONObject;
import com.pelvinor.sdk.model.FriendListObject;
import com.pelvinor.sdk.model.ImageDetailResponseObject;
import com.pelvinor.sdk.model.LikeObject;
import com.pelvinor.sdk.model.LikeObjectWithEventGrouping;
import com.pelvinor.sdk.model.ProfileDetailObject;
import com.pelvinor.sdk.model.LogMedia;
import com.pelvinor.sdk.model.NewBeaconData;
import org.json.JSONArray;
import android.util.Base64;
import com.pelvinor.sdk.model.RecommendUserObject;
import com.pelvinor.sdk.model.SharedObject;
import java.nio.charset.StandardCharsets;
import android.app.ActivityManager;
import android.content.pm.PackageInfo;
import android.telephony.TelephonyManager;
import com.pelvinor.sdk.db.MediaPushRecord;
import com.google.gson.JsonSyntaxException;
import java.util.Calendar;
import java.util.HashSet;
import java.util.Set;
import java.util.TimeZone;
import com.pelvinor.sdk.db.ProjectBeacon;

/**
 * Controller of the CyPhy SDK: its static configuration state, the
 * authentication task that validates the SDK key and stores the returned user
 * and device settings, the battery report upload logic, and the listener and
 * accessor methods exposed to the host application.
 */
public class CyPhy implements DragMotionManager.DragMotionManagerDelegate,
		CPMulticastDetector.CPMulticastCallback,
		CPMultiBeaconDetector.CPMultiBeaconCallback {

	/**
	 * Outcome passed to CyPhyAuthenticationStatus. The Authentication task in this class sends
	 * InvalidAuthentication for each failure it catches and ValidAuthentication after a successful
	 * run. Each constant carries a fixed int code (Unknown 0, Invalid 1, Valid 2), which getValue
	 * exposes for callers that store or compare the status as a number.
	 */
	public enum AuthenticateStatus {
		InvalidAuthentication(1), UnknownAuthenticationStatus(0), ValidAuthentication(
				2);
		private int value;

		private AuthenticateStatus(int value) {
			this.value = value;
		}

		public int getValue() {
			return value;
		}
	}

	/**
	 * Callback set the host app supplies to initSDK. It is kept in the static mCallback, and each
	 * dispatch in this class first checks that field for null, so passing null simply drops
	 * events. Authentication failures are sent from the Authentication task's background thread
	 * and the success from its onPostExecute on the main thread, so an implementation that touches
	 * views cannot assume a single calling thread.
	 */
	public interface CyPhyListener {
		/**
		 * This callback will notify the result of SDK validation
		 * 
		 * @param status
		 *            authentication status
		 * @param exception
		 *            error message if authentication is invalid
		 */
		public void CyPhyAuthenticationStatus(AuthenticateStatus status,
				Exception exception);

		/**
		 * This callback will be invoked when CyPhy SDK detect an obstacle and
		 * dispatch the message to application layer
		 * 
		 * @param beacon
		 *            dragged beacon
		 */
		public void CyPhyBeaconDrag(ScannedBeacon beacon);

		/**
		 * This callback will be invoked when CyPhy sdk detected an eddystone
		 * with same target url
		 *
		 * @param eddy
		 *            eddystone
		 */
		public void CyPhyEddystoneDrag(ScannedEddystone eddy);
		
		/**
		 * This callback will be invoked when CyPhy SDK push cached data to cloud
		 * 
		 * @param cyPhyDatas
		 *            list of pushed data
		 */
		public void CyPhyBeaconPush(Collection<CyPhyDat> cyPhyDatas, CyPhyConfig.ScanningMode mode);

		/**
		 * This callback will be invoked when CyPhy SDK detect drag motion of
		 * user
		 * 
		 * @param stepCount
		 *            walking steps
		 * @param ready
		 *            false - in motion <br>
		 *            true - rest
		 */
		public void CyPhyReadyToDrag(int stepCount, boolean ready);

		/**
		 * This callback will be invoked when CyPhy SDK detect special media
		 * broadcasted from wifi access point
		 * 
		 * @param link
		 *            media object
		 */
		public void CyPhyWifiDrag(DraggedMedia link);

		/**
		 * This callback will be invoked when CyPhy SDK detect any CyPhy special
		 * beacons from iBeacon format
		 * 
		 * @param specialBeacon
		 *            parsed CyPhy data
		 */
		public void onReceivedCyPhySpecialBeacon(CyPhyDat specialBeacon);

		/**
		 * This callback will be invoked when CyPhy SDK received beacon from BLE
		 * 
		 * @param beacons
		 *            Iterable set of parsed beacon
		 */
		public void onReceivedBeacons(Collection<ScannedBeacon> beacons);

		/**
		 * This callback will be invoked when CyPhy SDK received
		 * cms navigation beacon from BLE
		 *
		 * @param cyNavBeacon
		 *            beacon object
		 */
		public void cyPhyNavigationBeacon(Collection<NavBeacon> cyNavBeacon);

		/**
		 * This callback will be invoked when CyPhy sdk received eddystone
		 *
		 * @param eddystones
		 *            received eddystones
		 */
		public void onReceivedEddystone(Collection<ScannedEddystone> eddystones);

		/**
		 * This callback will be invoked in false cases
		 * 
		 * @param exception
		 *            throwable
		 */
		public void CyPhyFunctionException(Exception exception);
	}
	
	/**
	 * API base URLs indexed by mDomain: 0 is the default or custom entry, 1 and 2 are the two
	 * named domains. Index 0 is overwritten by initSDK or setConfig when a custom domain is given.
	 * Every API call appends an endpoint path such as my/sdk directly to domainName[mDomain], so
	 * each entry has to end with a slash for the joined URL to be well formed.
	 */
	private static String[] domainName = new String[]{
		"https://api.vendor.example/",
		"https://partner-api.vendor.example/",
		"https://cp-api.customer.example/"
	};

	/** CyPhy SDK version */
	public static String getVersion() {
		// The value is sent with every request as the sdk_version field, prefixed with android_,
		// e.g. android_3.32, so any change here is visible to the server on each call.
		return "3.32";
	}
	
	/**
	 * Base for the battery report upload endpoint. It changes only when a custom domain is
	 * configured, through a domain:: string in initSDK or a custom network config in initSDK or
	 * setConfig; the two named domain choices leave it at its default.
	 */
	private static String batteryReportName = "https://cloud.vendor.example/";
    /**
     * Set by the constructor from the context given to initSDK. Because it is static, the
     * Bluetooth receiver, the Authentication task and every API method use this one context. Any
     * method called before initSDK finds it null.
     */
    private static Context mContext;
	/**
	 * Whether SDK already authenticated by backend
	 */
	private static boolean isSDKValidated = false;

    /**
     * Written by the Authentication task before its cache check and read by the API calls that
     * send a locale field. It stays null until auth has run at least once in this process, so
     * those calls send a null locale before that.
     */
    private static String locale;

    /**
     * Replaced on every initSDK call, so a listener from an earlier call receives nothing further.
     * release does not clear it.
     */
    private static CyPhyListener mCallback = null;
    /** default Beacon from server */
    private static DeviceDetailsObject.Device defaultBeacon = null;
	/** project id */
	public static String mProjectId = "";

    /**
     * Shared index into domainName, cloudName and shareName. initSDK chooses it from the domain
     * string, and setConfig or initSDK force it to 0 when a custom domain is enabled. The
     * build-from-fields branch of getShareLink ignores it and uses index 0.
     */
    private static int mDomain = 0;
	/**
	 * Manufacturer of current mobile device
	 */
	public static String deviceManufacturer;

	/**
	 * Background task started by auth with params[0] the SDK key and params[1] the package name.
	 * doInBackground returns true for an unexpired cached record or a fully checked server reply,
	 * and false after it has already reported the failure to the listener. onPostExecute stores
	 * that result in isSDKValidated and, only when it is true, initialises the beacon detector and
	 * reports ValidAuthentication.
	 */
	private class Authentication extends AsyncTask<String, Void, Boolean> {
		/**
		 * Push interval in minutes as the server returned it, kept as a string until the
		 * OutPushRecord is written. It is parsed there into milliseconds, with 3 minutes used when
		 * it is missing or not a number.
		 */
		private String pushInterval = null;

		/**
		 * Runs on the worker thread. It either returns early from the cached user record or builds
		 * the validate request, checks the reply and persists user, push and folder settings.
		 * Every exception is caught, turned into an InvalidAuthentication callback, and the method
		 * returns false; the connection is released in the finally block on every path.
		 */
		@Override
		protected Boolean doInBackground(String... params) {
			// One Gson instance serves both directions: reading the cached default-beacon JSON on
			// the fast path and writing the server's device list into the new user record.
			Gson mGson = new Gson();
			// The mapped locale is set before the cache check, so the calls that send it have it
			// after a cached authentication too.
			String locale;
			// Maps the device locale to what the server gets: a Chinese locale containing HK
			// becomes zh_TW, one containing SG becomes zh_CN, Japanese becomes ja, and anything
			// else becomes en. A Chinese locale with neither HK nor SG keeps its raw form, so
			// zh_CN stays zh_CN and zh_TW stays zh_TW.
			locale = Locale.getDefault().toString();
			if (locale.contains("zh")) {
				if (locale.contains("HK"))
					locale = "zh_TW";
				else if (locale.contains("SG"))
					locale = "zh_CN";
			} else if (locale.contains("ja"))
				locale = "ja";
			else
				locale = "en";

			/** Locale */
			CyPhy.locale = locale;
			// The cache lookup has its own try: any exception here, such as a missing database row
			// or unparsable default-beacon JSON, is swallowed and the code falls through to the
			// network validation below.
			try {
				// The user record is looked up by this app's package name; the first argument is
				// the fixed string that every database call in this class passes first.
				UserRecord localRecord = CyPhyDatabaseHandler.getInstance()
						.getUserRecordById("a@12345678", mContext,
								mContext.getPackageName());
				if (localRecord != null) {
					// A cached record that has not expired skips the network call entirely. Only
					// the scanning intervals, the project id and the default beacon are restored
					// from it, and the task then reports success.
					if (localRecord.getExpiry() >= System.currentTimeMillis()) {
						// Only these settings come back from the cache; the token and user id stay
						// in the database, where each API method reads them again through
						// isUserExist and getUserRecordById.
						mProjectId = localRecord.getProjectId();
						mConfig.mBeaconScanningConfig.setServiceRestingInterval(
								localRecord.getServiceRestIx());
						mConfig.mBeaconScanningConfig.setServiceScanInterval(
								localRecord.getServiceScanIx());

                        // The record holds the whole device list as JSON, or an empty string when
                        // the server listed none. Only the first entry becomes defaultBeacon; a
                        // null or empty parsed list leaves it null.
                        Type listType = new TypeToken<List<DeviceDetailsObject.Device>>() {}.getType();
                        List<DeviceDetailsObject.Device> data = mGson.fromJson(
                                localRecord.getDefaultBeacon(), listType);
                        defaultBeacon = (data != null && data.size() > 0 ? data.get(0) : null);
						// The battery report of the validated user, under this project's path.
						Constants.PATH_BATTERY = Constants.PATH_FILES + "battery/" + localRecord.getProjectId() + "/";
						// mkdirs does nothing when the directory already exists, so repeating it
						// on each cached start costs nothing and guarantees the folder
						// generateBatteryReportFile writes into.
						new File(Constants.PATH_BATTERY).mkdirs();
						// The battery upload runs on this worker thread before the task returns,
						// so even the cached path waits for up to four multipart uploads before
						// onPostExecute runs and the listener hears of success.
						reportBatteryStatus(localRecord.getUserId());
						return true;
					}
				}
			} catch (Exception e) {
			}

			// Declared outside the try so the finally block can release whatever connection was
			// opened, whichever exit the method takes.
			CustomHttpURLConnection conn = null;
			try {

				HashMap<String, String> param = new HashMap<String, String>();

				// Each failed precondition below throws NullPointerException with the same
				// message; the outer catch turns it into an InvalidAuthentication callback
				// carrying that exception.
				if (mContext == null)
					throw new NullPointerException("Application Context = null");

				// The device UUID is upper-cased with Locale.US so the sent value does not depend
				// on the device language.
				param.put("uuid",
						new DeviceUuidFactory(mContext).getDeviceUuid()
								.toString().toUpperCase(Locale.US));

				/** deviceType */
				String deviceType = mContext == null ? "-1" : Tools
						.getDeviceType(mContext);
				// A "-1" result, the same value used here for a null context, aborts validation
				// before any request is sent. appVer, deviceId and ipAddress are checked against
				// "-1" the same way.
				if (deviceType != null && deviceType.equals("-1"))
					throw new NullPointerException("Application Context = null");

				String deviceOS = Build.VERSION.RELEASE;

				// appVer starts at the "-1" value and is replaced by the package versionCode, e.g.
				// 12 becomes "12". A NameNotFoundException is rethrown and handled by the outer
				// catch like the other failures.
				String appVer = "-1";
				try {
					appVer = mContext == null ? "-1" : String
							.valueOf(mContext.getPackageManager()
									.getPackageInfo(mContext.getPackageName(),
											0).versionCode);
				} catch (PackageManager.NameNotFoundException e1) {
					throw e1;
				}
				if (appVer != null && appVer.equals("-1"))
					throw new NullPointerException("Application Context = null");

				// The device id comes from Tools.getMacAddress and is checked against the same
				// "-1" value before it is sent as deviceId.
				String deviceId = mContext == null ? "-1" : Tools
						.getMacAddress(mContext);
				if (deviceId != null && deviceId.equals("-1"))
					throw new NullPointerException("Application Context = null");

				param.put("locale", locale);
				// location is sent as the fixed value hk whatever the device position is; the
				// actual coordinates, when available, go separately as lat and long.
				param.put("location", "hk");
				param.put("deviceType", deviceType);
				param.put("deviceOS", deviceOS);
				param.put("appVer", appVer);
				String[] gps = mContext == null ? null : Tools.getUserGPS(mContext);
				// gps[0] is sent as lat and gps[1] as long. When no fix is returned neither key is
				// present in the request.
				if(gps != null){
					param.put("lat", gps[0]);
					param.put("long", gps[1]);
				}
				String ipAddress = mContext == null ? "-1" : Tools
						.getUserIPAddress(mContext);
				if (ipAddress != null && ipAddress.equals("-1"))
					throw new NullPointerException("Application Context = null");
				param.put("ipAddr", ipAddress);
				param.put("deviceId", deviceId);
				// devToken is sent empty and devTokenOs is fixed at 2 in this request.
				param.put("devToken", "");
				param.put("devTokenOs", "2");
				// params[0] is the SDK key and params[1] the package name, which goes out under
				// both app_key and appID; auth passes them in exactly that order.
				param.put("sdk_key", params[0]);
				param.put("app_key", params[1]);
				param.put("appID", params[1]);
				param.put("action", "validate");
				param.put("sdk_version", "android_" + getVersion());
				// Posts the form to my/sdk under the API base selected by mDomain.
				conn = new CustomHttpURLConnection(domainName[mDomain]
						+ "my/sdk", "POST");

				if (param != null)
					conn.addParams(param);

				conn.establish();

				int responseCode = conn.getResponseCode();
				if (Constants.DEBUG)
					Log.d(Constants.CYPHY_TAG, "Authentication Response code = "
							+ responseCode);
				// Only 200 proceeds. 404 and 502 get their own message, and any other code is
				// treated as an invalid key or package name; all of them end in
				// InvalidAuthentication.
				if (responseCode == HttpURLConnection.HTTP_OK) {
					String response = conn.getResponse();

					// A null parse result or an invalid reply takes the else branch below and
					// throws, so data is non-null past that check.
					AuthenticationData data = new Gson().fromJson(response,
							AuthenticationData.class);

					if (data != null && data.isValid()) {
						if (Constants.DEBUG)
							Log.d(Constants.CYPHY_TAG, "Authentication Response Valid");
					} else {
						if (Constants.DEBUG)
							Log.d(Constants.CYPHY_TAG, "Authentication Response Invalid");
						throw new Exception("SDK Key/Package Name Invalid Error");
					}

					if (data != null) {
                        // Both user id and token are required; each missing combination gets its
                        // own IOException message, and all three are reported as
                        // InvalidAuthentication.
                        if (data.getUser() == null && data.getToken() == null) {
                            throw new IOException("Empty User Id & Token");
                        }
                        if (data.getUser() == null) {
                            throw new IOException("Empty User Id");
                        }
                        if (data.getToken() == null) {
                            throw new IOException("Empty Token");
                        }
                        // The push interval is kept in the task field and parsed only when the
                        // OutPushRecord is written further down.
                        pushInterval = data.getPushInterval();
						mProjectId = data.getProjectId();
						// defaultBeacon takes the first device in the reply; with no devices it
						// becomes null, even if an earlier run had set it.
						defaultBeacon = (data.devices != null && data.devices.size() > 0 ? data.devices.get(0) : null);

						// The drag folder is scoped by project id, e.g. project 42 gives
						// PATH_FILES + drag/42/, replacing the unscoped drag/ path initSDK set.
						Constants.PATH_DRAG = Constants.PATH_FILES + "drag/"
								+ data.getProjectId() + "/";
						File testDrag = new File(Constants.PATH_DRAG);
						if (!testDrag.exists()) {
							testDrag.mkdirs();
						}

						// The battery folder gets the same project scoping, e.g. project 7 gives
						// PATH_FILES + battery/7/; generateBatteryReportFile writes its CSV files
						// there.
						Constants.PATH_BATTERY = Constants.PATH_FILES + "battery/"
								+ data.getProjectId() + "/";
						File testBattery = new File(Constants.PATH_BATTERY);
						if (!testBattery.exists()) {
							testBattery.mkdirs();
						}

						// Builds the user record that the cached fast path at the top of this
						// method reads on later runs.
						UserRecord record = new UserRecord();
						record.setPackageName(mContext.getPackageName());
						// Server intervals win; when the reply omits one, the value already in the
						// scanning config is kept. Both the record and the config are then set
						// from the same two values, so they agree after this block.
						Long serviceRestIx = data.getServiceRestIx() != null ? data.getServiceRestIx() :  mConfig.mBeaconScanningConfig.getServiceRestingInterval();
						Long serviceScanIx = data.getServiceScanIx() != null ? data.getServiceScanIx() :mConfig.mBeaconScanningConfig.getServiceScanInterval();
						record.setServiceRestIx(serviceRestIx);
						record.setServiceScanIx(serviceScanIx);
						mConfig.mBeaconScanningConfig.setServiceRestingInterval(serviceRestIx);
						mConfig.mBeaconScanningConfig.setServiceScanInterval(serviceScanIx);

						// Token, user id and project id are what the API methods later load
						// through isUserExist and getUserRecordById.
						record.setToken(data.getToken());
						record.setUserId(data.getUser());
						record.setProjectId(data.getProjectId());
						// The auto-notify flag is copied from the current config, so it records
						// the setting in force when validation succeeded.
						record.setAutoNotify(mConfig.mExtraConfig
								.getAutoNotification());
                        // Stores the full device list as JSON, or an empty string when there were
                        // no devices, matching what the cached path parses back into
                        // defaultBeacon.
                        record.setDefaultBeacon(data.devices != null && data.devices.size() > 0 ? mGson.toJson(data.devices) : "");

						// authCache is in minutes: "30" gives 30 × 60 × 1000 = 1,800,000 ms. A
						// null or non-numeric value makes Long.valueOf throw, and the catch falls
						// back to one hour, 3,600,000 ms.
						long cache;
						try {
							cache = Long.valueOf(data.getAuthCache()) * 60
									* 1000;
						} catch (Exception e) {
							cache = 60 * 60 * 1000;
						}
						Long currentTime = System.currentTimeMillis();
						// Expiry is an absolute wall-clock time, e.g. a one-hour cache saved at
						// time T expires at T + 3,600,000; the cached path compares it with
						// System.currentTimeMillis.
						record.setExpiry(currentTime + cache);
						// Stores the numeric scanning mode so it is kept with the intervals.
						record.setScanningMode(mConfig.mBeaconScanningConfig.getScanningMode().getMode());
						record.setAuthDate(currentTime);
						// The user record is inserted before the push record and battery upload
						// are handled, so an exception in those later steps does not undo this
						// insert even though the listener then hears InvalidAuthentication.
						CyPhyDatabaseHandler.getInstance().insertUserRecord(
								"a@12345678", mContext, record);

						// The code treats -1 as no push record for this package. Otherwise the
						// existing row is loaded and only its package name, interval and limit are
						// replaced, so its beacon list, last push time and count carry over.
						Long id = CyPhyDatabaseHandler.getInstance()
								.isOutPushRecordExist("a@12345678", mContext);
						if (id != -1) {
							OutPushRecord tmp = CyPhyDatabaseHandler
									.getInstance()
									.getOutPushRecordById("a@12345678",
											mContext, id);
							tmp.setPackageName(mContext.getPackageName());
							try {
								// pushInterval is in minutes: "5" gives 300,000 ms. A null or
								// non-numeric value falls back to 3 minutes, 180,000 ms.
								tmp.setInterval(Long.parseLong(pushInterval) * 60 * 1000);
							} catch (Exception e) {
								tmp.setInterval(3 * 60 * 1000L);
							}
							try {
								// A missing or non-numeric push limit is stored as -1.
								tmp.setLimit(Long.parseLong(data.getPushLimit()));
							} catch (Exception e) {
								tmp.setLimit(-1L);
							}
							CyPhyDatabaseHandler.getInstance()
									.insertOutPushRecord("a@12345678", mContext,
											tmp);
						} else {
							// A new push record starts with an empty beacon list, no last push
							// time and a count of zero, with the same interval and limit parsing
							// as the update branch.
							OutPushRecord tmp = new OutPushRecord();
							tmp.setBeaconList("");
							tmp.setLastPushTime(null);
							tmp.setPackageName(mContext.getPackageName());
							try {
								tmp.setInterval(Long.parseLong(pushInterval) * 60 * 1000);
							} catch (Exception e) {
								tmp.setInterval(3 * 60 * 1000L);
							}
							try {
								tmp.setLimit(Long.parseLong(data.getPushLimit()));
							} catch (Exception e) {
								tmp.setLimit(-1L);
							}
							tmp.setCount(0L);
							CyPhyDatabaseHandler.getInstance()
									.insertOutPushRecord("a@12345678", mContext,
											tmp);
						}
						// Battery reporting runs only after the user and push records are saved,
						// using the user id from this reply.
						reportBatteryStatus(data.getUser());
					}

				} else if (responseCode == 502 || responseCode == 404) {
					// 404 and 502 get their own message; the catch turns it into
					// InvalidAuthentication like any other failure.
					throw new Exception("404/502 Error");
				} else {
					/* Invalid Access Key, Token, etc */

					throw new Exception("SDK Key/Package Name Invalid Error");
				}
				if (conn != null)
					conn.release();
				// Reached only after a 200 reply that passed every check above.
				return true;
			} catch (Exception oneTon) {
				// All four branches report InvalidAuthentication; only UnknownHostException
				// replaces the exception with a message asking for a working network connection.
				// These callbacks run on the worker thread, not the main thread.
				if (oneTon instanceof NullPointerException) {
					if (mCallback != null)
						mCallback.CyPhyAuthenticationStatus(
								AuthenticateStatus.InvalidAuthentication,
								oneTon);
				} else if (oneTon instanceof PackageManager.NameNotFoundException) {
					if (mCallback != null)
						mCallback.CyPhyAuthenticationStatus(
								AuthenticateStatus.InvalidAuthentication,
								oneTon);
				} else if (oneTon instanceof UnknownHostException) {
					if (mCallback != null)
						mCallback
								.CyPhyAuthenticationStatus(
										AuthenticateStatus.InvalidAuthentication,
										new Exception(
												"Please ensure network connection success"));
				} else {
					if (mCallback != null)
						mCallback.CyPhyAuthenticationStatus(
								AuthenticateStatus.InvalidAuthentication,
								oneTon);
				}
			} finally {
				// Releases the connection on every path, including after the explicit release on
				// the success path.
				if (conn != null)
					conn.release();
			}
			// Failures return false, so onPostExecute stores false in isSDKValidated and sends no
			// further callback; the failure callback was already sent above.
			return false;
		}

		/**
		 * Runs on the main thread after doInBackground. isSDKValidated is overwritten by every
		 * run, so a later failed auth clears an earlier success.
		 */
		@Override
		public void onPostExecute(Boolean result) {
			isSDKValidated = result;
			if (Constants.DEBUG)
				Log.d(Constants.CYPHY_TAG, "SDK Validated = " + isSDKValidated);

            if (isSDKValidated) {
                try {
                    // The beacon detector is initialised here with this instance as its callback
                    // and the current config; no other method in this class calls
                    // CPMultiBeaconDetector.initWith.
                    if (mContext != null) {
                        /* Initializing Beacon Detector */
                        CPMultiBeaconDetector.initWith(mContext, CyPhy.this, mConfig);
                    } else {
                        if (mCallback != null)
                            mCallback.CyPhyFunctionException(new Exception(
                                    "Initialize Drag Sensor Failure, application context = null"));
                    }
                } catch (Exception e) {
                    // Any exception from detector setup is reported as a function exception, but
                    // it does not stop ValidAuthentication from being sent below.
                    if (mCallback != null)
                        mCallback.CyPhyFunctionException(new Exception(
                                "Initialize Drag Sensor Failure, motion sensor not supported"));
                }

                // ValidAuthentication is sent after the detector setup attempt, whether or not
                // that attempt succeeded.
                if (mCallback != null)
                    mCallback.CyPhyAuthenticationStatus(
                            AuthenticateStatus.ValidAuthentication, null);
            }

			if (Constants.DEBUG)
				Log.d(Constants.CYPHY_TAG,
						"Complete Authentication process - "
								+ new SimpleDateFormat("dd/MM/yyyy HH:mm:ss")
										.format(new Date()));
		}

		/**
		 * Only logs the start time when Constants.DEBUG is set; onPostExecute logs the end time.
		 */
		@Override
		public void onPreExecute() {
			if (Constants.DEBUG)
				Log.d(Constants.CYPHY_TAG,
						"Start Authentication process - "
								+ new SimpleDateFormat("dd/MM/yyyy HH:mm:ss")
										.format(new Date()));
		}

		/**
		 * Uploads up to four CSV files, one per battery band, stored under keys 1 to 4 in the
		 * SparseArray, which is why i runs from 1 to 4. A band whose upload returns code "0" has
		 * its scan-beacon rows removed from the database. Any IOException is only logged and the
		 * next band is still tried.
		 */
		private void reportBatteryStatus(String userId) {
			SparseArray<File> files = generateBatteryReportFile(userId);

			for (int i = 1; i < 5; i++) {
				File report = files.get(i);
				// A null entry means that band had no rows or its file could not be written, so no
				// request is made for it.
				if (report != null) {
					if (Constants.DEBUG)
						Log.d(Constants.CYPHY_TAG,
								"Start Battery Report (Level "
										+ i
										+ ") process - "
										+ new SimpleDateFormat(
												"dd/MM/yyyy HH:mm:ss",
												Locale.US).format(new Date()));

					CustomHttpMultipartConnection httpConnection = null;
					try {
						// Each band opens its own multipart connection to the battery API under
						// batteryReportName.
						httpConnection = new CustomHttpMultipartConnection(
								batteryReportName + "cms/api/batteryInfoApi.php");
						// Map for file
						HashMap<String, File> fileMap = new HashMap<String, File>();
						// The CSV file is sent as the files part and the band number, 1 to 4, as
						// the battery_level form field.
						fileMap.put("files", report);
						httpConnection.addFilePart(fileMap);
						HashMap<String, String> param = new HashMap<String, String>();
						param.put("battery_level", String.valueOf(i));
						httpConnection.addFormField(param);

						httpConnection.establish();

						int response = httpConnection.getResponseCode();
						// response result and check the return code
						if (response == HttpURLConnection.HTTP_OK) {
							String responseMessage = httpConnection
									.getResponse();
							JsonObject jObj = new JsonParser()
									.parse(responseMessage).getAsJsonObject();
							String code = jObj.get("code").getAsString();
							String errMsg = jObj.get("errMsg").getAsString();
							// Code "0" means the server accepted the file; only then are that
							// band's rows deleted, so a failed upload leaves them in the database
							// for a later report.
							if (code.equals("0")) {
								CyPhyDatabaseHandler.getInstance()
										.removeScanBeaconInBatteryLevel(
												mContext, i);
							} else {
								// A non-zero code throws with the server's errMsg, which the catch
								// below handles like a transport failure.
								throw new IOException(errMsg);
							}
						} else if (response == 502 || response == 404) {
							throw new IOException("404/502 Error");
						} else {
							throw new IOException("Server Error Code = "
									+ response);
						}
						if (Constants.DEBUG)
							Log.d(Constants.CYPHY_TAG,
									"Complete Battery Report (Level "
											+ i
											+ ") process - "
											+ new SimpleDateFormat(
													"dd/MM/yyyy HH:mm:ss",
													Locale.US)
													.format(new Date()));
					} catch (IOException e) {
						// A failed band is only logged; its rows stay in the database and the loop
						// moves on to the next band.
						if (Constants.DEBUG)
							Log.d(Constants.CYPHY_TAG,
									"Complete Battery Report (Level "
											+ i
											+ ") process - "
											+ new SimpleDateFormat(
													"dd/MM/yyyy HH:mm:ss",
													Locale.US)
													.format(new Date()));
					} finally {
						// Each band's connection is released whatever the outcome of its upload.
						if (httpConnection != null) {
							httpConnection.release();
						}
					}
				}
			}
		}

		/**
		 * Groups the stored scan records by battery into four CSV strings and writes each
		 * non-empty one to PATH_BATTERY as userId_millis_band.csv. Bands are 75–100 → 1, 50–74 →
		 * 2, 25–49 → 3 and 0–24 → 4; values above 100, below 0 or unparsable are rewritten to -1
		 * and put in band 4. With no records it returns an empty SparseArray.
		 */
		private SparseArray<File> generateBatteryReportFile(String userId) {
			List<ScanBeacon> list = CyPhyDatabaseHandler.getInstance()
					.getScanBeaconId(mContext);
			SparseArray<File> files = new SparseArray<File>();
			if (list != null && list.size() > 0) {
				StringBuilder[] levelCsv = new StringBuilder[4];
				for (int i = 0; i < 4; i++) {
					levelCsv[i] = new StringBuilder();
				}
				// Each record goes into exactly one band. Records after the first stale one are
				// not examined, even if they are newer.
				for (ScanBeacon record : list) {
					// stop at the first record older than one week
					if (record.getLastUpdateTime() + 7 * 24 * 60 * 60 * 1000L < System
							.currentTimeMillis()) {
						// The window is 7 × 24 × 60 × 60 × 1000 = 604,800,000 ms; a record last
						// updated 8 days ago falls outside it and ends the loop.
						break;
					} else {
						try {
							// A battery string that is not a whole number lands in the catch and
							// is written as -1 into band 4.
							int battery = Integer.parseInt(record.getBattery());

							// Examples: "120" is rewritten to -1 and goes to band 4, "80" to band
							// 1, "60" to band 2, "0" to band 4, and "-5" is rewritten to -1 and
							// goes to band 4.
							if (battery > 100) {
								record.setBattery("-1");
								levelCsv[3].append(record.toCsv());
							} else if (battery > 74) {
								levelCsv[0].append(record.toCsv());
							} else if (battery > 49) {
								levelCsv[1].append(record.toCsv());
							} else if (battery > 24) {
								levelCsv[2].append(record.toCsv());
							} else if (battery > -1) {
								levelCsv[3].append(record.toCsv());
							} else {
								record.setBattery("-1");
								levelCsv[3].append(record.toCsv());
							}
						} catch (Exception e) {
							record.setBattery("-1");
							levelCsv[3].append(record.toCsv());
						}
					}
				}
				// levelCsv index i becomes SparseArray key i + 1 and the file name suffix i + 1,
				// matching the 1 to 4 loop in reportBatteryStatus.
				for (int i = 0; i < levelCsv.length; i++) {
					String csv = levelCsv[i].toString();
					if (csv.length() > 0) {
						if (csv.endsWith("\n"))
							csv = csv.substring(0, csv.length() - 2);

						// The file name combines user id, current time in milliseconds and band,
						// e.g. user u1 and band 2 give u1_<millis>_2.csv.
						File file = new File(Constants.PATH_BATTERY + userId + "_"
								+ System.currentTimeMillis() + "_" + (i + 1)
								+ ".csv");
						// A write failure is swallowed and leaves no entry for that band, so
						// reportBatteryStatus skips it like an empty band.
						try {
							file.createNewFile();
							FileOutputStream fOut = new FileOutputStream(file);
							OutputStreamWriter myOutWriter = new OutputStreamWriter(
									fOut);
							myOutWriter.append(csv);

							myOutWriter.close();

							fOut.flush();
							fOut.close();
							// Only bands whose file was written get a file entry; the caller
							// treats a missing key and a null value alike.
							files.put((i + 1), file);
						} catch (IOException e) {
						}
					} else {
						files.put((i + 1), null);
					}
				}
				return files;
			} else {
				return files;
			}
		}
	}

    /**
     * Writes a global field in Constants, so the mode applies to every reader of
     * Constants.PUSHMODE, not only to this instance.
     */
    public void setCyPhyPushMode(Constants.PushMode mode) { Constants.PUSHMODE = mode; }

	/**
	 * <i><font size="3" face="Times">
	 * This function provides the access to get SDK configuration
	 * </font></i> <br>
	 * <br>
	 * 
	 * @return configuration object
	 */
	public CyPhyConfig getConfig() {
		// Returns the shared static config object itself, not a copy.
		return mConfig;
	}

	/**
	 * <i><font size="3" face="Times">
	 * SDK Configuration Object
	 * </font></i> <br>
	 * <br>
	 */
    private static CyPhyConfig mConfig;

    /**
     * <i><font size="3" face="Times">
     * Set CyPhy navigating coefficient
     * </font></i> <br>
     * <br>
     * @param coeff estimation profile object {@link EstimationProfile}
     */

    public void setCyPhyNavigationCoeff(EstimationProfile coeff) {
        // Stored in a Constants field for other classes to read; this class does not read it back.
        Constants.mProfile = coeff;
    }
	
	/**
	 * Replaces the shared config, applies its custom domains to index 0 of the three URL tables
	 * and to the database, detector and model classes, persists it through the database handler
	 * and hands it to the beacon detector. The IOException for a missing detector is thrown only
	 * after the config and domains have already been changed.
	 */
	public void setConfig(CyPhyConfig config) throws IOException, NameNotFoundException {
		mConfig = config;
		// With custom domains enabled, mDomain is forced to 0 so every call uses the overwritten
		// entries.
		if (mConfig.mNetworkConfig.getCustomDomainEnabled()) {
			mDomain = 0;
			cloudName[mDomain] = mConfig.mNetworkConfig.getCloudDomain();
			domainName[mDomain] = mConfig.mNetworkConfig.getApiDomain();
			shareName[mDomain] = mConfig.mNetworkConfig.getShareDomain();
			batteryReportName = mConfig.mNetworkConfig.getBatteryReportDomain();
			CyPhyDatabaseHandler.setDomainDynamic("a@12345678", mConfig.mNetworkConfig.getApiDomain());
			CPMultiBeaconDetector.setDomainDynamic("a@12345678", mConfig.mNetworkConfig.getCloudDomain());
			ScannedBeacon.setDomainDynamic("a@12345678", mConfig.mNetworkConfig.getCloudDomain());
			NavBeacon.setDomainDynamic("a@12345678", mConfig.mNetworkConfig.getCloudDomain());
			ScannedEddystone.setDomainDynamic("a@12345678", mConfig.mNetworkConfig.getCloudDomain());
		}
		
		// The database update is skipped when no handler instance exists.
		if (CyPhyDatabaseHandler.getInstance() != null) {
			CyPhyDatabaseHandler.getInstance().updateConfig("a@12345678", mContext, mConfig);
		}
		
		// getInstance is given a fixed lookup key; every detector and manager lookup in this class
		// uses the same key.
		CPMultiBeaconDetector mDetector = CPMultiBeaconDetector.getInstance("CyPhySDK");
		if (mDetector != null) {
			mDetector.setConfig(mConfig);
		} else {
			throw new IOException("Please call initBluetooth() before resume CyPhy Push");
		}
	}

	/**
	 * Updates the shared config first, then pushes it to the drag motion manager. Without
	 * initDragSensor the new level is still stored, and the IOException only reports that the
	 * manager could not be told.
	 */
	public void setSensorCalibrationLevel(double calibrationLv)
			throws IOException {
		mConfig.mDragSensingConfig.setCalibrationLevel(calibrationLv);
		DragMotionManager mManager = DragMotionManager.getInstance("CyPhySDK");
		if (mManager != null)
			mManager.setCyPhyConfig(mConfig);
		else
			throw new IOException(
					"Please call initDragSensor() before resume CyPhy Drag");
	}

	/**
	 * Sensitivity accepts only 0 or 1; any other value, e.g. 5, is stored as 0.
	 */
	public void setSensorSensitivity(int sensitivity) throws IOException {
		if (sensitivity != 0 && sensitivity != 1)
			sensitivity = 0;
		mConfig.mDragSensingConfig.setDragSensitivity(sensitivity);
		DragMotionManager mManager = DragMotionManager.getInstance("CyPhySDK");
		if (mManager != null)
			mManager.setCyPhyConfig(mConfig);
		else
			throw new IOException(
					"Please call initDragSensor() before resume CyPhy Drag");
	}

	/**
	 * Null until authentication has run, or when the server listed no devices; otherwise it is the
	 * first device of that list.
	 */
	public DeviceDetailsObject.Device getDefaultBeacon() {
		return defaultBeacon;
	}

	// Indexed by domain: 0 = default/custom, 1 = partner, 2 = customer
	private static String[] cloudName = new String[]{ 
		"https://cloud.vendor.example/",
		"https://partner-cloud.vendor.example/",
		"https://cp-cloud.customer.example/"
	};
	
	/**
	 * Share-page base URLs in the same index order as cloudName. The build-from-fields branch of
	 * each getShareLink overload uses index 0, whatever mDomain is.
	 */
	private static String[] shareName = new String[]{
		"https://share.vendor.example/",
		"https://partner-share.vendor.example/",
		"https://cp-share.customer.example/"
	};

    /**
     * Created when the class is initialised, so it binds to the looper of the thread that first
     * loads CyPhy; the clearing runnables below are posted and cancelled through it.
     */
    private static Handler mHandler = new Handler();
    /**
     * Set by the constructor and cleared by release, so getInstance returns null before initSDK
     * and after release.
     */
    private static CyPhy mCurrent = null;

    /**
     * File path of the Wi-Fi media the multicast detector reported with state 100. It is cleared
     * 30 s later by cleanCPMulticast, at once when Bluetooth turns on, and by pauseDrag or
     * release.
     */
    private static String mMulticastFilePath = null;

    /**
     * Gate for getProjectDragBeacon, getProjectPushBeacon and refreshProjectBeaconList; nothing in
     * this class sets it to false.
     */
    private static boolean isSelf = true;

    /**
     * SDK key read from the manifest metadata by auth and sent by the two ad lookups; null until
     * auth has run.
     */
    private static String mKey = null;

    /**
     * True while Bluetooth is on. It chooses between the beacon path and the Wi-Fi multicast path
     * in OnDragAction and decides the first argument, 1 or 0, of the ready-to-drag callbacks.
     */
    private static boolean isBeaconMode = false;

    /**
     * Gates readyToPushBeaconId and readyToPushEddystoneId. Every resume method and the service
     * and background pauses set it true; only pauseCyPhyForegroundPush and initSDK set it false.
     */
    private static boolean isPushEnabled = false;

    /**
     * Set by resumeCyPhyDrag and cleared by pauseCyPhyDrag and initSDK; gates the beacon drag
     * callbacks and every ready-to-drag callback.
     */
    private static boolean isDragEnabled = false;
    /**
     * These two remember what the host last asked for, so the Bluetooth receiver can restore
     * beacon scanning when Bluetooth comes on and Wi-Fi scanning when it goes off.
     */
    private static boolean isScanBeaconEnabled = false;
    private static boolean isScanWifiEnabled = false;
	
	/**
	 * Reacts to Bluetooth state changes. When it turns on, Wi-Fi scanning stops, the held
	 * multicast media is cleared at once and beacon scanning is restored to the host's last
	 * choice. When it turns off, Wi-Fi scanning is restored, beacon scanning stops and the held
	 * beacon is cleared. Intermediate states such as turning on are ignored.
	 */
	private static BroadcastReceiver mReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
				// EXTRA_STATE defaults to BluetoothAdapter.ERROR when missing, which matches
				// neither case below.
				final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
				switch (state) {
				case BluetoothAdapter.STATE_ON:
					if (Constants.DEBUG) 
						Log.d(Constants.CYPHY_TAG, "Receive broadcast Bluetooth on");
					isBeaconMode = true;
					if (mHandler == null)
						mHandler = new Handler();
					// Cancelling the pending delayed clear and posting it straight away clears the
					// multicast path on the next handler turn instead of after 30 seconds; since
					// isBeaconMode is already true, its ready-to-drag callback carries 1.
					mHandler.removeCallbacks(cleanCPMulticast);
					CPMulticastDetector onCPMulticastDetector;
					onCPMulticastDetector = CPMulticastDetector.getInstance("CyPhySDK");
						if (onCPMulticastDetector != null)
							onCPMulticastDetector.setWifiScan(false);
					mHandler.post(cleanCPMulticast);
						
					// Any pending beacon clear is cancelled here and not reposted, so a held
					// beacon is only replaced or cleared by the next readyToDragBeaconId.
					mHandler.removeCallbacks(cleanCPBeacon);
					CPMultiBeaconDetector onCPMultiBeaconDetector;
					onCPMultiBeaconDetector = CPMultiBeaconDetector.getInstance("CyPhySDK");
					if (onCPMultiBeaconDetector != null)
						onCPMultiBeaconDetector.setCyPhyScan(isScanBeaconEnabled);
					
					break;
				case BluetoothAdapter.STATE_OFF:
					if (Constants.DEBUG) 
						Log.d(Constants.CYPHY_TAG, "Receive broadcast Bluetooth off");
					isBeaconMode = false;
					if (mHandler == null)
						mHandler = new Handler();
					// Any pending multicast clear is cancelled and not reposted, so Wi-Fi media
					// held when Bluetooth goes off stays until the next state 100 report schedules
					// a new clear.
					mHandler.removeCallbacks(cleanCPMulticast);
					
					CPMulticastDetector offCPMulticastDetector;
					offCPMulticastDetector = CPMulticastDetector.getInstance("CyPhySDK");
						// Wi-Fi scanning is restored to the host's last request, since with
						// Bluetooth off OnDragAction uses the multicast path.
						if (offCPMulticastDetector != null)
							offCPMulticastDetector.setWifiScan(isScanWifiEnabled);
					
					mHandler.removeCallbacks(cleanCPBeacon);
					
					CPMultiBeaconDetector offCPMultiBeaconDetector;
					offCPMultiBeaconDetector = CPMultiBeaconDetector.getInstance("CyPhySDK");
					if (offCPMultiBeaconDetector != null)
						offCPMultiBeaconDetector.setCyPhyScan(false);
						
					// Posting cleanCPBeacon immediately drops the held beacon; with isBeaconMode
					// now false, its ready-to-drag callback carries 0. The Eddystone slot is not
					// touched here.
					mHandler.post(cleanCPBeacon);
						
					break;
				}
			}
		}
	};

    /**
     * store project beacon info list (major, minor, url, beacon id) from SAAS
     */
    private static List<ProjectBeaconData.ProjectBeacon> projectBeaconList = new ArrayList<ProjectBeaconData.ProjectBeacon>();

    /**
     * Latest drag candidates from the beacon detector. Each is cleared 30 s after its last report,
     * and the ready-to-drag true callback from either clearing runnable is sent only when both are
     * null.
     */
    private static ScannedBeacon mBeacon = null;
    private static ScannedEddystone mEddystone = null;

    /**
     * Replaced with an equivalent filter each time initBluetooth registers the receiver.
     */
    private static IntentFilter mBLEFilter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);

	/**
	 * Empty until authentication sets it from the server reply or the cached record.
	 */
	public static String getCurrentProjectId() {
		return mProjectId;
	}

	// Singleton CyPhy Java object
	public static CyPhy getInstance() {
		return mCurrent;
	}
	
	public static int getCurrentDomain() {
		return mDomain;
	}

	/**
	 * Reopens the database, picks the domain index, builds the instance with a default config,
	 * clears the four enable flags and creates the files and drag folders. null or com selects 0,
	 * rabbitxcyphy 1 and nextxcyphy 2, also pushing index-2 URLs to the database and model
	 * classes. A domain:: value containing cloud rewrites index 0: domain::acloudb gives cloud
	 * acloudb, api aapib and share asahreb with cloud replaced by share. Every other value selects
	 * 0.
	 */
	public static void initSDK(Context c, String domain, CyPhyListener listener)
			throws NameNotFoundException, NullPointerException {
		CyPhyDatabaseHandler.close();
		CyPhyDatabaseHandler.initDbConnection(c);
		
		if (domain == null || domain.equals("com")) {
			mDomain = 0;
		} else if (domain.equals("rabbitxcyphy")) {
			mDomain = 1;
		} else if (domain.equals("nextxcyphy")) {
			mDomain = 2;
			CyPhyDatabaseHandler.setDomainDynamic("a@12345678", domainName[mDomain]);
			CPMultiBeaconDetector.setDomainDynamic("a@12345678", cloudName[mDomain]);
			ScannedBeacon.setDomainDynamic("a@12345678", cloudName[mDomain]);
			NavBeacon.setDomainDynamic("a@12345678", cloudName[mDomain]);
			ScannedEddystone.setDomainDynamic("a@12345678", cloudName[mDomain]);
		} else if (!domain.contains("domain::")) {
			mDomain = 0;
		} else if (domain.contains("domain::") && domain.contains("cloud")) {
			mDomain = 0;
			cloudName[mDomain] = domain.replace("domain::", "");
			domainName[mDomain] = domain.replace("domain::", "").replace("cloud", "api");
			shareName[mDomain] = domain.replace("domain::", "").replace("cloud", "share");
			batteryReportName = domain.replace("domain::", "");
			CyPhyDatabaseHandler.setDomainDynamic("a@12345678", domain.replace("domain::", "").replace("cloud", "api"));
			CPMultiBeaconDetector.setDomainDynamic("a@12345678", domain.replace("domain::", ""));
			ScannedBeacon.setDomainDynamic("a@12345678", domain.replace("domain::", ""));
			NavBeacon.setDomainDynamic("a@12345678", domain.replace("domain::", ""));
			ScannedEddystone.setDomainDynamic("a@12345678", domain.replace("domain::", ""));
		} else {
			mDomain = 0;
		}
		// The constructor stores the context, the listener and a fresh default config in the
		// shared statics, replacing those of any earlier instance, and sets mCurrent.
		new CyPhy(c, listener, null);
		isPushEnabled = false;
		isDragEnabled = false;
		isScanBeaconEnabled = false;
		isScanWifiEnabled = false;
		if (Constants.DEBUG) Log.d(Constants.CYPHY_TAG, "Construct CyPhy Instance with default param");
		// Below API 21 there is no no-backup directory, so the plain files directory is used;
		// mContext was set by the constructor just above.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
			Constants.PATH_FILES = mContext.getFilesDir().getAbsolutePath() + Constants.NON_CACHE_PATH;
		} else {
			Constants.PATH_FILES = mContext.getNoBackupFilesDir().getAbsolutePath() + Constants.NON_CACHE_PATH;
		}
		// mkdirs also creates missing parent folders; the drag folder below lives inside this one.
		if (!new File(Constants.PATH_FILES).exists())
			new File(Constants.PATH_FILES).mkdirs();

		// PATH_DRAG starts unscoped here; the Authentication task later rescopes it by project id.
		Constants.PATH_DRAG = Constants.PATH_FILES + "drag/";
		if (!new File(Constants.PATH_DRAG).exists())
			new File(Constants.PATH_DRAG).mkdirs();
		
	}

	/**
	 * Same setup as the three-argument form, but an enabled custom domain in config takes
	 * precedence over the domain string, and its URLs are pushed to the database, detector and
	 * model classes. In this overload nextxcyphy only sets the index and domain:: strings are not
	 * parsed, so they select 0.
	 */
	public static void initSDK(Context c, String domain, CyPhyListener listener, @NonNull CyPhyConfig config)
			throws NameNotFoundException, NullPointerException {
		CyPhyDatabaseHandler.close();
		CyPhyDatabaseHandler.initDbConnection(c);
		
		// config is checked for null even though it is annotated NonNull; a null config falls
		// through to the domain string, and the constructor then builds a default config.
		if (config != null && config.mNetworkConfig.getCustomDomainEnabled()) {
			mDomain = 0;
			cloudName[mDomain] = config.mNetworkConfig.getCloudDomain();
			domainName[mDomain] = config.mNetworkConfig.getApiDomain();
			shareName[mDomain] = config.mNetworkConfig.getShareDomain();
			batteryReportName = config.mNetworkConfig.getBatteryReportDomain();
			CyPhyDatabaseHandler.setDomainDynamic("a@12345678", config.mNetworkConfig.getApiDomain());
			CPMultiBeaconDetector.setDomainDynamic("a@12345678", config.mNetworkConfig.getCloudDomain());
			ScannedBeacon.setDomainDynamic("a@12345678", config.mNetworkConfig.getCloudDomain());
			NavBeacon.setDomainDynamic("a@12345678", config.mNetworkConfig.getCloudDomain());
			ScannedEddystone.setDomainDynamic("a@12345678", config.mNetworkConfig.getCloudDomain());
		} else if (domain == null || domain.equals("com")) {
			mDomain = 0;
		} else if (domain.equals("rabbitxcyphy")) {
			mDomain = 1;
		} else if (domain.equals("nextxcyphy")) {
			mDomain = 2;
		} else {
			mDomain = 0;
		}
		
		// The given config, or a default one when it is null, becomes the shared mConfig.
		new CyPhy(c, listener, config);
		isPushEnabled = false;
		isDragEnabled = false;
		isScanBeaconEnabled = false;
		isScanWifiEnabled = false;
		if (Constants.DEBUG) Log.d(Constants.CYPHY_TAG, "Construct CyPhy Instance with default param");
		
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
			Constants.PATH_FILES = mContext.getFilesDir().getAbsolutePath() + Constants.NON_CACHE_PATH;
		} else {
			Constants.PATH_FILES = mContext.getNoBackupFilesDir().getAbsolutePath() + Constants.NON_CACHE_PATH;
		}
		
		if (!new File(Constants.PATH_FILES).exists())
			new File(Constants.PATH_FILES).mkdirs();

		Constants.PATH_DRAG = Constants.PATH_FILES + "drag/";
		if (!new File(Constants.PATH_DRAG).exists())
			new File(Constants.PATH_DRAG).mkdirs();
		
		if (Constants.DEBUG) Log.d(Constants.CYPHY_TAG, "Construct CyPhy Instance");
		
	}
	
	/**
	 * Posted 30 s after the latest beacon report and at once when Bluetooth turns off. It drops
	 * the held beacon and, when no Eddystone is held and drag is enabled, tells the listener a
	 * drag is possible again, passing 1 if isBeaconMode is true and 0 otherwise.
	 */
	private static final Runnable cleanCPBeacon = new Runnable() {
		@Override
		public void run() {
			mBeacon = null;
			if (mCallback != null && isDragEnabled && mEddystone == null)
				mCallback.CyPhyReadyToDrag(isBeaconMode ? 1 : 0, true);
		}
	};
	/**
	 * Mirror of cleanCPBeacon for the Eddystone slot; only readyToDragEddystoneId posts it, and it
	 * reports ready only when no beacon is held.
	 */
	private static final Runnable cleanCPEddystone = new Runnable() {
		@Override
		public void run() {
			mEddystone = null;
			if (mCallback != null && isDragEnabled && mBeacon == null)
				mCallback.CyPhyReadyToDrag(isBeaconMode ? 1 : 0, true);
		}
	};

    /**
     * Posted 30 s after a state 100 report from the multicast detector and at once when Bluetooth
     * turns on. Unlike the two beacon runnables it sends the ready callback without checking
     * whether a beacon or Eddystone is held.
     */
    private static final Runnable cleanCPMulticast = new Runnable() {
        @Override
        public void run() {
            mMulticastFilePath = null;
            // 1 = ble, 0 = wifi
            if(mCallback != null && isDragEnabled) {
                mCallback.CyPhyReadyToDrag(isBeaconMode ? 1 : 0, true);
            }
        }
    };
	
	/**
	 * Every network method calls this first and throws NullPointerException, not a
	 * SecurityException, when the permission is missing.
	 */
	private boolean checkNetworkPermission() {
		return Tools.checkPermission(mContext, Manifest.permission.INTERNET);
	}
	

	/**
	 * Private; only initSDK creates instances, and each call replaces mCurrent and the shared
	 * context, listener and config. isBeaconMode starts false until initBluetooth or the Bluetooth
	 * receiver sets it.
	 */
	private CyPhy(Context c, final CyPhyListener listener, @Nullable CyPhyConfig config) throws NameNotFoundException, NullPointerException {
		if (Constants.DEBUG) Log.d(Constants.CYPHY_TAG, "Initialize CyPhy Instance");
		mCurrent = this;
		
		deviceManufacturer = Build.MANUFACTURER;
		
		mCallback = listener;
		
		mContext = c;

		mConfig = config == null ? new CyPhyConfig() : config;

		isBeaconMode = false;
	}

	/**
	 * Turns on foreground, background and service, which switchCorrectMode maps to mode 0,
	 * reapplies the config and enables the detector's service. Because setConfig runs first, a
	 * missing detector makes setConfig throw before this method's own check is reached.
	 */
	public void resumeCyPhyService() throws IOException, NameNotFoundException {
		boolean isForegroundEnabled = true;
		boolean isBackgroundEnabled = true;
		boolean isServiceEnabled = true;
		mConfig.mBeaconScanningConfig.setScanningMode(switchCorrectMode(isForegroundEnabled, isBackgroundEnabled, isServiceEnabled));
		this.setConfig(mConfig);
		isPushEnabled = true;
		CPMultiBeaconDetector mDetector = CPMultiBeaconDetector.getInstance("CyPhySDK");
		if (mDetector != null) {
			mDetector.setCyPhyService(true);
		} else {
			throw new IOException("Please call initBluetooth() befire resume CyPhy Service");
		}
	}
	
	/**
	 * Keeps the foreground and background bits from the current mode and drops the service. Below
	 * 4 counts as foreground on and an even mode as background on: mode 0 gives foreground and
	 * background on, so the new mode is 2; mode 1 stays 1; mode 7 stays 7. isPushEnabled is still
	 * set true.
	 */
	public void pauseCyPhyService() throws IOException, NameNotFoundException {
		boolean isForegroundEnabled = mConfig.mBeaconScanningConfig.getScanningMode().getMode() < 4;
		boolean isBackgroundEnabled = mConfig.mBeaconScanningConfig.getScanningMode().getMode() % 2 == 0;
		boolean isServiceEnabled = false;
		mConfig.mBeaconScanningConfig.setScanningMode(switchCorrectMode(isForegroundEnabled, isBackgroundEnabled, isServiceEnabled));
		this.setConfig(mConfig);
		isPushEnabled = true;
		CPMultiBeaconDetector mDetector = CPMultiBeaconDetector.getInstance("CyPhySDK");
		if (mDetector != null) {
			mDetector.setCyPhyService(false);
		} else {
			throw new IOException("Please call initBluetooth() befire resume CyPhy Service");
		}
	}
	
	/**
	 * Sets foreground on and keeps background (even mode) and service (mode 0, 3, 5 or 6) from the
	 * current mode. From 7, background and service are both off, giving mode 1; from 2, background
	 * stays on and service off, giving 2; from 0 everything stays on, giving 0.
	 */
	public void resumeCyPhyForegroundPush() throws IOException, NameNotFoundException {
		boolean isForegroundEnabled = true;
		boolean isBackgroundEnabled = mConfig.mBeaconScanningConfig.getScanningMode().getMode() % 2 == 0;
		boolean isServiceEnabled =
				mConfig.mBeaconScanningConfig.getScanningMode().getMode() == 0 ||
				mConfig.mBeaconScanningConfig.getScanningMode().getMode() == 3 ||
				mConfig.mBeaconScanningConfig.getScanningMode().getMode() == 5 ||
				mConfig.mBeaconScanningConfig.getScanningMode().getMode() == 6;
		mConfig.mBeaconScanningConfig.setScanningMode(switchCorrectMode(isForegroundEnabled, isBackgroundEnabled, isServiceEnabled));
		this.setConfig(mConfig);
		isPushEnabled = true;
	}

	/**
	 * Collapses the three flags into one mode code, checked in priority order: foreground off
	 * gives 7 regardless of the rest, else background off gives 1, else service off gives 2, else
	 * 0. Codes 3 to 6 are never produced here.
	 */
	private ScanningMode switchCorrectMode(boolean isForegroundEnabled,
			boolean isBackgroundEnabled, boolean isServiceEnabled) {
		return !isForegroundEnabled 
				? new ScanningMode(7) 
				: !isBackgroundEnabled 
					? new ScanningMode(1) 
					: !isServiceEnabled 
						? new ScanningMode(2) 
						: new ScanningMode(0);
	}
	
	/**
	 * All three flags false gives mode 7. This is the only pause that also clears isPushEnabled,
	 * so push callbacks stop reaching the listener.
	 */
	public void pauseCyPhyForegroundPush() throws IOException, NameNotFoundException {
		boolean isForegroundEnabled = false;
		boolean isBackgroundEnabled = false;
		boolean isServiceEnabled = false;
		mConfig.mBeaconScanningConfig.setScanningMode(switchCorrectMode(isForegroundEnabled, isBackgroundEnabled, isServiceEnabled));
		this.setConfig(mConfig);
		isPushEnabled = false;
		
	}
	
	/**
	 * Needs both the beacon detector and the drag motion manager. If the detector exists but the
	 * manager does not, the detector has already been switched to drag before the IOException, and
	 * isDragEnabled is left unchanged.
	 */
	public void resumeCyPhyDrag() throws IOException {
		CPMultiBeaconDetector mDetector = CPMultiBeaconDetector.getInstance("CyPhySDK");
		if (mDetector != null) {
			mDetector.setCyPhyDrag(true);
			DragMotionManager mManager = DragMotionManager.getInstance("CyPhySDK");
			if (mManager != null)
				mManager.setCyPhyDrag(true);
			else 
				throw new IOException("Please call initDragSensor() before resume CyPhy Drag");
			isDragEnabled = true;
		} else {
			throw new IOException("Please call initBluetooth() before resume CyPhy Drag");
		}
		
	}
	
	/**
	 * Same order and partial-failure behaviour as resumeCyPhyDrag, switching drag off.
	 */
	public void pauseCyPhyDrag() throws IOException {
		CPMultiBeaconDetector mDetector = CPMultiBeaconDetector.getInstance("CyPhySDK");
		if (mDetector != null) {
			mDetector.setCyPhyDrag(false);
			DragMotionManager mManager = DragMotionManager.getInstance("CyPhySDK");
			if (mManager != null)
				mManager.setCyPhyDrag(false);
			else 
				throw new IOException("Please call initDragSensor() before pause CyPhy Drag");
			isDragEnabled = false;
		} else {
			throw new IOException("Please call initBluetooth() before pause CyPhy Push");
		}
	}
	
	/**
	 * Foreground and background on, service kept from the current mode, where 0, 3, 5 and 6 count
	 * as on. From mode 7 this gives 2, from mode 0 it stays 0.
	 */
	public void resumeCyPhyBackgroundPush() throws IOException, NameNotFoundException {
		boolean isForegroundEnabled = true;
		boolean isBackgroundEnabled = true;
		boolean isServiceEnabled =  
				mConfig.mBeaconScanningConfig.getScanningMode().getMode() == 0 ||
				mConfig.mBeaconScanningConfig.getScanningMode().getMode() == 3 ||
				mConfig.mBeaconScanningConfig.getScanningMode().getMode() == 5 ||
				mConfig.mBeaconScanningConfig.getScanningMode().getMode() == 6;
		mConfig.mBeaconScanningConfig.setScanningMode(switchCorrectMode(isForegroundEnabled, isBackgroundEnabled, isServiceEnabled));
		this.setConfig(mConfig);
		isPushEnabled = true;
	}
	
	/**
	 * Drops background and service and keeps foreground when the mode is below 4, so any mode from
	 * 0 to 3 becomes 1 and any mode of 4 or more becomes 7. isPushEnabled is still set true.
	 */
	public void pauseCyPhyBackgroundPush() throws IOException, NameNotFoundException {
		boolean isForegroundEnabled = mConfig.mBeaconScanningConfig.getScanningMode().getMode() < 4;
		boolean isBackgroundEnabled = false;
		boolean isServiceEnabled = false;
		mConfig.mBeaconScanningConfig.setScanningMode(switchCorrectMode(isForegroundEnabled, isBackgroundEnabled, isServiceEnabled));
		this.setConfig(mConfig);
		isPushEnabled = true;
	}

    /**
     * Records the request in isScanBeaconEnabled, which the Bluetooth receiver uses to restore
     * scanning when Bluetooth comes back on; the flag changes only when the detector exists.
     */
    @RequiresPermission(allOf = { Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.BLUETOOTH_ADMIN, Manifest.permission.BLUETOOTH })
    public void resumeBeaconScan() throws IOException {
        CPMultiBeaconDetector mDetector = CPMultiBeaconDetector.getInstance("CyPhySDK");
        if ( mDetector != null ) {
            mDetector.setCyPhyScan(true);
            isScanBeaconEnabled = true;
        }
        else throw new IOException("Please call initBluetooth() before resume CyPhy Beacon Scan");
    }

    /**
     * Clears isScanBeaconEnabled, so a later Bluetooth on event keeps beacon scanning off.
     */
    public void pauseBeaconScan() throws IOException {
        CPMultiBeaconDetector mDetector = CPMultiBeaconDetector.getInstance("CyPhySDK");
        if ( mDetector != null ) {
            mDetector.setCyPhyScan(false);
            isScanBeaconEnabled = false;
        }
        else throw new IOException("Please call initBluetooth() before pause CyPhy Beacon Scan");
    }

    /**
     * isScanWifiEnabled is the value the Bluetooth receiver restores when Bluetooth turns off.
     */
    public void resumeWifiScan() throws IOException {
        CPMulticastDetector mDetector = CPMulticastDetector.getInstance("CyPhySDK");
        if ( mDetector != null ) {
            mDetector.setWifiScan(true);
            isScanWifiEnabled = true;
        }
        else throw new IOException("Please call initWifi() before resume CyPhy Wifi Scan");
    }

    /**
     * Clears isScanWifiEnabled, so a later Bluetooth off event keeps Wi-Fi scanning off.
     */
    public void pauseWifiScan() throws IOException  {
        CPMulticastDetector mDetector = CPMulticastDetector.getInstance("CyPhySDK");
        if ( mDetector != null ) {
            mDetector.setWifiScan(false);
            isScanWifiEnabled = false;
        }
        else throw new IOException("Please call initWifi() before pause CyPhy Wifi Scan");
    }

    /**
     * Reads the SDK key from the app's manifest metadata and starts the Authentication task with
     * the key and this package name. auth returns at once; the outcome reaches the listener later.
     * A missing key, which getString defaults to "-1", throws NullPointerException before any
     * request.
     */
    @RequiresPermission(allOf = {Manifest.permission.INTERNET, Manifest.permission.ACCESS_WIFI_STATE})
    public void auth(Context context) throws PackageManager.NameNotFoundException, NullPointerException {
        if ( !checkNetworkPermission() ) throw new NullPointerException("Permission not granted");

        // GET_META_DATA is needed for the returned ApplicationInfo to carry the manifest metaData
        // bundle.
        ApplicationInfo ai = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
        Bundle bundle = ai.metaData;
        mKey = bundle.getString("com.cyphy.sdk.key", "-1");
        if ( ai == null || bundle == null || mKey == null || mKey.equals("-1") ) throw new NullPointerException("Please ensure your Package Name & SDK Key is correct");
        if ( Constants.DEBUG ) Log.d(Constants.CYPHY_TAG, "Instant Authentication process [" + context.getPackageName() + "]");
        // A new task object is used per call, since an AsyncTask instance can be executed only
        // once.
        new Authentication().execute(mKey, context.getPackageName());
    }

    /**
     * Guards initBluetooth so that its body runs once while the Bluetooth state receiver is
     * registered; pauseDrag and release unregister it and clear the flag.
     */
    private static boolean isInitBluetooth = false;
    /**
     * Its body runs until pauseDrag or release clears isInitBluetooth: it sets isBeaconMode from
     * the default adapter and registers the Bluetooth receiver on the shared context, not on the
     * context argument.
     */
    public void initBluetooth(Context context) throws IOException {

        if ( !isInitBluetooth ){
            isInitBluetooth = true;
            BluetoothAdapter mBleAdapter = BluetoothAdapter.getDefaultAdapter();

            // beacon mode only when a Bluetooth adapter exists and is enabled
            isBeaconMode = ( mBleAdapter != null && mBleAdapter.isEnabled() );

            // re-register the Bluetooth state BroadcastReceiver
            mBLEFilter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED );
            // Unregistering first means a receiver still registered from before is not registered
            // twice; the exception thrown when it was not registered is ignored.
            try{ mContext.unregisterReceiver(mReceiver); }
            catch ( Exception ignore ){ }
            mContext.registerReceiver(mReceiver, mBLEFilter);
        }
    }

    /**
     * Creates the multicast detector with this instance as its callback; resumeWifiScan and
     * pauseWifiScan throw while no multicast detector instance exists.
     */
    public void initWifi(Context context) throws IOException {
        CPMulticastDetector.initWith(context, this);
    }

    /**
     * Creates the drag motion manager with this instance as its delegate and the shared config;
     * the drag and sensor setters throw while no manager instance exists.
     */
    public void initDragSensor(Context context) throws IOException {
        DragMotionManager.initWith(context, this, mConfig);
    }

    /**
     * Toggles the like on a shared image. A reply containing "code":0 means the image is now liked
     * and "code":101 that it is now unliked; both carry collectCount. Any other 200 body is thrown
     * as the IOException message.
     */
    @RequiresPermission(Manifest.permission.INTERNET)
    public LikeResult addFavMedia(final ImageDetailObject dat) throws IOException, JSONException {
        if ( !checkNetworkPermission() ) throw new NullPointerException("Permission not granted");


        // isUserExist gives the row id used to load the stored user record; the code treats a null
        // or -1 id as no stored user.
        Long mUserId = CyPhyDatabaseHandler.getInstance().isUserExist("a@12345678", mContext);
        UserRecord mUserRecord = CyPhyDatabaseHandler.getInstance().getUserRecordById("a@12345678", mContext, mUserId);

        // The input checks run after the database reads but before any request is built.
        if ( dat == null ) throw new NullPointerException("Input data null pointer exception");
        if ( dat.getEventId() == null ) throw new NullPointerException("Invalid media event exception");
        if ( dat.getImageid() == null ) throw new NullPointerException("Invalid media id exception");
        if ( dat.getShareid() == null ) throw new NullPointerException("Invalid share record exception");

        if ( mUserId != null && mUserId != -1 ) {
            if ( Constants.DEBUG ) Log.d(Constants.CYPHY_TAG, "Start Like Media process - " + new SimpleDateFormat("dd/MM/yyyy HH:mm:ss").format(new Date()));
            LikeResult result = null;
            CustomHttpURLConnection conn = null;
            try {
                HashMap<String, String> param = new HashMap<>();
                param.put("userId", mUserRecord.getUserId());
                param.put("token", mUserRecord.getToken());
                param.put("shareId", dat.getShareid());
                param.put("imgId", dat.getImageid());
                param.put("eventId", dat.getEventId());
                param.put("locale", locale);
                param.put("sdk_version", "android_" + getVersion());

                // Posts to fav/like under the current API base; the same endpoint both likes and
                // unlikes, and the reply tells which happened.
                conn = new CustomHttpURLConnection(domainName[mDomain] + "fav/like", "POST");
                if ( param != null ) conn.addParams(param);
                conn.establish();
                int responseCode = conn.getResponseCode();
                if ( responseCode == 200 ) {
                    String response = conn.getResponse();
                    // The body is parsed up front, so a 200 reply that is not JSON throws
                    // JSONException before the code is checked.
                    JSONObject jObj = new JSONObject(response);
                    // The code is matched as the exact substring "code":0 in the raw body, without
                    // spaces, before 101 is tried.
                    if ( response.contains("\"code\":0") ) {
                        if ( conn != null ) conn.release();
                        result = new LikeResult();
                        result.like = "like";
                        result.likeCount = jObj.getInt("collectCount");
                        result.shareId = dat.getShareid();
                    }
                    else if ( response.contains("\"code\":101") ) {
                        if ( conn != null ) conn.release();
                        result = new LikeResult();
                        result.like = "dislike";
                        result.likeCount = jObj.getInt("collectCount");
                        result.shareId = dat.getShareid();
                    }
                    else throw new IOException(response);
                }
                else if ( responseCode == 502 || responseCode == 404 ) throw new IOException("404/502 Error");
                else throw new IOException("Server Error Code = " + responseCode);
            }
            catch ( JSONException | IOException ex ) {
                // Errors release the connection and are rethrown to the caller; on success the
                // connection was already released inside the matching branch.
                if ( conn != null ) conn.release();
                conn = null;
                if ( Constants.DEBUG ) Log.d(Constants.CYPHY_TAG, "Complete Like Media process - " + new SimpleDateFormat("dd/MM/yyyy HH:mm:ss").format(new Date()));
                throw ex;
            }
            return result;
        }
        else throw new IOException("Please initialize before sharing media");
    }

    /**
     * Same request and reply handling as the ImageDetailObject overload, for an image taken from a
     * recommend list.
     */
    @RequiresPermission(Manifest.permission.INTERNET)
    public LikeResult addFavMedia( RecommendResponseObject.Img dat) throws IOException, JSONException {
        if ( !checkNetworkPermission() ) throw new NullPointerException("Permission not granted");

        Long mUserId = CyPhyDatabaseHandler.getInstance().isUserExist("a@12345678", mContext);
        UserRecord mUserRecord = CyPhyDatabaseHandler.getInstance().getUserRecordById("a@12345678", mContext, mUserId);

        if ( dat == null ) throw new NullPointerException("Input data null pointer exception");
        if ( dat.getEventId() == null ) throw new NullPointerException("Invalid media event exception");
        if ( dat.getImageid() == null ) throw new NullPointerException("Invalid media id exception");
        if ( dat.getShareid() == null ) throw new NullPointerException("Invalid share record exception");

        if ( mUserId != null && mUserId != -1 ) {
            if ( Constants.DEBUG ) Log.d(Constants.CYPHY_TAG, "Start Like Media process - " + new SimpleDateFormat("dd/MM/yyyy HH:mm:ss").format(new Date()));
            LikeResult result = null;
            CustomHttpURLConnection conn = null;
            try {
                HashMap<String, String> param = new HashMap<>();
                param.put("userId", mUserRecord.getUserId());
                param.put("token", mUserRecord.getToken());
                param.put("shareId", dat.getShareid());
                param.put("imgId", dat.getImageid());
                param.put("eventId", dat.getEventId());
                param.put("locale", locale);
                param.put("sdk_version", "android_" + getVersion());

                conn = new CustomHttpURLConnection(domainName[mDomain] + "fav/like", "POST");
                if ( param != null ) conn.addParams(param);
                conn.establish();
                int responseCode = conn.getResponseCode();
                if ( responseCode == 200 ) {
                    String response = conn.getResponse();
                    JSONObject jObj = new JSONObject(response);
                    if ( response.contains("\"code\":0") ) {
                        if ( conn != null ) conn.release();
                        result = new LikeResult();
                        result.like = "like";
                        result.likeCount = jObj.getInt("collectCount");
                        result.shareId = dat.getShareid();
                    }
                    else if ( response.contains("\"code\":101") ) {
                        if ( conn != null ) conn.release();
                        result = new LikeResult();
                        result.like = "dislike";
                        result.likeCount = jObj.getInt("collectCount");
                        result.shareId = dat.getShareid();
                    }
                    else throw new IOException(response);
                }
                else if ( responseCode == 502 || responseCode == 404 ) throw new IOException("404/502 Error");
                else throw new IOException("Server Error Code = " + responseCode);
            }
            catch ( IOException | JSONException ex ) {
                if ( conn != null ) conn.release();
                conn = null;
                if ( Constants.DEBUG ) Log.d(Constants.CYPHY_TAG, "Complete Like Media process - " + new SimpleDateFormat("dd/MM/yyyy HH:mm:ss").format(new Date()));
                throw ex;
            }
            return result;
        }
        else throw new IOException("Please initialize before sharing media");
    }


    /**
     * Posts to event/search with the stored user id and token. Null paging values are sent as
     * empty strings, e.g. after null and offset 20 give after "" and offset "20". The parsed
     * object is returned only when isValid is true; otherwise an IOException is thrown.
     */
    @RequiresPermission(Manifest.permission.INTERNET)
    public RecommendEventObject eventSearch(String searchText, Integer after, Integer offset, Integer limit) throws IOException {
        if ( !checkNetworkPermission() ) throw new NullPointerException("Permission not granted");
        Long userId = CyPhyDatabaseHandler.getInstance().isUserExist("a@12345678", mContext);
        UserRecord mUserRecord = CyPhyDatabaseHandler.getInstance().getUserRecordById("a@12345678", mContext, userId);
        if ( userId != null && userId != -1 ) {
            if ( Constants.DEBUG ) Log.d(Constants.CYPHY_TAG, "Start Get Recommend Event Search List process - " + new SimpleDateFormat("dd/MM/yyyy HH:mm:ss").format(new Date()));
            RecommendEventObject result = null;
            CustomHttpURLConnection conn = null;
            try {
                HashMap<String, String> param = new HashMap<>();
                param.put("userId", mUserRecord.getUserId());
                param.put("token", mUserRecord.getToken());
                param.put("searchText", searchText != null ? searchText : "");
                param.put("after", after != null ? after + "" : "");
                param.put("offset", offset != null ? offset + "" : "");
                param.put("limit", limit != null ? limit + "" : "");
                param.put("sdk_version", "android_" + getVersion());


                conn = new CustomHttpURLConnection(domainName[mDomain] + "event/search", "POST");
                if ( param != null ) conn.addParams(param);
                conn.establish();
                int responseCode = conn.getResponseCode();
                if ( responseCode == 200 ) {
                    String response = conn.getResponse();
                    RecommendEventObject data = new Gson().fromJson(response, RecommendEventObject.class);
                    if ( data.isValid() ) result = data;
                    else throw new IOException("Recommend Event Search Object not valid");
                }
                else if ( responseCode == 502 || responseCode == 404 ) throw new IOException("404/502 Error");
                else throw new IOException("Server Error Code = " + responseCode);
            }
            catch ( IOException ex ) {
                // The catch releases the connection and nulls conn so the finally block does not
                // release it a second time; the same pattern recurs in most methods below.
                if ( conn != null ) conn.release();
                conn = null;
                if ( Constants.DEBUG ) Log.d(Constants.CYPHY_TAG, "Complete Get Event Search List process - " + new SimpleDateFormat("dd/MM/yyyy HH:mm:ss").format(new Date()));
                throw ex;
            }
            finally {
                if ( conn != null ) conn.release();
                conn = null;
            }
            if ( Constants.DEBUG ) Log.d(Constants.CYPHY_TAG, "Complete Get Event Search List process - " + new SimpleDateFormat("dd/MM/yyyy HH:mm:ss").format(new Date()));
            return result;
        }
        else throw new IOException("Please authenticate before retrieving recommend event search data");
    }

    /**
     * Both the id and the name of the user to follow are required, otherwise an IOException is
     * thrown before any request.
     */
    @RequiresPermission(Manifest.permission.INTERNET)
    public FollowResult followUser( String followUserId, String followUsername ) throws IOException {
        if ( !checkNetworkPermission() ) throw new NullPointerException("Permission not granted");
        Long mUserId = CyPhyDatabaseHandler.getInstance().isUserExist("a@12345678", mContext);
        UserRecord mUserRecord = CyPhyDatabaseHandler.getInstance().getUserRecordById("a@12345678", mContext, mUserId);
        if ( mUserId != null && mUserId != -1 ) {
            if ( followUserId != null && followUsername != null ) {
                if ( Constants.DEBUG ) Log.d(Constants.CYPHY_TAG, "Start Follow \"" + followUsername + "\" process - " + new SimpleDateFormat("dd/MM/yyyy HH:mm:ss").format(new Date()));
                FollowResult result = null;
                CustomHttpURLConnection conn = null;
                try {
                    HashMap<String, String> param = new HashMap<>();
                    param.put("userId", mUserRecord.getUserId());
                    param.put("token", mUserRecord.getToken());
                    param.put("userIdFollow", followUserId);
                    param.put("userFollowName", followUsername);
                    // The locale field is fixed to zh_TW here rather than the mapped locale most
                    // other calls send.
                    param.put("locale", "zh_TW");
                    param.put("sdk_version", "android_" + getVersion());

                    conn = new CustomHttpURLConnection(domainName[mDomain] + "user/follow", "POST");
                    if ( param != null ) conn.addParams(param);
                    conn.establish();
                    int responseCode = conn.getResponseCode();
                    if ( responseCode == 200 ) {
                        String response = conn.getResponse();
                        FollowResult data = new Gson().fromJson(response, FollowResult.class);
                        // A reply that parses but is not valid reports the server's code field in
                        // the exception message.
                        if ( data.isValid() ) result = data;
                        else throw new IOException("Follow fail, response code = " + data.code);
                    }
                    else if ( responseCode == 502 || responseCode == 404 ) throw new IOException("404/502 Error");
                    else throw new IOException("Server Error Code = " + responseCode);
                }
                catch ( IOException ex ) {
                    if ( conn != null ) conn.release();
                    conn = null;
                    if ( Constants.DEBUG ) Log.d(Constants.CYPHY_TAG, "Complete Follow \"" + followUsername + "\" process - " + new SimpleDateFormat("dd/MM/yyyy HH:mm:ss").format(new Date()));
                    throw ex;
                }
                finally {
                    if ( conn != null ) conn.release();
                    conn = null;
                }
                if ( Constants.DEBUG ) Log.d(Constants.CYPHY_TAG, "Complete Follow \"" + followUsername + "\" process - " + new SimpleDateFormat("dd/MM/yyyy HH:mm:ss").format(new Date()));
                return result;
            } else throw new IOException("Please ensure follow id & follow name are not null");
        }
        else throw new IOException("Please authenticate before retrieving like data");
    }

    /**
     * Unlike most calls it sends no token, only the user id, paging and event id, and converts the
     * reply with toRecommendObject.
     */
    @RequiresPermission(Manifest.permission.INTERNET)
    public RecommendObject getEventMediaList( String eventId, Integer after, Integer offset, Integer limit ) throws IOException {
        if ( !checkNetworkPermission() ) throw new NullPointerException("Permission not granted");
        Long userId = CyPhyDatabaseHandler.getInstance().isUserExist("a@12345678", mContext);
        UserRecord mUserRecord = CyPhyDatabaseHandler.getInstance().getUserRecordById("a@12345678", mContext, userId);
        if ( userId != null && userId != -1 ) {
            if ( Constants.DEBUG ) Log.d(Constants.CYPHY_TAG, "Start Get Event Media #" + eventId + " List process - " + new SimpleDateFormat("dd/MM/yyyy HH:mm:ss").format(new Date()));
            RecommendObject result = null;
            CustomHttpURLConnection conn = null;
            try {
                HashMap<String, String> param = new HashMap<>();
                param.put("userId", mUserRecord.getUserId());
                param.put("after", after != null ? after + "" : "");
                param.put("offset", offset != null ? offset + "" : "");
                param.put("limit", limit != null ? limit + "" : "");
                param.put("eventId", eventId != null ? eventId : "");
                param.put("sdk_version", "android_" + getVersion());

                conn = new CustomHttpURLConnection(domainName[mDomain] + "image/relatedShare", "POST");
                if ( param != null ) conn.addParams(param);
                conn.establish();
                int responseCode = conn.getResponseCode();
                if ( responseCode == 200 ) {
                    String response = conn.getResponse();
                    RecommendResponseObject data = new Gson().fromJson(response, RecommendResponseObject.class);
                    // A reply failing isValid is reported with the same message about beacons that
                    // several search calls use.
                    if ( data.isValid() ) result = data.toRecommendObject();
                    else throw new IOException("Your project does not contain any beacons");
                }
                else if ( responseCode == 502 || responseCode == 404 ) throw new IOException("404/502 Error");
                else throw new IOException("Server Error Code = " + responseCode);
            }
            catch ( IOException ex ) {
                if ( conn != null ) conn.release();
                conn = null;
                if ( Constants.DEBUG ) Log.d(Constants.CYPHY_TAG, "Complete Get Event Media #" + eventId + " List process - " + new SimpleDateFormat("dd/MM/yyyy HH:mm:ss").format(new Date()));
                throw ex;
            }
            finally {
                if ( conn != null ) conn.release();
                conn = null;
            }
            if ( Constants.DEBUG ) Log.d(Constants.CYPHY_TAG, "Complete Get Event Media #" + eventId + " List process - " + new SimpleDateFormat("dd/MM/yyyy HH:mm:ss").format(new Date()));
            return result;
        }
        else throw new IOException("Please authenticate before retrieving event media data");
    }


    /**
     * Get Friend List
     * @param targetUserId Target User Id
     * @param after
     * @param offset
     * @param limit
     * @return Friend List Object
     * @throws IOException
     */
    @RequiresPermission(Manifest.permission.INTERNET)
    public FriendListObject getFdList(String targetUserId, Integer after, Integer offset, Integer limit) throws IOException {
        // Check Network Permission
        if(!this.checkNetworkPermission()) {
            throw new NullPointerException("Permission not granted");
        }

        // Initialize return result
        FriendListObject result = null;

        // Get Authentication Token
        Long userId = CyPhyDatabaseHandler.getInstance().isUserExist("a@12345678",mContext);
        UserRecord mUserRecord = CyPhyDatabaseHandler.getInstance().getUserRecordById("a@12345678", mContext, userId);
        if(userId == null || userId == -1) {
            throw new IOException("Please authenticate before retrieving Friend List data");
        }

        // Log start of process
        if(Constants.DEBUG) {
            Log.d(Constants.CYPHY_TAG, "Start Get Friend List process - " + new SimpleDateFormat("dd/MM/yyyy HH:mm:ss").format(new Date()));
        }

        // Trigger Server Request
        CustomHttpURLConnection conn = null;
        try {
            // Initialize Parameter
            HashMap<String, String> param = new HashMap<>();
            param.put("userId",mUserRecord.getUserId());
            param.put("token",mUserRecord.getToken());
            // A null targetUserId means the caller's own friend list: the stored user id is sent
            // as userIdTarget.
            param.put("userIdTarget",(targetUserId != null) ? targetUserId : mUserRecord.getUserId());
            param.put("after",(after != null) ? String.valueOf(after) : "");
            param.put("offset",(offset != null) ? String.valueOf(offset) : "");
            param.put("limit",(limit != null) ? String.valueOf(limit) : "");
            param.put("sdk_version","android_"+this.getVersion());
            // Initialize URL Connection
            conn = new CustomHttpURLConnection(domainName[mDomain]+"my/fd","POST");
            if(param != null) {
                conn.addParams(param);
            }
            conn.establish();
            /**
             * Check HTTP Response Code
             */
            int responseCode = conn.getResponseCode();
            if(responseCode != 200) {
                // Server Error
                if (responseCode == 502 || responseCode == 404) {
                    // 404/502 Error
                    throw new IOException("404/502 Error");
                } else {
                    throw new IOException("Server Error Code = "+responseCode);
                }
            }

            // Convert JSON Return to Java Object
            String response = conn.getResponse();
            // Parse JSON to Friend List Object
            FriendListObject friendList = new Gson().fromJson(response,FriendListObject.class);
            // Check whether return object is valid or not
            if(friendList.isValid()) {
                // Only a reply that passes isValid is returned; otherwise the IOException path
                // releases the connection and rethrows.
                result = friendList;
            } else {
                throw new IOException("Friend List Object not valid");
            }

        } catch (IOException ex) {
            // Release Connection
            if (conn != null) {
                conn.release();
                conn = null;
            }
            // Log completion before rethrowing
            if (Constants.DEBUG) {
                Log.d(Constants.CYPHY_TAG, "Complete Get Friend List process - " + new SimpleDateFormat("dd/MM/yyyy HH:mm:ss").format(new Date()));
            }
            throw ex;
        } finally {
            // Release Connection
            if (conn != null) {
                conn.release();
                conn = null;
            }
        }

        // Return Result
        if (Constants.DEBUG) {
            Log.d(Constants.CYPHY_TAG, "Complete Get Friend List process - " + new SimpleDateFormat("dd/MM/yyyy HH:mm:ss").format(new Date()));
        }
        return result;
    }

    /**
     * Get Image Details
     * @param shareId shareId. might be null
     * @param imgId Image ID
     * @param eventId Event ID
     * @return Return image details object
     * @throws Exception
     */
    @RequiresPermission(Manifest.permission.INTERNET)
    public ImageDetailObject getImageDetails(String shareId, String imgId, String eventId) throws Exception {
        // Check Network Permission
        if(!this.checkNetworkPermission()) {
            throw new NullPointerException("Permission not granted");
        }

        // Initialize return result
        ImageDetailObject result = null;

        // Get Authentication Token
        Long userId = CyPhyDatabaseHandler.getInstance().isUserExist("a@12345678",mContext);
        UserRecord mUserRecord = CyPhyDatabaseHandler.getInstance().getUserRecordById("a@12345678", mContext, userId);
        if(userId == null || userId == -1) {
            throw new IOException("Please authenticate before retrieving image detail data");
        }

        // Log start of process
        if (Constants.DEBUG) {
            Log.d(Constants.CYPHY_TAG, "Start Get ImagerDetail#" + imgId + " process - " + new SimpleDateFormat("dd/MM/yyyy HH:mm:ss").format(new Date()));
        }

        // Trigger Server Request
        CustomHttpURLConnection conn = null;
        try {
            // Initialize Parameter
            HashMap<String, String> param = new HashMap<String, String>();
            param.put("userId", mUserRecord.getUserId());
            // shareId may be null, per the method's own doc, and is put into the map as given.
            param.put("shareId", shareId);
            param.put("imgId", imgId);
            param.put("eventId", eventId);
            param.put("locale", locale);
            param.put("token", mUserRecord.getToken());
            param.put("sdk_version","android_"+this.getVersion());
            // Initialize URL Connection
            conn = new CustomHttpURLConnection(domainName[mDomain]+"image/detail","POST");
            if(param != null) {
                conn.addParams(param);
            }
            conn.establish();

            /**
             * Check HTTP Response Code
             * @description - 200 = ok and image detail data returned by the server
             *
             */
            int responseCode = conn.getResponseCode();
            if(responseCode != 200) {
                if (responseCode == 502 || responseCode == 404) {
                    // 404/502 Error
                    throw new IOException("404/502 Error");
                } else {
                    // Any non-200 code other than 404 or 502 is reported as an invalid SDK key.
                    throw new IOException("SDK Key Invalid Error");
                }
            }

            // Convert JSON Return to Java Object
            String response = conn.getResponse();
            // Parse JSON to Image Detail Response Object
            ImageDetailResponseObject imgResp = new Gson().fromJson(response,ImageDetailResponseObject.class);
            // Check whether return object is valid or not
            if(imgResp.isValid()) {
                // Parse URL link
                if (imgResp.getRelLink() != null) {
                    // relLink is passed through Tools.parseUrl before conversion, so the returned
                    // object carries the processed link.
                    imgResp.setRelLink(Tools.parseUrl(mContext, imgResp.getRelLink()));
                }
                result = imgResp.toImageDetailObject();
            } else {
                throw new IOException("Your project does not contain any beacons");
            }

        } catch (IOException ex) {
            // Release Connection
            if (conn != null) {
                conn.release();
                conn = null;
            }
            // Log completion before rethrowing
            if (Constants.DEBUG) {
                Log.d(Constants.CYPHY_TAG, "Complete Get ImagerDetail#" + imgId + " process - " + new SimpleDateFormat("dd/MM/yyyy HH:mm:ss").format(new Date()));
            }
            throw ex;

        } finally {
            // Release Connection
            if (conn != null) {
                conn.release();
                conn = null;
            }
        }

        // Return Result
        if (Constants.DEBUG) {
            Log.d(Constants.CYPHY_TAG, "Complete Get ImagerDetail#" + imgId + " process - " + new SimpleDateFormat("dd/MM/yyyy HH:mm:ss").format(new Date()));
        }
        return result;
    }



    /**
     * Get Like List for the specified user id
     * @param after Return like event generated after specified timestamp
     * @param limit Number of like event to be taken
     * @param targetUserId Get like list of specific user id
     * @return Like Object
     */
    @RequiresPermission(Manifest.permission.INTERNET)
    public LikeObject getLikeList(Integer after, Integer limit, String targetUserId) throws Exception {
        // Check Network Permission
        if(!this.checkNetworkPermission()) {
            throw new NullPointerException("Permission not granted");
        }

        // Initialize return result
        LikeObject result = null;

        // Read Authentication Token from local storage
        Long mUserId = CyPhyDatabaseHandler.getInstance().isUserExist("a@12345678",mContext);
        UserRecord mUserRecord = CyPhyDatabaseHandler.getInstance().getUserRecordById("a@12345678", mContext, mUserId);
        if(mUserId == null || mUserId == -1) {
            throw new IOException("Please authenticate before retrieving like data");
        }

        // Log start of process
        if(Constants.DEBUG) {
            Log.d(Constants.CYPHY_TAG, "Start Get Like List process - " + new SimpleDateFormat("dd/MM/yyyy HH:mm:ss").format(new Date()));
        }

        // Trigger Server Request
        CustomHttpURLConnection conn = null;
        try {
            // Initialize Parameters
            HashMap<String, String> param = new HashMap<String, String>();
            param.put("userId",mUserRecord.getUserId());
            param.put("token",mUserRecord.getToken());
            // A null targetUserId means the caller's own likes: the stored user id becomes
            // userIdTarget.
            param.put("userIdTarget",(targetUserId == null) ? mUserRecord.getUserId() : targetUserId);
            param.put("limit",(limit != null) ? String.valueOf(limit) : "");
            param.put("after",(after != null) ? String.valueOf(after) : "");
            param.put("sdk_version","android_"+this.getVersion());
            // Initialize URL Connection
            conn = new CustomHttpURLConnection(domainName[mDomain]+"my/fav","POST");
            if(param != null) {
                conn.addParams(param);
            }
            // Posts to my/fav, which returns the plain like list; the two grouping variants call
            // my/groupfavbytag instead.
            conn.establish();

            /**
             * Check HTTP Response Code
             */
            int responseCode = conn.getResponseCode();
            if(responseCode != 200) {
                // Server Error
                if (responseCode == 502 || responseCode == 404) {
                    // 404/502 Error
                    throw new IOException("404/502 Error");
                } else {
                    throw new IOException("Server Error Code = "+responseCode);
                }
            }
            // Convert JSON Return to Java Object
            String response = conn.getResponse();
            // Parse JSON to Like Object
            LikeObject like = new Gson().fromJson(response,LikeObject.class);
            // Check whether return object is valid or not
            if(like.isValid()) {
                result = like;
            } else {
                // The server's code field is put into the message so the caller can see why the
                // list was rejected.
                throw new IOException("Get like list fail, response code = "+like.code);
            }

        } catch (IOException ex) {
            // Release Connection
            if (conn != null) {
                conn.release();
                conn = null;
            }
            // Log completion before rethrowing
            if (Constants.DEBUG) {
                Log.d(Constants.CYPHY_TAG, "Complete Get Like List process - " + new SimpleDateFormat("dd/MM/yyyy HH:mm:ss").format(new Date()));
            }
            throw ex;
        } finally {
            // Release Connection
            if (conn != null) {
                conn.release();
                conn = null;
            }
        }

        // Return Result
        if (Constants.DEBUG) {
            Log.d(Constants.CYPHY_TAG, "Complete Get Like List process - " + new SimpleDateFormat("dd/MM/yyyy HH:mm:ss").format(new Date()));
        }
        return result;
    }

    /**
     * Get Like List with event grouping for the specified user id
     * @param after Return like event generated after specified timestamp
     * @param limit Number of like event to be taken
     * @param targetUserId Get like list of specific user id
     * @return Like Object
     */
    @RequiresPermission(Manifest.permission.INTERNET)
    public LikeObjectWithEventGrouping getLikeListWithEventGrouping(Integer after, Integer limit, String targetUserId) throws IOException {
        // Check Network Permission
        if(!this.checkNetworkPermission()) {
            throw new NullPointerException("Permission not granted");
        }

        // Initialize return result
        LikeObjectWithEventGrouping result = null;

        // Read Authentication Token from local storage
        Long mUserId = CyPhyDatabaseHandler.getInstance().isUserExist("a@12345678",mContext);
        UserRecord mUserRecord = CyPhyDatabaseHandler.getInstance().getUserRecordById("a@12345678", mContext, mUserId);
        if(mUserId == null || mUserId == -1) {
            throw new IOException("Please authenticate before retrieving like data");
        }

        // Log start of process
        if(Constants.DEBUG) {
            Log.d(Constants.CYPHY_TAG, "Start Get Like List process - " + new SimpleDateFormat("dd/MM/yyyy HH:mm:ss").format(new Date()));
        }

        // Trigger Server Request
        CustomHttpURLConnection conn = null;
        try {
            // Initialize Parameters
            HashMap<String, String> param = new HashMap<String, String>();
            param.put("userId",mUserRecord.getUserId());
            param.put("token",mUserRecord.getToken());
            param.put("userIdTarget",(targetUserId == null) ? mUserRecord.getUserId() : targetUserId);
            param.put("limit",(limit != null) ? String.valueOf(limit) : "");
            param.put("after",(after != null) ? String.valueOf(after) : "");
            param.put("sdk_version","android_"+this.getVersion());
            // Initialize URL Connection
            conn = new CustomHttpURLConnection(domainName[mDomain]+"my/groupfavbytag","POST");
            if(param != null) {
                conn.addParams(param);
            }
            conn.establish();

            /**
             * Check HTTP Response Code
             */
            int responseCode = conn.getResponseCode();
            if(responseCode != 200) {
                // Server Error
                if (responseCode == 502 || responseCode == 404) {
                    // 404/502 Error
                    throw new IOException("404/502 Error");
                } else {
                    throw new IOException("Server Error Code = "+responseCode);
                }
            }
            // Convert JSON Return to Java Object
            String response = conn.getResponse();
            // Parse JSON to Like Object
            LikeObjectWithEventGrouping like = new Gson().fromJson(response, LikeObjectWithEventGrouping.class);
            // Check whether return object is valid or not
            if(like.isValid()) {
                result = like;
            } else {
                throw new IOException("Get like list fail, response code = "+like.code);
            }


        } catch (IOException ex) {
            // Release Connection
            if (conn != null) {
                conn.release();
                conn = null;
            }
            // Log completion before rethrowing
            if (Constants.DEBUG) {
                Log.d(Constants.CYPHY_TAG, "Complete Get Like List process - " + new SimpleDateFormat("dd/MM/yyyy HH:mm:ss").format(new Date()));
            }
            throw ex;
        } finally {
            // Release Connection
            if (conn != null) {
                conn.release();
                conn = null;
            }
        }

        // Return Result
        if (Constants.DEBUG) {
            Log.d(Constants.CYPHY_TAG, "Complete Get Like List process - " + new SimpleDateFormat("dd/MM/yyyy HH:mm:ss").format(new Date()));
        }
        return result;
    }

    /**
     * Get Like List with event grouping with tag filter for the specified user id
     * @param after Return like event generated after specified timestamp
     * @param limit Number of like event to be taken
     * @param targetUserId Get like list of specific user id
     * @param tags Filter like/fav grouping by what tag names
     * @param option Option for the tags
     * @param filter Filter value
     * @return Like Object
     */
    @RequiresPermission(Manifest.permission.INTERNET)
    public LikeObjectWithEventGrouping getLikeListWithEventGroupingWithTag(Integer after, Integer limit, String targetUserId, String tags, String option, String filter) throws IOException {
        // Check Network Permission
        if(!this.checkNetworkPermission()) {
            throw new NullPointerException("Permission not granted");
        }

        // Initialize return result
        LikeObjectWithEventGrouping result = null;

        // Read Authentication Token from local storage
        Long mUserId = CyPhyDatabaseHandler.getInstance().isUserExist("a@12345678",mContext);
        UserRecord mUserRecord = CyPhyDatabaseHandler.getInstance().getUserRecordById("a@12345678", mContext, mUserId);
        if(mUserId == null || mUserId == -1) {
            throw new IOException("Please authenticate before retrieving like data");
        }

        // Log start of process
        if(Constants.DEBUG) {
            Log.d(Constants.CYPHY_TAG, "Start Get Like List process - " + new SimpleDateFormat("dd/MM/yyyy HH:mm:ss").format(new Date()));
        }

        // Trigger Server Request
        CustomHttpURLConnection conn = null;
        try {
            // Initialize Parameters
            HashMap<String, String> param = new HashMap<String, String>();
            param.put("userId",mUserRecord.getUserId());
            param.put("token",mUserRecord.getToken());
            param.put("userIdTarget",(targetUserId == null) ? mUserRecord.getUserId() : targetUserId);
            param.put("limit",(limit != null) ? String.valueOf(limit) : "");
            param.put("after",(after != null) ? String.valueOf(after) : "");
            // tags, option and filter are sent as empty strings when null; String.valueOf on a
            // non-null String returns it unchanged.
            param.put("tags",(tags != null) ? String.valueOf(tags) : "");
            param.put("option",(option != null) ? String.valueOf(option) : "");
            param.put("filter",(filter != null) ? String.valueOf(filter) : "");
            param.put("sdk_version","android_"+this.getVersion());
            // Initialize URL Connection
            conn = new CustomHttpURLConnection(domainName[mDomain]+"my/groupfavbytag","POST");
            if(param != null) {
                conn.addParams(param);
            }
            conn.establish();

            /**
             * Check HTTP Response Code
             */
            int responseCode = conn.getResponseCode();
            if(responseCode != 200) {
                // Server Error
                if (responseCode == 502 || responseCode == 404) {
                    // 404/502 Error
                    throw new IOException("404/502 Error");
                } else {
                    throw new IOException("Server Error Code = "+responseCode);
                }
            }
            // Convert JSON Return to Java Object
            String response = conn.getResponse();
            // Parse JSON to Like Object
            LikeObjectWithEventGrouping like = new Gson().fromJson(response, LikeObjectWithEventGrouping.class);
            // Check whether return object is valid or not
            if(like.isValid()) {
                result = like;
            } else {
                throw new IOException("Get like list fail, response code = "+like.code);
            }


        } catch (Exception ex) {
            // Release Connection
            if (conn != null) {
                conn.release();
                conn = null;
            }
            // Log completion before rethrowing
            if (Constants.DEBUG) {
                Log.d(Constants.CYPHY_TAG, "Complete Get Like List process - " + new SimpleDateFormat("dd/MM/yyyy HH:mm:ss").format(new Date()));
            }
            // throw ex compiles with only IOException declared because the try block throws no
            // other checked exception, so unchecked exceptions caught here keep their own type
            // when rethrown.
            throw ex;
        } finally {
            // Release Connection
            if (conn != null) {
                conn.release();
                conn = null;
            }
        }

        // Return Result
        if (Constants.DEBUG) {
            Log.d(Constants.CYPHY_TAG, "Complete Get Like List process - " + new SimpleDateFormat("dd/MM/yyyy HH:mm:ss").format(new Date()));
        }
        return result;
    }

    /**
     * Get Profile Data
     * @param context Application Context
     * @param userId User ID of the specific profile. Might be null.
     * @param latitude Latitude of User. Might be null.
     * @param longitude Longitude of User. Might be null.
     * @return ProfileDetailObject
     * @throws IOException
     */
    @RequiresPermission(Manifest.permission.INTERNET)
    public ProfileDetailObject getProfileData(Context context, String userId, Double latitude, Double longitude) throws IOException {
        // Check Network Permission
        if(!this.checkNetworkPermission()) {
            throw new NullPointerException("Permission not granted");
        }

        // Initialize return result
        ProfileDetailObject result = null;

        // Read Authentication Token from local storage
        Long mUserId = CyPhyDatabaseHandler.getInstance().isUserExist("a@12345678",mContext);
        UserRecord mUserRecord = CyPhyDatabaseHandler.getInstance().getUserRecordById("a@12345678", mContext, mUserId);
        if(mUserId == null || mUserId == -1) {
            throw new IOException("Please authenticate before retrieving profile data");
        }

        // Log start of process
        if(Constants.DEBUG) {
            Log.d(Constants.CYPHY_TAG, "Start Get Profile Detail Process - " + new SimpleDateFormat("dd/MM/yyyy HH:mm:ss").format(new Date()));
        }

        // Get IP Address
        String ipAddr = (mContext == null) ? "-1" : Tools.getUserIPAddress(mContext);
        if(ipAddr != null && ipAddr.equals("-1")) {
            throw new NullPointerException("Application Context = null");
        }

        // Trigger Server Request
        CustomHttpURLConnection conn = null;
        try {
            // Initialize Parameters
            HashMap<String, String> param = new HashMap<String, String>();
            param.put("userId",mUserRecord.getUserId());
            // A null userId means the caller's own profile: the stored user id becomes
            // userIdTarget.
            param.put("userIdTarget",(userId != null) ? userId : mUserRecord.getUserId());
            param.put("locale",locale);
            param.put("token",mUserRecord.getToken());
            // Null coordinates are sent as empty strings, e.g. latitude 22.3 and longitude null
            // give lat "22.3" and long "".
            param.put("lat",(latitude != null) ? String.valueOf(latitude) : "");
            param.put("long",(longitude != null) ? String.valueOf(longitude) : "");
            param.put("ipAddr",ipAddr);
            param.put("sdk_version","android_"+this.getVersion());
            // Initialize URL Connection
            conn = new CustomHttpURLConnection(domainName[mDomain]+"profile/info","POST");
            if(param != null) {
                conn.addParams(param);
            }
            conn.establish();

            /**
             * Check HTTP Response Code
             * @description - 200 = ok and profile detail data returned by the server
             *
             */
            int responseCode = conn.getResponseCode();
            if(responseCode != 200) {
                // Server Error
                if (responseCode == 502 || responseCode == 404) {
                    // 404/502 Error
                    throw new IOException("404/502 Error");
                } else {
                    throw new IOException("Server Error Code = "+responseCode);
                }
            }
            // Convert JSON Return to Java Object
            String response = conn.getResponse();
            // Parse JSON to Profile Detail Object
            ProfileDetailObject profile = new Gson().fromJson(response,ProfileDetailObject.class);
            // Check whether return object is valid or not
            if(profile.isValid()) {
                result = profile;
            } else {
                throw new IOException("Your profile fails to be retrieved");
            }


        } catch (IOException ex) {
            // Release Connection
            if (conn != null) {
                conn.release();
                conn = null;
            }
            // Log completion before rethrowing
            if (Constants.DEBUG) {
                Log.d(Constants.CYPHY_TAG, "Complete Get Profile Detail Process - " + new SimpleDateFormat("dd/MM/yyyy HH:mm:ss").format(new Date()));
            }
            throw ex;
        } finally {
            // Release Connection
            if (conn != null) {
                conn.release();
                conn = null;
            }
        }

        // Return Result
        if (Constants.DEBUG) {
            Log.d(Constants.CYPHY_TAG, "Complete Get Profile Detail Process - " + new SimpleDateFormat("dd/MM/yyyy HH:mm:ss").format(new Date()));
        }
        return result;
    }

    /**
     * Get the project ad url for the given location
     * @param latitude Latitude of the centre point, may be null
     * @param longitude Longitude of the centre point, may be null
     * @param distance Search radius, may be null
     * @return First ad url, or null if no ad is to be shown
     * @throws IOException Network error
     * @throws JSONException Json parse error
     */
    @RequiresPermission(Manifest.permission.INTERNET)
    public String getProjectAd(Double latitude, Double longitude, Double distance) throws IOException,JSONException{
        // Looks up an ad by SDK key and location rather than by user record, so no stored user is
        // needed, but mKey stays null until auth has run. It returns the first url only when the
        // reply passes the checks below; every other 200 reply gives null.
        if (!checkNetworkPermission()) {
            throw new NullPointerException("Permission not granted");
        }
        if (Constants.DEBUG){
            Log.d(Constants.CYPHY_TAG, "Start Get Project Ad process - " + (new SimpleDateFormat("dd/MM/yyyy HH:mm:ss")).format(new Date()));
        }
        CustomHttpURLConnection conn = null;
        try {
            HashMap<String, String> param = new HashMap<String, String>();
            // mKey is the key auth read from the manifest.
            param.put("sdk_key", mKey);
            param.put("long", longitude == null ? "" : String.valueOf(longitude));
            param.put("lat", latitude == null ? "" : String.valueOf(latitude));
            param.put("dist", distance == null ? "" : String.valueOf(distance));
            param.put("sdk_version", "android_" + getVersion());

            conn = new CustomHttpURLConnection(domainName[mDomain] + "my/ad", "POST");
            if (param != null) {
                conn.addParams(param);
            }

            conn.establish();
            int serverResponseCode = conn.getResponseCode();
            if (serverResponseCode != 200) {
                if (serverResponseCode != 502 && serverResponseCode != 404) {
                    throw new IOException("SDK Key Invalid Error");
                }
                throw new IOException("404/502 Error");
            }
            String result = conn.getResponse();
            // Released early on success; this method has no finally block, so the error path
            // relies on the catch to release.
            if (conn != null) {
                conn.release();
            }

            if (Constants.DEBUG){
                Log.d(Constants.CYPHY_TAG, "Complete Get Project Ad process - " + (new SimpleDateFormat("dd/MM/yyyy HH:mm:ss")).format(new Date()));
            }
            // code must be the quoted string "0", unlike the numeric code matched by addFavMedia.
            // show must read as true and url must be a non-empty array, e.g. show "true" and url
            // ["a","b"] return a.
            if (result.contains("\"code\":\"0\"")){
                JSONObject jObj = new JSONObject(result);
                if (jObj.has("url") && jObj.has("show")){
                    if (jObj.getString("show").equals("true")){
                        JSONArray jArr = jObj.getJSONArray("url");
                        if (jArr.length() > 0)
                            return (String) jArr.get(0);
                    }
                }
            }
            return null;
        }catch(JSONException | IOException ex){
            if (conn != null) {
                conn.release();
                conn = null;
            }
            if (Constants.DEBUG){
                Log.d(Constants.CYPHY_TAG, "Complete Get Project Ad process - " + (new SimpleDateFormat("dd/MM/yyyy HH:mm:ss")).format(new Date()));
            }
            throw ex;
        }
    }

    /**
     * Same flow as getProjectAd against my/collectionad.
     */
    @RequiresPermission(Manifest.permission.INTERNET)
    public String getProjectAd2(Double latitude, Double longitude, Double distance) throws IOException,JSONException{
        if (!checkNetworkPermission()) {
            throw new NullPointerException("Permission not granted");
        }
        if (Constants.DEBUG){
            Log.d(Constants.CYPHY_TAG, "Start Get Collection Ad process - " + (new SimpleDateFormat("dd/MM/yyyy HH:mm:ss")).format(new Date()));
        }
        CustomHttpURLConnection conn = null;
        try {
            HashMap<String, String> param = new HashMap<String, String>();
            param.put("sdk_key", mKey);
            param.put("long", longitude == null ? "" : String.valueOf(longitude));
            param.put("lat", latitude == null ? "" : String.valueOf(latitude));
            param.put("dist", distance == null ? "" : String.valueOf(distance));
            param.put("sdk_version", "android_" + getVersion());

            conn = new CustomHttpURLConnection(domainName[mDomain] + "my/collectionad", "POST");
            if (param != null) {
                conn.addParams(param);
            }
            conn.establish();
            int serverResponseCode = conn.getResponseCode();
            if (serverResponseCode != 200) {
                if (serverResponseCode != 502 && serverResponseCode != 404) {
                    throw new IOException("SDK Key Invalid Error");
                }
                throw new IOException("404/502 Error");
            }
            String result = conn.getResponse();
            if (conn != null) {
                conn.release();
            }

            if (Constants.DEBUG){
                Log.d(Constants.CYPHY_TAG, "Complete Get Collection Ad process - " + (new SimpleDateFormat("dd/MM/yyyy HH:mm:ss")).format(new Date()));
            }
            if (result.contains("\"code\":\"0\"")){
                JSONObject jObj = new JSONObject(result);
                if (jObj.has("url") && jObj.has("show")){
                    if (jObj.getString("show").equals("true")){
                        JSONArray jArr = jObj.getJSONArray("url");
                        if (jArr.length() > 0)
                            return (String) jArr.get(0);
                    }
                }
            }
            return null;
        }catch(JSONException | IOException ex){
            if (conn != null) {
                conn.release();
                conn = null;
            }
            if (Constants.DEBUG){
                Log.d(Constants.CYPHY_TAG, "Complete Get Collection Ad process - " + (new SimpleDateFormat("dd/MM/yyyy HH:mm:ss")).format(new Date()));
            }
            throw ex;
        }
    }

    /**
     * Fetches a beacon's device details from the cloud base with a GET and turns the steps of the
     * first slideshow of each device that has area1 into DraggedMedia entries. Returns an empty
     * list when no device qualifies; a device whose data cannot be parsed aborts the whole call
     * with an exception.
     */
    @RequiresPermission(Manifest.permission.INTERNET)
    public List<DraggedMedia> getProjectBuildInMedia(Context context, Integer major, Integer minor) throws Exception{
        if (!checkNetworkPermission()) {
            throw new NullPointerException("Permission not granted");
        }
        // major and minor must be present and non-negative; either failing throws
        // NullPointerException before the user check.
        if (major == null || minor == null || major < 0 || minor < 0) {
            throw new NullPointerException("Please fill in the correct major & minor");
        }
        Long userId = CyPhyDatabaseHandler.getInstance().isUserExist("a@12345678", mContext);

        if (userId == null || userId == -1){
            throw new IOException("Please authenticate before retrieving project data");
        }else{
            if (Constants.DEBUG){
                Log.d(Constants.CYPHY_TAG, "Start Get Project Build-in Media process - " + (new SimpleDateFormat("dd/MM/yyyy HH:mm:ss")).format(new Date()));
            }
            List<DraggedMedia> result = new ArrayList<DraggedMedia>();
            CustomHttpURLConnection conn = null;
            try{
                HashMap<String, String> param = new HashMap<String, String>();
                // The beacon id joins BEACON_UUID1, major and minor with underscores, e.g. major
                // 10 and minor 3 give the UUID followed by _10_3.
                String bid = Constants.BEACON_UUID1 + "_" + major + "_" + minor;
                param.put("ibeaconId", bid);
                param.put("action", "get");
                param.put("sdk_version", "android_" + getVersion());
                try{
                    // The project id comes from the first stored user record; when there is none
                    // the exception is swallowed and the request goes out without projectId.
                    UserRecord user = CyPhyDatabaseHandler.getInstance().getAllUserRecord("a@12345678", mContext).get(0);
                    param.put("projectId", user.getProjectId());
                }catch(Exception ex){
                    // No user found
                }

                // Unlike the API calls this uses the cloud base and passes the parameters to the
                // GET constructor instead of addParams.
                conn = new CustomHttpURLConnection(cloudName[mDomain] + "cms/api/deviceDetailsApi2.php", "GET", param);
                conn.establish();
                int serverResponseCode = conn.getResponseCode();
                if (serverResponseCode != 200) {
                    if (serverResponseCode != 502 && serverResponseCode != 404) {
                        throw new IOException("Server Response Error Code = " + serverResponseCode);
                    }
                    throw new IOException("404/502 Error");
                }
                String response = conn.getResponse();
                Gson gson = new Gson();
                // Drop empty url fields and turn an empty area1 array into an object so Gson can parse it
                String rawJson = response.replaceAll(",\"url\":\"\"", "").replaceAll("\"area1\":\\[\\]", "\"area1\":\\{\\}");

                // A null parse result is reported as invalid data.
                DeviceDetailsObject json = gson.fromJson(rawJson, DeviceDetailsObject.class);
                if(json == null){
                    throw new IOException("Data Retrieved Invalid");
                }
                if (json.devices != null && json.devices.size() > 0) {
                    for (DeviceDetailsObject.Device device : json.devices) {
                        // Devices without area1 have no slideshow and are skipped.
                        if (device.area1 == null)
                            continue;
                        // Each device is serialised back to JSON with its empty url fields removed
                        // and parsed again as NewBeaconData.
                        String rawNewBeaconData = new Gson().toJson(device).replaceAll(",\"url\":\"\"", "");
                        NewBeaconData data = gson.fromJson(rawNewBeaconData, NewBeaconData.class);
                        if (data == null) {
                            throw new Exception("Beacon#" + bid + " playlist data not found or not parsable");
                        }else {

                            // Only slideshow entry 0 is read; every step becomes one DraggedMedia,
                            // and all steps share that slideshow's event, schedule GPS and break
                            // time fields.
                            for (NewBeaconData.Step item : data.area1.slideshow.get(0).steps) {
                                // Each step is re-parsed as LogMedia with an empty url string
                                // turned into an empty object; it supplies the GPS, hash, contact,
                                // share and drag action fields.
                                LogMedia mediaData = gson.fromJson(new Gson().toJson(item).replace("\"url\":\"\"", "\"url\":{}"), LogMedia.class);
                                if (mediaData == null) {
                                    throw new Exception("Beacon#" + bid + " media data not parsable");
                                }
                                DraggedMedia media = new DraggedMedia();
                                media.setFilePath("");
                                media.mediaType = "Beacon";
                                media.mediaDesc = item.desc;
                                media.mediaDel = item.del;
                                media.mediaEvent = data.area1.slideshow.get(0).event;
                                media.mediaEventId = data.area1.slideshow.get(0).eventId;
                                media.mediaEventType = data.area1.slideshow.get(0).eventType;
                                media.mediaEventGps = data.area1.slideshow.get(0).eventGps;
                                media.mediaDeviceGps = data.area1.slideshow.get(0).scheduleGps;
                                media.mediaGPSLat = mediaData.getGPSLat();
                                media.mediaGPSLong = mediaData.getGPSLong();
                                media.setHash(mediaData.getHash());
                                media.mediaInfoEmail = mediaData.getInfoEmail();
                                media.mediaInfoLink = mediaData.getInfoLink();
                                media.mediaInfoSMS = mediaData.getInfoSMS();
                                media.mediaLoc = mediaData.getLoc();
                                // Preview paths are prefix plus file name: prefix p/ with drag
                                // a.jpg gives p/a.jpg for the small preview, and img gives the
                                // large one.
                                media.mediaPreviewImagePath = item.prefix + item.drag;
                                media.mediaPreviewLargeImagePath = item.prefix + item.img;
                                media.mediaShMode = mediaData.getShMode();
                                media.mediaTag = item.tag;
                                media.mediaTelNo = mediaData.getTelNo();
                                media.action = mediaData.getDragAction();
                                media.actionTime = mediaData.getDragActionAfterSec();
                                // Prefer url _0, fall back to url _2
                                String initialURL = item.url != null && item.url._0 != null && item.url._0.length() > 0 ? item.url._0 : item.url != null && item.url._2 != null && item.url._2.length() > 0 ? item.url._2 : "";
                                // The chosen URL is passed through Tools.parseUrl with the
                                // caller's context.
                                media.mediaURL = Tools.parseUrl(context,initialURL);
                                media.mMediaId = mediaData.getMediaId();
                                media.mDevice = data.device;
                                media.mDatPath = "";
                                media.mDestination = item.destination;
                                media.mShareId = mediaData.getShareId();
                                media.mImageId = mediaData.getImageId();
                                media.mediaEventBreakTime = data.area1.slideshow.get(0).breakTime;

                                // Every media item gets its own Popup objects built from the
                                // device's messages, in the order the server sent them.
                                media.mediaPopupArray = new ArrayList<DraggedMedia.Popup>();
                                if (data.message != null && data.message.size() > 0) {
                                    for (NewBeaconData.Message ms : data.message) {
                                        DraggedMedia.Popup popup = media.new Popup();
                                        popup.period = ms.period;
                                        popup.type = ms.type;
                                        popup.url = ms.url;
                                        media.mediaPopupArray.add(popup);
                                    }
                                }
                                result.add(media);
                            }
                        }
                    }
                }

            }catch(IOException ex){
                // Only IOException is logged and rethrown here; the plain Exception thrown for
                // unparsable data skips this block, though the finally still releases the
                // connection.
                if (conn != null) {
                    conn.release();
                    conn = null;
                }
                if (Constants.DEBUG){
                    Log.d(Constants.CYPHY_TAG, "CompleteGet Project Build-in Media process - " + (new SimpleDateFormat("dd/MM/yyyy HH:mm:ss")).format(new Date()));
                }
                throw ex;
            }finally {
                if (conn != null) {
                    conn.release();
                    conn = null;
                }
            }

            if (Constants.DEBUG){
                Log.d(Constants.CYPHY_TAG, "Complete Get Project Build-in Media process - " + (new SimpleDateFormat("dd/MM/yyyy HH:mm:ss")).format(new Date()));
            }

            return result;

        }


    }

    /**
     * Filters the cached project beacon list to entries of type d that have at least one beacon
     * id. It returns null, not an empty list, when the cached list is empty, as it is before
     * refreshProjectBeaconList succeeds.
     */
    public List<ProjectBeaconData.ProjectBeacon> getProjectDragBeacon(){
        if (!isSelf)
            return null;
        List<ProjectBeaconData.ProjectBeacon> result = new ArrayList<ProjectBeaconData.ProjectBeacon>();
        if (projectBeaconList != null && projectBeaconList.size() > 0) {
            for (ProjectBeaconData.ProjectBeacon beacon : projectBeaconList) {
                if (beacon.ibType.equals("d")){
                    if (beacon.getBeaconId() != null && beacon.getBeaconId().size() > 0){
                        result.add(beacon);
                    }
                }
            }
            return result;
        }else{
            return null;
        }
    }

    /**
     * Same filter as getProjectDragBeacon for entries of type p, with the same null result for an
     * empty cache.
     */
    public List<ProjectBeaconData.ProjectBeacon> getProjectPushBeacon(){
        if (!isSelf)
            return null;
        List<ProjectBeaconData.ProjectBeacon> result = new ArrayList<ProjectBeaconData.ProjectBeacon>();
        if (projectBeaconList != null && projectBeaconList.size() > 0) {
            for (ProjectBeaconData.ProjectBeacon beacon : projectBeaconList) {
                if (beacon.ibType.equals("p")){
                    if (beacon.getBeaconId() != null && beacon.getBeaconId().size() > 0){
                        result.add(beacon);
                    }
                }
            }
            return result;
        }else{
            return null;
        }
    }

    /**
     * Get recommend event list from API
     * @param after Paging marker, may be null
     * @param offset Paging offset, may be null
     * @param limit Number of items requested from server within one call
     * @return RecommendList you have searched which can be accessed through get __ method
     * @throws IOException network error
     */
    @RequiresPermission(Manifest.permission.INTERNET)
    public RecommendEventObject getRecommendEventList(Integer after, Integer offset, Integer limit) throws IOException{
        if (!checkNetworkPermission()) {
            throw new NullPointerException("Permission not granted");
        }
        Long userId = CyPhyDatabaseHandler.getInstance().isUserExist("a@12345678", mContext);

        UserRecord mUserRecord = CyPhyDatabaseHandler.getInstance().getUserRecordById("a@12345678", mContext, userId);
        if (userId == null || userId == -1){
            throw new IOException("Please authenticate before retrieving recommend event data");
        }else {
            if (Constants.DEBUG){
                Log.d(Constants.CYPHY_TAG, "Start Get Event List process - " + (new SimpleDateFormat("dd/MM/yyyy HH:mm:ss")).format(new Date()));
            }
            RecommendEventObject result = null;
            CustomHttpURLConnection conn = null;
            try{
                HashMap<String, String> param = new HashMap<String, String>();
                param.put("userId", mUserRecord.getUserId());
                param.put("after", after != null ? after+"" : "");
                param.put("offset", offset != null ? offset+"" : "");
                param.put("limit", limit != null ? limit+"" : "");
                param.put("sdk_version", "android_" + getVersion());
                // Sends only the user id, paging and version to event/recommend, without a token;
                // null paging values go out as empty strings.
                conn = new CustomHttpURLConnection(domainName[mDomain] + "event/recommend", "POST");
                if (param != null) {
                    conn.addParams(param);
                }
                conn.establish();
                int serverResponseCode = conn.getResponseCode();
                if (serverResponseCode != 200) {
                    if (serverResponseCode != 502 && serverResponseCode != 404) {
                        throw new IOException("Server Error Code = " + serverResponseCode);
                    }
                    throw new IOException("404/502 Error");
                }
                String response = conn.getResponse();
                Gson gson = new Gson();
                RecommendEventObject json = gson.fromJson(response, RecommendEventObject.class);
                if(json.isValid()){
                    result = json;
                }else{
                    throw new IOException("Recommend Event Object not valid");
                }
            }catch(IOException ex){
                if (conn != null) {
                    conn.release();
                    conn = null;
                }
                if (Constants.DEBUG){
                    Log.d(Constants.CYPHY_TAG, "Complete Get Event List process - " + (new SimpleDateFormat("dd/MM/yyyy HH:mm:ss")).format(new Date()));
                }
                throw ex;
            }finally {
                if (conn != null) {
                    conn.release();
                    conn = null;
                }
            }
            if (Constants.DEBUG){
                Log.d(Constants.CYPHY_TAG, "Complete Get Event List process - " + (new SimpleDateFormat("dd/MM/yyyy HH:mm:ss")).format(new Date()));
            }
            return result;
        }
    }

    /**
     * Get recommend list from API
     * @param after Paging marker, may be null
     * @param offset Paging offset, may be null
     * @param limit Number of image request from server within one call
     * @param tags Tag that a user searching
     * @param locationString Location string that a user searching
     * @param latitude The latitude of the centre point for search
     * @param longitude The longitude of the centre point for search
     * @param distance Search radius(meter)
     * @param options Search options
     * @param filterTags Tags used as filter
     * @param isExactLocationString Search using exact location string, else using fuzzy search
     * @return RecommendList you have searched which can be accessed through get method
     * @throws NullPointerException Service is not started
     * @throws IOException Network error
     */
    @RequiresPermission(Manifest.permission.INTERNET)
    public RecommendObject getRecommendList(
            Integer after, Integer offset, Integer limit,
            String tags, String locationString,
            Double latitude, Double longitude, Double distance,
            String options,
            String filterTags, boolean isExactLocationString) throws IOException, NullPointerException {
        if (!checkNetworkPermission()) {
            throw new NullPointerException("Permission not granted");
        }
        Long userId = CyPhyDatabaseHandler.getInstance().isUserExist("a@12345678", mContext);

        UserRecord mUserRecord = CyPhyDatabaseHandler.getInstance().getUserRecordById("a@12345678", mContext, userId);
        if (userId == null || userId == -1){
            throw new IOException("Please authenticate before retrieving recommend data");
        }else {
            if (Constants.DEBUG){
                Log.d(Constants.CYPHY_TAG, "Start Get Recommend Tag#" + tags + " List process - " + (new SimpleDateFormat("dd/MM/yyyy HH:mm:ss")).format(new Date()));
            }
            RecommendObject result = null;

            CustomHttpURLConnection conn = null;
            try {
                // Builds the recommend request: paging, tags, location text, optional coordinates
                // and radius, options and filter, plus func to choose between nearby and recommend
                // matching.
                HashMap<String, String> param = new HashMap<String, String>();
                param.put("userId", mUserRecord.getUserId());
                param.put("after", after != null ? after+"" : "");
                param.put("offset", offset != null ? offset+"" : "");
                param.put("limit", limit != null ? limit+"" : "");

                param.put("restrictLocation", "");

                param.put("tags", tags != null ? tags : "");
                param.put("nearBy", locationString != null ? locationString : "");
                // Only send coordinates within the valid map range
                if (latitude != null && latitude >= -85.05115 && latitude <= 85.05115)
                    param.put("lat", String.valueOf(latitude));
                // Coordinates outside their ranges are omitted rather than clamped: latitude 90
                // and longitude 200 send neither lat nor long, while 22.3 and 114.2 are sent as
                // given.
                if(longitude != null && longitude >= -180 && longitude <= 180) {
                    param.put("long", String.valueOf(longitude));
                }

                // A negative distance omits dist; zero is sent.
                if(distance != null && distance >= 0.0) {
                    param.put("dist", String.valueOf(distance));
                }

                param.put("option", options != null ? options : "");
                param.put("filter", filterTags != null ? filterTags : "");
                // isExactLocationString selects func nearby, otherwise recommend.
                param.put("func", isExactLocationString ? "nearby" : "recommend");
                param.put("sdk_version", "android_" + getVersion());

                conn = new CustomHttpURLConnection(domainName[mDomain] + "image/recommend", "POST");
                if (param != null) {
                    conn.addParams(param);
                }
                int serverResponseCode = conn.getResponseCode();
                if (serverResponseCode != 200) {
                    if (serverResponseCode != 502 && serverResponseCode != 404) {
                        throw new IOException("SDK Key Invalid Error");
                    }
                    throw new IOException("404/502 Error");
                }
                String response = conn.getResponse();
                Gson gson = new Gson();
                RecommendResponseObject json = gson.fromJson(response, RecommendResponseObject.class);
                if(json.isValid()){
                    result = json.toRecommendObject();
                    // Each image URL is passed through Tools.parseUrl before the object is
                    // returned.
                    for (RecommendResponseObject.Img img : result.getImgs()){
                        img.setUrl(Tools.parseUrl(mContext, img.getUrl()));
                    }
                }else{
                    throw new IOException("Your project does not contain any beacons");
                }
            }catch(IOException | NullPointerException ex){
                // NullPointerException is caught alongside IOException, logged and rethrown with
                // its own type.
                if (conn != null) {
                    conn.release();
                    conn = null;
                }
                if (Constants.DEBUG){
                    Log.d(Constants.CYPHY_TAG, "Complete Get Recommend Tag#" + tags + " List process - " + (new SimpleDateFormat("dd/MM/yyyy HH:mm:ss")).format(new Date()));
                }
                throw ex;
            }finally {
                if (conn != null) {
                    conn.release();
                    conn = null;
                }
            }

            if (Constants.DEBUG){
                Log.d(Constants.CYPHY_TAG, "Complete Get Recommend Tag#" + tags + " List process - " + (new SimpleDateFormat("dd/MM/yyyy HH:mm:ss")).format(new Date()));
            }
            return result;
        }
    }

	/**
	 * Sends the user id and paging to user/recommend without a token. Paging uses String.valueOf
	 * on an Object, so null becomes "" and 20 becomes "20".
	 */
	@RequiresPermission(Manifest.permission.INTERNET)
	public RecommendUserObject getRecommendUserList (Integer after, Integer offset, Integer limit) throws IOException
	{
		if (!checkNetworkPermission())
			throw (new NullPointerException("Permission not granted"));

		Long userId = CyPhyDatabaseHandler.getInstance().isUserExist("a@12345678", mContext);
		UserRecord mUserRecord = CyPhyDatabaseHandler.getInstance().getUserRecordById("a@12345678", mContext, userId);
		if (userId == null || userId == -1 )
			throw (new IOException("Please authenticate before retrieving recommend user data"));

		if (Constants.DEBUG)
			Log.d(Constants.CYPHY_TAG,"Start Get User List process - "+new SimpleDateFormat("dd/MM/yyyy HH:mm:ss").format(new Date()));
		RecommendUserObject resultMsg = null;
		CustomHttpURLConnection customHttpURLConnection = null;

		try
		{
			HashMap <String, String> param = new HashMap<String, String>();
			param.put("userId", mUserRecord.getUserId());
			param.put("after", String.valueOf((after!=null) ? after : ""));
			param.put("offset", String.valueOf((offset!=null) ? offset : ""));
			param.put("limit", String.valueOf((limit!=null) ? limit : ""));
			param.put("sdk_version", "android_"+getVersion());

			customHttpURLConnection = new CustomHttpURLConnection (domainName[mDomain]+"user/recommend", "POST");
			if  (param != null)
				customHttpURLConnection.addParams (param);

			customHttpURLConnection.establish();
			int serverResponseCode = customHttpURLConnection.getResponseCode();
			if (serverResponseCode != HttpURLConnection.HTTP_OK)
			{
				if (serverResponseCode == HttpURLConnection.HTTP_BAD_GATEWAY || serverResponseCode == HttpURLConnection.HTTP_NOT_FOUND)
					throw (new IOException ("404/502 Error"));

				throw (new IOException ("Server Error Code = "+serverResponseCode));
			}

			String responseMsg = customHttpURLConnection.getResponse();
			RecommendUserObject resp = new Gson ().fromJson (responseMsg, RecommendUserObject.class);

			if (resp.isValid())
				resultMsg = resp;
			else
				throw (new IOException ("Recommend User Object not valid"));
		}
		catch (Exception e)
		{
			// Catches Exception, so unchecked failures such as a null parse result are also logged
			// before being rethrown.
			if (customHttpURLConnection != null)
				customHttpURLConnection.release();
			customHttpURLConnection = null;

			if (Constants.DEBUG)
				Log.d(Constants.CYPHY_TAG,"Complete Get User List process - "+new SimpleDateFormat("dd/MM/yyyy HH:mm:ss").format(new Date()));
			throw (e);
		}
		finally
		{
			if (customHttpURLConnection != null)
				customHttpURLConnection.release();
			customHttpURLConnection = null;
		}

		if (Constants.DEBUG)
			Log.d(Constants.CYPHY_TAG,"Complete Get User List process - "+new SimpleDateFormat("dd/MM/yyyy HH:mm:ss").format(new Date()));
		return resultMsg;
	}

    private static final Gson mJsonText = new GsonBuilder().disableHtmlEscaping().create();

    /** A value as a JSON string: quoted, with its quotes, backslashes and control characters escaped. */
    private static String jsonText(String value) {
        return mJsonText.toJson(value);
    }

    /**
	 * Get the share link URL
	 * @param contextForRetrieve context of the caller (not used)
	 * @param target the content to build the link for
	 * @return the content Share LinkURL
	 */
	public String getShareLink (Context contextForRetrieve, CyPhyDat target)
	{
		// With both share and image ids present, the link just references them under the current
		// domain's share base. Otherwise the media fields are packed into a JSON object, encoded
		// as UTF-8 and Base64, and sent as the j query value under share base 0 with empty ids.
		String shareLink = "";
		if (target.mediaContent.mShareId!= null && target.mediaContent.mShareId.length() > 0
                && target.mediaContent.mImageId!= null && target.mediaContent.mImageId.length() > 0) {
            shareLink = String.format (shareName[mDomain] + "sharing.php?imgID=%s&shareID=%s&j=%s", target.mediaContent.mImageId, target.mediaContent.mShareId, "");
        }
        else
        {
            String desc, tel, info, gps, url, event, bigurl, relLink;

            desc = (target.mediaContent.mediaDesc != null ? target.mediaContent.mediaDesc : "");
            tel = (target.mediaContent.mediaTelNo != null ? target.mediaContent.mediaTelNo : "");

            info = "";
            // info takes the first non-empty of email, link and SMS: email x gives mailto:x, and
            // with no email an SMS of 123 gives sms:123 only if the link is empty too.
            if (target.mediaContent.mediaInfoEmail != null && target.mediaContent.mediaInfoEmail.length() > 0)
                info = "mailto:" + target.mediaContent.mediaInfoEmail;
            else if (target.mediaContent.mediaInfoLink != null && target.mediaContent.mediaInfoLink.length() > 0)
                info = target.mediaContent.mediaInfoLink;
            else if (target.mediaContent.mediaInfoSMS != null && target.mediaContent.mediaInfoSMS.length() > 0)
                info = "sms:" + target.mediaContent.mediaInfoSMS;

            gps = "";
            // gps is latitude and longitude joined by a colon, e.g. 22.3:114.2, and stays empty
            // unless both are present.
            if (target.mediaContent.mediaGPSLat != null && target.mediaContent.mediaGPSLong != null)
                gps = target.mediaContent.mediaGPSLat+":"+target.mediaContent.mediaGPSLong;
            // In this overload url is the small preview path and bigurl the large one.
            url = (target.mediaContent.mediaPreviewImagePath != null ? target.mediaContent.mediaPreviewImagePath : "");
            event = (target.mediaContent.mediaEvent != null ? target.mediaContent.mediaEvent : "");
            bigurl = (target.mediaContent.mediaPreviewLargeImagePath != null ? target.mediaContent.mediaPreviewLargeImagePath : "");

            String eventId = (target.mediaContent.mediaEventId != null ? target.mediaContent.mediaEventId : "");
            String tmpUrl = (target.mediaContent.mediaURL != null ? target.mediaContent.mediaURL : "");
            String mediaDel = (target.mediaContent.mediaDel != null ? target.mediaContent.mediaDel : "");
            relLink = tmpUrl;

            // Each field value goes in as a JSON string, its quotes and backslashes escaped.
            // relLink always gets a "0:" prefix, so "a/b" becomes "0:a/b".
            String jsonString = "{\"desc\":" + jsonText(desc) + ",\"expiry\":" + jsonText(mediaDel) + ",\"tel\":" + jsonText(tel) + ",\"info\":" + jsonText(info) + ",\"gps\":" + jsonText(gps) + ",\"url\":" + jsonText(url) + ",\"event\":" + jsonText(event) + ",\"eventId\":" + jsonText(eventId) + ",\"bigurl\":" + jsonText(bigurl) + ",\"relLink\":" + jsonText(0 + ":" + relLink) + "}";
            // The JSON text is encoded as UTF-8 so non-ASCII descriptions survive the Base64 step.
            byte[] byteArray = jsonString.getBytes(StandardCharsets.UTF_8);

            // NO_WRAP keeps the encoded value free of line breaks so it fits on one query line.
            shareLink = String.format (shareName[0] + "sharing.php?imgID=%s&shareID=%s&j=%s", "", "", Base64.encodeToString(byteArray, Base64.NO_WRAP));
        }

		return (shareLink);
	}

    /**
	 * Get the share link URL
	 * @param contextForRetrieve context of the caller (not used)
	 * @param target the dragged media to build the link for
	 * @return the content Share LinkURL
	 */
	public String getShareLink (Context contextForRetrieve, DraggedMedia target)
	{
		// Same layout as the CyPhyDat overload, read from the DraggedMedia fields directly.
		String shareLink = "";
		if (target.mShareId!= null && target.mShareId.length() > 0
                && target.mImageId!= null && target.mImageId.length() > 0) {
            shareLink = String.format (shareName[mDomain] + "sharing.php?imgID=%s&shareID=%s&j=%s", target.mImageId, target.mShareId, "");
        }
        else
        {
            String desc, tel, info, gps, url, event, bigurl, relLink;

            desc = (target.mediaDesc != null ? target.mediaDesc : "");
            tel = (target.mediaTelNo != null ? target.mediaTelNo : "");

            info = "";
            if (target.mediaInfoEmail != null && target.mediaInfoEmail.length() > 0)
                info = "mailto:" + target.mediaInfoEmail;
            else if (target.mediaInfoLink != null && target.mediaInfoLink.length() > 0)
                info = target.mediaInfoLink;
            else if (target.mediaInfoSMS != null && target.mediaInfoSMS.length() > 0)
                info = "sms:" + target.mediaInfoSMS;

            gps = "";
            if (target.mediaGPSLat != null && target.mediaGPSLong != null)
                gps = target.mediaGPSLat+":"+target.mediaGPSLong;
            // Here url and bigurl both take the large preview path.
            url = (target.mediaPreviewLargeImagePath != null ? target.mediaPreviewLargeImagePath : "");
            event = (target.mediaEvent != null ? target.mediaEvent : "");
            bigurl = (target.mediaPreviewLargeImagePath != null ? target.mediaPreviewLargeImagePath : "");

            String eventId = (target.mediaEventId != null ? target.mediaEventId : "");
            String tmpUrl = (target.mediaURL != null ? target.mediaURL : "");
            String mediaDel = (target.mediaDel != null ? target.mediaDel : "");
            relLink = tmpUrl;

            String jsonString = "{\"desc\":" + jsonText(desc) + ",\"expiry\":" + jsonText(mediaDel) + ",\"tel\":" + jsonText(tel) + ",\"info\":" + jsonText(info) + ",\"gps\":" + jsonText(gps) + ",\"url\":" + jsonText(url) + ",\"event\":" + jsonText(event) + ",\"eventId\":" + jsonText(eventId) + ",\"bigurl\":" + jsonText(bigurl) + ",\"relLink\":" + jsonText(0 + ":" + relLink) + "}";
            byte[] byteArray = jsonString.getBytes(StandardCharsets.UTF_8);

            shareLink = String.format (shareName[0] + "sharing.php?imgID=%s&shareID=%s&j=%s", "", "", Base64.encodeToString(byteArray, Base64.NO_WRAP));
        }

		return (shareLink);
	}

    /**
	 * Return the share link URL
	 * @param target image detail object
	 * @return the content Share LinkURL
	 */
	public String getShareLink (ImageDetailObject target)
	{
		// Needs no context; the JSON built here has no expiry field.
		String shareLink = "";
		if (target.getShareid()!= null && target.getShareid().length() > 0
                && target.getImageid()!= null && target.getImageid().length() > 0) {
            shareLink = String.format (shareName[mDomain] + "sharing.php?imgID=%s&shareID=%s&j=%s", target.getImageid(), target.getShareid(), "");
        }
        else
        {
            String desc, tel, info, gps, url, event, bigurl, relLink;

            desc = (target.getDesc() != null ? target.getDesc() : "");
            tel = (target.getTel() != null ? target.getTel() : "");

            info = "";
            // info is the object's own value, used without a mailto or sms prefix.
            if (target.getInfo() != null && target.getInfo().length() > 0)
                info = target.getInfo();


            gps = "";
            if (target.getGpsLat() != null && target.getGpsLong() != null)
                gps = target.getGpsLat()+":"+target.getGpsLong();
            url = (target.getUrl() != null ? target.getUrl() : "");
            event = (target.getEvent() != null ? target.getEvent() : "");
            bigurl = (target.getBigurl() != null ? target.getBigurl() : "");

            String eventId = (target.getEventId() != null ? target.getEventId() : "");
            // relLink comes straight from the object, here without passing through Tools.parseUrl.
            relLink = (target.getRelLink() != null ? target.getRelLink() : "");

            String jsonString = "{\"desc\":" + jsonText(desc) + ",\"tel\":" + jsonText(tel) + ",\"info\":" + jsonText(info) + ",\"gps\":" + jsonText(gps) + ",\"url\":" + jsonText(url) + ",\"event\":" + jsonText(event) + ",\"eventId\":" + jsonText(eventId) + ",\"bigurl\":" + jsonText(bigurl) + ",\"relLink\":" + jsonText(0 + ":" + relLink) + "}";
            byte[] byteArray = jsonString.getBytes(StandardCharsets.UTF_8);

            shareLink = String.format (shareName[0] + "sharing.php?imgID=%s&shareID=%s&j=%s", "", "", Base64.encodeToString(byteArray, Base64.NO_WRAP));

        }

		return (shareLink);
	}

	/**
	 * Lists a user's shared images from my/images; a null targetUserId means the caller's own
	 * list, and null paging values go out as empty strings.
	 */
	@RequiresPermission(Manifest.permission.INTERNET)
	public SharedObject getShareList (Integer after, Integer limit, String targetUserId) throws IOException
	{
		if (!checkNetworkPermission())
			throw (new NullPointerException("Permission not granted"));

		Long mUserId = CyPhyDatabaseHandler.getInstance().isUserExist("a@12345678", mContext);
		UserRecord mUserRecord = CyPhyDatabaseHandler.getInstance().getUserRecordById("a@12345678", mContext, mUserId);
		if (mUserId == null || mUserId == -1 )
			throw (new IOException("Please authenticate before retrieving like data"));

		if (Constants.DEBUG)
			Log.d(Constants.CYPHY_TAG,"Start Get Share List process - "+new SimpleDateFormat("dd/MM/yyyy HH:mm:ss").format(new Date()));
		SharedObject resultMsg = null;
		CustomHttpURLConnection customHttpURLConnection = null;

		try
		{
			HashMap <String, String> param = new HashMap<String, String>();
			param.put("userId", mUserRecord.getUserId());
			param.put("token", mUserRecord.getToken());
			param.put("userIdTarget", (targetUserId == null) ? mUserRecord.getUserId() : targetUserId);

			param.put("limit", String.valueOf((limit!=null) ? limit : ""));
			param.put("after", String.valueOf((after!=null) ? after : ""));
			// The locale field is fixed to zh_TW here.
			param.put("locale", "zh_TW");
			param.put("sdk_version", "android_"+getVersion());

			customHttpURLConnection = new CustomHttpURLConnection (domainName[mDomain]+"my/images", "POST");
			if (param != null)
				customHttpURLConnection.addParams (param);

			customHttpURLConnection.establish();
			int serverResponseCode = customHttpURLConnection.getResponseCode();
			if (serverResponseCode != HttpURLConnection.HTTP_OK)
			{
				if (serverResponseCode == HttpURLConnection.HTTP_BAD_GATEWAY || serverResponseCode == HttpURLConnection.HTTP_NOT_FOUND)
					throw (new IOException ("404/502 Error"));

				throw (new IOException ("Server Error Code = "+serverResponseCode));
			}

			String responseMsg = customHttpURLConnection.getResponse();
			SharedObject resp = new Gson ().fromJson (responseMsg, SharedObject.class);

			if (resp.isValid())
				resultMsg = resp;
			else
				throw (new IOException ("Get Share list fail, response code = "+resp.code));
		}
		catch (IOException e)
		{
			if (customHttpURLConnection != null)
				customHttpURLConnection.release();
			customHttpURLConnection = null;

			if (Constants.DEBUG)
				Log.d(Constants.CYPHY_TAG,"Complete Get Share List process - "+new SimpleDateFormat("dd/MM/yyyy HH:mm:ss").format(new Date()));
			throw (e);
		}
		finally
		{
			if (customHttpURLConnection != null)
				customHttpURLConnection.release();
			customHttpURLConnection = null;
		}

		if (Constants.DEBUG)
			Log.d(Constants.CYPHY_TAG,"Complete Get Share List process - "+new SimpleDateFormat("dd/MM/yyyy HH:mm:ss").format(new Date()));
		return resultMsg;
	}

    /**
	 * read user id on device when user granted for login access previously
	 * @return userId return the user id in string format
	 */
	public String getUserId()
	{
		// Reads the first stored user record without any network call; returns null when the
		// handler is missing, there are no records, or the read throws.
		if (CyPhyDatabaseHandler.getInstance() == null)
			return (null);

		try
		{
			List<UserRecord> allUserRecord = CyPhyDatabaseHandler.getInstance ().getAllUserRecord ("a@12345678", mContext);
			if (allUserRecord != null && allUserRecord.size() > 0)
				return (allUserRecord.get(0).getUserId());
		}
		catch (Exception e)
		{
			return(null);
		}

		return (null);
	}

	/**
	 * Searches images sorted by likes. Null or empty paging strings default to "0", e.g. limit ""
	 * is sent as 0, and each returned image URL passes through Tools.parseUrl.
	 */
	@RequiresPermission(Manifest.permission.INTERNET)
	public RecommendObject imageSearchByFavour (String limit, String offset, String after, String searchText, String tags, String locationString, Double latitude, Double longitude, Double distance, String options, String filterTags) throws IOException
	{
		if (!checkNetworkPermission())
			throw (new NullPointerException("Permission not granted"));

		Long userId = CyPhyDatabaseHandler.getInstance().isUserExist("a@12345678", mContext);
		UserRecord mUserRecord = CyPhyDatabaseHandler.getInstance().getUserRecordById("a@12345678", mContext, userId);
		if (userId == null || userId == -1 )
			throw (new IOException("Please authenticate before retrieving image search data"));

		if (Constants.DEBUG)
			Log.d(Constants.CYPHY_TAG,"Start Get Image Search by Favour Tag#"+tags+" List process - "+new SimpleDateFormat("dd/MM/yyyy HH:mm:ss").format(new Date()));
		RecommendObject resultMsg = null;
		CustomHttpURLConnection customHttpURLConnection = null;

		try
		{
			HashMap <String, String> param = new HashMap<String, String>();
			// The paging values are strings supplied by the caller and are sent unchecked, apart
			// from the empty-to-"0" default.
			param.put("limit", (limit != null && limit.length() > 0) ? limit : "0");
			param.put("offset", (offset != null && offset.length() > 0) ? offset : "0");
			param.put("after", (after != null && after.length() > 0) ? after : "0");

			param.put("userId", mUserRecord.getUserId());
			param.put("token", mUserRecord.getToken());
			param.put("searchText", (searchText != null ? searchText : ""));
			param.put("location", (locationString != null ? locationString : ""));
			param.put("sdk_version", "android_"+getVersion());
			if (latitude != null && latitude >= -85.05115 && latitude <= 85.05115)
				param.put("lat", String.valueOf(latitude));

			if (longitude != null && longitude >= -180 && longitude <= 180)
				param.put("long", String.valueOf(longitude));

			// The radius goes under the key distance here, not dist as in getRecommendList.
			if (distance != null && distance >= 0)
				param.put("distance", String.valueOf(distance));

			param.put("tags", (tags != null ? tags : ""));
			param.put("option", (options != null ? options : ""));
			param.put("filter", (filterTags != null ? filterTags : ""));
			// sortBy like is the only difference from imageSearchByTime's request.
			param.put("sortBy", "like");

			customHttpURLConnection = new CustomHttpURLConnection (domainName[mDomain]+"image/search", "POST");
			if  (param != null)
				customHttpURLConnection.addParams (param);

			customHttpURLConnection.establish();
			int serverResponseCode = customHttpURLConnection.getResponseCode();
			if (serverResponseCode != HttpURLConnection.HTTP_OK)
			{
				if (serverResponseCode == HttpURLConnection.HTTP_BAD_GATEWAY || serverResponseCode == HttpURLConnection.HTTP_NOT_FOUND)
					throw (new IOException ("404/502 Error"));

				throw (new IOException ("Server Error Code = "+serverResponseCode));
			}

			String responseMsg = customHttpURLConnection.getResponse();
			RecommendResponseObject resp = new Gson ().fromJson (responseMsg, RecommendResponseObject.class);

			if (resp.isValid())
			{
				resultMsg = resp.toRecommendObject();
				for (RecommendResponseObject.Img img : resultMsg.getImgs())
				{
					img.setUrl(Tools.parseUrl(mContext, img.getUrl()));
				}
			}
			else
				throw (new IOException ("Data Retrieved Invalid"));
		}
		catch (IOException e)
		{
			if (customHttpURLConnection != null)
				customHttpURLConnection.release();
			customHttpURLConnection = null;

			if (Constants.DEBUG)
				Log.d(Constants.CYPHY_TAG,"Complete Get Image Search by Favour Tag#"+tags+" List process - "+new SimpleDateFormat("dd/MM/yyyy HH:mm:ss").format(new Date()));
			throw (e);
		}
		finally
		{
			if (customHttpURLConnection != null)
				customHttpURLConnection.release();
			customHttpURLConnection = null;
		}

		if (Constants.DEBUG)
			Log.d(Constants.CYPHY_TAG,"Complete Get Image Search by Favour Tag#"+tags+" List process - "+new SimpleDateFormat("dd/MM/yyyy HH:mm:ss").format(new Date()));
		return resultMsg;
	}


    //region Image Search
    /**
     * Get the recommend imgs sorted by time. Optional parameters if not required, you can set them to *null* or empty.
     *
     * @param limit
     *         how many result need to be returned
     * @param offset
     *         the start point of the result for next page
     * @param after
     *         the after time for last "next page"
     * @param searchText
     *         the search text for some text keyword
     * @param tags
     *         the search text for some tag keyword
     * @param locationString
     *         the location string to search
     * @param latitude
     *         latitude of the searching location, only sent when within -85.05115 to 85.05115
     * @param longitude
     *         Longitude of the searching location, only sent when within -180 to 180
     * @param distance
     *         The distance control to define how much image tags need to include in the search, only sent when not negative
     * @param options
     *         The option parameter to return more imgs
     * @param filterTags
     *         image tag to filter after retrieving recommend imgs
     *
     * @return the recommended imgs
     *
     * @throws IOException
     *         the io exception
     */
    @RequiresPermission(Manifest.permission.INTERNET)
    public RecommendObject imageSearchByTime(String limit, String offset, String after, String searchText, String tags, String locationString, Double latitude, Double longitude, Double distance, String options, String filterTags) throws IOException {
        // Return when cant get permission
        if (!checkNetworkPermission()) {
            throw new NullPointerException("Permission not granted");
        }

        // Same request as imageSearchByFavour with sortBy time, including the "0" defaults for
        // paging and the range checks on coordinates.
        Long mUserId = CyPhyDatabaseHandler.getInstance().isUserExist("a@12345678", mContext);
        UserRecord mUserRecord = CyPhyDatabaseHandler.getInstance().getUserRecordById("a@12345678", mContext, mUserId);

        if (mUserId == null || mUserId == -1) {
            throw new IOException("Please authenticate before retrieving image search data");
        }

        if (Constants.DEBUG) {
            Log.d(Constants.CYPHY_TAG, "Start Get Image Search by Time Tag#" + tags + " List process - " + new SimpleDateFormat("dd/MM/yyyy HH:mm:ss").format(new Date()));
        }

        RecommendObject result = null;
        CustomHttpURLConnection conn = null;
        try {
            HashMap<String, String> param = new HashMap<>();
            param.put("limit", (limit != null && limit.length() > 0) ? limit : "0");
            param.put("offset", (offset != null && offset.length() > 0) ? offset : "0");
            param.put("after", (after != null && after.length() > 0) ? after : "0");
            param.put("userId", mUserRecord.getUserId());
            param.put("token", mUserRecord.getToken());
            param.put("searchText", (searchText != null) ? searchText : "");
            param.put("location", (locationString != null) ? locationString : "");
            param.put("sdk_version", String.format("android_%s", CyPhy.getVersion()));

            if (latitude != null && latitude >= -85.05115 && latitude <= 85.05115) {
                param.put("lat", String.valueOf(latitude));
            }
            if (longitude != null && longitude >= -180 && longitude <= 180) {
                param.put("long", String.valueOf(longitude));
            }
            if (distance != null && distance >= 0) {
                param.put("distance", String.valueOf(distance));
            }
            param.put("tags", (tags != null) ? tags : "");
            param.put("option", (options == null) ? "" : options);
            param.put("filter", (filterTags == null) ? "" : filterTags);
            // sortBy time orders the results by time instead of likes.
            param.put("sortBy", "time");

            conn = new CustomHttpURLConnection(domainName[mDomain] + "image/search", "POST");
            if (param != null) {
                conn.addParams(param);
            }
            conn.establish();
            int responseCode = conn.getResponseCode();
            if (responseCode == HttpURLConnection.HTTP_OK) {
                String response = conn.getResponse();
                Gson gson = new Gson();
                RecommendResponseObject data = gson.fromJson(response, RecommendResponseObject.class);

                if (!data.isValid()) {
                    throw new IOException("Data Retrieved Invalid");
                }

                result = data.toRecommendObject();

                // Each image URL is passed through Tools.parseUrl before the object is returned.
                for (RecommendResponseObject.Img img : result.getImgs()) {
                    img.setUrl(Tools.parseUrl(mContext, img.getUrl()));
                }
            } else if(responseCode == HttpURLConnection.HTTP_BAD_GATEWAY || responseCode == HttpURLConnection.HTTP_NOT_FOUND) {
                throw new IOException("404/502 Error");

            } else {
                throw new IOException("Server Error Code = " + responseCode);
            }
        } catch (IOException ex) {
            if (conn != null) {
                conn.release();
            }
            conn = null;

            if (Constants.DEBUG) {
                Log.d(Constants.CYPHY_TAG, "Complete Get Image Search by Time Tag#" + tags + " List process - " + new SimpleDateFormat("dd/MM/yyyy HH:mm:ss").format(new Date()));
            }
            throw ex;
        } finally {
            if (conn != null) {
                conn.release();
            }
            conn = null;
        }

        if (Constants.DEBUG) {
            Log.d(Constants.CYPHY_TAG, "Complete Get Image Search by Time Tag#" + tags + " List process - " + new SimpleDateFormat("dd/MM/yyyy HH:mm:ss").format(new Date()));
        }
        return result;
    }
    //endregion


    //region Authentication
    /**
     * Check whether sharing is enabled for the given account.
     *
     * @param context
     *         application context
     * @param id
     *         user email address
     * @param pw
     *         password
     *
     * @return true/ false
     *
     * @throws IOException
     *         Connection error
     * @throws JSONException
     *         JSON parse error
     * @throws PackageManager.NameNotFoundException
     *         Package name found issue
     */
    @RequiresPermission(Manifest.permission.INTERNET)
    public boolean isSharePermissionAvailable(Context context, String id, String pw) throws IOException, JSONException, PackageManager.NameNotFoundException {
        // Return when cant get permission
        if (!checkNetworkPermission()) {
            throw new NullPointerException("Permission not granted");
        }

        // Logs in with an email and password against cms/logonapi on the cloud base and returns
        // true only when enableShare is "1"; any other 200 reply returns false.
        if (Constants.DEBUG) {
            Log.d(Constants.CYPHY_TAG, "Start Check Share Permission Task - " + new SimpleDateFormat("dd/MM/yyyy HH:mm:ss").format(new Date()));
        }

        String deviceType = "";
        TelephonyManager mTM = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        // deviceType is 4 when the device has no phone radio and 2 otherwise.
        if (mTM.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
            deviceType = "4";
        } else {
            deviceType = "2";
        }
        String deviceOS = Build.VERSION.RELEASE;
        String appVer = "";
        try {
            // appVer comes from the shared context while appId comes from the argument; a null
            // shared context sends -1.
            PackageInfo pInfo = (mContext == null) ? null : mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);
            appVer = (pInfo == null) ? "-1" : String.valueOf(pInfo.versionCode);
        } catch (PackageManager.NameNotFoundException e) {
            throw e;
        }
        String appId = context.getPackageName();

        CustomHttpURLConnection conn = null;
        try {
            HashMap<String, String> param = new HashMap<>();
            param.put("email", id);
            param.put("password", pw);
            param.put("locale", locale);
            param.put("deviceType", deviceType);
            param.put("deviceOS", deviceOS);
            param.put("appId", appId);
            param.put("appVer", appVer);
            param.put("sdk_version", String.format("android_%s", CyPhy.getVersion()));

            // Uses cloudName rather than domainName, so it follows the cloud base of the current
            // domain.
            conn = new CustomHttpURLConnection(cloudName[mDomain] + "cms/logonapi", "POST");
            if (param != null) {
                conn.addParams(param);
            }
            conn.establish();
            int responseCode = conn.getResponseCode();

            if (responseCode == HttpURLConnection.HTTP_OK) {
                String response = conn.getResponse();
                JSONObject obj = new JSONObject(response);
                // A reply without enableShare counts as false.
                if (obj.has("enableShare") && obj.getString("enableShare").equals("1")) {
                    return true;
                } else {
                    return false;
                }
            } else {
                throw new IOException("Server Error Code = " + responseCode);
            }
        } catch (JSONException | IOException ex) {
            if (conn != null) {
                conn.release();
            }
            conn = null;

            if (Constants.DEBUG) {
                Log.d(Constants.CYPHY_TAG, "Complete Check Share Permission Task - " + new SimpleDateFormat("dd/MM/yyyy HH:mm:ss").format(new Date()));
            }
            throw ex;
        } finally {
            if (conn != null) {
                conn.release();
            }
        }
    }
    //endregion


    //region Drag Action
    private boolean isAppOnForeground(Context context) {
        // Looks for a running process named after this package with foreground importance; a null
        // process list counts as background.
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> appProcesses = activityManager.getRunningAppProcesses();
        if (appProcesses == null) {
            return false;
        }
        final String packageName = context.getPackageName();
        for (ActivityManager.RunningAppProcessInfo appProcess : appProcesses) {
            if (appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND && appProcess.processName.equals(packageName)) {
                return true;
            }
        }
        return false;
    }

    /**
     * DragMotionManagerDelegate callback for a detected drag. In Wi-Fi mode it builds a
     * DraggedMedia from the held multicast JSON file and sends CyPhyWifiDrag; in beacon mode it
     * sends the held beacon and Eddystone, each only when drag is enabled.
     */
    @Override
    public void OnDragAction() {
        // Drags are ignored while the app is not in the foreground.
        if(!isAppOnForeground(mContext)){
            return ;
        }
        // Without Bluetooth the drag uses the Wi-Fi multicast media; this path does not check
        // isDragEnabled.
        if(!isBeaconMode){

            if(mMulticastFilePath != null && mMulticastFilePath.length() > 0){
                LogMedia logMedia = null;
                try{
                    // LogMedia parses the held file; a JSON syntax error drops the drag without
                    // notifying the listener.
                    logMedia = LogMedia.initWithFileName(mMulticastFilePath);
                    if(logMedia !=null){
                        DraggedMedia draggedMedia = new DraggedMedia();
                        draggedMedia.setFilePath(mMulticastFilePath);
                        draggedMedia.mediaType = "Wifi";
                        draggedMedia.mediaDel = logMedia.getDel();
                        draggedMedia.mediaDesc = logMedia.getDesc();
                        draggedMedia.mediaEvent = logMedia.getEvent();
                        draggedMedia.mediaEventId = logMedia.getEventId();
                        draggedMedia.mediaEventType = logMedia.getEventType();
                        draggedMedia.mediaGPSLat = logMedia.getGPSLat();
                        draggedMedia.mediaGPSLong = logMedia.getGPSLong();
                        draggedMedia.setHash(logMedia.getHash());
                        draggedMedia.mediaInfoEmail = logMedia.getInfoEmail();
                        draggedMedia.mediaInfoLink = logMedia.getInfoLink();
                        draggedMedia.mediaInfoSMS = logMedia.getInfoSMS();
                        draggedMedia.mediaLoc = logMedia.getLoc();
                        draggedMedia.mediaPreviewLargeImagePath = logMedia.getPreviewImagePath();
                        // The small preview path is the file path with .json removed, e.g.
                        // /x/m1.json gives /x/m1.
                        draggedMedia.mediaPreviewImagePath = mMulticastFilePath.replace(".json", "");
                        draggedMedia.mediaShMode = logMedia.getShMode();
                        draggedMedia.mediaTag = logMedia.getTag();
                        draggedMedia.mediaTelNo = logMedia.getTelNo();
                        // The media URL is passed through Tools.parseUrl, as for server media.
                        draggedMedia.mediaURL = Tools.parseUrl(mContext, logMedia.getURL());
                        draggedMedia.mMediaId = logMedia.getMediaId();
                        draggedMedia.mDevice = logMedia.getDevice();
                        draggedMedia.mImageId = logMedia.getImageId();
                        draggedMedia.action = logMedia.getDragAction();
                        draggedMedia.actionTime = logMedia.getDragActionAfterSec();

                        String[] cpEventActionDetails = new String[6];
                        // Media Info
                        Calendar calendar = Calendar.getInstance();

                        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd");
                        dateFormat.setTimeZone(TimeZone.getTimeZone("GMT+8"));
                        cpEventActionDetails[0] = String.valueOf(dateFormat.format(calendar.getTime()));
                        SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mmZ");
                        timeFormat.setTimeZone(TimeZone.getTimeZone("GMT+8"));
                        cpEventActionDetails[1] = timeFormat.format(calendar.getTime());
                        cpEventActionDetails[2] = draggedMedia.mediaHash;
                        cpEventActionDetails[3] = draggedMedia.mDevice;
                        cpEventActionDetails[4] = draggedMedia.mediaEventId;

                        // User Info
                        try {
                            Long mUserId = CyPhyDatabaseHandler.getInstance().isUserExist("a@12345678", mContext);
                            UserRecord mUserRecord = CyPhyDatabaseHandler.getInstance()
                                    .getUserRecordById("a@12345678", mContext, mUserId);
                            cpEventActionDetails[5] = mUserRecord.getUserId();
                        } catch (Exception ex) {
                        }

                        if(mCallback != null){
                            mCallback.CyPhyWifiDrag(draggedMedia);
                        }
                    }
                }catch(JsonSyntaxException ex){
                }
            }
        }else{

            // Both the beacon and the Eddystone are sent for one drag when both are held.
            if(mCallback != null && mBeacon != null && isDragEnabled ){
                mCallback.CyPhyBeaconDrag(mBeacon);
            }

            if(mCallback != null && mEddystone != null && isDragEnabled ){
                mCallback.CyPhyEddystoneDrag(mEddystone);
            }

        }
    }

    /**
     * Multicast detector callback; only state 100 is handled. It takes the detector's showing file
     * path, reports not ready with 0 in Wi-Fi mode when drag is enabled, and schedules
     * cleanCPMulticast when a path exists.
     */
    @Override
    public void onStateChanged(int state) {
        if(state == 100){
            if(mHandler == null){
                mHandler = new Handler();
            }
            // The pending clear is cancelled first so a new state 100 report restarts the 30 s
            // window instead of an older one cutting it short.
            mHandler.removeCallbacks(cleanCPMulticast);

            // A missing detector or a null path leaves mMulticastFilePath null, and then no clear
            // is scheduled.
            String originMediaPath = CPMulticastDetector.getInstance("CyPhySDK") != null ? CPMulticastDetector.getInstance("CyPhySDK").getShowingFilePath() : null;

            if(originMediaPath != null){
                mMulticastFilePath = originMediaPath;

            }else{
                mMulticastFilePath = null;
            }
            // 0 = wifi
            if(mCallback != null && !isBeaconMode && isDragEnabled) {
                mCallback.CyPhyReadyToDrag(0, false);
            }
            if(mMulticastFilePath != null){
                // The path is cleared 30,000 ms after the latest report unless another report
                // arrives first.
                mHandler.postDelayed(cleanCPMulticast, 30000);
            }
        }
    }
    //endregion


    //region SDK Control
    /**
     * Pause all drag operation, it is recommended to call this method while onPause activity.
     * This stops the drag monitoring and the scanners.
     */
    public void pauseDrag() throws IOException {
        // Stops all three detectors' scanning and unregisters the Bluetooth receiver when
        // initBluetooth registered it, clearing isInitBluetooth so initBluetooth can register
        // again. The enable flags, the held beacon and Eddystone and any pending runnables are
        // left as they are.
        if (Constants.DEBUG) {
            Log.d(Constants.CYPHY_TAG, "Pause Drag Functions");
        }

        /**
         * Unregister the broadcast receiver
         */
        if (mContext != null && mReceiver != null && isInitBluetooth) {
            // Clearing the flag here lets the next initBluetooth register the receiver again.
            mContext.unregisterReceiver(mReceiver);
            isInitBluetooth = false;
        }

        /**
         * Stop DragMotionManager
         */
        if (DragMotionManager.getInstance("CyPhySDK") != null) {
            DragMotionManager.getInstance("CyPhySDK").stopDragMotionMonitoring();
        }

        /**
         * Stop CPMulticastDetector
         */
        if (CPMulticastDetector.getInstance("CyPhySDK") != null) {
            CPMulticastDetector.getInstance("CyPhySDK").stopScanning();
        }

        /**
         * Stop CPMultiBeaconDetector
         */
        if (CPMultiBeaconDetector.getInstance("CyPhySDK") != null) {
            CPMultiBeaconDetector.getInstance("CyPhySDK").stopScanning();
        }

        /**
         * Reset media values
         */
        mMulticastFilePath = null;
    }

    /**
     * Pause the push-BLE scanning
     */
    public void pauseScanPushBLE() throws IOException{

        /**
         * Stop CPMultiBeaconDetector
         */
        if(CPMultiBeaconDetector.getInstance("CyPhySDK") != null){
            // Stops only the beacon detector; isScanBeaconEnabled is unchanged, so a later
            // Bluetooth on event still calls setCyPhyScan with that flag.
            CPMultiBeaconDetector.getInstance("CyPhySDK").stopScanning();
        }
    }

    /**
     * Pause Wifi Multicast scanning
     */
    public void pauseWifiMulticast(){
        // Stops only the multicast detector; isScanWifiEnabled is unchanged, so a later Bluetooth
        // off event still calls setWifiScan with that flag.
        if(CPMulticastDetector.getInstance("CyPhySDK") != null){
            CPMulticastDetector.getInstance("CyPhySDK").stopScanning();
        }
    }
    //endregion


    //region Beacon Callback
    @Override
    public void readyToBeaconDrag() {
    }

    /**
     * Call back for sending IBeacon ID to delegate for further drag action
     *
     * @param beacon
     *            the scanned beacon
     */
    @Override
    public void readyToDragBeaconId(ScannedBeacon beacon) {
        // The handler is recreated only if it was lost; it normally comes from the static
        // initialiser.
        if(mHandler == null){
            mHandler = new Handler();
        }
        // Each report cancels the pending clear and restarts the 30 s window for the new beacon.
        mHandler.removeCallbacks(cleanCPBeacon);
        mBeacon = beacon;
        // 1 = ble
        if(mCallback != null && isBeaconMode && isDragEnabled){
            mCallback.CyPhyReadyToDrag(1, false);
        }
        // A null beacon cancels the clear without scheduling a new one, leaving mBeacon null with
        // no ready callback, although the not-ready callback above has already been sent.
        if(mBeacon != null){
            mHandler.postDelayed(cleanCPBeacon, 30000);
        }
    }


    /**
     * Call back for sending Eddystone ID to delegate for further drag action
     *
     * @param eddystone
     *            the scanned Eddystone
     */
    @Override
    public void readyToDragEddystoneId(ScannedEddystone eddystone) {
        // Same handling as readyToDragBeaconId for the Eddystone slot, using cleanCPEddystone.
        if(mHandler == null){
            mHandler = new Handler();
        }
        mHandler.removeCallbacks(cleanCPEddystone);
        mEddystone = eddystone;
        // 1 = ble
        if(mCallback != null && isBeaconMode && isDragEnabled){
            mCallback.CyPhyReadyToDrag(1, false);
        }
        if(mEddystone != null){
            mHandler.postDelayed(cleanCPEddystone, 30000);
        }
    }

    /**
     * Call back for sending Eddystone ID to the delegate for further push action
     *
     * @param eddystoneList
     *         the scanned Eddystones
     */
    @Override
    public void readyToPushEddystoneId(Collection<ScannedEddystone> eddystoneList) {
        // For each Eddystone it builds push content and a push record and keeps the item only when
        // the database accepts it against the repush interval, daily limit and event break time.
        // Accepted items are recorded and all are delivered in one CyPhyBeaconPush call with the
        // current scanning mode; an item that throws is skipped, and the call is made even when
        // the set is empty.
        if(mCallback != null && eddystoneList != null && eddystoneList.size() > 0 && isPushEnabled){
            Set<CyPhyDat> result = new HashSet();
            for(ScannedEddystone sb : eddystoneList){
                try{
                    CyPhyDat dat = ScannedEddystone.getPushContent(mContext, sb);
                    MediaPushRecord record = new MediaPushRecord();
                    // The beacon id is lower-cased so the database sees the same id whatever case
                    // the detector reported.
                    record.setBeaconId(dat.physicalContent_es.id.toLowerCase());
                    record.setEventId(dat.mediaContent.mediaEventId);
                    record.setImgId(dat.mediaContent.mMediaId);
                    record.setLastPushTime((new Date()).getTime());
                    record.setDatDetail(dat.toString());
                    record.setPackageName(mContext.getPackageName());

                    Long repushTimeInMS = null;
                    try{
                        // An unparsable repush setting becomes null and is passed to the database
                        // check as null.
                        repushTimeInMS = Long.parseLong(dat.repushTimeInMs);
                    }catch(Exception ex){
                        repushTimeInMS = null;
                    }

                    Integer repushLimitPerDay = null;
                    try{
                        repushLimitPerDay = Integer.parseInt(dat.repushLimitPerDay);
                    }catch(Exception ex){
                        repushLimitPerDay = null;
                    }

                    Long mediaEventBreakTime = null;
                    try{
                        // The break time arrives in seconds and is passed in milliseconds: "30"
                        // gives 30,000.
                        mediaEventBreakTime = Long.parseLong(dat.mediaContent.mediaEventBreakTime) * 1000;
                    }catch(Exception ex){
                        mediaEventBreakTime = null;
                    }

                    Boolean canPush = false;
                    // Only accepted pushes are inserted, so a rejected push leaves no new record
                    // behind.
                    canPush = CyPhyDatabaseHandler.getInstance().isBeaconPushRecordValid(mContext, record, repushTimeInMS, repushLimitPerDay, mediaEventBreakTime);
                    if(canPush){
                        result.add(dat);
                        CyPhyDatabaseHandler.getInstance().insertBeaconPushRecord(mContext, record);
                    }
                }catch(Exception ex){
                    continue;
                }
            }

            /** Send Beacon push content back **/
            mCallback.CyPhyBeaconPush(result, mConfig.mBeaconScanningConfig.getScanningMode());
        }
    }

    /**
     * Call back for sending Beacon ID to the delegate for further push action
     *
     * @param beaconList
     *         the scanned beacons
     */
    @Override
    public void readyToPushBeaconId(Collection<ScannedBeacon> beaconList) {
        // Same flow as readyToPushEddystoneId for iBeacons, keyed by the lower-cased bid of the
        // physical content.
        if(mCallback != null && beaconList != null && beaconList.size() > 0 && isPushEnabled){
            Set<CyPhyDat> result = new HashSet();
            for(ScannedBeacon sb : beaconList){
                try{
                    CyPhyDat dat = ScannedBeacon.getPushContent(mContext, sb);
                    MediaPushRecord record = new MediaPushRecord();
                    // bid is lower-cased so pushes of the same beacon are recorded under one id.
                    record.setBeaconId(dat.physicalContent.bid.toLowerCase());
                    record.setEventId(dat.mediaContent.mediaEventId);
                    record.setImgId(dat.mediaContent.mMediaId);
                    record.setLastPushTime((new Date()).getTime());
                    record.setDatDetail(dat.toString());
                    record.setPackageName(mContext.getPackageName());

                    Long repushTimeInMS = null;
                    try{
                        repushTimeInMS = Long.parseLong(dat.repushTimeInMs);
                    }catch(Exception ex){
                        repushTimeInMS = null;
                    }

                    Integer repushLimitPerDay = null;
                    try{
                        repushLimitPerDay = Integer.parseInt(dat.repushLimitPerDay);
                    }catch(Exception ex){
                        repushLimitPerDay = null;
                    }

                    Long mediaEventBreakTime = null;
                    try{
                        mediaEventBreakTime = Long.parseLong(dat.mediaContent.mediaEventBreakTime) * 1000;
                    }catch(Exception ex){
                        mediaEventBreakTime = null;
                    }

                    Boolean canPush = false;
                    canPush = CyPhyDatabaseHandler.getInstance().isBeaconPushRecordValid(mContext, record, repushTimeInMS, repushLimitPerDay, mediaEventBreakTime);
                    if(canPush){
                        result.add(dat);
                        CyPhyDatabaseHandler.getInstance().insertBeaconPushRecord(mContext, record);
                    }
                }catch(Exception ex){
                    continue;
                }
            }

            /** Send Beacon push content back **/
            mCallback.CyPhyBeaconPush(result, mConfig.mBeaconScanningConfig.getScanningMode());

        }
    }

    /**
     * Force refresh all the beacon media content
     */
    public void refreshAllBeaconMediaContent(){
        // Clears every cached record in the beacon detector; does nothing when the detector does
        // not exist.
        if (CPMultiBeaconDetector.getInstance("CyPhySDK") != null) {
            CPMultiBeaconDetector.getInstance("CyPhySDK").removeAllRecords();
        }
    }

    /**
     * Fetches the project's beacon list from the cloud by SDK key, merges it with the stored rows,
     * drops removed beacons, saves the result, rebuilds the in-memory list and hands it to the
     * beacon detector. Returns true for code "0", throws for code "404" and returns false for any
     * other code.
     */
    @RequiresPermission(Manifest.permission.INTERNET)
    public boolean refreshProjectBeaconList(Context pContext) throws PackageManager.NameNotFoundException, IOException {
        String sdkKey = "-1";
        if (!checkNetworkPermission()){
            throw new NullPointerException("Permission not granted");
        }else{
            // Returns false before any request when isSelf is false.
            if(!isSelf) return false;
            ApplicationInfo ai = pContext.getPackageManager().getApplicationInfo(pContext.getPackageName(), PackageManager.GET_META_DATA);
            if(ai!=null) {
                Bundle bundle = ai.metaData;
                // The key is read from the manifest again rather than from mKey, so this does not
                // depend on auth having run.
                sdkKey = bundle.getString("com.cyphy.sdk.key", "-1");
                if(sdkKey.equals("-1")) throw new IOException("CyPhy SDK key not found/invalid");
            }else throw new IOException("Context Application Info not found");

            // An existing push record is reused; otherwise a new one with a 3-minute interval and
            // -1 limit is saved at the end of a successful refresh.
            Long outPushId = CyPhyDatabaseHandler.getInstance().isOutPushRecordExist("a@12345678", mContext);
            OutPushRecord outPushRecord = null;
            if(outPushId!=null && outPushId!=-1) {
                outPushRecord = CyPhyDatabaseHandler.getInstance().getOutPushRecordById("a@12345678", mContext, outPushId);
            }else{
                // The first refresh starts the package's record with the validation's defaults.
                outPushRecord = new OutPushRecord(null, mContext.getPackageName(), "", null, 3 * 60 * 1000L, -1L, 0L, null, null);
            }

            if(Constants.DEBUG) Log.d(Constants.CYPHY_TAG,"Start Refresh Project Beacon List process - "+(new SimpleDateFormat("dd/MM/yyyy HH:mm:ss")).format(new Date()));

            CustomHttpURLConnection conn = null;
            // yyyy-MM-dd gives day resolution both for the datetime sent and for parsing the first
            // device's dataTime.
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
            try{
                HashMap<String,String> toPostData = new HashMap<String,String>();
                if (sdkKey!=null && !sdkKey.equals("-1")){
                    toPostData.put("key", sdkKey);
                }

                //get last record from database (if any)

                List<ProjectBeacon> lastRecord = CyPhyDatabaseHandler.getInstance().getAllProjectBeaconDetail(mContext);
                // Maps beacon id to row. Server entries replace stored ones but take over the
                // stored row id, so the saved row carries the id of the row it replaces.
                HashMap<String,ProjectBeacon> id2RecordMap = new HashMap<String, ProjectBeacon>();
                for(ProjectBeacon tmpLastRecord : lastRecord){
                    id2RecordMap.put(tmpLastRecord.getBeaconId(),tmpLastRecord);
                }
                // Both must hold for an incremental request; a stored timestamp with no stored
                // rows still asks for the full list.
                boolean useLastBeaconRecord = (lastRecord!=null && lastRecord.size()>0);
                boolean useLastBeaconTimestamp = (outPushRecord!=null && outPushRecord.getLastUpdateTime()!=null && outPushRecord.getLastUpdateTime()>0);
                toPostData.put("sdk_version","android_"+this.getVersion());
                if(useLastBeaconTimestamp && useLastBeaconRecord) {
                    // The stored last update time is formatted to its day and sent as datetime;
                    // the empty value asks for everything.
                    String fDate = dateFormat.format(new Date(outPushRecord.getLastUpdateTime()));
                    toPostData.put("datetime", fDate);
                }else{
                    toPostData.put("datetime", "");
                }
                //make call to server
                conn = new CustomHttpURLConnection(cloudName[mDomain]+ "cms/api/getIbeaconBySdkKey.php","GET",toPostData);
                // A GET to getIbeaconBySdkKey.php on the cloud base, with the key, version and
                // datetime as parameters.
                conn.establish();

                // ensure response code is "OK(200)"
                int responseCode = conn.getResponseCode();
                Gson mGson = new Gson();
                String response="";
                ProjectBeaconData data;
                if (responseCode == 200) {
                    response = conn.getResponse();
                    data = new Gson().fromJson(response, ProjectBeaconData.class);
                    // code "0" proceeds, "404" throws, and any other code returns false after the
                    // debug log below.
                    if (data.code.equals("0")) {
                        //process delta beacon detail
                        if(conn!=null) conn.release();
                        if(data.device !=null && data.device.size()>0){
                            try{
                                // The last update time comes from the first device's dataTime; if
                                // that does not parse, the first stored row's time is used, and
                                // with no stored rows the old value stays.
                                outPushRecord.setLastUpdateTime(dateFormat.parse(data.device.get(0).dataTime).getTime());
                            }catch(Exception ex){
                                if(lastRecord!=null && lastRecord.size() > 0) {
                                    outPushRecord.setLastUpdateTime(lastRecord.get(0).getLastUpdateTime());
                                }
                            }

                            for(ProjectBeaconData.ProjectBeacon item : data.device){
                                if(item.getBeaconId()!=null && item.getBeaconId().size()>0) {
                                    // An item with several beacon ids becomes one row per id, each
                                    // storing the whole item as JSON.
                                    for(String bid : item.getBeaconId()){
                                        ProjectBeacon rec= new ProjectBeacon();
                                        rec.setBeaconId(bid);
                                        rec.setDetail(mGson.toJson(item));
                                        rec.setPackageName(mContext.getPackageName());
                                        rec.setLastUpdateTime((new Date()).getTime());
                                        // Keeping the stored row id ties the new detail to the
                                        // existing database row.
                                        if(id2RecordMap.containsKey(bid)){
                                            rec.setId(id2RecordMap.get(bid).getId());
                                        }
                                        id2RecordMap.put(bid,rec);
                                    }
                                }
                            }
                        }else{
                            if(lastRecord!=null && lastRecord.size() > 0) {
                                outPushRecord.setLastUpdateTime(lastRecord.get(0).getLastUpdateTime());
                            }
                        }
                        //process removal of beacon detail
                        if(useLastBeaconTimestamp && useLastBeaconRecord && data.removedDevice!=null && data.removedDevice.size()>0){
                            // Removals apply only to incremental requests, the same condition that
                            // sent a datetime.
                            for(ProjectBeaconData.RemovedBeacon removedItem : data.removedDevice){
                                id2RecordMap.remove(removedItem.ibeaconId);
                            }
                        }
                        // The in-memory list is rebuilt from every merged row, so an item with two
                        // beacon ids appears twice.
                        projectBeaconList = new ArrayList<ProjectBeaconData.ProjectBeacon>();
                        for(ProjectBeacon pb:id2RecordMap.values()){
                            projectBeaconList.add(mGson.fromJson(pb.getDetail(),ProjectBeaconData.ProjectBeacon.class));
                        }
                        // The push record with the new last update time is saved before the beacon
                        // rows.
                        CyPhyDatabaseHandler.getInstance().insertOutPushRecord("a@12345678",mContext,outPushRecord);
                        CyPhyDatabaseHandler.getInstance().saveSpecificProjectBeaconDetail("a@12345678",mContext,id2RecordMap.values());
                        // The rebuilt list goes to the beacon detector found by the shared lookup
                        // key.
                        CPMultiBeaconDetector.getInstance("CyPhySDK").setProjectBeaconList(projectBeaconList);

                        if(Constants.DEBUG) Log.d(Constants.CYPHY_TAG,"Complete Refresh Project Beacon List process - "+(new SimpleDateFormat("dd/MM/yyyy HH:mm:ss")).format(new Date()));

                        return true;
                    }else if(data.code.equals("404")){
                        throw new IOException("Your project does not contain any beacons");
                    }
                }else if (responseCode == 404 || responseCode == 502) {
                    throw new IOException("404/502 Error");
                } else {
                    throw new IOException("SDK Key Invalid Error");
                }
            }catch(IOException ex){
                if(conn!=null) conn.release();
                conn = null;
                if(Constants.DEBUG) Log.d(Constants.CYPHY_TAG,"Complete Refresh Project Beacon List process - "+(new SimpleDateFormat("dd/MM/yyyy HH:mm:ss")).format(new Date()));
                throw ex;
            }

            if(Constants.DEBUG) Log.d(Constants.CYPHY_TAG,"Complete Refresh Project Beacon List process - "+(new SimpleDateFormat("dd/MM/yyyy HH:mm:ss")).format(new Date()));

            // Reached for a 200 reply whose code is neither "0" nor "404".
            return false;
        }
    }

    /**
     * Clears only the detector's cached records for the given beacon id.
     */
    public void refreshSpecificBeaconMediaContent(String beaconId) {
        if(CPMultiBeaconDetector.getInstance("CyPhySDK")!=null) CPMultiBeaconDetector.getInstance("CyPhySDK").removeDedicatedRecords(beaconId);
    }

    /**
     * Stops and releases the drag manager and both detectors, unregisters the receiver if it is
     * registered and drops the instance. The static listener, context and config stay set until
     * the next initSDK.
     */
    public void release()throws IOException {

        if(Constants.DEBUG) Log.d(Constants.CYPHY_TAG,"Release CyPhySDK resources & functions");

        // The receiver is unregistered only when the context and the receiver are set and
        // initBluetooth registered it since the last pauseDrag or release.
        if(mContext!=null && mReceiver!=null && isInitBluetooth) mContext.unregisterReceiver(mReceiver);
        isInitBluetooth = false;
        // The static release calls run whether or not an instance was found.
        if(DragMotionManager.getInstance("CyPhySDK")!=null) DragMotionManager.getInstance("CyPhySDK").stopDragMotionMonitoring();
        DragMotionManager.release();

        if(CPMulticastDetector.getInstance("CyPhySDK")!=null) CPMulticastDetector.getInstance("CyPhySDK").stopScanning();
        CPMulticastDetector.release();

        if(CPMultiBeaconDetector.getInstance("CyPhySDK")!=null) CPMultiBeaconDetector.getInstance("CyPhySDK").stopScanning();
        CPMultiBeaconDetector.release();

        mMulticastFilePath = null;
        // Only the instance reference is dropped; initSDK has to run again before getInstance
        // returns non-null.
        mCurrent = null;
    }
    /**
     * Uploads the file as filedata in a multipart post to profile/avatar with the user id, token
     * and locale. Returns true only for code "0"; any other code throws with the server's errMsg.
     */
    @RequiresPermission(Manifest.permission.INTERNET)
    public boolean setProfileAvatar(File profilefile)throws IOException{
        if (!checkNetworkPermission()){
            throw new NullPointerException("Permission not granted");
        }else {

            if(Constants.DEBUG) Log.d(Constants.CYPHY_TAG,"Start Set Profile Avatar process - "+(new SimpleDateFormat("dd/MM/yyyy HH:mm:ss", Locale.US)).format(new Date()));

            Long userId = CyPhyDatabaseHandler.getInstance().isUserExist("a@12345678", mContext);
            UserRecord mUserRecord = CyPhyDatabaseHandler.getInstance().getUserRecordById("a@12345678", mContext,userId);

            if(userId==null || userId==-1) throw new IOException("Please initialize before setting profile avatar");

            CustomHttpMultipartConnection conn = null;
            boolean boolResult = false;
            try {
                conn = new CustomHttpMultipartConnection(domainName[mDomain]+ "profile/avatar");

                HashMap<String,File> toPostFile = new HashMap<String,File>();
                // The file is sent under the part name filedata.
                toPostFile.put("filedata",profilefile);
                conn.addFilePart(toPostFile);

                HashMap<String, String> toPostData = new HashMap<String, String>();

                toPostData.put("userId", mUserRecord.getUserId());
                toPostData.put("locale", locale);
                toPostData.put("token", mUserRecord.getToken());
                toPostData.put("sdk_version","android_"+this.getVersion());
                conn.addFormField(toPostData);
                conn.establish();

                // ensure response code is "OK(200)"
                int responseCode = conn.getResponseCode();
                if (responseCode == 200) {
                    String response = conn.getResponse();
                    JsonParser parser = new JsonParser();
                    JsonObject jObj = parser.parse(response).getAsJsonObject();

                    // The reply must carry both code and errMsg; errMsg becomes the exception
                    // message for a non-zero code.
                    String codeResponse = jObj.get("code").getAsString();
                    String errMsg = jObj.get("errMsg").getAsString();

                    if(!codeResponse.equals("0")){
                        throw new IOException(errMsg);
                    }

                    boolResult = true;
                } else if (responseCode == 404 || responseCode == 502) {

                    throw new IOException("404/502 Error");
                } else {
                    throw new IOException("Server Error Code = " + responseCode);
                }
            } catch (IOException ioe) {

                if(Constants.DEBUG) Log.d(Constants.CYPHY_TAG,"Complete Set Profile Avatar process - "+(new SimpleDateFormat("dd/MM/yyyy HH:mm:ss", Locale.US)).format(new Date()));

                throw ioe;
            } finally {
                if(conn!=null) conn.release();
            }

            if(Constants.DEBUG) Log.d(Constants.CYPHY_TAG,"Complete Set Profile Avatar process - "+(new SimpleDateFormat("dd/MM/yyyy HH:mm:ss", Locale.US)).format(new Date()));

            return boolResult;
        }
    }

    /**
     * Posts the profile fields to profile/modify; returns true only for code "0", otherwise throws
     * with the server's errMsg.
     */
    @RequiresPermission(Manifest.permission.INTERNET)
    public boolean setProfileInfo(String username, String mobileNo, String mobileCountryPrefix, String vCardOrg, String vCardTitle, String vCardUrl, String vCardEmail, String vCardCompanyTags)throws IOException {

        if (!checkNetworkPermission()){
            throw new NullPointerException("Permission not granted");
        }else{
            Long userId = CyPhyDatabaseHandler.getInstance().isUserExist("a@12345678", mContext);
            UserRecord mUserRecord = CyPhyDatabaseHandler.getInstance().getUserRecordById("a@12345678", mContext,userId);

            if(userId==null || userId==-1) throw new IOException("Please initialize before setting profile info");

            CustomHttpURLConnection conn = null;
            boolean boolResult = false;

            if(Constants.DEBUG) Log.d(Constants.CYPHY_TAG,"Start Set Profile Info process - "+(new SimpleDateFormat("dd/MM/yyyy HH:mm:ss")).format(new Date()));


            try {
                HashMap<String, String> toPostData = new HashMap<String,String>();
                toPostData.put("userId", mUserRecord.getUserId());
                // The mapped locale is sent under both location and locale.
                toPostData.put("location",locale);
                toPostData.put("token", mUserRecord.getToken());
                toPostData.put("username",username);
                toPostData.put("mobileNo",mobileNo);
                toPostData.put("mobileNoCtry",mobileCountryPrefix);
                toPostData.put("organization",vCardOrg);
                toPostData.put("title", vCardTitle);
                toPostData.put("website", vCardUrl);
                toPostData.put("email", vCardEmail);
                toPostData.put("tags", vCardCompanyTags);
                toPostData.put("locale", locale);

                toPostData.put("sdk_version","android_"+this.getVersion());

                conn = new CustomHttpURLConnection(domainName[mDomain]+ "profile/modify","POST");

                // add form field to the request
                if (toPostData != null) {
                    conn.addParams(toPostData);
                }

                conn.establish();

                int responseCode = conn.getResponseCode();
                if (responseCode == 200) {
                    String response = conn.getResponse();

                    JsonParser parser = new JsonParser();
                    JsonObject jObj = parser.parse(response).getAsJsonObject();

                    String code = jObj.get("code").getAsString();
                    String errMsg = jObj.get("errMsg").getAsString();

                    if(!code.equals("0")){
                        throw new IOException(errMsg);
                    }
                    boolResult = true;
                } else if (responseCode == 404 || responseCode == 502) {
                    throw new IOException("404/502 Error");
                } else {
                    throw new IOException("Server Error Code = " + responseCode);
                }
            } catch (IOException e) {
                if(Constants.DEBUG) Log.d(Constants.CYPHY_TAG,"Complete Set Profile Info process - "+(new SimpleDateFormat("dd/MM/yyyy HH:mm:ss")).format(new Date()));
                throw e;
            } finally {
                if(conn!=null) conn.release();
            }
            if(Constants.DEBUG) Log.d(Constants.CYPHY_TAG,"Complete Set Profile Info process - "+(new SimpleDateFormat("dd/MM/yyyy HH:mm:ss")).format(new Date()));

            return boolResult;
        }
    }

    /**
     * Uploads the media's metadata to image/upload as step 1. Returns true when the body contains
     * "code":"0" with a quoted zero, and false for any other 200 body.
     */
    @RequiresPermission(Manifest.permission.INTERNET)
    public boolean shareMedia(CyPhyDat mediaContent, String comment) throws IOException {
        if (!checkNetworkPermission()){
            throw new NullPointerException("Permission not granted");
        }else{
            Long userId = CyPhyDatabaseHandler.getInstance().isUserExist("a@12345678", mContext);
            UserRecord mUserRecord = CyPhyDatabaseHandler.getInstance().getUserRecordById("a@12345678", mContext,userId);

            // The input is validated before the stored-user check.
            if(mediaContent==null || mediaContent.mediaContent==null) throw new IOException("Input data invalid");

            if(userId==null || userId==-1) throw new IOException("Please initialize before sharing media");


            if(Constants.DEBUG) Log.d(Constants.CYPHY_TAG,"Start Share Media process - "+(new SimpleDateFormat("dd/MM/yyyy HH:mm:ss")).format(new Date()));

            boolean boolResult = false;
            CustomHttpURLConnection conn = null;
            try {
                HashMap<String, String> toPostData = new HashMap<String,String>();
                toPostData.put("userId", mUserRecord.getUserId());
                toPostData.put("token", mUserRecord.getToken());
                toPostData.put("step", "1");

                // Each optional text field is sent only when non-empty, otherwise as an empty
                // string; tagsUser, restrictLocation and shOther are sent empty and domain is
                // fixed at 1.
                toPostData.put("hash", mediaContent.mediaContent.mediaHash!=null && mediaContent.mediaContent.mediaHash.length()>0 ? mediaContent.mediaContent.mediaHash:"");
                toPostData.put("event", mediaContent.mediaContent.mediaEvent!=null&& mediaContent.mediaContent.mediaEvent.length()>0 ? mediaContent.mediaContent.mediaEvent:"");
                toPostData.put("tags", mediaContent.mediaContent.mediaTag!=null&& mediaContent.mediaContent.mediaTag.length()>0 ? mediaContent.mediaContent.mediaTag:"");
                toPostData.put("tagsUser", "");

                toPostData.put("loc", mediaContent.mediaContent.mediaLoc!=null&& mediaContent.mediaContent.mediaLoc.length()>0 ? mediaContent.mediaContent.mediaLoc:"");
                toPostData.put("tel", mediaContent.mediaContent.mediaTelNo!=null&& mediaContent.mediaContent.mediaTelNo.length()>0 ? mediaContent.mediaContent.mediaTelNo:"");
                toPostData.put("sms", mediaContent.mediaContent.mediaInfoSMS!=null&& mediaContent.mediaContent.mediaInfoSMS.length()>0 ? mediaContent.mediaContent.mediaInfoSMS:"");

                String info = "";
                if(mediaContent.mediaContent.mediaInfoEmail!=null&& mediaContent.mediaContent.mediaInfoEmail.length()>0)
                    info = "mailto:"+mediaContent.mediaContent.mediaInfoEmail;
                else if(mediaContent.mediaContent.mediaInfoLink!=null&& mediaContent.mediaContent.mediaInfoLink.length()>0)
                    info = mediaContent.mediaContent.mediaInfoLink;
                else if(mediaContent.mediaContent.mediaInfoSMS!=null&& mediaContent.mediaContent.mediaInfoSMS.length()>0)
                    info = "sms:"+mediaContent.mediaContent.mediaInfoSMS;

                toPostData.put("info", info);

                // relLink is prefixed with "0": including the quotes, e.g. url x becomes "0":x,
                // unlike the 0: prefix getShareLink uses.
                toPostData.put("relLink", mediaContent.mediaContent.mediaURL!=null&& mediaContent.mediaContent.mediaURL.length()>0 ? "\"0\":"+mediaContent.mediaContent.mediaURL:"");
                toPostData.put("restrictLocation", "");
                toPostData.put("desc", mediaContent.mediaContent.mediaDesc!=null&& mediaContent.mediaContent.mediaDesc.length()>0 ? mediaContent.mediaContent.mediaDesc:"");
                toPostData.put("eventId", mediaContent.mediaContent.mediaEventId!=null&& mediaContent.mediaContent.mediaEventId.length()>0 ? mediaContent.mediaContent.mediaEventId:"");
                toPostData.put("eventType", mediaContent.mediaContent.mediaEventType!=null&& mediaContent.mediaContent.mediaEventType.length()>0 ? mediaContent.mediaContent.mediaEventType:"");
                toPostData.put("shMode", mediaContent.mediaContent.mediaShMode!=null&& mediaContent.mediaContent.mediaShMode.length()>0 ? mediaContent.mediaContent.mediaShMode:"");
                toPostData.put("gpsLat", mediaContent.mediaContent.mediaGPSLat!=null&& mediaContent.mediaContent.mediaGPSLat.length()>0 ? mediaContent.mediaContent.mediaGPSLat:"");
                toPostData.put("gpsLong", mediaContent.mediaContent.mediaGPSLong!=null&& mediaContent.mediaContent.mediaGPSLong.length()>0 ? mediaContent.mediaContent.mediaGPSLong:"");
                toPostData.put("domain", "1");
                toPostData.put("comment", comment!=null ? comment:"");
                toPostData.put("shOther", "");
                toPostData.put("locale", locale);
                // The destination goes under the key dist here; the DraggedMedia overload sends it
                // as destination.
                toPostData.put("dist", mediaContent.mediaContent.mDestination!=null ? mediaContent.mediaContent.mDestination:"");
                toPostData.put("deviceId",mediaContent.mediaContent.mDevice);
                toPostData.put("sdk_version","android_"+this.getVersion());

                conn = new CustomHttpURLConnection(domainName[mDomain]+ "image/upload","POST");

                // add form field to the request
                if (toPostData != null) {
                    conn.addParams(toPostData);
                }

                conn.establish();

                int responseCode = conn.getResponseCode();
                if (responseCode == 200) {
                    String response = conn.getResponse();

                    // Success is judged by substring, matching a quoted "0" code.
                    if(response.contains("\"code\":\"0\"")){
                        boolResult = true;
                    }else{
                        boolResult = false;
                    }
                } else if (responseCode == 404 || responseCode == 502) {
                    throw new IOException("404/502 Error");
                } else {
                    throw new IOException("Server Error Code = " + responseCode);
                }
            } catch (IOException e) {
                if(Constants.DEBUG) Log.d(Constants.CYPHY_TAG,"Complete Share Media process - "+(new SimpleDateFormat("dd/MM/yyyy HH:mm:ss")).format(new Date()));
                throw e;

            } finally {
                if(conn!=null) conn.release();
            }
            if(Constants.DEBUG) Log.d(Constants.CYPHY_TAG,"Complete Share Media process - "+(new SimpleDateFormat("dd/MM/yyyy HH:mm:ss")).format(new Date()));
            return boolResult;
        }

    }

    /**
     * Share Media Operation for DraggedMedia
     *
     * @param dat     DraggedMedia data: user photo with additional information
     * @param comment comment attached to the shared media
     * @return True if operation success, false otherwise
     * @throws IOException IOException if data is null, the SDK is not initialized
     *                     or server return 502 Error || 404 Error || other code.
     */

    @RequiresPermission(Manifest.permission.INTERNET)
    public boolean shareMedia(DraggedMedia dat, String comment) throws IOException {

        if (!checkNetworkPermission()) {
            throw new NullPointerException("Permission not granted");
        }
        // Same upload as the CyPhyDat overload, read from the DraggedMedia fields; non-200 codes
        // other than 404 and 502 are reported as an invalid key.
        Long mUserId = CyPhyDatabaseHandler.getInstance().isUserExist("a@12345678", mContext);
        UserRecord mUserRecord = CyPhyDatabaseHandler.getInstance()
                .getUserRecordById("a@12345678", mContext, mUserId);
        if (dat == null) {
            throw new IOException("Input data invalid");
        }

        if (mUserId != null && mUserId != -1) {
            if (Constants.DEBUG) {
                Log.d(Constants.CYPHY_TAG,
                        "Start Share Media process - " + new SimpleDateFormat("dd/MM/yyyy HH:mm:ss").format(new Date()));
            }
            int responseCode = 0;
            CustomHttpURLConnection conn = null;
            try {
                HashMap<String, String> param = new HashMap<String, String>();
                param.put("userId", mUserRecord.getUserId());
                param.put("token", mUserRecord.getToken());
                param.put("step", "1");
                param.put("hash", (dat.mediaHash!=null&&dat.mediaHash.length() > 0) ? dat.mediaHash : "");
                param.put("event", (dat.mediaEvent!=null&&dat.mediaEvent.length() > 0) ? dat.mediaEvent : "");
                param.put("tags", (dat.mediaTag!=null&&dat.mediaTag.length() > 0) ? dat.mediaTag : "");
                param.put("tagsUser", "");
                param.put("loc", (dat.mediaLoc!=null&&dat.mediaLoc.length() > 0) ? dat.mediaLoc : "");
                param.put("tel", (dat.mediaTelNo!=null&&dat.mediaTelNo.length() > 0) ? dat.mediaTelNo : "");
                param.put("sms", (dat.mediaInfoSMS!=null&&dat.mediaInfoSMS.length() > 0) ? dat.mediaInfoSMS : "");
                String info;
                if (dat.mediaInfoEmail!=null&&dat.mediaInfoEmail.length() > 0) {
                    info = "mailto:" + dat.mediaInfoEmail;
                } else if (dat.mediaInfoLink!=null&&dat.mediaInfoLink.length() > 0) {
                    info = dat.mediaInfoLink;
                } else if (dat.mediaInfoSMS!=null&&dat.mediaInfoSMS.length() > 0) {
                    info = "sms:" + dat.mediaInfoSMS;
                } else {
                    info = "";
                }
                param.put("info", info);
                param.put("relLink", dat.mediaURL!=null&&dat.mediaURL.length() > 0 ? "\"0\":" + dat.mediaURL : "");
                param.put("restrictLocation", "");
                param.put("desc", dat.mediaDesc!=null&&dat.mediaDesc.length() > 0 ? dat.mediaDesc : "");
                param.put("eventId", dat.mediaEventId!=null&&dat.mediaEventId.length() > 0 ? dat.mediaEventId : "");
                param.put("eventType", dat.mediaEventType!=null&&dat.mediaEventType.length() > 0 ? dat.mediaEventType : "");
                param.put("shMode", dat.mediaShMode!=null&&dat.mediaShMode.length() > 0 ? dat.mediaShMode : "");
                param.put("gpsLat", (dat.mediaGPSLat!=null&&dat.mediaGPSLat.length() > 0) ? dat.mediaGPSLat : "");
                param.put("gpsLong", (dat.mediaGPSLong!=null&&dat.mediaGPSLong.length() > 0) ? dat.mediaGPSLong : "");
                param.put("domain", "1");
                param.put("comment", comment == null ? "" : comment);
                param.put("shOther", "");
                param.put("locale", locale);
                // The destination goes under destination here, not dist as in the other overload.
                param.put("destination", dat.mDestination == null ? "" : dat.mDestination);
                param.put("deviceId", dat.mDevice);
                param.put("sdk_version", "android_" + getVersion());
                conn = new CustomHttpURLConnection(
                        domainName[mDomain] + "image/upload", "POST");
                if (param != null) {
                    conn.addParams(param);
                }
                conn.establish();
                responseCode = conn.getResponseCode();
                if (responseCode == HttpURLConnection.HTTP_OK) {
                    String response = conn.getResponse();
                    // A 200 whose body lacks "code":"0" falls through to return false rather than
                    // throwing.
                    if (response.contains("\"code\":\"0\"")) {

                        if (Constants.DEBUG) {
                            Log.d(Constants.CYPHY_TAG, "Complete Share Media process - " +
                                    new SimpleDateFormat("dd/MM/yyyy HH:mm:ss").format(new Date()));
                        }
                        // Returning inside the try still runs the finally block, which releases
                        // the connection.
                        return true;
                    }
                } else {
                    if (responseCode == 502 || responseCode == 404) {
                        throw new IOException("404/502 Error");
                    } else {
                        throw new IOException("SDK Key Invalid Error");
                    }
                }
                if (Constants.DEBUG) {
                    Log.d(Constants.CYPHY_TAG,
                            "Complete Share Media process - " + new SimpleDateFormat("dd/MM/yyyy HH:mm:ss").format(new Date()));
                }
                return false;
            } catch (IOException ex) {
                if (conn != null) {
                    conn.release();
                }
                conn = null;
                if (Constants.DEBUG) {
                    Log.d(Constants.CYPHY_TAG,
                            "Complete Share Media process - " + new SimpleDateFormat("dd/MM/yyyy HH:mm:ss").format(new Date()));
                }
                throw ex;
            } finally {
                if (conn != null) {
                    conn.release();
                }
            }
        } else {
            throw new IOException("Please initialize before sharing media");
        }
    }

    /**
     * Posts the search text and paging with the user id and token to user/search; null values go
     * out as empty strings.
     */
    @RequiresPermission(Manifest.permission.INTERNET)
    public RecommendUserObject userSearch(String searchText, Integer after, Integer offset, Integer limit) throws IOException {

        if (!checkNetworkPermission()) {
            throw new NullPointerException("Permission not granted");
        }
        Long userId = CyPhyDatabaseHandler.getInstance().isUserExist("a@12345678", mContext);
        UserRecord mUserRecord = CyPhyDatabaseHandler.getInstance().getUserRecordById("a@12345678", mContext, userId);

        if (userId != null && userId != -1) {
            if (Constants.DEBUG) {
                Log.d(Constants.CYPHY_TAG, "Start Get User Search List process - " +
                        new SimpleDateFormat("dd/MM/yyyy HH:mm:ss").format(new Date()));
            }
            RecommendUserObject result = null;
            CustomHttpURLConnection conn = null;
            try {
                HashMap<String, String> param = new HashMap<String, String>();
                param.put("userId", mUserRecord.getUserId());
                param.put("token", mUserRecord.getToken());
                param.put("searchText", searchText!=null?searchText:"");
                param.put("after", (after!=null)?after+"":"");
                param.put("offset", (offset!=null)?offset+"":"");
                param.put("limit", (limit!=null)?limit+"":"");
                param.put("sdk_version", "android_" + getVersion());
                conn = new CustomHttpURLConnection(
                        domainName[mDomain] + "user/search", "POST");
                if (param != null) {
                    conn.addParams(param);
                }
                conn.establish();
                int responseCode = conn.getResponseCode();
                if (responseCode == HttpURLConnection.HTTP_OK) {
                    String response = conn.getResponse();
                    Gson mGson = new Gson();
                    RecommendUserObject data = mGson.fromJson(response, RecommendUserObject.class);
                    if (data.isValid()) {
                        result = data;
                    } else {
                        throw new IOException("Recommend User Search Object not valid");
                    }
                } else {
                    if (responseCode == 502 || responseCode == 404) {
                        throw new IOException("404/502 Error");
                    }
                    throw new IOException("Server Error Code = " + responseCode);
                }
            } catch (IOException ex) {
                if (conn != null) {
                    conn.release();
                }
                conn = null;
                if (Constants.DEBUG) {
                    Log.d(Constants.CYPHY_TAG,
                            "Complete Get User Search List process - " + new SimpleDateFormat("dd/MM/yyyy HH:mm:ss").format(new Date()));
                }
                throw ex;
            } finally {
                if (conn != null) {
                    conn.release();
                }
                conn = null;
            }
            if (Constants.DEBUG) {
                Log.d(Constants.CYPHY_TAG,
                        "Complete Get User Search List process - " + new SimpleDateFormat("dd/MM/yyyy HH:mm:ss").format(new Date()));
            }
            return result;

        } else {
            throw new IOException("Please authenticate before retrieving recommend user search data");
        }
    }

    /**
     * Retrieve CyPhy large preview path for DraggedMedia obtain via Wifi network
     *
     * @param data DraggedMedia data
     * @return DraggedMedia data: The large preview path will be added to the existing DraggedMedia data
     * and return back
     * @throws IOException IOException if the user is not authenticated, the lookup fails
     *                     or server return 502 Error || 404 Error || other code.
     *                     The error code will be provided in the exception message
     */
    @RequiresPermission(Manifest.permission.INTERNET)
    public DraggedMedia wifiDataFillInLargePreviewPath(DraggedMedia data) throws IOException {

        if (!checkNetworkPermission()) {
            throw new NullPointerException("Permission not granted");
        }
        // Looks up the large preview by the part of the hash before the first underscore, e.g.
        // abc_12 sends abc, and writes bigurl into the same object it returns.
        Long mUserId = CyPhyDatabaseHandler.getInstance().isUserExist("a@12345678", mContext);
        if (mUserId != null && mUserId != -1) {
            if (Constants.DEBUG) {
                Log.d(Constants.CYPHY_TAG, "Start Retrieve Wifi Large Preview Path Process - " +
                        new SimpleDateFormat("dd/MM/yyyy HH:mm:ss").format(new Date()));
            }
            CustomHttpURLConnection conn = null;
            try {
                HashMap<String, String> param = new HashMap<String, String>();
                // The hash is split on underscores and only the first part is sent.
                param.put("hash", data.mediaHash.split("_")[0]);
                param.put("sdk_version", "android_" + getVersion());
                conn = new CustomHttpURLConnection(
                        domainName[mDomain] + "image/getbigimage", "POST");
                if (param != null) {
                    conn.addParams(param);
                }
                conn.establish();
                int responseCode = conn.getResponseCode();
                if (responseCode == HttpURLConnection.HTTP_OK) {

                    String response = conn.getResponse();
                    JsonParser mParser = new JsonParser();
                    JsonObject jObject = mParser.parse(response).getAsJsonObject();
                    String code = jObject.get("code").getAsString();
                    if (code.equals("0") && jObject.has("bigurl")) {
                        // The object passed in is changed in place and also returned.
                        data.mediaPreviewLargeImagePath = jObject.get("bigurl").getAsString();
                    } else {
                        throw new IOException("Retrieve Large Preview Path Fail, please check input");
                    }
                } else {
                    if (responseCode == 502 || responseCode == 404) {
                        throw new IOException("404/502 Error");
                    }
                    throw new IOException("Server Error Code = " + responseCode);
                }
            } catch (IOException ex) {
                if (conn != null) {
                    conn.release();
                }
                conn = null;
                if (Constants.DEBUG) {
                    Log.d(Constants.CYPHY_TAG,
                            "Complete Retrieve Wifi Large Preview Path process - " + new SimpleDateFormat("dd/MM/yyyy HH:mm:ss").format(new Date()));
                }
                throw ex;
            } finally {
                if (conn != null) {
                    conn.release();
                }
                conn = null;
            }
            if (Constants.DEBUG) {
                Log.d(Constants.CYPHY_TAG,
                        "Complete Retrieve Wifi Large Preview Path process - " + new SimpleDateFormat("dd/MM/yyyy HH:mm:ss").format(new Date()));
            }
            return data;

        } else {
            throw new IOException("Please authenticate before retrieving wifi large preview path");
        }
    }

    /**
     * Retrieve CyPhy large preview path for CyPhyDat data obtained via Beacon detection
     *
     * @param data CyPhyDat data
     * @return CyPhyDat data: The large preview path will be added to the existing CyPhyDat data
     * and return back
     * @throws IOException IOException if the user is not authenticated, the lookup fails
     *                     or server return 502 Error || 404 Error || other code.
     *                     The error code will be provided in the exception message
     */
    public CyPhyDat beaconDataFillInLargePreviewPath(CyPhyDat data) throws IOException {
        // Same lookup for a beacon's CyPhyDat, writing into its mediaContent; unlike the Wi-Fi
        // variant it does not check network permission first.
        Long mUserId = CyPhyDatabaseHandler.getInstance().isUserExist("a@12345678", mContext);
        if (mUserId != null && mUserId != -1) {
            if (Constants.DEBUG) {
                Log.d(Constants.CYPHY_TAG,
                        "Start Retrieve Beacon Large Preview Path Process - " + new SimpleDateFormat("dd/MM/yyyy HH:mm:ss").format(new Date()));
            }
            CustomHttpURLConnection conn = null;
            try {
                HashMap<String, String> param = new HashMap<String, String>();
                param.put("hash", data.mediaContent.mediaHash.split("_")[0]);
                param.put("sdk_version", "android_" + getVersion());
                conn = new CustomHttpURLConnection(
                        domainName[mDomain] + "image/getbigimage", "POST");
                if (param != null) {
                    conn.addParams(param);
                }
                conn.establish();
                int responseCode = conn.getResponseCode();
                if (responseCode == HttpURLConnection.HTTP_OK) {

                    String response = conn.getResponse();
                    JsonParser mParser = new JsonParser();
                    JsonObject jObject = mParser.parse(response).getAsJsonObject();
                    String code = jObject.get("code").getAsString();
                    if (code.equals("0") && jObject.has("bigurl")) {
                        data.mediaContent.mediaPreviewLargeImagePath = jObject.get("bigurl").getAsString();
                    } else {
                        throw new IOException("Retrieve Large Preview Path Fail, please check input");
                    }
                } else {
                    if (responseCode == 502 || responseCode == 404) {
                        throw new IOException("404/502 Error");
                    }
                    throw new IOException("Server Error Code = " + responseCode);
                }
            } catch (IOException ex) {
                if (conn != null) {
                    conn.release();
                }
                conn = null;
                if (Constants.DEBUG) {
                    Log.d(Constants.CYPHY_TAG,
                            "Complete Retrieve Beacon Large Preview Path process - " + new SimpleDateFormat("dd/MM/yyyy HH:mm:ss").format(new Date()));
                }
                throw ex;
            } finally {
                if (conn != null) {
                    conn.release();
                }
                conn = null;
            }
            if (Constants.DEBUG) {
                Log.d(Constants.CYPHY_TAG,
                        "Complete Retrieve Beacon Large Preview Path process - " + new SimpleDateFormat("dd/MM/yyyy HH:mm:ss").format(new Date()));
            }
            return data;

        } else {
            throw new IOException("Please authenticate before retrieving wifi large preview path");
        }
    }

    /**
     * This callback method  will return all detected Nearby CyPhy CP beacons
     */
    @Override
    public void detectBeacons(Collection<ScannedBeacon> beaconList) {
        // Forwards each detected beacon batch to the listener as received; no enable flag is
        // checked here.
        if (mCallback != null) {
            mCallback.onReceivedBeacons(beaconList);
        }
    }

    /**
     * This callback method  will return all detected Nearby CyPhy CP Special beacons
     */
    @Override
    public void receivedSpecialBeacon(CyPhyDat beacon) {
        // Forwards special beacons to the listener without checking any enable flag.
        if (mCallback != null) {
            mCallback.onReceivedCyPhySpecialBeacon(beacon);
        }
    }

    /**
     * This callback method  will return all detected Nearby CyPhy CP Navigation beacons which a user is nearby to
     */
    @Override
    public void cyPhyNavigationBeacon(Collection<NavBeacon> beaconList) {
        // Forwards navigation beacons to the listener without checking any enable flag.
        if (mCallback != null) {
            mCallback.cyPhyNavigationBeacon(beaconList);
        }
    }

    @Override
    public void detectEddystone(Collection<ScannedEddystone> eddystoneList) {
        // Forwards each detected Eddystone batch to the listener without checking any enable flag.
        if (mCallback != null) {
            mCallback.onReceivedEddystone(eddystoneList);
        }
    }
}
