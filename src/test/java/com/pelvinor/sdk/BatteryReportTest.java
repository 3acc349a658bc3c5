/*
 * Checks that the battery levels of scanned beacons are kept until the SDK is validated, then
 * uploaded grouped by level, after which the stored rows are deleted.
 */
package com.pelvinor.sdk;

import android.bluetooth.le.ScanCallback;

import com.pelvinor.sdk.controller.CyPhy;
import com.pelvinor.sdk.db.CyPhyDatabaseHandler;

import org.junit.Test;

import java.util.HashMap;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** J11: scanned beacons' battery is reported per level at validation, then the rows go. */
public class BatteryReportTest extends BeaconTestBase {

    @Test
    public void scannedBatteriesAreUploadedPerLevelAndRemoved() throws Exception {
        CyPhy sdk = startScanning();
        ScanCallback scan = startJob();
        hear(scan, iBeacon(1, 23, 80, -60), iBeacon(1, 24, 30, -60), iBeacon(1, 25, 90, -60));
        pass(2);
        // Three distinct minors give three stored scan rows before any upload.
        assertEquals(3, CyPhyDatabaseHandler.getInstance().getScanBeaconId(app).size());

        // Validation is what triggers the upload; idle lets it finish.
        sdk.auth(app);
        idle();
        Map<String, String> levels = new HashMap<>();
        for (Map<String, String> upload : cloud.received("cloud/cms/api/batteryInfoApi.php"))
            levels.put(upload.get("battery_level"), upload.get("files"));
        assertEquals(2, levels.size());
        assertTrue(levels.get("1").contains("43795068-794D-6564-6961-426561636F6E_00001_00023,80"));
        assertTrue(levels.get("1").contains("43795068-794D-6564-6961-426561636F6E_00001_00025,90"));
        assertEquals("43795068-794D-6564-6961-426561636F6E_00001_00024,30", levels.get("3"));
        assertTrue(CyPhyDatabaseHandler.getInstance().getScanBeaconId(app).isEmpty());
    }
}
