/*
 * Tests Wi-Fi multicast dragging from end to end. The test acts as a broadcaster: it sends media
 * split into datagrams, plus an index packet, to a multicast group and port, then sends
 * accelerometer readings that the drag manager takes as a lift gesture and reports through
 * CyPhyWifiDrag. Tests wait on listener callbacks instead of fixed sleeps to know their datagrams
 * were handled. releaseLikeTheHost must see the receiver thread end, so the next test's socket and
 * multicast lock start from nothing. The clock and axis fields are shared between helpers: clock
 * keeps sensor timestamps increasing across gestures, and axis sets the direction written into
 * each datagram.
 */
package com.pelvinor.sdk;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.wifi.WifiManager;

import com.pelvinor.sdk.controller.CPMulticastDetector;
import com.pelvinor.sdk.controller.CyPhy;
import com.pelvinor.sdk.model.DraggedMedia;

import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowWifiManager;

import java.io.File;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * J8: Wi-Fi multicast drag. The broadcaster's datagrams go to the protocol's group with TTL 0, so
 * they never leave this machine.
 */
public class WifiDragTest extends SdkTestBase {
    private SensorManager sensors;
    private Sensor accelerometer;
    private Sensor magnetic;
    /**
     * Sensor timestamp in nanoseconds, advanced by gesture().
     */
    private long clock = 0;
    /**
     * Written into bytes 19 and 20 of every data datagram, and 0 unless a test sets it before
     * broadcasting.
     */
    private int axis = 0;

    @Test
    public void mediaInOneDatagramAndInSeveralAreDraggedWhole() throws Exception {
        startWifiDrag();
        // 300 bytes fit in one datagram. 2500 bytes need (2500+1023)/1024 = 3, the last carrying
        // 452 bytes plus the JSON.
        byte[] small = media(300);
        broadcast(1001, small, json("Small poster", "h201"));
        gesture();
        assertEquals("Small poster", listener.wifiDrags.get(0).mediaDesc);
        // The saved preview file must match the sent bytes exactly, which proves the chunks were
        // joined whole and in order.
        assertArrayEquals(small, Files.readAllBytes(new File(listener.wifiDrags.get(0).mediaPreviewImagePath).toPath()));

        byte[] large = media(2500);
        broadcast(1002, large, json("Large poster", "h202"));
        gesture();
        DraggedMedia dragged = listener.wifiDrags.get(1);
        assertEquals("Large poster", dragged.mediaDesc);
        assertArrayEquals(large, Files.readAllBytes(new File(dragged.mediaPreviewImagePath).toPath()));
    }

    @Test
    public void scanResumedAfterTheReceiverEndedDragsAgain() throws Exception {
        CyPhy sdk = startWifiDrag();
        ShadowWifiManager wifi = shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE));
        // The receiver starts on its own thread, so the lock count is polled for up to five
        // seconds.
        for (int i = 0; i < 50 && wifi.getActiveLockCount() == 0; i++) Thread.sleep(100);
        assertEquals("multicast lock held while receiving", 1, wifi.getActiveLockCount());
        // Pausing must end the receiver thread and release the lock; resuming must start a new
        // receiver that still drags.
        sdk.pauseWifiScan();
        untilReceiverEnded();
        assertEquals("multicast lock released", 0, wifi.getActiveLockCount());
        sdk.resumeWifiScan();
        broadcast(1003, media(400), json("After pause", "h203"));
        gesture();
        assertEquals("After pause", listener.wifiDrags.get(0).mediaDesc);
    }

    @Test
    public void amongSeveralDevicesTheOneFacedIsDragged() throws Exception {
        startWifiDrag();
        // Held flat, facing south (azimuth 180): the device at axis 200 is nearer than the one at 10.
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(accelerometer).setValues(new float[]{0, 0, 9.8f}).setTimestamp(1).build());
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(magnetic).setValues(new float[]{0, -30f, -40f}).setTimestamp(1).build());
        // axis is set before each broadcast, so each device's datagrams carry their own value.
        // Both are offered, and the gesture must pick the one at 200.
        axis = 200;
        broadcast(1004, media(500), json("South wall", "h204"));
        axis = 10;
        broadcast(1005, media(600), json("North wall", "h205"));
        gesture();
        assertEquals("South wall", listener.wifiDrags.get(0).mediaDesc);
    }

    /** A validated SDK with the drag sensor, the Wi-Fi scan and the drag resumed. */
    private CyPhy startWifiDrag() throws Exception {
        // Both sensors are registered before startValidated and initDragSensor, so the drag
        // manager can find them.
        sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        shadowOf(sensors).addSensor(accelerometer);
        magnetic = ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD);
        shadowOf(sensors).addSensor(magnetic);
        CyPhy sdk = startValidated();
        sdk.initDragSensor(app);
        sdk.setSensorSensitivity(1);
        sdk.initWifi(app);
        sdk.resumeWifiScan();
        sdk.resumeCyPhyDrag();
        return sdk;
    }

    /**
     * The drag delay passes (its unlock would not outlive this test's looper), then the host's
     * onDestroy: the next test starts without this one's drag lock or receiver thread.
     */
    @After
    public void releaseLikeTheHost() throws Exception {
        // Two seconds of main-looper time run the drag's delayed unlock. Then release() ends the
        // SDK, and the wait keeps one test's receiver from overlapping the next.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        CyPhy.getInstance().release();
        untilReceiverEnded();
    }

    /** Waits until the multicast detector's receiver thread has ended. */
    private static void untilReceiverEnded() throws InterruptedException {
        boolean running = true;
        // Polls up to 100 times at 100 ms, about ten seconds. Any thread whose class name starts
        // with "CPMulticastDetector$", a nested class of the detector, counts as the receiver.
        for (int i = 0; i < 100 && running; i++) {
            running = false;
            for (Thread t : Thread.getAllStackTraces().keySet())
                running |= t.getClass().getName().startsWith(CPMulticastDetector.class.getName() + "$");
            if (running) Thread.sleep(100);
        }
        assertFalse("receiver ended", running);
    }

    /** The media's datagrams, then an index packet; waits until the SDK offers it for a drag. */
    private void broadcast(int uri, byte[] media, String json) throws Exception {
        byte[] meta = json.getBytes(StandardCharsets.UTF_8);
        // Ceiling division into 1024-byte chunks, e.g. 300 gives 1 and 2500 gives 3.
        int total = (media.length + 1023) / 1024;
        try (MulticastSocket socket = new MulticastSocket()) {
            socket.setTimeToLive(0);
            InetAddress group = InetAddress.getByName("239.0.211.0");
            // The index packet is ten bytes, with only the uri at offset 3 set.
            byte[] index = new byte[10];
            le(index, 3, uri, 4);
            // This first wait proves the receiver is listening before any data datagram is sent,
            // since a multicast datagram with no receiver is simply dropped.
            untilOffered(socket, group, index);
            for (int n = 0; n < total; n++) {
                int size = Math.min(1024, media.length - n * 1024);
                boolean last = n == total - 1;
                // Layout: a 26-byte header, then the chunk, and on the last chunk only, a two-byte
                // length and the JSON. Header fields are little-endian: uri at 3, chunk count at
                // 7, chunk index at 9, full media length at 11, uri again at 15, and axis in bytes
                // 19 and 20.
                byte[] d = new byte[26 + size + (last ? 2 + meta.length : 0)];
                le(d, 3, uri, 4);
                le(d, 7, total, 2);
                le(d, 9, n, 2);
                le(d, 11, media.length, 4);
                le(d, 15, uri, 4);
                // Axis is split into bits: all but the lowest go into byte 19, and the lowest goes
                // into the top bit of byte 20. For example, 200 gives 100 and 0, and 201 gives 100
                // and 0x80.
                d[19] = (byte) (axis >> 1);
                d[20] = (byte) ((axis & 1) << 7);
                System.arraycopy(media, n * 1024, d, 26, size);
                if (last) {
                    // The JSON length is written high byte first, unlike the fields written by le.
                    d[26 + size] = (byte) (meta.length >> 8);
                    d[27 + size] = (byte) meta.length;
                    System.arraycopy(meta, 0, d, 28 + size, meta.length);
                }
                socket.send(new DatagramPacket(d, d.length, group, 5354));
            }
            untilOffered(socket, group, index);
        }
        // The most recent offer is expected to report mode 0.
        assertEquals(0, listener.readyToDrag.get(listener.readyToDrag.size() - 1)[0]);
    }

    /** An index packet again and again until the SDK has handled one: all sent before it are in. */
    private void untilOffered(MulticastSocket socket, InetAddress group, byte[] index) throws Exception {
        // Counts the offers seen so far, then resends the index packet every 100 ms, up to 100
        // times, until a new offer arrives.
        int offers = listener.readyToDrag.size();
        for (int i = 0; i < 100 && listener.readyToDrag.size() == offers; i++) {
            socket.send(new DatagramPacket(index, index.length, group, 5354));
            Thread.sleep(100);
        }
        assertTrue("offered for a drag", listener.readyToDrag.size() > offers);
    }

    /** The phone held up, past the manager's lock and interval since the last drag. */
    private void gesture() {
        // Each gesture is five seconds later than the last in sensor time, and the first is at 5e9
        // ns. The z-axis reading of 12 is above the 9.8 of the flat reading sent in
        // amongSeveralDevicesTheOneFacedIsDragged.
        clock += 5_000_000_000L;
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(accelerometer).setValues(new float[]{0, 0, 12f}).setTimestamp(clock).build());
    }

    /** The JSON a broadcaster sends with its media. */
    private static String json(String desc, String hash) {
        // The strings are joined without escaping, so desc and hash must contain no quotes or
        // backslashes.
        return "{\"desc\":\"" + desc + "\",\"hash\":\"" + hash + "\",\"info\":\"http://example.org/expo\",\"tel\":\"\","
                + "\"gps\":\"22.3:114.2\",\"loc\":\"Hall 1\",\"event\":\"Expo\",\"eventId\":\"ev9\",\"eventType\":\"1\","
                + "\"sh\":\"01\",\"tags\":\"poster\",\"del\":\"0\",\"dragAction\":\"0\",\"dragActionAfterSec\":\"0\","
                + "\"mediaId\":\"m1\",\"device\":\"wifi-1\",\"url\":{\"0\":\"http://example.org/expo\"}}";
    }

    private static void le(byte[] d, int at, int value, int bytes) {
        // Writes the low byte first, e.g. le(d, 7, 3, 2) sets d[7] = 3 and d[8] = 0. Bits above
        // the given byte count are dropped.
        for (int i = 0; i < bytes; i++) d[at + i] = (byte) (value >> (8 * i));
    }

    private static byte[] media(int size) {
        byte[] b = new byte[size];
        // The bytes depend on both index and size, so different sizes give different content and a
        // misplaced chunk changes the file. The cast wraps each value into a byte.
        for (int i = 0; i < size; i++) b[i] = (byte) (i * 7 + size);
        return b;
    }
}
