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
        pass(6);

        List<CyPhyDat> pushed = new ArrayList<>();
        int calls = 0;
        for (Collection<CyPhyDat> push : listener.pushes) {
            pushed.addAll(push);
            calls++;
        }
        assertTrue("pushed on more than one cycle", calls > 1);
        assertEquals(1, pushed.size());
        assertEquals(PUSH_BEACON, pushed.get(0).physicalContent.bid);
        assertEquals("Lantern show", pushed.get(0).mediaContent.mediaDesc);
        assertEquals("http://media.example.org/101s.jpg", pushed.get(0).mediaContent.mediaPreviewImagePath);
        assertEquals("22.28:114.16", pushed.get(0).mediaContent.mediaEventGps);
        assertEquals("http://media.example.org/101.jpg", pushed.get(0).mediaContent.mediaPreviewLargeImagePath);
        assertEquals(1, cloud.received("cloud/cms/api/deviceDetailsApi2.php").size());
    }
}
