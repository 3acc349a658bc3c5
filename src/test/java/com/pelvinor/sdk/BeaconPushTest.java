/*
 * Checks foreground push in PUSH mode. A push beacon with content is pushed once even though
 * several passes report it. Content without a range is never pushed, while scanning carries on.
 * Content with no info field but a device link gets the device, as Base64 JSON, put into its URL.
 * Each test edits the cloud data with changeCloudData before starting, then reads every collection
 * the listener got.
 */
package com.pelvinor.sdk;

import android.bluetooth.le.ScanCallback;

import com.pelvinor.sdk.controller.CyPhy;
import com.pelvinor.sdk.model.CyPhyDat;
import com.pelvinor.sdk.utility.Constants;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** J6: beacon content and push. */
public class BeaconPushTest extends BeaconTestBase {

    @Test
    public void pushBeaconWithContentIsPushedOnceWithinTheRepushTime() throws Exception {
        CyPhy sdk = startScanning();
        sdk.setCyPhyPushMode(Constants.PushMode.PUSH);
        sdk.resumeCyPhyForegroundPush();
        ScanCallback scan = startJob();
        hear(scan, iBeacon(1, 23, 80, -60));
        // Six seconds span several scan passes, which the asserts below rely on.
        pass(6);

        List<CyPhyDat> pushed = new ArrayList<>();
        int calls = 0;
        for (Collection<CyPhyDat> push : listener.pushes) {
            pushed.addAll(push);
            calls++;
        }
        // Several push callbacks but one pushed item overall shows that repeats inside the repush
        // time come back empty.
        assertTrue("pushed on more than one cycle", calls > 1);
        assertEquals(1, pushed.size());
        assertEquals(PUSH_BEACON, pushed.get(0).physicalContent.bid);
        assertEquals("Lantern show", pushed.get(0).mediaContent.mediaDesc);
        assertEquals("http://media.example.org/101s.jpg", pushed.get(0).mediaContent.mediaPreviewImagePath);
        assertEquals("22.28:114.16", pushed.get(0).mediaContent.mediaEventGps);
        assertEquals("22.28:114.16", pushed.get(0).mediaContent.mediaDeviceGps);
        assertEquals("http://media.example.org/101.jpg", pushed.get(0).mediaContent.mediaPreviewLargeImagePath);
        // Content is fetched from the cloud once, not on every pass.
        assertEquals(1, cloud.received("cloud/cms/api/deviceDetailsApi2.php").size());
    }

    @Test
    public void pushContentWithoutARangeIsNotPushedAndScanningGoesOn() throws Exception {
        // Removing the ibRange field, together with the line break before the next field, leaves
        // the push beacon's content without a range.
        changeCloudData("\"ibRange\": \"50\",\n   \"ibRefresh\"", "\"ibRefresh\"");
        CyPhy sdk = startScanning();
        sdk.refreshAllBeaconMediaContent();
        sdk.setCyPhyPushMode(Constants.PushMode.PUSH);
        sdk.resumeCyPhyForegroundPush();
        ScanCallback scan = startJob();
        hear(scan, iBeacon(1, 23, 80, -60));
        pass(6);
        assertEquals(1, cloud.received("cloud/cms/api/deviceDetailsApi2.php").size());
        for (Collection<CyPhyDat> push : listener.pushes) assertTrue(push.isEmpty());
        // More than three beacon reports in six seconds shows that the missing range did not stop
        // the scan.
        assertTrue("reported on later passes", listener.beacons.size() > 3);
    }

    @Test
    public void pushContentWithoutInfoAndWithADeviceLinkIsPushed() throws Exception {
        // Two edits: the info field is dropped, and the "_0" link gets SRC and C query parameters.
        changeCloudData("\"info\": \"http://example.org/101\",", "",
                "\"_0\": \"http://example.org/101\"", "\"_0\": \"http://example.org/101?SRC=a&C=1\"");
        CyPhy sdk = startScanning();
        sdk.refreshAllBeaconMediaContent();
        sdk.setCyPhyPushMode(Constants.PushMode.PUSH);
        sdk.resumeCyPhyForegroundPush();
        hear(startJob(), iBeacon(1, 23, 80, -60));
        pass(6);
        List<CyPhyDat> pushed = new ArrayList<>();
        for (Collection<CyPhyDat> push : listener.pushes) pushed.addAll(push);
        assertEquals("Lantern show", pushed.get(0).mediaContent.mediaDesc);
        assertEquals(null, pushed.get(0).mediaContent.mediaInfoLink);
        // The link's C parameter carries the device as Base64 JSON; other parameters stay.
        String url = pushed.get(0).mediaContent.mediaURL;
        assertTrue(url, url.startsWith("http://example.org/101?SRC=a&C="));
        // The text after "&C=" is URL-decoded, then Base64-decoded, then read as UTF-8 JSON, which
        // must have OS set to "Android".
        String device = new String(android.util.Base64.decode(java.net.URLDecoder.decode(url.substring(url.indexOf("&C=") + 3), "UTF-8"),
                android.util.Base64.DEFAULT), "UTF-8");
        assertTrue(device, new org.json.JSONObject(device).getString("OS").equals("Android"));
    }
}
