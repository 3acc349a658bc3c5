/*
 * Detects a drag gesture from accelerometer and gyroscope events and reports it through a delegate
 * callback. initWith builds the current instance, which registers itself for gyroscope,
 * magnetic-field and accelerometer events; most state, including the current instance, delegate,
 * config and lock, is static and shared. Calls run in order: initWith, then
 * startDragMotionMonitoring or setCyPhyDrag(true) so onSensorChanged acts,
 * stopDragMotionMonitoring to pause, and release to unregister. A detected drag reaches the
 * delegate only after setCyPhyDrag(true), and then further detection is blocked until both the
 * config's drag delay and mDragInterval have passed.
 */
package com.pelvinor.sdk.controller;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;

import com.pelvinor.sdk.utility.Constants;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

/**
 * Manager to control functionality of drag motion sensor 
 * How to:
 * 1.) Initialize DragMotionManager 
 *      DragMotionManager.initWith
 * 2.) Start drag motion detector 
 *      DragMotionManager.getInstance(TAG).startDragMotionMonitoring()
 * 3.) Stop drag motion detector 
 *      DragMotionManager.getInstance(TAG).stopDragMotionMonitoring()
 * 4.) Release DragMotionManager 
 *      DragMotionManager.release()
 *
 */
public class DragMotionManager implements SensorEventListener{

    static private DragMotionManager mCurrent = null;
    static private DragMotionManagerDelegate mDelegate = null;
    /**
     * Bound to the main looper, so the unlock posted after a drag runs on the main thread.
     */
    static private Handler mHandler = new Handler(Looper.getMainLooper());
    /**
     * Gates all detection in onSensorChanged and is set by start/stop monitoring. enabledDrag
     * separately gates only the delegate call and is set by setCyPhyDrag.
     */
    static private boolean mIsDragGestureEnabled = false;
    static private boolean enabledDrag = false;
    static private CyPhyConfig mConfig;

    /**
     * Initializer method.
     * @param context Application context.
     * @param delegate Callback delegate.
     * @return DragMotionManager object.
     */
    @NonNull
    static public DragMotionManager initWith(@NonNull Context context, @Nullable DragMotionManagerDelegate delegate, CyPhyConfig config) throws IOException {
        // Every call builds a new instance that replaces mCurrent; the previous instance is
        // released first, so it no longer listens to the sensors.
        release();
        return new DragMotionManager(context, delegate, config);
    }

    /**
     * Singleton method for get current instance of DragMotionManager.
     * @return DragMotionManager object.
     */
    @NonNull
    static public DragMotionManager getInstance(String tag) {
        // Only the exact tag "CyPhySDK" returns the current instance, which is null before
        // initWith or after release. Any other tag returns null, and a null tag throws
        // NullPointerException from equals.
        if(tag.equals("CyPhySDK")) {
            return mCurrent;
        } else {
            return null;
        }
    }

    /**
     * Call for release current instance of DragMotionManager.
     */
    static public void release() {
        if (Constants.DEBUG) {
            Log.d(Constants.CYPHY_DRAG_SENSOR, "Release Drag Motion Manager");
        }
        // Unregistering with only the listener removes it from all three sensors at once. The
        // static delegate and config are left in place.
        if (mCurrent != null) {
            if (mCurrent.mSensorManager != null) {
                mCurrent.mSensorManager.unregisterListener(mCurrent);
            }
            mIsDragGestureEnabled = false;
            mCurrent = null;
        }
    }

    private float[] accelValues = new float[3];
    /**
     * The latest accelerometer and magnetic field readings, for the Wi-Fi device chosen by
     * orientation.
     */
    static float[] mGravity = new float[3];
    static float[] mGeomagnetic = new float[3];
    /**
     * In milliseconds; onSensorChanged drops events until this long after the last drag's
     * timestamp.
     */
    public int mDragInterval = 2000;
    private float mGyroscopeZ = 0;
    public boolean mIsDetecting = false;
    private boolean mIsSensorPresent = false;
    /**
     * Nanosecond event timestamp of the last drag. It stays null until the first drag, so no skip
     * window applies before then.
     */
    private Long mLastDragTime = null;
    private SensorManager mSensorManager = null;

    public interface DragMotionManagerDelegate {
        void OnDragAction();
    }

    /**
     * Writes the static config, so it affects whichever instance is current. onSensorChanged reads
     * it once the accelerometer thresholds pass, so it must be non-null by then.
     */
    public void setCyPhyConfig(CyPhyConfig config) {
        mConfig = config;
    }

    /**
     * Private initializer method.
     * @param context Application context.
     * @param delegate Callback delegate.
     */
    private DragMotionManager(@NonNull Context context, @Nullable DragMotionManagerDelegate delegate, CyPhyConfig config) throws IOException {
        if (Constants.DEBUG) {
            Log.d(Constants.CYPHY_DRAG_SENSOR, "Start initialize Drag Motion Manager - " + new SimpleDateFormat("dd/MM/yyyy HH:mm:ss").format(new Date()));
        }
        // Assigned before the checks below, so even if the constructor then throws, mCurrent
        // points here and the next release() can still unregister any listener already added.
        mCurrent = this;
        this.mDelegate = delegate;
        this.mConfig = config;
        enabledDrag = false;
        mSensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        if(mSensorManager == null) {
            throw new IOException("SensorManagerNotFoundException");
        }

        boolean isSensorPresent = false;

        // Each sensor type that is present gets this object as listener, the gyroscope at UI rate
        // and the others at normal rate. The IOException below is thrown only if none of the three
        // exists.
        List<Sensor> deviceSensors = mSensorManager.getSensorList(Sensor.TYPE_GYROSCOPE);
        if (deviceSensors.size() > 0) {
            isSensorPresent = true;
            mSensorManager.registerListener(this, mSensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE), SensorManager.SENSOR_DELAY_UI);
        }

        deviceSensors = mSensorManager.getSensorList(Sensor.TYPE_MAGNETIC_FIELD);
        if (deviceSensors.size() > 0) {
            isSensorPresent = true;
            mSensorManager.registerListener(this, mSensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD), SensorManager.SENSOR_DELAY_NORMAL);
        }

        deviceSensors = mSensorManager.getSensorList(Sensor.TYPE_ACCELEROMETER);
        if (deviceSensors.size() > 0) {
            isSensorPresent = true;
            mSensorManager.registerListener(this, mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_NORMAL);
        }
        mIsSensorPresent = isSensorPresent;
        if(!isSensorPresent) {
            throw new IOException("DeviceNotSupportSensorException");
        }

        if (Constants.DEBUG) {
            Log.d(Constants.CYPHY_DRAG_SENSOR, "Finish initialize Drag Motion Manager - " + new SimpleDateFormat("dd/MM/yyyy HH:mm:ss").format(new Date()));
        }
    }

    /**
     * True lets drags reach the delegate and starts monitoring, while false stops both. With no
     * current instance, true throws IOException and false throws NullPointerException.
     */
    public void setCyPhyDrag(boolean enable) throws IOException {
        enabledDrag = enable;
        if(enable) {
            startDragMotionMonitoring();
        }
        else {
            stopDragMotionMonitoring();
        }
    }
    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {

    }
    private boolean isDragStartDetected = false;
    private static boolean isLock = false;
    @Override
    public void onSensorChanged(SensorEvent event) {
        // Filled with fresh zeros on each event, so only accelerometer events can pass the
        // magnitude test below. Gyroscope events just update mGyroscopeZ for the next
        // accelerometer event.
        float[] mAccelValues = new float[3];
        // Readings are stored even while detection is disabled, and cloning keeps them in a
        // separate array from the event's.
        if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER)
            mGravity = event.values.clone();
        else if (event.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD)
            mGeomagnetic = event.values.clone();
        if (mIsDragGestureEnabled && !isLock ) {
            // Event timestamps are in nanoseconds, so milliseconds are multiplied by 1,000,000.
            // For example, 2000 becomes 2,000,000,000.
            mIsDetecting = mLastDragTime != null && event.timestamp <= (mLastDragTime + mDragInterval*1000L*1000L);


            // The 1000L factors force long arithmetic, so an interval of 3000 gives 3,000,000,000
            // ns without int overflow. Inside the window the event is dropped and mIsDetecting
            // stays true.
            if (mIsDetecting) {
                return;
            }

            switch( event.sensor.getType() ) {
                case Sensor.TYPE_ACCELEROMETER: {
                    for( int i = 0; i < 3; i++ ) {
                        mAccelValues[i] = event.values[i];
                    }

                }
                break;
                case Sensor.TYPE_GYROSCOPE: {
                    mGyroscopeZ = event.values[2];
                }
                break;
                default: {
                }
            }
            // Magnitude rounded to a whole number: (3, 0, 10.5) gives sqrt(119.25) ≈ 10.92, which
            // rounds to 11, while (0, 0, 9.8) rounds to 10 and fails the > 10 test.
            float acc = Math.round(Math.sqrt(Math.pow(mAccelValues[0], 2) + Math.pow(mAccelValues[1], 2) + Math.pow(mAccelValues[2], 2)));

            // Needs strong acceleration with x within ±5 and z above 6. Inside, && binds tighter
            // than ||, so a drag fires after a negative-then-positive gyroscope swing past the
            // calibration level, or at once at sensitivity 1. With level 0.3, z = -0.5 arms the
            // start flag and a later z = 0.4 fires.
            if (acc > 10 && (mAccelValues[0] > -5 && mAccelValues[0] < 5) && mAccelValues[2] > 6) {
                // sensitivity level 1 skips the gyroscope check
                if(isDragStartDetected && mGyroscopeZ > mConfig.mDragSensingConfig.getCalibrationLevel()
                        ||mConfig.mDragSensingConfig.getDragSensitivity() == 1
                        ){
                    // The lock is static and set before the callback, so events are ignored until
                    // the delayed unlock. The stored timestamp also opens the mDragInterval
                    // window.
                    isLock = true;
                    isDragStartDetected = false;
                    if(enabledDrag && mDelegate != null)
                        mDelegate.OnDragAction();
                    mLastDragTime = event.timestamp;
                    // unlock detection after the configured drag delay
                    mHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // Runs after getDragDelay milliseconds, which its setter keeps at 1000
                            // or more.
                            isLock = false;
                        }
                    },mConfig.mDragSensingConfig.getDragDelay());
                } else if (mGyroscopeZ < -mConfig.mDragSensingConfig.getCalibrationLevel())
                    isDragStartDetected = true;
            }
        }
    }

    public void startDragMotionMonitoring() throws IOException {
        if (Constants.DEBUG) {
            Log.d(Constants.CYPHY_DRAG_SENSOR, "Start Monitor Drag Motion");
        }
        // Only checks that an instance exists. The flag is static, so it gates whichever instance
        // is current.
        if (mCurrent != null) {
            mIsDragGestureEnabled = true;
        } else {
            throw new IOException("Please authenticate before start Drag Motion Sensor");
        }

    }

    public void stopDragMotionMonitoring() throws NullPointerException {
        if (Constants.DEBUG) {
            Log.d(Constants.CYPHY_DRAG_SENSOR, "Stop Monitor Drag Motion");
        }

        // With no current instance this throws NullPointerException, whereas
        // startDragMotionMonitoring throws IOException.
        if (mCurrent != null) {
            mIsDragGestureEnabled = false;
        } else {
            throw new NullPointerException("Please authenticate before start Drag Motion Sensor");
        }
    }
}
