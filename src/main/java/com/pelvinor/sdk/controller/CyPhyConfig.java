/*
 * Holds the SDK's tunable settings in four groups (network, beacon scanning, drag sensing and
 * extra options), each an inner object built eagerly by a public field, so one CyPhyConfig carries
 * exactly one of each. Callers read and change values through each group's getters and setters.
 * Many of the setters clamp or replace out-of-range input instead of rejecting it, so what is
 * stored stays within the range that setter allows. The scanning mode is an immutable ScanningMode
 * whose constructor maps any unknown code to MODE_ALL, and BeaconScanningConfig derives its
 * foreground, background and service checks from that code.
 */
package com.pelvinor.sdk.controller;

/**
 * 
 * CyPhyConfig
 * Store all configuration of CyPhy SDK
 */
public class CyPhyConfig {

    /**
     * No setup is needed here, because the four group fields below are built by their own
     * initializers.
     */
    public CyPhyConfig() {}

    // Network configuration
    public NetworkConfig mNetworkConfig = new NetworkConfig();
    /**
     * Non-static inner class, so each instance belongs to a CyPhyConfig. Times are in
     * milliseconds: the default retry timeout is 3 × 60 × 60 × 1000 = 10,800,000.
     */
    public class NetworkConfig {
        //default mFailureLimit is unlimited time
        private int mFailureLimit = -1;
        //default mFailureRetryTimeout is 3 hours
        private long mFailureRetryTimeout = 3 * 60 * 60 * 1000;
        private long mNetworkCycle = 5000;
        private boolean mCustomDomain = false;
        /**
         * The domain setters store any string, null included, without checks. The cloud and
         * battery-report defaults are the same address.
         */
        private String mCloudDomain = "https://cloud.sample.example/";
        private String mApiDomain = "https://api.sample.example/";
        private String mShareDomain = "https://share.sample.example/";
        private String mBatteryReportDomain = "https://cloud.sample.example/";
        
        public int getFailureLimit() {
            return mFailureLimit;
        }

        public void setFailureLimit(int mFailureLimit) {
            // Any negative input becomes -1, the unlimited default. For example, -5 becomes -1,
            // while 0 and 3 are kept as given.
            this.mFailureLimit = ((mFailureLimit >= 0) ? mFailureLimit : -1);
        }

        public long getFailureRetryTimeout() {
            return mFailureRetryTimeout;
        }

        /**
         * Stored without checks, so zero or negative values are kept as given. setNetworkCycle
         * behaves the same way.
         */
        public void setFailureRetryTimeout(long mFailureRetryTimeout) {
            this.mFailureRetryTimeout = mFailureRetryTimeout;
        }

        public long getNetworkCycle() {
            return mNetworkCycle;
        }

        public void setNetworkCycle(long mNetworkCycle) {
            this.mNetworkCycle = mNetworkCycle;
        }

        public void enableCustomDomain(boolean domain) {
            mCustomDomain = domain;
        }

        public boolean getCustomDomainEnabled() {
            return mCustomDomain;
        }

        public void setCloudDomain(String cloudDomain) {
            this.mCloudDomain = cloudDomain;
        }

        public String getCloudDomain() {
            return mCloudDomain;
        }

        public String getBatteryReportDomain() {
            return mBatteryReportDomain;
        }

        public String getApiDomain() {
            return mApiDomain;
        }

        public String getShareDomain() {
            return mShareDomain;
        }

        public void setApiDomain (String apiDomain) {
            this.mApiDomain = apiDomain;
        }

        public void setShareDomain (String shareDomain) {
            this.mShareDomain = shareDomain;
        }

        public void setBatteryReportDomain(String batteryReportDomain) {
            mBatteryReportDomain = batteryReportDomain;
        }
    }

    // Beacon scanning configuration
    public BeaconScanningConfig mBeaconScanningConfig = new BeaconScanningConfig();
    /**
     * The eight MODE_ codes 0–7 are laid out so the can-run checks can use arithmetic: codes 0–3
     * allow foreground, even codes allow background, and codes 3, 5 and 6 allow the service.
     */
    public class BeaconScanningConfig {
        
        // Constant for scanning mode
        public static final int MODE_ALL = 0;
        public static final int MODE_FOREGROUND_ONLY = 1;
        public static final int MODE_FOREGROUND_BACKGROUND = 2;
        public static final int MODE_FOREGROUND_SERVICES = 3;
        public static final int MODE_BACKGROUND_ONLY = 4;
        public static final int MODE_SERVICES_ONLY = 5;
        public static final int MODE_BACKGROUND_SERVICES = 6;
        public static final int MODE_OFF = 7;

        private long mForegroundScanInterval = 1000;
        private long mForegroundBetweenScanInterval = 0;
        private long mBackgroundScanInterval = 1000;
        private long mBackgroundBetweenScanInterval = 0;
        private long mOffscreenScanInterval = 5000;
        private long mBeaconTimeoutInterval = 2 * 60 * 1000;
        private int mBleRepairCount = 12;
        /**
         * Non-null after construction unless setScanningMode is given null; all three canRun
         * methods dereference it.
         */
        private ScanningMode mScanningMode;
        /**
         * The two start offsets have setters that ignore negative input and keep the previous
         * value, and each is set independently of the other.
         */
        private long scanningStartOffsetMax;
        private long scanningStartOffsetMin;
        /**
         * Service timings default to 300000 (5 × 60 × 1000) and 10000, and their setters restore
         * those same defaults on zero or negative input.
         */
        private long mServiceRestInterval;
        private long mServiceScanInterval;

        public BeaconScanningConfig() {
            // Default scanning mode is ALL
            mScanningMode = new ScanningMode(MODE_ALL);

            //
            scanningStartOffsetMax = 5000L;
            scanningStartOffsetMin = 1000L;

            //
            mServiceRestInterval = 300000L;
            mServiceScanInterval = 10000L;
        }

        public boolean canRunInForeground() {
            // True for codes 0 to 3 (MODE_ALL, MODE_FOREGROUND_ONLY, MODE_FOREGROUND_BACKGROUND,
            // MODE_FOREGROUND_SERVICES). MODE_OFF (7) and the background-only and service-only
            // codes return false.
            return mScanningMode.getMode() >= MODE_ALL && mScanningMode.getMode() <= MODE_FOREGROUND_SERVICES;
        }

        public boolean canRunInBackground() {
            // Even codes pass: 0, 2, 4 and 6, that is MODE_ALL, MODE_FOREGROUND_BACKGROUND,
            // MODE_BACKGROUND_ONLY and MODE_BACKGROUND_SERVICES. MODE_OFF is 7, so it is excluded.
            return mScanningMode.getMode() % 2 == 0;
        }

        public boolean canRunInService() {
            // Only codes 3, 5 and 6 allow the service. MODE_ALL (0) is not among them, unlike in
            // the foreground and background checks.
            if (mScanningMode.getMode() != MODE_FOREGROUND_SERVICES 
                    && mScanningMode.getMode() != MODE_SERVICES_ONLY
                    && mScanningMode.getMode() != MODE_BACKGROUND_SERVICES){
                return false;
            } else {
                return true;
            }
        }

        public long getForegroundScanInterval() {
            return mForegroundScanInterval;
        }

        public void setForegroundScanInterval(long mForegroundScanInterval) {
            // Values of 1000 or less become 1000: 500 gives 1000, while 1500 is kept. The
            // background and offscreen interval setters use the same floor.
            this.mForegroundScanInterval = (mForegroundScanInterval > 1000 ? mForegroundScanInterval : 1000);
        }

        public long getForegroundBetweenScanInterval() {
            return mForegroundBetweenScanInterval;
        }

        public void setForegroundBetweenScanInterval(long mForegroundBetweenScanInterval) {
            // Negative input becomes 0, so the gap between scans is never negative. The background
            // gap setter behaves the same way.
            this.mForegroundBetweenScanInterval = (mForegroundBetweenScanInterval > 0 ? mForegroundBetweenScanInterval : 0);
        }

        public long getBackgroundScanInterval() {
            return mBackgroundScanInterval;
        }

        public void setBackgroundScanInterval(long mBackgroundScanInterval) {
            this.mBackgroundScanInterval = (mBackgroundScanInterval > 1000 ? mBackgroundScanInterval : 1000);
        }

        public long getBackgroundBetweenScanInterval() {
            return mBackgroundBetweenScanInterval;
        }

        public void setBackgroundBetweenScanInterval(long mBackgroundBetweenScanInterval) {
            this.mBackgroundBetweenScanInterval = (mBackgroundBetweenScanInterval > 0 ? mBackgroundBetweenScanInterval : 0);
        }

        public long getOffscreenScanInterval() {
            return mOffscreenScanInterval;
        }

        public void setOffscreenScanInterval(long mOffscreenScanInterval) {
            this.mOffscreenScanInterval = (mOffscreenScanInterval > 1000 ? mOffscreenScanInterval : 1000);
        }

        public long getBeaconTimeoutInterval() {
            return mBeaconTimeoutInterval;
        }

        public void setBeaconTimeoutInterval(long mBeaconTimeoutInterval) {
            // Zero is accepted, but a negative value restores the default 2 × 60 × 1000 = 120000
            // rather than being clamped to 0.
            this.mBeaconTimeoutInterval = (mBeaconTimeoutInterval >= 0 ? mBeaconTimeoutInterval : 2 * 60 * 1000);
        }

        public int getBleRepairCount() {
            return mBleRepairCount;
        }

        public void setScanningMode(ScanningMode mode) {
            mScanningMode = mode;
        }

        public ScanningMode getScanningMode() {
            return mScanningMode;
        }

        public void setBleRepairCount(int mBleRepairCount) {
            // Anything below 5 becomes 5: 3 gives 5, while 12 is kept.
            this.mBleRepairCount = (mBleRepairCount > 5 ? mBleRepairCount : 5);
        }

        public void setScanningStartOffsetMax(long offset) {
            if (offset >= 0) {
                scanningStartOffsetMax = offset;
            }
        }

        /**
         * Returned boxed as Long. The stored primitive is never null, so unboxing by callers does
         * not throw.
         */
        public Long getScanningStartOffsetMax() {
            return scanningStartOffsetMax;
        }

        public void setScanningStartOffsetMin(long offset) {
            if (offset >= 0) {
                scanningStartOffsetMin = offset;
            }
        }

        public Long getScanningStartOffsetMin() {
            return scanningStartOffsetMin;
        }

        public void setServiceRestingInterval(long interval) {
            if (interval > 0) {
                mServiceRestInterval = interval;
            } else {
                //Default 5 minutes
                mServiceRestInterval = 5 * 60 * 1000L;
            }
        }

        public Long getServiceRestingInterval() {
            return mServiceRestInterval;
        }

        public void setServiceScanInterval(long interval) {
            if (interval > 0) {
                mServiceScanInterval = interval;
            } else {
                mServiceScanInterval = 10000L;
            }
        }

        public Long getServiceScanInterval() {
            return mServiceScanInterval;
        }

        
    }

    // Drag sensing configuration
    public DragSensingConfig mDragSensingConfig = new DragSensingConfig();
    /**
     * Read by DragMotionManager's sensor handler. The drag delay sets how long detection stays
     * locked after a drag, the calibration level is the gyroscope Z threshold, and sensitivity 1
     * skips the gyroscope check.
     */
    public class DragSensingConfig {
        private long mDragDelay = 1000;
        private int mSensitivity = 0;
        private double mCalibrationLevel = 0.3;

        public DragSensingConfig() { }

        public long getDragDelay() {
            return mDragDelay;
        }

        public int getDragSensitivity() {
            return mSensitivity;
        }

        public void setCalibrationLevel(double calibrationlv) {
            // Both bounds are exclusive, so 0 and 1 themselves, like any value outside them, reset
            // the level to 0.3. For example, 0.5 is kept and 1.0 gives 0.3.
            if(calibrationlv < 1 && calibrationlv > 0) {
                mCalibrationLevel = calibrationlv;
            } else {
                //default calibrationlv is 0.3
                mCalibrationLevel = 0.3;
            }
        }

        public double getCalibrationLevel() {
            return mCalibrationLevel;
        }

        public void setDragDelay(long mDragDelay) {
            // Never below 1000: 200 gives 1000.
            this.mDragDelay = (mDragDelay > 1000 ? mDragDelay : 1000);
        }

        public void setDragSensitivity(int level) {
            // Any int is stored; in the drag handler only the value 1 changes behaviour.
            mSensitivity = level;
        }
    }

    // Extra configuration 
    public ExtraConfig mExtraConfig = new ExtraConfig();
    /**
     * A single flag, off by default, stored and returned as given.
     */
    public class ExtraConfig {
        private boolean mAutoNotification = false;

        public boolean getAutoNotification() {
            return mAutoNotification;
        }

        public void setAutoNotification(boolean willAutoNotification) {
            mAutoNotification = willAutoNotification;
        }
    }

    // Scanning mode define
    public static class ScanningMode {
        /**
         * Static nested class, so it can be built without a CyPhyConfig instance. Both fields are
         * final, so a mode never changes after construction.
         */
        private final int mode;
        private final String name;

        public ScanningMode(int mode) {
            // Each known code keeps its value and gets its constant's name. Any other value, such
            // as -1 or 8, becomes MODE_ALL with the name "MODE_ALL", so getMode only ever returns
            // 0 to 7.
            switch (mode) {
                case BeaconScanningConfig.MODE_ALL:
                    this.name = "MODE_ALL";
                    this.mode = mode;
                break;
                case BeaconScanningConfig.MODE_FOREGROUND_ONLY:
                    this.name = "MODE_FOREGROUND_ONLY";
                    this.mode = mode;
                break;
                case BeaconScanningConfig.MODE_FOREGROUND_BACKGROUND:
                    this.name = "MODE_FOREGROUND_BACKGROUND";
                    this.mode = mode;
                break;
                case BeaconScanningConfig.MODE_FOREGROUND_SERVICES:
                    this.name = "MODE_FOREGROUND_SERVICES";
                    this.mode = mode;
                break;
                case BeaconScanningConfig.MODE_BACKGROUND_ONLY:
                    this.name = "MODE_BACKGROUND_ONLY";
                    this.mode = mode;
                break;
                case BeaconScanningConfig.MODE_SERVICES_ONLY:
                    this.name = "MODE_SERVICES_ONLY";
                    this.mode = mode;
                break;
                case BeaconScanningConfig.MODE_BACKGROUND_SERVICES:
                    this.name = "MODE_BACKGROUND_SERVICES";
                    this.mode = mode;
                break;
                case BeaconScanningConfig.MODE_OFF:
                    this.name = "MODE_OFF";
                    this.mode = mode;
                break;
                default:
                    this.name = "MODE_ALL";
                    this.mode = BeaconScanningConfig.MODE_ALL;
                break;
            }
        }

        public int getMode() {
            return mode;
        }

        public String getName() {
            return name;
        }
    }
}
