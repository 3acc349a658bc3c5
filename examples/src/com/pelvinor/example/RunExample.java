/*
 * Drives HostActivity in a Robolectric test. The app is given its permissions, a key in its
 * meta-data and an accelerometer, then a CloudStub is started and its domain is put in
 * HostActivity.cloudDomain before the activity is built. The test waits for the stub to record a
 * request on api/my/sdk, lets the main looper run what has been posted, calls resumeAll, idles
 * once more and stops the stub.
 */
package com.pelvinor.example;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.Looper;

import com.pelvinor.stubs.CloudStub;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSensor;

import java.io.File;

import static org.robolectric.Shadows.shadowOf;

/**
 * Runs the example host under Robolectric, the host here: the device and the app's install (its
 * permissions, its SDK key in meta-data) are set up, the cloud stand-in is started on 127.0.0.1,
 * and the host activity is launched.
 */
@RunWith(RobolectricTestRunner.class)
public class RunExample {

    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.ACCESS_WIFI_STATE,
                Manifest.permission.CHANGE_WIFI_MULTICAST_STATE, Manifest.permission.BLUETOOTH,
                Manifest.permission.BLUETOOTH_ADMIN, Manifest.permission.ACCESS_FINE_LOCATION);
        Bundle meta = new Bundle();
        meta.putString("com.cyphy.sdk.key", "example-host-key");
        // Writes the meta-data straight into the package info that the shadow package manager
        // keeps for this app.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.metaData = meta;
        shadowOf((SensorManager) app.getSystemService(Context.SENSOR_SERVICE))
                .addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));

        CloudStub cloud = new CloudStub(new File("stubs/cloud-data.json"));
        cloud.start(0);
        // Must happen before buildActivity, because onCreate reads this field.
        HostActivity.cloudDomain = cloud.domain();
        HostActivity.print("cloud stand-in at " + cloud.base());

        HostActivity host = Robolectric.buildActivity(HostActivity.class).setup().get();
        // Polls every 100 ms, at most 50 times (about 5 s), until the stub has recorded a request
        // on api/my/sdk. When the limit runs out the test goes on anyway.
        for (int i = 0; i < 50 && cloud.received("api/my/sdk").isEmpty(); i++) Thread.sleep(100);
        Thread.sleep(500);
        // Runs the tasks queued on the main looper, so callbacks posted during authentication
        // reach the host before resumeAll.
        shadowOf(Looper.getMainLooper()).idle();
        host.resumeAll();
        shadowOf(Looper.getMainLooper()).idle();
        cloud.stop();
    }
}
