/*
 * Gives every SDK test the same host setup and teardown. It builds a Robolectric application with
 * the permissions and meta-data key the SDK reads, runs AsyncTask work inline, empties the
 * database tables, and starts a CloudStub HTTP server. Subclasses then call start or
 * startValidated to initialise the singleton SDK against that server, and idle() to run
 * main-looper callbacks. The Listener records every callback, so tests can assert on what the SDK
 * reported and in what order.
 */
package com.pelvinor.sdk;

import android.Manifest;
import android.app.Application;
import android.os.Bundle;
import android.os.Looper;

import com.pelvinor.sdk.controller.CyPhy;
import com.pelvinor.sdk.controller.CyPhyConfig;
import com.pelvinor.sdk.db.CyPhyDatabaseHandler;
import com.pelvinor.sdk.db.OutPushRecord;
import com.pelvinor.sdk.db.UserRecord;
import com.pelvinor.sdk.model.CyPhyDat;
import com.pelvinor.sdk.model.DraggedMedia;
import com.pelvinor.sdk.model.NavBeacon;
import com.pelvinor.sdk.model.ScannedBeacon;
import com.pelvinor.sdk.model.ScannedEddystone;
import com.pelvinor.stubs.CloudStub;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.Executor;

import static org.robolectric.Shadows.shadowOf;

/**
 * What a host app does before it uses the SDK: permissions, the SDK key in its meta-data, and the
 * cloud stand-in from stubs/ on 127.0.0.1. Async tasks run on the calling thread; the main looper
 * is idled by the tests.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class SdkTestBase {
    /**
     * The SDK reads this key from the meta-data, and tests compare the key values the server
     * received with it.
     */
    protected static final String KEY = "host-app-sdk-key";
    protected Application app;
    protected CloudStub cloud;
    protected final Listener listener = new Listener();

    @Before
    public void startHost() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // The permissions are granted in @Before, before any test calls into the SDK.
        shadowOf(app).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.BLUETOOTH,
                Manifest.permission.BLUETOOTH_ADMIN, Manifest.permission.ACCESS_WIFI_STATE,
                Manifest.permission.CHANGE_WIFI_MULTICAST_STATE, Manifest.permission.ACCESS_FINE_LOCATION);
        Bundle meta = new Bundle();
        meta.putString("com.cyphy.sdk.key", KEY);
        // The bundle is set on the package's applicationInfo, so code that reads meta-data through
        // the package manager sees the key.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.metaData = meta;
        // Each command runs at once on the calling thread, so AsyncTask background work is
        // finished when execute returns. Results posted to the main looper still wait for idle().
        ShadowPausedAsyncTask.overrideExecutor(new Executor() {
            @Override
            public void execute(Runnable command) {
                command.run();
            }
        });
        // The SDK's state is static: each test starts from empty tables.
        CyPhyDatabaseHandler.initDbConnection(app);
        // The tables are emptied with the same key string every test passes to the handler. The
        // connection is then closed, leaving its opening to the code under test.
        CyPhyDatabaseHandler.getInstance().clearAll("a@12345678", app);
        CyPhyDatabaseHandler.close();
        // The server is started on its JSON data with port argument 0. Tests read its address
        // through base() and domain().
        cloud = new CloudStub(new File("stubs/cloud-data.json"));
        cloud.start(0);
    }

    @After
    public void stopHost() {
        // The server is stopped after every test, so the next test's @Before starts a new one.
        cloud.stop();
    }

    /** The cloud stand-in started again on its data with texts replaced: text, replacement, ... */
    protected void changeCloudData(String... replace) throws Exception {
        // Arguments come in pairs, with each text followed by its replacement. The edited copy is
        // written to the app's files directory, so stubs/cloud-data.json itself is never changed,
        // and the server restarts on the copy.
        cloud.stop();
        File data = new File(app.getFilesDir(), "cloud-data.json");
        String json = new String(Files.readAllBytes(Paths.get("stubs/cloud-data.json")), StandardCharsets.UTF_8);
        for (int i = 0; i < replace.length; i += 2) json = json.replace(replace[i], replace[i + 1]);
        Files.write(data.toPath(), json.getBytes(StandardCharsets.UTF_8));
        cloud = new CloudStub(data);
        cloud.start(0);
    }

    protected CyPhy start() throws Exception {
        // cloud.domain() points the SDK at the running server. initSDK must come before
        // getInstance.
        CyPhy.initSDK(app, cloud.domain(), listener);
        return CyPhy.getInstance();
    }

    protected CyPhy start(CyPhyConfig config) throws Exception {
        CyPhy.initSDK(app, cloud.domain(), listener, config);
        return CyPhy.getInstance();
    }

    /** Stores the user and out-push records as a validation by the cloud leaves them. */
    protected void storeValidation(String userId, long expiry) throws Exception {
        // The project id "project-1" is what CyPhyStartTest expects as the current project. The
        // token is "token-" plus the user id, and the expiry is the caller's, so a past value
        // makes auth ask the server.
        UserRecord record = new UserRecord(null, app.getPackageName(), userId, "token-" + userId, "project-1", true,
                0, 60000L, 10000L, expiry, System.currentTimeMillis(), "");
        CyPhyDatabaseHandler.getInstance().insertUserRecord("a@12345678", app, record);
        // The out-push row has an interval of three minutes in milliseconds.
        OutPushRecord push = new OutPushRecord(null, app.getPackageName(), "", null, 3 * 60 * 1000L, -1L, 0L, null, null);
        CyPhyDatabaseHandler.getInstance().insertOutPushRecord("a@12345678", app, push);
    }

    /** initSDK, a stored validation for u1 and auth(): the start of every job behind the key check. */
    protected CyPhy startValidated() throws Exception {
        CyPhy sdk = start();
        // The expiry is one hour ahead, so auth succeeds without a licence request.
        storeValidation("u1", System.currentTimeMillis() + 3600000L);
        sdk.auth(app);
        idle();
        return sdk;
    }

    protected static void idle() {
        // Runs everything already posted to the main looper without advancing its clock. Delayed
        // posts need idleFor.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A host's listener: it keeps every callback. */
    public static class Listener implements CyPhy.CyPhyListener {
        /**
         * Each auth entry is {status, exception}, in callback order.
         */
        public final List<Object[]> auth = new ArrayList<>();
        public final List<Exception> errors = new ArrayList<>();
        public final List<ScannedBeacon> drags = new ArrayList<>();
        public final List<ScannedEddystone> eddystoneDrags = new ArrayList<>();
        public final List<Collection<CyPhyDat>> pushes = new ArrayList<>();
        public final List<int[]> readyToDrag = new ArrayList<>();
        public final List<DraggedMedia> wifiDrags = new ArrayList<>();
        public final List<CyPhyDat> special = new ArrayList<>();
        public final List<Collection<ScannedBeacon>> beacons = new ArrayList<>();
        public final List<Collection<NavBeacon>> navigation = new ArrayList<>();
        public final List<Collection<ScannedEddystone>> eddystones = new ArrayList<>();

        public void CyPhyAuthenticationStatus(CyPhy.AuthenticateStatus status, Exception e) { auth.add(new Object[]{status, e}); }
        public void CyPhyBeaconDrag(ScannedBeacon b) { drags.add(b); }
        public void CyPhyEddystoneDrag(ScannedEddystone e) { eddystoneDrags.add(e); }
        public void CyPhyBeaconPush(Collection<CyPhyDat> d, CyPhyConfig.ScanningMode mode) { pushes.add(d); }
        /**
         * Each entry is {mode, 1 if ready else 0}.
         */
        public void CyPhyReadyToDrag(int mode, boolean ready) { readyToDrag.add(new int[]{mode, ready ? 1 : 0}); }
        public void CyPhyWifiDrag(DraggedMedia m) { wifiDrags.add(m); }
        public void onReceivedCyPhySpecialBeacon(CyPhyDat d) { special.add(d); }
        public void onReceivedBeacons(Collection<ScannedBeacon> b) { beacons.add(b); }
        public void cyPhyNavigationBeacon(Collection<NavBeacon> n) { navigation.add(n); }
        public void onReceivedEddystone(Collection<ScannedEddystone> e) { eddystones.add(e); }
        public void CyPhyFunctionException(Exception e) { errors.add(e); }
    }
}
