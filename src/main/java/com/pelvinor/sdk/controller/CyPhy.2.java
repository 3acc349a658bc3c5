package com.pelvinor.sdk.controller;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager.NameNotFoundException;
import android.os.Build;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;

import com.pelvinor.sdk.controller.CyPhyConfig.ScanningMode;
import com.pelvinor.sdk.db.CyPhyDatabaseHandler;
import com.pelvinor.sdk.model.CyPhyDat;
import com.pelvinor.sdk.model.DeviceDetailsObject;
import com.pelvinor.sdk.model.DraggedMedia;
import com.pelvinor.sdk.model.NavBeacon;
import com.pelvinor.sdk.model.ProjectBeaconData;
import com.pelvinor.sdk.model.ScannedBeacon;
import com.pelvinor.sdk.model.ScannedEddystone;
import com.pelvinor.sdk.utility.Constants;
import com.pelvinor.sdk.utility.Tools;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class CyPhy implements DragMotionManager.DragMotionManagerDelegate, 
CPMulticastDetector.CPMulticastCallback, CPMultiBeaconDetector.CPMultiBeaconCallback {

	public static String deviceManufacturer = null;
	
	/**
	 * Callbacks to the host app. The mode sent by this class to CyPhyReadyToDrag is 1 while
	 * Bluetooth is on and 0 otherwise.
	 */
	public interface CyPhyListener {
		public abstract void CyPhyAuthenticationStatus(AuthenticateStatus status, Exception e);

		public abstract void CyPhyReadyToDrag(int mode, boolean status);

		public abstract void CyPhyFunctionException(Exception e);

		public abstract void CyPhyBeaconDrag(ScannedBeacon scannedBeacon);
		
		public abstract void CyPhyEddystoneDrag(ScannedEddystone scannedEddystone);

		public abstract void CyPhyWifiDrag(DraggedMedia draggedMedia);

		public abstract void CyPhyBeaconPush(Collection<CyPhyDat> cyPhyDats, ScanningMode mode);		
		
		public abstract void onReceivedBeacons(Collection<ScannedBeacon> b);
		
		public abstract void onReceivedEddystone(Collection<ScannedEddystone> b);
		
		public abstract void cyPhyNavigationBeacon(Collection<NavBeacon> navBeacons);
		
		public abstract void onReceivedCyPhySpecialBeacon(CyPhyDat data);
	}
	
	/**
	 * The config and any custom domain are applied before the detector check. If the detector is
	 * absent, they stay applied when IOException is thrown.
	 */
	public void setConfig(CyPhyConfig config) throws IOException, NameNotFoundException {
		mConfig = config;
		if (mConfig.mNetworkConfig.getCustomDomainEnabled()) {
			mDomain = 0;
			cloudName[mDomain] = mConfig.mNetworkConfig.getCloudDomain();
			domainName[mDomain] = mConfig.mNetworkConfig.getApiDomain();
			shareName[mDomain] = mConfig.mNetworkConfig.getShareDomain();
			batteryReportName = mConfig.mNetworkConfig.getBatteryReportDomain();
			CyPhyDatabaseHandler.setDomainDynamic("a@12345678", mConfig.mNetworkConfig.getApiDomain());
			CPMultiBeaconDetector.setDomainDynamic("a@12345678", mConfig.mNetworkConfig.getCloudDomain());
			ScannedBeacon.setDomainDynamic("a@12345678", mConfig.mNetworkConfig.getCloudDomain());
		}
		
		// The database handler is updated only if it already exists; its absence is not an error
		// here.
		if (CyPhyDatabaseHandler.getInstance() != null) {
			CyPhyDatabaseHandler.getInstance().updateConfig("a@12345678", mContext, mConfig);
		}
		
		CPMultiBeaconDetector mDetector = null;
		mDetector = CPMultiBeaconDetector.getInstance("CyPhySDK");
		if (mDetector != null) {
			mDetector.setConfig(mConfig);
		} else {
			throw new IOException("Please call initBluetooth() before resume CyPhy Push");
		}
	}

	public void setSensorCalibrationLevel(double calibrationLv)
			throws IOException {
		// The calibration level is written into the config even when the drag manager is missing
		// and IOException follows.
		mConfig.mDragSensingConfig.setCalibrationLevel(calibrationLv);
		DragMotionManager mManager = null;
		mManager = DragMotionManager.getInstance("CyPhySDK");
		if (mManager != null)
			mManager.setCyPhyConfig(mConfig);
		else
			throw new IOException(
					"Please call initDragSensor() before resume CyPhy Drag");
	}

	/**
	 * Any value other than 0 or 1 is stored as 0.
	 */
	public void setSensorSensitivity(int sensitivity) throws IOException {
		if (sensitivity == 0 || sensitivity == 1)
			;
		else
			sensitivity = 0;
		mConfig.mDragSensingConfig.setDragSensitivity(sensitivity);
		DragMotionManager mManager = null;
		mManager = DragMotionManager.getInstance("CyPhySDK");
		if (mManager != null)
			mManager.setCyPhyConfig(mConfig);
		else
			throw new IOException(
					"Please call initDragSensor() before resume CyPhy Drag");
	}

	public DeviceDetailsObject.Device getDefaultBeacon() {
		return defaultBeacon;
	}

	private static CyPhyListener mCallback = null;

	// Indexed by domain: 0 = default/custom, 1 = partner, 2 = customer
	private static String[] cloudName = new String[]{ 
		"https://cloud.vendor.example/",
		"https://partner-cloud.vendor.example/",
		"https://cp-cloud.customer.example/"
	};
	
	private static String[] domainName = new String[]{
		"https://api.vendor.example/",
		"https://partner-api.vendor.example/",
		"https://cp-api.customer.example/"
	};
	
	private static String[] shareName = new String[]{
		"https://share.vendor.example/",
		"https://partner-share.vendor.example/",
		"https://cp-share.customer.example/"
	};
	
	private static String batteryReportName = "https://cloud.vendor.example/";

	/**
	 * Created during class initialisation. The no-argument Handler binds to that thread's Looper
	 * and throws if the thread has none.
	 */
	private static Handler mHandler = new Handler();
	
	private static CyPhy mCurrent = null;

	private static String mMulticastFilePath = null;

	private static boolean isSelf = true;
	
	private static boolean isSDKValidated = false;
	
	private static String mKey = null;

	private static String locale;

	private static int mDomain = 0;

	private static boolean isBeaconMode = false;

	private static DeviceDetailsObject.Device defaultBeacon = null;

	private static boolean isPushEnabled = false;

	private static boolean isDragEnabled = false;
	
	private static boolean isScanBeaconEnabled = false;
	
	private static boolean isScanWifiEnabled = false;
	
	/**
	 * Only adapter state changes are handled, and only the final ON and OFF states; the turning-on
	 * and turning-off states fall through. On ON, the multicast scan is turned off and the held
	 * multicast result is cleared. On OFF, the beacon scan is turned off and the held beacon is
	 * cleared.
	 */
	private static BroadcastReceiver mReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
				final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
				switch (state) {
				case BluetoothAdapter.STATE_ON:
					if (Constants.DEBUG) 
						Log.d(Constants.CYPHY_TAG, "Receive broadcast Bluetooth on");
					isBeaconMode = true;
					if (mHandler == null)
						mHandler = new Handler();
					// Removing before posting keeps at most one cleanup pending when the state
					// flips quickly.
					mHandler.removeCallbacks(cleanCPMulticast);
					CPMulticastDetector onCPMulticastDetector;
					onCPMulticastDetector = CPMulticastDetector.getInstance("CyPhySDK");
						if (onCPMulticastDetector != null)
							onCPMulticastDetector.setWifiScan(false);
					mHandler.post(cleanCPMulticast);
						
					// A pending beacon cleanup is cancelled here and not reposted, so a beacon
					// held before Bluetooth came back stays held.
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
					mHandler.removeCallbacks(cleanCPMulticast);
					
					CPMulticastDetector offCPMulticastDetector;
					offCPMulticastDetector = CPMulticastDetector.getInstance("CyPhySDK");
						if (offCPMulticastDetector != null)
							offCPMulticastDetector.setWifiScan(isScanWifiEnabled);
					
					mHandler.removeCallbacks(cleanCPBeacon);
					
					CPMultiBeaconDetector offCPMultiBeaconDetector;
					offCPMultiBeaconDetector = CPMultiBeaconDetector.getInstance("CyPhySDK");
					if (offCPMultiBeaconDetector != null)
						offCPMultiBeaconDetector.setCyPhyScan(false);
						
					mHandler.post(cleanCPBeacon);
						
					break;
				}
			}
		}
	};

	private static Context mContext;

	private static CyPhyConfig mConfig;

	private static List<ProjectBeaconData.ProjectBeacon> projectBeaconList = new ArrayList<ProjectBeaconData.ProjectBeacon>();

	private static ScannedBeacon mBeacon = null;
	
	private static ScannedEddystone mEddystone = null;

	private static IntentFilter mBLEFilter = new IntentFilter(
			BluetoothAdapter.ACTION_STATE_CHANGED);

	public static String mProjectId = "";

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
	 * Null or "com" selects index 0, "rabbitxcyphy" index 1 and "nextxcyphy" index 2. A value
	 * containing "domain::" and "cloud" rewrites index 0. Any other value selects index 0 as it
	 * currently stands.
	 */
	public static void initSDK(Context c, String domain, CyPhyListener listener)
			throws NameNotFoundException, NullPointerException {
		// Runs on every call, so each initialisation reopens the database with the context passed
		// in.
		CyPhyDatabaseHandler.close();
		CyPhyDatabaseHandler.initDbConnection(c);
		
		if (domain == null || domain.equals("com")) {
			mDomain = 0;
		} else if (domain.equals("rabbitxcyphy")) {
			mDomain = 1;
		} else if (domain.equals("nextxcyphy")) {
			mDomain = 2;
			// Only index 2 pushes its URLs into the other components here; index 0 and 1 leave
			// their dynamic domains unchanged.
			CyPhyDatabaseHandler.setDomainDynamic("a@12345678", domainName[mDomain]);
			CPMultiBeaconDetector.setDomainDynamic("a@12345678", cloudName[mDomain]);
			ScannedBeacon.setDomainDynamic("a@12345678", cloudName[mDomain]);
		} else if (!domain.contains("domain::")) {
			mDomain = 0;
		} else if (domain.contains("domain::") && domain.contains("cloud")) {
			// Every "cloud" in the remainder is replaced, so a host beginning with cloud yields
			// the same host beginning with api for the API and with share for sharing. The battery
			// report URL takes the remainder unchanged. These static entries survive later calls,
			// so a later "com" still uses them.
			mDomain = 0;
			cloudName[mDomain] = domain.replace("domain::", "");
			domainName[mDomain] = domain.replace("domain::", "").replace("cloud", "api");
			shareName[mDomain] = domain.replace("domain::", "").replace("cloud", "share");
			batteryReportName = domain.replace("domain::", "");
			CyPhyDatabaseHandler.setDomainDynamic("a@12345678", domain.replace("domain::", "").replace("cloud", "api"));
			CPMultiBeaconDetector.setDomainDynamic("a@12345678", domain.replace("domain::", ""));
			ScannedBeacon.setDomainDynamic("a@12345678", domain.replace("domain::", ""));
		} else {
			mDomain = 0;
		}
		// The constructor sets mCurrent, mCallback and mContext. It must run before the path setup
		// below, which reads mContext.
		new CyPhy(c, listener, null);
		// Reset after construction, so every initialisation starts with push, drag and both scans
		// off.
		isPushEnabled = false;
		isDragEnabled = false;
		isScanBeaconEnabled = false;
		isScanWifiEnabled = false;
		if (Constants.DEBUG) Log.d(Constants.CYPHY_TAG, "Construct CyPhy Instance with default param");
		// getNoBackupFilesDir exists only from API 21, and files there are left out of automatic
		// backup.
		if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.LOLLIPOP) {
			Constants.PATH_FILES = mContext.getFilesDir().getAbsolutePath() + "/com.pelvinor.sdk/";
		} else {
			Constants.PATH_FILES = mContext.getNoBackupFilesDir().getAbsolutePath() + "/com.pelvinor.sdk/";
		}
		if (!new File(Constants.PATH_FILES).exists())
			new File(Constants.PATH_FILES).mkdirs();

		Constants.PATH_DRAG = Constants.PATH_FILES + "drag/";
		if (!new File(Constants.PATH_DRAG).exists())
			new File(Constants.PATH_DRAG).mkdirs();
		
	}

	/**
	 * An enabled custom domain in config takes precedence over the domain name. Here "domain::"
	 * values are not parsed and fall to index 0, and index 2 pushes no URLs. A null config is
	 * accepted, and the constructor substitutes a default.
	 */
	public static void initSDK(Context c, String domain, CyPhyListener listener, @NonNull CyPhyConfig config)
			throws NameNotFoundException, NullPointerException {
		CyPhyDatabaseHandler.close();
		CyPhyDatabaseHandler.initDbConnection(c);
		
		if (config != null && config.mNetworkConfig.getCustomDomainEnabled()) {
			mDomain = 0;
			cloudName[mDomain] = config.mNetworkConfig.getCloudDomain();
			domainName[mDomain] = config.mNetworkConfig.getApiDomain();
			shareName[mDomain] = config.mNetworkConfig.getShareDomain();
			batteryReportName = config.mNetworkConfig.getBatteryReportDomain();
			CyPhyDatabaseHandler.setDomainDynamic("a@12345678", config.mNetworkConfig.getApiDomain());
			CPMultiBeaconDetector.setDomainDynamic("a@12345678", config.mNetworkConfig.getCloudDomain());
			ScannedBeacon.setDomainDynamic("a@12345678", config.mNetworkConfig.getCloudDomain());
		} else if (domain == null || domain.equals("com")) {
			mDomain = 0;
		} else if (domain.equals("rabbitxcyphy")) {
			mDomain = 1;
		} else if (domain.equals("nextxcyphy")) {
			mDomain = 2;
		} else {
			mDomain = 0;
		}
		
		new CyPhy(c, listener, config);
		isPushEnabled = false;
		isDragEnabled = false;
		isScanBeaconEnabled = false;
		isScanWifiEnabled = false;
		if (Constants.DEBUG) Log.d(Constants.CYPHY_TAG, "Construct CyPhy Instance with default param");
		
		if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.LOLLIPOP) {
			Constants.PATH_FILES = mContext.getFilesDir().getAbsolutePath() + "/com.pelvinor.sdk/";
		} else {
			Constants.PATH_FILES = mContext.getNoBackupFilesDir().getAbsolutePath() + "/com.pelvinor.sdk/";
		}
		
		if (!new File(Constants.PATH_FILES).exists())
			new File(Constants.PATH_FILES).mkdirs();

		Constants.PATH_DRAG = Constants.PATH_FILES + "drag/";
		if (!new File(Constants.PATH_DRAG).exists())
			new File(Constants.PATH_DRAG).mkdirs();
		
		if (Constants.DEBUG) Log.d(Constants.CYPHY_TAG, "Construct CyPhy Instance");
		
	}
	
	/**
	 * Clears the held beacon. Ready-to-drag is reported only when drag is enabled and no Eddystone
	 * is held either. The mode argument is 1 if Bluetooth was last seen on and 0 otherwise.
	 */
	private static final Runnable cleanCPBeacon = new Runnable() {
		@Override
		public void run() {
			mBeacon = null;
			if (mCallback != null && isDragEnabled && mEddystone == null)
				mCallback.CyPhyReadyToDrag(isBeaconMode ? 1 : 0, true);
		}
	};
	private static final Runnable cleanCPEddystone = new Runnable() {
		@Override
		public void run() {
			mEddystone = null;
			if (mCallback != null && isDragEnabled && mBeacon == null)
				mCallback.CyPhyReadyToDrag(isBeaconMode ? 1 : 0, true);
		}
	};
	/**
	 * Unlike the beacon and Eddystone cleanups, this one reports ready-to-drag without checking
	 * whether a beacon or Eddystone is still held.
	 */
	private static final Runnable cleanCPMulticast = new Runnable() {
		@Override
		public void run() {
			mMulticastFilePath = null;
			if (mCallback != null && isDragEnabled)
				mCallback.CyPhyReadyToDrag(isBeaconMode ? 1 : 0, true);
		}
	};
	
	private boolean checkNetworkPermission() {
		return Tools.checkPermission(mContext, Manifest.permission.INTERNET);
	}
	

	/**
	 * Only initSDK creates instances. Each one replaces the static mCurrent, mCallback and
	 * mContext, so the latest call wins.
	 */
	private CyPhy(Context c, final CyPhyListener listener, @Nullable CyPhyConfig config) throws NameNotFoundException, NullPointerException {
		if (Constants.DEBUG) Log.d(Constants.CYPHY_TAG, "Initialize CyPhy Instance");
		mCurrent = this;
		
		deviceManufacturer = Build.MANUFACTURER;
		
		mCallback = listener;
		
		mContext = c;

		// A null config is replaced by a default CyPhyConfig, so mConfig is non-null after
		// construction.
		mConfig = config == null ? new CyPhyConfig() : config;

		isBeaconMode = false;
	}

	public void resumeCyPhyService() throws IOException, NameNotFoundException {
		boolean isForegroundEnabled = true;
		boolean isBackgroundEnabled = true;
		boolean isServiceEnabled = true;
		mConfig.mBeaconScanningConfig.setScanningMode(switchCorrectMode(isForegroundEnabled, isBackgroundEnabled, isServiceEnabled));
		this.setConfig(mConfig);
		isPushEnabled = true;
		CPMultiBeaconDetector mDetector = null;
		mDetector = CPMultiBeaconDetector.getInstance("CyPhySDK");
		if (mDetector != null) {
			mDetector.setCyPhyService(true);
		} else {
			throw new IOException("Please call initBluetooth() befire resume CyPhy Service");
		}
	}
	
	public void pauseCyPhyService() throws IOException, NameNotFoundException {
		// Starting from mode 0, foreground and background read as true and service is forced off,
		// so the result is mode 2.
		boolean isForegroundEnabled = mConfig.mBeaconScanningConfig.getScanningMode().getMode() < 4;
		boolean isBackgroundEnabled = mConfig.mBeaconScanningConfig.getScanningMode().getMode() % 2 == 0;
		boolean isServiceEnabled = false;
		mConfig.mBeaconScanningConfig.setScanningMode(switchCorrectMode(isForegroundEnabled, isBackgroundEnabled, isServiceEnabled));
		this.setConfig(mConfig);
		isPushEnabled = true;
		CPMultiBeaconDetector mDetector = null;
		mDetector = CPMultiBeaconDetector.getInstance("CyPhySDK");
		if (mDetector != null) {
			mDetector.setCyPhyService(false);
		} else {
			throw new IOException("Please call initBluetooth() befire resume CyPhy Service");
		}
	}
	
	public void resumeCyPhyForegroundPush() throws IOException, NameNotFoundException {
		boolean isForegroundEnabled = true;
		// Starting from mode 7, background is false because 7 is odd and service is false, so the
		// result is mode 1.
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
	 * Maps the flags to a mode. Foreground off gives 7 whatever the others are, then background
	 * off gives 1, then service off gives 2, and everything on gives 0. Callers read modes back
	 * this way: mode < 4 means foreground, an even mode means background, and 0, 3, 5 or 6 means
	 * service. For example, 2 is foreground and background without service.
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
	 * All flags false gives mode 7 regardless of the current mode.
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
	 * The detector is switched on before the drag manager is looked up. If the manager is missing,
	 * the detector stays in drag mode while isDragEnabled remains false.
	 */
	public void resumeCyPhyDrag() throws IOException {
		CPMultiBeaconDetector mDetector = null;
		mDetector = CPMultiBeaconDetector.getInstance("CyPhySDK");
		if (mDetector != null) {
			mDetector.setCyPhyDrag(true);
			DragMotionManager mManager = null;
			mManager = DragMotionManager.getInstance("CyPhySDK");
			if (mManager != null)
				mManager.setCyPhyDrag(true);
			else 
				throw new IOException("Please call initDragSensor() before resume CyPhy Drag");
			// isDragEnabled gates the ready-to-drag callbacks sent from the cleanup runnables.
			isDragEnabled = true;
		} else {
			throw new IOException("Please call initBluetooth() before resume CyPhy Drag");
		}
		
	}
	
	public void pauseCyPhyDrag() throws IOException {
		CPMultiBeaconDetector mDetector = null;
		mDetector = CPMultiBeaconDetector.getInstance("CyPhySDK");
		if (mDetector != null) {
			mDetector.setCyPhyDrag(false);
			DragMotionManager mManager = null;
			mManager = DragMotionManager.getInstance("CyPhySDK");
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
	 * Starting from mode 1, service is false, so the result is mode 2.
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
	
	public void pauseCyPhyBackgroundPush() throws IOException, NameNotFoundException {
		// Mode 0 or 2 becomes 1. Mode 7 stays 7 because 7 is not below 4.
		boolean isForegroundEnabled = mConfig.mBeaconScanningConfig.getScanningMode().getMode() < 4;
		boolean isBackgroundEnabled = false;
		boolean isServiceEnabled = false;
		mConfig.mBeaconScanningConfig.setScanningMode(switchCorrectMode(isForegroundEnabled, isBackgroundEnabled, isServiceEnabled));
		this.setConfig(mConfig);
		isPushEnabled = true;
	}

}
