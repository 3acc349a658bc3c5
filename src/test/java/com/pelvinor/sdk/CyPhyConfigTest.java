/*
 * Checks that network domains set through the SDK's config object are the ones its requests use,
 * how pause and resume calls move the scanning mode and the scheduled job, how the drag
 * sensitivity is stored, and what happens when the detector or drag manager has not been
 * initialised. Each test first gets the singleton from initSDK, because getConfig, setConfig and
 * the scan switches all act on that one instance. The mode helper reads the scanning mode after
 * every call, so the tests can follow a sequence of pauses and resumes one step at a time.
 */
package com.pelvinor.sdk;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;

import com.pelvinor.sdk.controller.CPMultiBeaconDetector;
import com.pelvinor.sdk.controller.CyPhy;
import com.pelvinor.sdk.controller.CyPhyConfig;
import com.pelvinor.sdk.controller.DragMotionManager;
import com.pelvinor.sdk.model.DraggedMedia;
import com.pelvinor.sdk.service.NewBeaconJobService;

import org.junit.Test;
import org.robolectric.shadows.ShadowSensor;

import java.io.IOException;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** J2 configuration and J3 scan modes and lifecycle. */
public class CyPhyConfigTest extends SdkTestBase {

    @Test
    public void customDomainsInSetConfigReachTheUrlsUsed() throws Exception {
        // The domain argument here is "com", not the running server's domain, so the requests
        // asserted below depend on the custom domains set next.
        CyPhy.initSDK(app, "com", listener);
        CyPhy sdk = CyPhy.getInstance();
        // A validation that is still unexpired lets auth succeed without a licence request, and
        // idle() delivers its result before the config is changed.
        storeValidation("u1", System.currentTimeMillis() + 3600000L);
        sdk.auth(app);
        idle();
        CyPhyConfig config = sdk.getConfig();
        // Each domain is the server base plus a path prefix, and the assertions look requests up
        // under that prefix, e.g. "api/" + "my/fav" or "cloud/" +
        // "cms/api/getIbeaconBySdkKey.php".
        config.mNetworkConfig.enableCustomDomain(true);
        config.mNetworkConfig.setCloudDomain(cloud.base() + "cloud/");
        config.mNetworkConfig.setApiDomain(cloud.base() + "api/");
        config.mNetworkConfig.setShareDomain(cloud.base() + "share/");
        config.mNetworkConfig.setBatteryReportDomain(cloud.base() + "cloud/");
        // The edited config is passed back through setConfig before the calls that should use it.
        sdk.setConfig(config);

        // Even with all-null arguments, the request is expected to carry the stored user id "u1".
        sdk.getLikeList(null, null, null);
        assertEquals("u1", cloud.received("api/my/fav").get(0).get("userId"));
        assertTrue(sdk.refreshProjectBeaconList(app));
        assertEquals(KEY, cloud.received("cloud/cms/api/getIbeaconBySdkKey.php").get(0).get("key"));
        DraggedMedia shared = new DraggedMedia();
        shared.mShareId = "1";
        shared.mImageId = "img1";
        // The expected link is the share domain + "sharing.php?imgID=" + mImageId + "&shareID=" +
        // mShareId + "&j=", with nothing after j.
        assertEquals(cloud.base() + "share/sharing.php?imgID=img1&shareID=1&j=", sdk.getShareLink(app, shared));
    }

    @Test
    public void scanningModesFollowPushesAndService() throws Exception {
        CyPhy sdk = startValidated();
        JobScheduler jobs = (JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE);

        // After resuming the service, exactly one job must be pending, and its component must be
        // NewBeaconJobService.
        sdk.resumeCyPhyService();
        assertEquals(0, mode(sdk));
        List<JobInfo> pending = jobs.getAllPendingJobs();
        assertEquals(1, pending.size());
        assertEquals(NewBeaconJobService.class.getName(), pending.get(0).getService().getClassName());

        // Each asserted mode depends on the state left by the previous call, so the order matters:
        // pause service gives 2, pause background 1, resume background 2, pause foreground 7,
        // resume foreground 1.
        sdk.pauseCyPhyService();
        assertEquals(2, mode(sdk));
        assertTrue(jobs.getAllPendingJobs().isEmpty());
        sdk.pauseCyPhyBackgroundPush();
        assertEquals(1, mode(sdk));
        sdk.resumeCyPhyBackgroundPush();
        assertEquals(2, mode(sdk));
        sdk.pauseCyPhyForegroundPush();
        assertEquals(7, mode(sdk));
        sdk.resumeCyPhyForegroundPush();
        assertEquals(1, mode(sdk));
    }

    @Test
    public void sensitivityOtherThanZeroOrOneIsStoredAsZero() throws Exception {
        CyPhy sdk = start();
        SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        // An accelerometer is registered on the shadow sensor manager first, so initDragSensor has
        // a sensor to find.
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        sdk.initDragSensor(app);
        sdk.setSensorSensitivity(1);
        assertEquals(1, sdk.getConfig().mDragSensingConfig.getDragSensitivity());
        // 5 is outside 0 and 1, so the stored value is expected to fall back to 0 rather than keep
        // the earlier 1.
        sdk.setSensorSensitivity(5);
        assertEquals(0, sdk.getConfig().mDragSensingConfig.getDragSensitivity());
    }

    @Test
    public void callsWithoutDetectorOrDragManagerAskForTheirInit() throws Exception {
        CyPhy sdk = start();
        // Releasing both singletons leaves the SDK as it would be if initBluetooth and
        // initDragSensor had never been called.
        CPMultiBeaconDetector.release();
        DragMotionManager.release();
        try {
            sdk.resumeCyPhyForegroundPush();
            fail();
        } catch (IOException e) {
            assertTrue(e.getMessage().contains("initBluetooth()"));
        }
        try {
            sdk.setSensorCalibrationLevel(0.5);
            fail();
        } catch (IOException e) {
            assertTrue(e.getMessage().contains("initDragSensor()"));
        }
        // Although setSensorCalibrationLevel threw, 0.5 is expected in the config, so the config
        // is written before the drag-manager check.
        assertEquals(0.5, sdk.getConfig().mDragSensingConfig.getCalibrationLevel(), 0.0);
    }

    private static int mode(CyPhy sdk) {
        return sdk.getConfig().mBeaconScanningConfig.getScanningMode().getMode();
    }
}
