/*
 * Checks beacon drag: a near drag beacon is first reported as ready to drag, then an accelerometer
 * and gyroscope gesture fires a drag whose content is read back. A second test checks that a drag
 * beacon the cloud has no content for is fetched no more often than the failure limit allows.
 */
package com.pelvinor.sdk;

import android.bluetooth.le.ScanCallback;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;

import com.pelvinor.sdk.controller.CyPhy;
import com.pelvinor.sdk.model.CyPhyDat;
import com.pelvinor.sdk.model.ScannedBeacon;

import org.junit.Test;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J7: beacon drag. */
public class BeaconDragTest extends BeaconTestBase {

    @Test
    public void dragBeaconNearThenGestureDragsItsContent() throws Exception {
        SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        Sensor gyroscope = ShadowSensor.newInstance(Sensor.TYPE_GYROSCOPE);
        // Both sensors are registered before initDragSensor so they exist when the SDK looks them
        // up.
        shadowOf(sensors).addSensor(accelerometer);
        shadowOf(sensors).addSensor(gyroscope);
        CyPhy sdk = startScanning();
        sdk.initDragSensor(app);
        sdk.resumeCyPhyDrag();
        ScanCallback scan = startJob();
        hear(scan, iBeacon(1, 24, 70, -55));
        pass(6);
        // The first readyToDrag report holds 1 then 0, and no drag has fired yet because no
        // gesture has been sent.
        assertEquals(1, listener.readyToDrag.get(0)[0]);
        assertEquals(0, listener.readyToDrag.get(0)[1]);
        assertTrue(listener.drags.isEmpty());

        // The gesture: a turn one way while the phone is held up, then the other way.
        float[][] gesture = {{0, 0, -1f}, {0, 0, 12f}, {0, 0, 1f}, {0, 0, 12f}};
        // Even indexes go to the gyroscope and odd ones to the accelerometer, so z runs -1, 12, 1,
        // 12 with timestamps 0 to 3, and exactly one drag must result.
        for (int i = 0; i < gesture.length; i++) {
            shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                    .setSensor(i % 2 == 0 ? gyroscope : accelerometer).setValues(gesture[i]).setTimestamp(i).build());
        }
        assertEquals(1, listener.drags.size());
        ScannedBeacon dragged = listener.drags.get(0);
        assertEquals(DRAG_BEACON, dragged.bid);

        CyPhyDat content = ScannedBeacon.getDragContent2(app, dragged);
        assertEquals("Dragon boat", content.mediaContent.mediaDesc);
        assertEquals("http://media.example.org/102s.jpg", content.mediaContent.mediaPreviewImagePath);
    }

    @Test
    public void dragBeaconWithoutContentIsNotFetchedPastTheFailureLimit() throws Exception {
        // Adds a drag beacon with minor 25, DRAG_BEACON with 00024 swapped for 00025, at the front
        // of the project list, with no content behind it.
        changeCloudData("\"projectBeacons\": [", "\"projectBeacons\": [{\"deviceId\": \"dev-lost\", \"ibeaconId\": \""
                + DRAG_BEACON.replace("00024", "00025") + "\", \"ibRange\": \"50\", \"ibType\": \"d\"},");
        CyPhy sdk = startScanning();
        // With a limit of one failure and a 2000 ms network cycle, seven seconds span several
        // cycles, yet only one fetch may be made.
        sdk.getConfig().mNetworkConfig.setFailureLimit(1);
        sdk.getConfig().mNetworkConfig.setNetworkCycle(2000);
        ScanCallback scan = startJob();
        hear(scan, iBeacon(1, 25, 70, -55));
        pass(7);
        int fetches = 0;
        // Only requests for the minor-25 beacon are counted, so fetches of other beacons don't
        // affect the count.
        for (java.util.Map<String, String> request : cloud.received("cloud/cms/api/deviceDetailsApi2.php"))
            if (request.get("ibeaconId").contains("00025")) fetches++;
        assertEquals(1, fetches);
    }
}
