/*
 * Calls the database handler directly. It covers the usage-log tables that sendLog uploads and
 * then empties, the key check each accessor makes, replacement rather than duplication for
 * out-push and media records, playlist rows found by device, and pruning of scanned beacons by
 * battery level. The base class clears every table before each test. Log inserts need a user row,
 * which storeValidation writes.
 */
package com.pelvinor.sdk;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.pelvinor.sdk.db.CPMedia;
import com.pelvinor.sdk.db.CyPhyDatabaseHandler;
import com.pelvinor.sdk.db.OutPushRecord;
import com.pelvinor.sdk.db.ScanBeacon;
import com.pelvinor.sdk.model.CyPhyDat;
import com.pelvinor.sdk.model.DraggedMedia;
import com.pelvinor.sdk.utility.Tools;

import org.junit.Test;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/** The database rules the jobs rest on, and J12 usage logs. */
public class DatabaseHandlerTest extends SdkTestBase {
    private final CyPhyDatabaseHandler db = CyPhyDatabaseHandler.getInstance();

    @Test
    public void usageLogsAreSentThenCleared() throws Exception {
        start();
        storeValidation("u1", System.currentTimeMillis() + 3600000L);
        // The three log kinds go to separate arrays of the uploaded stat: drag, push and detail.
        // The user array is built from the stored user.
        db.insertDragLogRecord(app, media("hash-d", "drag desc"));
        db.insertPushLogRecord(app, media("hash-p", "push desc"));
        db.insertDataLogRecord(app, media("hash-x", "data desc"), "share");

        assertTrue(db.sendLog(app));
        // Each row is an array read by position: index 2 holds the drag hash and the user id, and
        // index 7 holds the kind, "push" or the data log's "share".
        JsonObject stat = stat(0);
        assertEquals("hash-d", stat.getAsJsonArray("drag").get(0).getAsJsonArray().get(2).getAsString());
        assertEquals("push", stat.getAsJsonArray("push").get(0).getAsJsonArray().get(7).getAsString());
        assertEquals("share", stat.getAsJsonArray("detail").get(0).getAsJsonArray().get(7).getAsString());
        assertEquals("u1", stat.getAsJsonArray("user").get(0).getAsJsonArray().get(2).getAsString());

        // A second send still returns true but uploads empty drag and detail arrays, so the first
        // send must have cleared them.
        assertTrue(db.sendLog(app));
        assertEquals(0, stat(1).getAsJsonArray("drag").size());
        assertEquals(0, stat(1).getAsJsonArray("detail").size());
    }

    @Test
    public void logsNeedAnAuthenticatedUser() throws Exception {
        start();
        try {
            // With no storeValidation, no user row exists, so inserting a log throws this exact
            // message.
            db.insertDragLogRecord(app, media("hash-d", "drag desc"));
            fail();
        } catch (IOException e) {
            assertEquals("Please authenticate inside the app first", e.getMessage());
        }
    }

    @Test
    public void keyGateRefusesAnotherKey() throws Exception {
        try {
            // Any key other than the one the base class passes is refused with this message.
            db.getAllUserRecord("another-key", app);
            fail();
        } catch (IOException e) {
            assertEquals("You have no permission to access this", e.getMessage());
        }
    }

    @Test
    public void outPushRecordIsInsertedWithNotifyIdThenUpdatedInPlace() throws Exception {
        // The record goes in with a null notify id, and the handler must assign a non-zero one.
        // Inserting the returned record again for the same package replaces the row: one row
        // remains, with interval 5000.
        db.insertOutPushRecord("a@12345678", app, new OutPushRecord(null, app.getPackageName(), "", null, 1000L, -1L, 0L, null, null));
        OutPushRecord stored = db.getSpecificOutPushRecord("a@12345678", app, app.getPackageName());
        assertNotEquals(0, (int) stored.getNotifyId());
        stored.setInterval(5000L);
        db.insertOutPushRecord("a@12345678", app, stored);
        List<OutPushRecord> all = db.getAllOutPushRecord("a@12345678", app);
        assertEquals(1, all.size());
        assertEquals(5000L, (long) all.get(0).getInterval());
    }

    @Test
    public void playlistAndMediaAreStoredAndFoundByDeviceAndDatId() throws Exception {
        storeValidation("u1", System.currentTimeMillis() + 3600000L);
        String playlist = "{\"lastUpdate\":\"1\",\"area1\":{\"slideshow\":[{\"playlistId\":\"pl9\",\"steps\":[]}]}}";
        // The stored row's playlist id matches "pl9", the slideshow entry's playlistId in this
        // JSON, and the row is found only under the device it was inserted for.
        Tools.insertCPList(app, playlist, "beacon-a");
        assertEquals("pl9", db.getSpecificCPListRecord("a@12345678", app, "beacon-a").getPlaylistId());
        assertNull(db.getSpecificCPListRecord("a@12345678", app, "beacon-b"));
        Tools.insertCPList(app, playlist, "beacon-b");
        assertEquals(2, db.getAllCPListRecord(app).size());
        // The device ids are passed in upper case, yet both lower-case rows are expected to go, so
        // the delete matches ids regardless of case.
        db.deleteCPListRecordInTx("a@12345678", app, "BEACON-A", "BEACON-B");
        assertEquals(0, db.getAllCPListRecord(app).size());

        CPMedia media = new CPMedia(null, "ev_101_361", "{\"v\":1}", "1");
        db.insertCPMediaRecord("a@12345678", app, media);
        // A second insert with the same datId replaces the first, so the newer data "{\"v\":2}" is
        // returned.
        db.insertCPMediaRecord("a@12345678", app, new CPMedia(null, "ev_101_361", "{\"v\":2}", "2"));
        assertEquals("{\"v\":2}", db.getSpecificCPMediaRecord("a@12345678", app, "ev_101_361").getData());
    }

    @Test
    public void batteryLevelsSelectTheirRowsNumerically() throws Exception {
        List<ScanBeacon> scanned = new ArrayList<>();
        // Battery values are stored as text. After levels 1 and 4 are removed, 80, 100 and 9 must
        // be gone. Compared as text, "9" would rank above "80" and "100" below "30", so the
        // selection must compare them as numbers.
        for (String battery : Arrays.asList("80", "100", "9", "60", "30")) {
            scanned.add(new ScanBeacon(null, "b" + battery, battery, System.currentTimeMillis()));
        }
        db.insertBatchBeaconId(app, scanned, 0L);
        db.removeScanBeaconInBatteryLevel(app, 1);
        db.removeScanBeaconInBatteryLevel(app, 4);
        List<String> left = new ArrayList<>();
        for (ScanBeacon b : db.getScanBeaconId(app)) left.add(b.getBattery());
        // A null comparator sorts the strings in natural order, so the expected list is in text
        // order.
        left.sort(null);
        assertEquals(Arrays.asList("30", "60"), left);
    }

    /**
     * Returns the first stat object from the body of the call-th upload to api/mi/log; 0 is the
     * first send.
     */
    private JsonObject stat(int call) {
        String body = cloud.received("api/mi/log").get(call).get("body");
        return JsonParser.parseString(body).getAsJsonObject().getAsJsonArray("stat").get(0).getAsJsonObject();
    }

    /**
     * Builds the smallest log entry the handler accepts: only the hash and description vary, and
     * the device and event id are fixed.
     */
    private static CyPhyDat media(String hash, String desc) {
        CyPhyDat dat = new CyPhyDat();
        dat.mediaContent = new DraggedMedia();
        dat.mediaContent.mediaHash = hash;
        dat.mediaContent.mDevice = "dev-1";
        dat.mediaContent.mediaEventId = "ev1";
        dat.mediaContent.mediaDesc = desc;
        return dat;
    }
}
