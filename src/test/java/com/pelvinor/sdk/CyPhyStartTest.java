/*
 * Covers authentication at start. A stored, unexpired validation must authenticate locally and
 * start the beacon detector. An expired one must send the SDK key to the licence endpoint, and the
 * server's refusal must reach the listener.
 */
package com.pelvinor.sdk;

import com.pelvinor.sdk.controller.CPMultiBeaconDetector;
import com.pelvinor.sdk.controller.CyPhy;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** J1: start and SDK-key check. */
public class CyPhyStartTest extends SdkTestBase {

    @Test
    public void unexpiredValidationAuthenticatesWithoutNetworkAndStartsDetector() throws Exception {
        startValidated();
        assertEquals(1, listener.auth.size());
        assertEquals(CyPhy.AuthenticateStatus.ValidAuthentication, listener.auth.get(0)[0]);
        assertNotNull(CPMultiBeaconDetector.getInstance("CyPhySDK"));
        // No request to api/my/sdk shows that the check never went over the network.
        assertTrue(cloud.received("api/my/sdk").isEmpty());
        assertEquals("project-1", CyPhy.getCurrentProjectId());
    }

    @Test
    public void expiredValidationAsksTheLicenceServerWhichRefuses() throws Exception {
        CyPhy sdk = start();
        // An expiry one second in the past forces the server check, and the server's data refuses
        // it.
        storeValidation("u1", System.currentTimeMillis() - 1000L);
        sdk.auth(app);
        idle();
        assertEquals(1, cloud.received("api/my/sdk").size());
        assertEquals(KEY, cloud.received("api/my/sdk").get(0).get("sdk_key"));
        assertEquals(CyPhy.AuthenticateStatus.InvalidAuthentication, listener.auth.get(0)[0]);
    }
}
