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
	 * The int codes are 0 for unknown, 1 for invalid and 2 for valid.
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

	public interface CyPhyListener {
		/**
		 * This callback will notify the result of SDK validation
		 * 
		 * @param status
		 *            authentication status
		 * @param oneTon
		 *            error message if authentication is invalid
		 */
		public void CyPhyAuthenticationStatus(AuthenticateStatus status,
				Exception oneTon);

		/**
		 * This callback will be invoked when CyPhy SDK detect an obstacle and
		 * dispatch the message to application layer
		 * 
		 * @param obstacle
		 *            obstacle data
		 */
		public void CyPhyBeaconDrag(ScannedBeacon obstacle);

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
		 * @param oneTon
		 *            throwable
		 */
		public void CyPhyFunctionException(Exception oneTon);
	}

	/**
	 * Authentication URLs are built by appending "my/sdk" to the entry selected by mDomain.
	 */
	private static String[] domainName = { "https://api1.vendor.example/",
											 "https://api2.vendor.example/",
											 "https://api3.partner.example/"};

	/** CyPhy SDK version */
	public static String getVersion() {
		// Sent to the server as "android_" plus this value in the sdk_version field.
		return "3.32";
	}

	private static String batteryReportName = "https://cloud.vendor.example/";

	/** Context of application */
	private static Context mContext;
	/**
	 * Whether SDK already authenticated by backend
	 */
	private static boolean isSDKValidated = false;
	/**
	 * Set during authentication from the mapped device locale; it stays null until then.
	 */
	private static String locale;
	/**
	 * SDK callback status listener
	 */
	private static CyPhyListener mCallback = null;
    /** default Beacon from server */
    private static DeviceDetailsObject.Device defaultBeacon = null;
	/** project id */
	public static String mProjectId = "";
	/** Index into {@link #domainName} of the server used for authentication */
	private static int mDomain = 0;
	/**
	 * Manufacturer of current mobile device
	 */
	public static String deviceManufacturer;

	/**
	 * Runs authentication off the main thread. params[0] is the SDK key and params[1] the app key,
	 * which is also sent as appID.
	 */
	private class Authentication extends AsyncTask<String, Void, Boolean> {
		private String pushInterval = null;

		@Override
		protected Boolean doInBackground(String... params) {
			Gson mGson = new Gson();
			try {
				UserRecord localRecord = CyPhyDatabaseHandler.getInstance()
						.getUserRecordById("DB_PASSWORD_PLACEHOLDER", mContext,
								mContext.getPackageName());
				if (localRecord != null) {
					// A cached record that has not expired skips the network call entirely. Only
					// the scanning intervals and the default beacon are restored from it, and the
					// task then reports success.
					if (localRecord.getExpiry() >= System.currentTimeMillis()) {
						mConfig.mBeaconScanningConfig.setServiceRestingInterval(
								localRecord.getServiceRestIx());
						mConfig.mBeaconScanningConfig.setServiceScanInterval(
								localRecord.getServiceScanIx());

                        Type listType = new TypeToken<List<DeviceDetailsObject.Device>>() {}.getType();
                        List<DeviceDetailsObject.Device> data = mGson.fromJson(
                                localRecord.getDefaultBeacon(), listType);
                        // Only the first cached device becomes the default beacon.
                        defaultBeacon = (data != null && data.size() > 0 ? data.get(0) : null);
						return true;
					}
				}
			} catch (Exception e) {
			}

			CustomHttpURLConnection conn = null;
			try {

				HashMap<String, String> param = new HashMap<String, String>();

				if (mContext == null)
					throw new NullPointerException("Application Context = null");

				String locale;
				param.put("uuid",
						new DeviceUuidFactory(mContext).getDeviceUuid()
								.toString().toUpperCase(Locale.US));

				locale = Locale.getDefault().toString();
				// Chinese locales map as follows: a locale containing HK becomes "zh_TW" and one
				// containing SG becomes "zh_CN". Any other zh locale, such as "zh_CN", is sent
				// unchanged. Japanese becomes "ja" and everything else "en".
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
				/** deviceType */
				String deviceType = mContext == null ? "-1" : Tools
						.getDeviceType(mContext);
				// The Tools helpers return "-1" when they cannot produce a value. That is reported
				// through the NullPointerException branch as InvalidAuthentication.
				if (deviceType != null && deviceType.equals("-1"))
					throw new NullPointerException("Application Context = null");

				String deviceOS = Build.VERSION.RELEASE;

				String appVer = "-1";
				try {
					appVer = mContext == null ? "-1" : String
							.valueOf(mContext.getPackageManager()
									.getPackageInfo(mContext.getPackageName(),
											0).versionCode);
				} catch (PackageManager.NameNotFoundException e1) {
					// A missing package is rethrown so the catch below reports it as
					// InvalidAuthentication.
					throw e1;
				}
				if (appVer != null && appVer.equals("-1"))
					throw new NullPointerException("Application Context = null");

				String deviceId = mContext == null ? "-1" : Tools
						.getMacAddress(mContext);
				if (deviceId != null && deviceId.equals("-1"))
					throw new NullPointerException("Application Context = null");

				param.put("locale", locale);
				param.put("location", "hk");
				param.put("deviceType", deviceType);
				param.put("deviceOS", deviceOS);
				param.put("appVer", appVer);
				String[] gps = mContext == null ? null : Tools.getUserGPS(mContext);
				// Latitude and longitude are sent only when a GPS fix is available.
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
				param.put("devToken", "");
				param.put("devTokenOs", "2");
				param.put("sdk_key", params[0]);
				param.put("app_key", params[1]);
				param.put("appID", params[1]);
				param.put("action", "validate");
				param.put("sdk_version", "android_" + getVersion());
				// mDomain must stay a valid index into domainName.
				conn = new CustomHttpURLConnection(domainName[mDomain]
						+ "my/sdk", "POST");

				if (param != null)
					conn.addParams(param);

				conn.establish();

				int responseCode = conn.getResponseCode();
				if (Constants.DEBUG)
					Log.d(Constants.CYPHY_TAG, "Authentication Response code = "
							+ responseCode);
				if (responseCode == HttpURLConnection.HTTP_OK) {
					String response = conn.getResponse();

					AuthenticationData data = new Gson().fromJson(response,
							AuthenticationData.class);

					// A null or invalid response throws here, so the null check below always
					// passes once this point is reached.
					if (data != null && data.isValid()) {
						if (Constants.DEBUG)
							Log.d(Constants.CYPHY_TAG, "Authentication Response Valid");
					} else {
						if (Constants.DEBUG)
							Log.d(Constants.CYPHY_TAG, "Authentication Response Invalid");
						throw new Exception("SDK Key/Package Name Invalid Error");
					}

					if (data != null) {
                        if (data.getUser() == null && data.getToken() == null) {
                            throw new IOException("Empty User Id & Token");
                        }
                        if (data.getUser() == null) {
                            throw new IOException("Empty User Id");
                        }
                        if (data.getToken() == null) {
                            throw new IOException("Empty Token");
                        }
                        pushInterval = data.getPushInterval();
						mProjectId = data.getProjectId();
						defaultBeacon = (data.devices != null && data.devices.size() > 0 ? data.devices.get(0) : null);

						// The drag and battery paths are static and rebuilt per project on every
						// authentication. Battery report files are written under PATH_BATTERY, so
						// it must be set before any report is generated.
						Constants.PATH_DRAG = Constants.PATH_FILES + "drag/"
								+ data.getProjectId() + "/";
						File testDrag = new File(Constants.PATH_DRAG);
						if (!testDrag.exists()) {
							testDrag.mkdirs();
						}

						Constants.PATH_BATTERY = Constants.PATH_FILES + "battery/"
								+ data.getProjectId() + "/";
						File testBattery = new File(Constants.PATH_BATTERY);
						if (!testBattery.exists()) {
							testBattery.mkdirs();
						}

						UserRecord record = new UserRecord();
						record.setPackageName(mContext.getPackageName());
						// Intervals from the server override the configuration only when present.
						// Otherwise the current configuration values are kept and persisted.
						Long serviceRestIx = data.getServiceRestIx() != null ? data.getServiceRestIx() :  mConfig.mBeaconScanningConfig.getServiceRestingInterval();
						Long serviceScanIx = data.getServiceScanIx() != null ? data.getServiceScanIx() :mConfig.mBeaconScanningConfig.getServiceScanInterval();
						record.setServiceRestIx(serviceRestIx);
						record.setServiceScanIx(serviceScanIx);
						mConfig.mBeaconScanningConfig.setServiceRestingInterval(serviceRestIx);
						mConfig.mBeaconScanningConfig.setServiceScanInterval(serviceScanIx);

						record.setToken(data.getToken());
						record.setUserId(data.getUser());
						record.setProjectId(data.getProjectId());
						record.setAutoNotify(mConfig.mExtraConfig
								.getAutoNotification());
                        // The whole device list is stored as JSON, or "" when there are no
                        // devices. The cached path keeps only the first entry and treats a null or
                        // empty list as no default beacon.
                        record.setDefaultBeacon(data.devices != null && data.devices.size() > 0 ? mGson.toJson(data.devices) : "");

						long cache;
						try {
							// The auth cache value is in minutes. For example, "30" gives 30 * 60
							// * 1000 = 1,800,000 ms. A null or unparsable value falls back to one
							// hour (3,600,000 ms).
							cache = Long.valueOf(data.getAuthCache()) * 60
									* 1000;
						} catch (Exception e) {
							cache = 60 * 60 * 1000;
						}
						Long currentTime = System.currentTimeMillis();
						record.setExpiry(currentTime + cache);
						// The scanning mode stored is the one in the current configuration, not
						// one from the server.
						record.setScanningMode(mConfig.mBeaconScanningConfig.getScanningMode().getMode());
						record.setAuthDate(currentTime);
						CyPhyDatabaseHandler.getInstance().insertUserRecord(
								"DB_PASSWORD_PLACEHOLDER", mContext, record);

						Long id = CyPhyDatabaseHandler.getInstance()
								.isOutPushRecordExist("DB_PASSWORD_PLACEHOLDER", mContext);
						// An existing out-push record keeps its beacon list, last push time and
						// count; only the package name, interval and limit are refreshed. A new
						// record starts with an empty list, no last push time and a count of 0.
						if (id != -1) {
							OutPushRecord tmp = CyPhyDatabaseHandler
									.getInstance()
									.getOutPushRecordById("DB_PASSWORD_PLACEHOLDER",
											mContext, id);
							tmp.setPackageName(mContext.getPackageName());
							try {
								// The push interval is in minutes. For example, "5" gives 300,000
								// ms, and an unparsable or null value falls back to 3 minutes
								// (180,000 ms).
								tmp.setInterval(Long.parseLong(pushInterval) * 60 * 1000);
							} catch (Exception e) {
								tmp.setInterval(3 * 60 * 1000L);
							}
							try {
								// An unparsable or null push limit is stored as -1.
								tmp.setLimit(Long.parseLong(data.getPushLimit()));
							} catch (Exception e) {
								tmp.setLimit(-1L);
							}
							CyPhyDatabaseHandler.getInstance()
									.insertOutPushRecord("DB_PASSWORD_PLACEHOLDER", mContext,
											tmp);
						} else {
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
									.insertOutPushRecord("DB_PASSWORD_PLACEHOLDER", mContext,
											tmp);
						}
					}

				} else if (responseCode == 502 || responseCode == 404) {
					throw new Exception("404/502 Error");
				} else {
					/* Invalid Access Key, Token, etc */

					throw new Exception("SDK Key/Package Name Invalid Error");
				}
				if (conn != null)
					conn.release();
				return true;
			} catch (Exception oneTon) {
				// Every failure is reported as InvalidAuthentication. Only an UnknownHostException
				// has its message replaced with a connectivity hint. These callbacks run on the
				// background thread, unlike the success callback in onPostExecute.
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
				if (conn != null)
					conn.release();
			}
			return false;
		}

		@Override
		public void onPostExecute(Boolean result) {
			// isSDKValidated is set only here, on the main thread, from the task result.
			isSDKValidated = result;
			if (Constants.DEBUG)
				Log.d(Constants.CYPHY_TAG, "SDK Validated = " + isSDKValidated);

            // The beacon detector is started only after successful validation.
            if (isSDKValidated) {
                try {
                    if (mContext != null) {
                        /* Initializing Beacon Detector */
                        CPMultiBeaconDetector.initWith(mContext, CyPhy.this, mConfig);
                    } else {
                        if (mCallback != null)
                            mCallback.CyPhyFunctionException(new Exception(
                                    "Initialize Drag Sensor Failure, application context = null"));
                    }
                } catch (Exception e) {
                    // A detector start-up failure is reported through CyPhyFunctionException, yet
                    // ValidAuthentication is still sent afterwards.
                    if (mCallback != null)
                        mCallback.CyPhyFunctionException(new Exception(
                                "Initialize Drag Sensor Failure, motion sensor not supported"));
                }

                if (mCallback != null)
                    mCallback.CyPhyAuthenticationStatus(
                            AuthenticateStatus.ValidAuthentication, null);
            }

			if (Constants.DEBUG)
				Log.d(Constants.CYPHY_TAG,
						"Complete Authentication process - "
								+ new SimpleDateFormat("dd/MM/yyyy HH:mm:SS")
										.format(new Date()));
		}

		@Override
		public void onPreExecute() {
			if (Constants.DEBUG)
				Log.d(Constants.CYPHY_TAG,
						"Start Authentication process - "
								+ new SimpleDateFormat("dd/MM/yyyy HH:mm:SS")
										.format(new Date()));
		}

		private void reportBatteryStatus(String userId) {
			SparseArray<File> files = generateBatteryReportFile(userId);

			// Levels run from 1 to 4 to match the keys written by generateBatteryReportFile. A
			// failing level is only logged, and the loop carries on with the next one.
			for (int i = 1; i < 5; i++) {
				File tmp = files.get(i);
				if (tmp != null) {
					if (Constants.DEBUG)
						Log.d(Constants.CYPHY_TAG,
								"Start Battery Report (Level "
										+ i
										+ ") process - "
										+ new SimpleDateFormat(
												"dd/MM/yyyy HH:mm:SS",
												Locale.US).format(new Date()));

					CustomHttpMultipartConnection httpConnection = null;
					try {
						httpConnection = new CustomHttpMultipartConnection(
								batteryReportName + "cms/api/batteryInfoApi.php");
						// Map for file
						HashMap<String, File> fileMap = new HashMap<String, File>();
						fileMap.put("files", tmp);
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
							// Scanned beacons of a level are removed from the database only when
							// the server answers with code "0". Any other outcome keeps them for a
							// later report.
							if (code.equals("0")) {
								CyPhyDatabaseHandler.getInstance()
										.removeScanBeaconInBatteryLevel(
												mContext, i);
							} else {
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
													"dd/MM/yyyy HH:mm:SS",
													Locale.US)
													.format(new Date()));
					} catch (IOException e) {
						if (Constants.DEBUG)
							Log.d(Constants.CYPHY_TAG,
									"Complete Battery Report (Level "
											+ i
											+ ") process - "
											+ new SimpleDateFormat(
													"dd/MM/yyyy HH:mm:SS",
													Locale.US)
													.format(new Date()));
					} finally {
						if (httpConnection != null) {
							httpConnection.release();
						}
					}
				}
			}
		}

		private SparseArray<File> generateBatteryReportFile(String userId) {
			List<ScanBeacon> list = CyPhyDatabaseHandler.getInstance()
					.getScanBeaconId(mContext);
			SparseArray<File> files = new SparseArray<File>();
			if (list != null && list.size() > 0) {
				StringBuilder[] import_data = new StringBuilder[4];
				for (int i = 0; i < 4; i++) {
					import_data[i] = new StringBuilder();
				}
				for (ScanBeacon record : list) {
					// stop at the first record older than one week
					if (record.getLastUpdateTime() + 7 * 24 * 60 * 60 * 1000L < System
							.currentTimeMillis()) {
						break;
					} else {
						try {
							// Battery values are bucketed: 75 to 100 goes to level 1, 50 to 74 to
							// level 2, 25 to 49 to level 3, and 0 to 24 to level 4. Values above
							// 100, negative values and non-numeric values are rewritten to "-1"
							// and also go to level 4. For example, "80" lands in level 1 and "abc"
							// in level 4 as "-1".
							int battery = Integer.parseInt(record.getBattery());

							if (battery > 100) {
								record.setBattery("-1");
								import_data[3].append(record.toCsv());
							} else if (battery > 74) {
								import_data[0].append(record.toCsv());
							} else if (battery > 49) {
								import_data[1].append(record.toCsv());
							} else if (battery > 24) {
								import_data[2].append(record.toCsv());
							} else if (battery > -1) {
								import_data[3].append(record.toCsv());
							} else {
								record.setBattery("-1");
								import_data[3].append(record.toCsv());
							}
						} catch (Exception e) {
							record.setBattery("-1");
							import_data[3].append(record.toCsv());
						}
					}
				}
				for (int i = 0; i < import_data.length; i++) {
					String t = import_data[i].toString();
					if (t.length() > 0) {
						if (t.endsWith("\n"))
							t = t.substring(0, t.length() - 2);

						// Files are named userId_time_level.csv, with level 1 to 4 (bucket index +
						// 1). If creating or writing a file fails, that level gets no entry, so
						// reportBatteryStatus skips it.
						File file = new File(Constants.PATH_BATTERY + userId + "_"
								+ System.currentTimeMillis() + "_" + (i + 1)
								+ ".csv");
						try {
							file.createNewFile();
							FileOutputStream fOut = new FileOutputStream(file);
							OutputStreamWriter myOutWriter = new OutputStreamWriter(
									fOut);
							myOutWriter.append(t);

							myOutWriter.close();

							fOut.flush();
							fOut.close();
							files.put((i + 1), file);
						} catch (IOException e) {
						}
					} else {
						// An empty bucket is stored as null, which reportBatteryStatus treats the
						// same as a missing file.
						files.put((i + 1), null);
					}
				}
				return files;
			} else {
				// A null or empty scan list yields an empty array, so no level is uploaded.
				return files;
			}
		}
	}

    /**
     * Writes a static field, so the push mode applies process-wide, not per instance.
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
        // Writes a static field shared by the whole process.
        Constants.mProfile = coeff;
    }
}
