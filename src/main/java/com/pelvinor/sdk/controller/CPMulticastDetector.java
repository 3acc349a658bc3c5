/*
 * Listens for UDP datagrams on a fixed multicast group and port, reads a small header of URIs and
 * packed axis values from each one, and rebuilds multi-datagram payloads into a data file plus a
 * JSON file under the app's drag directory. startScanning runs a background thread that repeatedly
 * calls createMulticastClient, which joins the group, receives until a 5 second silence or an
 * error, then cleans up, and reopens after a 500 ms pause. stopScanning and release end that loop
 * through the static shouldStop flag. Socket, group, lock, thread, callback and the device map are
 * static, so they are shared across instances. getShowingFilePath combines the devices seen with
 * the compass heading from DragMotionManager to pick which received JSON path to return.
 */
package com.pelvinor.sdk.controller;

import android.content.Context;
import android.hardware.SensorManager;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.util.Log;

import com.pelvinor.sdk.model.DraggableDevice;
import com.pelvinor.sdk.utility.Constants;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.net.SocketTimeoutException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

/**
 * Multicast utility
 */

public class CPMulticastDetector {

    /**
     * Receives RECEIVING on every datagram, RECEIVED when a payload is complete, and NOT_RECEIVING
     * when a receive session ends.
     */
    public interface CPMulticastCallback {
        public void onStateChanged(int state);
    }

    private static Context mContext;
    private static CPMulticastDetector mCurrent = null;
    private static CPMulticastCallback mCallback = null;

    /**
     * Little-endian 32-bit value from header bytes 3 to 6 of a multi-datagram packet; together
     * with mAxis_x it names the reassembly buffer and the output files.
     */
    public long mBroadcastingURI = 0;
    public long mShowingURI;

    /**
     * Both axes are 9-bit values (0 to 511) unpacked from three header bytes.
     */
    public long mAxis_x;
    public long mAxis_y;
    public long mIndexUpdatedTime;
    /**
     * Recreated at the start of every receive session, so devices heard before a reconnect are
     * dropped; a later packet with the same x replaces the earlier entry.
     */
    public static HashMap<Long, DraggableDevice> mDevices; // keyed by axis x



    /**
     * Volatile because the receive thread writes it while getShowingFilePath may read it from
     * another thread.
     */
    private volatile String mCurrentShowingFilePath = null;
    /**
     * Lets the receive loop skip rewriting files when a completed payload maps to the same showing
     * path as the last one written.
     */
    private volatile String mPreviousShowingFilePath = null;

    /**
     * Checked by the scanning thread between sessions; it does not stop a session that is already
     * receiving.
     */
    private static boolean shouldStop = false;

    private static MulticastSocket mSocket = null;
    private static InetAddress mGroup = null;
    private static Thread mThread = null;

    private boolean mIsFinish = false;
    /**
     * Acquired once by the first session and kept across sessions; released only by the thread's
     * interrupt override or when run leaves its loop.
     */
    private static WifiManager.MulticastLock mLock = null;

    private static final String BROADCAST_GROUP = "239.0.211.0";
    private static final int RECEIVE_PORT = 5354;
    /**
     * A receive that waits this long ends the whole session, not just the one read.
     */
    private static final int SOCKET_TIMEOUT = 5000; //in millis
    /**
     * Room for the 26-byte header plus a 1024-byte data chunk (26 + 1024 = 1050).
     */
    private static final int DATAGRAM_MAX_SIZE = 1050; //in bytes
    private static final int DATAGRAM_HEADER_SIZE = 26; //in bytes
    private static final int DATAGRAM_DATA_SIZE = 1024; //in bytes
    /**
     * Size of the big-endian length that precedes the JSON bytes in the final data datagram.
     */
    private static final int XML_INDICATOR_BYTE_SIZE = 2; //in bytes

    /**
     * Starts with the same value as NOT_RECEIVING.
     */
    public static int mState = 101;
    public static final int RECEIVING = 100;
    public static final int NOT_RECEIVING = 101;
    public static final int RECEIVED = 102;

    private static boolean enabledScan = false;
    /**
     * Returns the most recently constructed instance, but only for the exact tag shown; any other
     * tag, or a call after release, yields null.
     */
    public static CPMulticastDetector getInstance(String tag) {
        if (tag.equals("CyPhySDK")) {
            return mCurrent;
        } else {
            return null;
        }
    }

    /**
     * Each call builds a new instance that replaces the static current instance, callback and
     * context used by every other method.
     */
    public static CPMulticastDetector initWith(Context context, CPMulticastCallback callback)
            throws IOException {
        return new CPMulticastDetector(context, callback);
    }


    /**
     * The thread's overridden interrupt closes the socket, which makes a blocked receive fail so
     * the session ends; the loop then stops because shouldStop is already true.
     */
    public static void release() {
        if (Constants.DEBUG) Log.d(Constants.CYPHY_WIFI, "Release Wifi Multicaster");
        shouldStop = true;
        if (mThread != null) {
            mThread.interrupt();
            mThread = null;
        }
        mCurrent = null;
        mThread = null;
    }

    /**
     * Only records the shared context and callback; no socket is opened until a session starts.
     */
    private CPMulticastDetector(Context context, CPMulticastCallback callback)
            throws IOException {
        if (Constants.DEBUG) Log.d(Constants.CYPHY_WIFI, "Start initialize Wifi Multicaster - " + new SimpleDateFormat("dd/MM/yyyy HH:mm:ss").format(new Date()));
        mCurrent = this;
        mCallback = callback;
        mContext = context;
        enabledScan = false;
        if (Constants.DEBUG) Log.d(Constants.CYPHY_WIFI, "Finish initialize Wifi Multicaster - " + new SimpleDateFormat("dd/MM/yyyy HH:mm:ss").format(new Date()));
    }


    long mLastUpdateTime = 0;

    /**
     * Method to create receiver for multicast packet.
     */
    public synchronized void createMulticastClient() {

        // Reset per session so a previous session's socket and group are never reused.
        mIsFinish = false;
        mGroup = null;
        mSocket = null;

        if (mContext == null) {
            return;
        }

        // Android drops multicast packets unless a multicast lock is held, so the lock is taken
        // before joining the group.
        WifiManager wifi = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);
        if (mLock == null) {
            mLock = wifi.createMulticastLock("mylock");
            mLock.acquire();
        }

        try {
            mGroup = InetAddress.getByName(BROADCAST_GROUP);
            mSocket = new MulticastSocket(RECEIVE_PORT);
            mSocket.setSoTimeout(SOCKET_TIMEOUT);
            mSocket.joinGroup(mGroup);
            // Reassembly buffers live only for this session; a partial payload is discarded when a
            // timeout ends the session.
            HashMap<String, FileBuffer> fileBufferList = new HashMap<String, FileBuffer>();
            FileBuffer fileBuffer;

            mDevices = new HashMap<>();

            while (!mIsFinish) {
                // A fresh buffer per receive keeps bytes from an earlier, longer packet out of
                // header parsing.
                byte[] recv = new byte[DATAGRAM_MAX_SIZE];
                DatagramPacket packet = new DatagramPacket(recv, recv.length);

                try {
                    mSocket.receive(packet);
                    if (mCallback != null) {
                        mCallback.onStateChanged(RECEIVING);
                    }
                    mState = RECEIVING;
                    byte[] data = packet.getData();
                    mIndexUpdatedTime = System.currentTimeMillis();

                    if (data != null) {
                        // A 10-byte packet carries only a showing URI and axes, with no payload to
                        // collect.
                        if (packet.getLength() == 10){
                            mShowingURI = ((long)(data[6]&0xFF)<<24)|((long)(data[5]&0xFF)<<16)|((data[4]&0xFF)<<8)|(data[3]&0xFF);
                            // Example: data[7] = 0x5A and data[8] = 0x80 give x = (90 << 1) | 1 =
                            // 181; with data[9] = 0xC0, y = (0 << 2) | 3 = 3.
                            mAxis_x = (((long)(data[8]&0x80)>>7)|(((long)(data[7]&0xFF)<<1)));
                            mAxis_y = (((long)(data[9]&0xC0)>>6)|(((long)(data[8]&0x7F)<<2)));
                        }
                        else {
                            mBroadcastingURI = ((long) (data[6] & 0xFF) << 24) | ((long) (data[5] & 0xFF) << 16) | ((data[4] & 0xFF) << 8) | (data[3] & 0xFF);
                            int totalNumberOfDatagram = ((data[8] & 0xFF) << 8) | (data[7] & 0xFF); // 1 byte right is shifted to the left by 1 byte
                            int datagramNumber = ((data[10] & 0xFF) << 8) | (data[9] & 0xFF);
                            int fileSize = ((data[14] & 0xFF) << 24) | ((data[13] & 0xFF) << 16) | ((data[12] & 0xFF) << 8) | (data[11] & 0xFF);
                            // Drops a datagram that is too short for the header or whose counts
                            // and size disagree; for example, with 3 datagrams the size may be at
                            // most 3 * 1024 = 3072 bytes. Reads above only touch the 1050-byte
                            // buffer, so they cannot go out of range.
                            if (packet.getLength() < DATAGRAM_HEADER_SIZE
                                    || totalNumberOfDatagram == 0
                                    || datagramNumber >= totalNumberOfDatagram
                                    || fileSize < 0
                                    || fileSize > (long) totalNumberOfDatagram * DATAGRAM_DATA_SIZE) {
                                continue;
                            }
                            mShowingURI =((long)(data[18]&0xFF)<<24)|((long)(data[17]&0xFF)<<16)|((data[16]&0xFF)<<8)|(data[15]&0xFF);
                            mAxis_x = (((long)(data[20]&0x80)>>7)|(((long)(data[19]&0xFF)<<1)));
                            mAxis_y = (((long)(data[21]&0xC0)>>6)|(((long)(data[20]&0x7F)<<2)));
                            // The data file has no extension; its JSON file is the same name plus
                            // .json.
                            String receivedBroadcastJpgFile = mDragPath+mBroadcastingURI +"_"+mAxis_x;
                            mDevices.put(mAxis_x,new DraggableDevice(mShowingURI,mAxis_x,mIndexUpdatedTime));
                            // Buffers are keyed by broadcasting URI and x axis, so senders with
                            // different x values reassemble independently.
                            String broadcastingUriString = Long.toString(mBroadcastingURI) + "_" + Long.toString(mAxis_x);

                            // A known key whose datagram count changed starts over with an empty
                            // buffer instead of mixing two transmissions.
                            if (!fileBufferList.containsKey(broadcastingUriString)) {
                                fileBuffer = new FileBuffer(new int[totalNumberOfDatagram]);
                                fileBufferList.put(broadcastingUriString, fileBuffer);
                            } else if (fileBufferList.get(broadcastingUriString).isDatagramCollected.length != totalNumberOfDatagram) {
                                fileBuffer = new FileBuffer(new int[totalNumberOfDatagram]);
                                fileBufferList.put(broadcastingUriString, fileBuffer);
                            }
                            fileBuffer = fileBufferList.get(broadcastingUriString);

                            // Duplicate datagrams are ignored; a datagram is marked collected only
                            // if storeDatagram actually stored it, so one rejected by a bounds
                            // check can still be accepted when it arrives again.
                            if (fileBuffer.isDatagramCollected[datagramNumber] == 0) {
                                if (fileBuffer.dataByteArray == null) {
                                    fileBuffer.createDataByteArray(fileSize);
                                }
                                if (fileBuffer.dataByteArray != null) {
                                    int storedBefore = fileBuffer.datagramStored;
                                    fileBuffer.storeDatagram(data, datagramNumber, fileSize, totalNumberOfDatagram);
                                    if (fileBuffer.datagramStored > storedBefore) {
                                        fileBuffer.isDatagramCollected[datagramNumber] = 1;
                                    }
                                }
                            }

                            // Completion is counted, not checked per slot; the collected flags
                            // guarantee each slot was counted at most once.
                            if (fileBuffer.datagramStored == totalNumberOfDatagram) {
                                String receivedBroadcastXmlFile = mDragPath+mBroadcastingURI +"_"+mAxis_x+ ".json";
                                mCurrent.mCurrentShowingFilePath = mDragPath+mShowingURI +"_"+mAxis_x+ ".json";

                                // save received data and its json into local directory

                                if ((mCurrent.mPreviousShowingFilePath == null) || !mCurrent.mPreviousShowingFilePath.equals(mCurrent.mCurrentShowingFilePath)) {
                                    // Writes the data bytes and JSON bytes only when the showing
                                    // path differs from the last one written; the buffer is
                                    // dropped afterwards either way so the next transmission
                                    // starts clean.
                                    FileOutputStream fos = new FileOutputStream(receivedBroadcastJpgFile);
                                    fos.write(fileBuffer.dataByteArray);
                                    fos.close();
                                    FileOutputStream fosXml = new FileOutputStream(receivedBroadcastXmlFile);
                                    fosXml.write(fileBuffer.xmlByteArray);
                                    fosXml.close();
                                    mCurrent.mPreviousShowingFilePath = mCurrent.mCurrentShowingFilePath;
                                }
                                fileBufferList.remove(broadcastingUriString);
                                if (mCallback != null) {
                                    mCallback.onStateChanged(RECEIVED);
                                }
                            }
                        }
                    }
                } catch (SocketTimeoutException ste) {
                    // A timeout returns at once; finally still leaves the group, closes the socket
                    // and reports NOT_RECEIVING, and the scanning thread reopens after its pause.
                    mState = NOT_RECEIVING;
                    return;
                }
            }
        } catch (Exception e) {
            // Any other failure, including a file write error or a socket closed by interrupt,
            // ends the session the same way.
            mState = NOT_RECEIVING;
        } finally {
            if (mSocket != null) {
                try {
                    mSocket.leaveGroup(mGroup);
                    mSocket.close();
                } catch (IOException ioe) {
                }
            }

            if (mCallback != null) {
                mCallback.onStateChanged(NOT_RECEIVING);
            }
        }
    }



    /**
     * Bitwise CRC-16 with polynomial 0x1021 and initial value 0xFFFF, processing each byte from
     * its top bit over eight shift rounds and keeping the register masked to 16 bits.
     */
    public int generateChecksumCRC16(byte[] byteBuffer, int offset, int size) {
        int crc = 0xFFFF; // initial value
        int polynomial = 0x1021; // 0001 0000 0010 0001  (0, 5, 12)

        for (int ii = 0; ii < size; ii++) {
            // The byte is read as signed; after the first shift it is masked back to 0 to 255.
            int b = byteBuffer[offset + ii];
            for (int jj = 0; jj < 8; jj++) {
                if (((crc >> 15) ^ (b >> 7)) > 0) {
                    crc = (crc << 1) ^ polynomial;
                    crc = crc & 0xFFFF;
                } else {
                    crc = crc << 1;
                    crc = crc & 0xFFFF;
                }
                b = b << 1;
                b = b&0xFF;
            }
        }

        return crc;
    }

    /**
     * True when length bytes starting at offset lie inside the array; comparing offset with
     * array.length - length avoids the int overflow that offset + length could cause.
     */
    private static boolean fitsIn(byte[] array, int offset, int length) {
        return array != null && offset >= 0 && length >= 0 && offset <= array.length - length;
    }

    /**
     * Reassembly state for one broadcasting URI and x axis; isDatagramCollected holds 0 or 1 per
     * datagram index and datagramStored counts the successful stores.
     */
    private class FileBuffer {
        public byte[] dataByteArray = null;
        public byte[] xmlByteArray = null;
        public int[] isDatagramCollected;
        public int datagramStored = 0;

        public FileBuffer(int[] datagramsStatus) {
            this.isDatagramCollected = datagramsStatus;
            for(int ii = 0; ii < datagramsStatus.length; ii++) {
                datagramsStatus[ii] = 0;
            }
        }


        public void createDataByteArray(int numOfBytes) {
            this.dataByteArray = new byte[numOfBytes];
        }

        public void createXmlByteArray(int numOfBytes) {
            this.xmlByteArray = new byte[numOfBytes];
        }

        /**
         * Copies one datagram's payload from offset 26 into the data or JSON buffer; every bounds
         * check runs before any copy, so on failure nothing is written and datagramStored is not
         * incremented.
         */
        public void storeDatagram(byte[] packetDataArray, int datagramNum, int fileSize, int totalNumberOfDatagram) {
            // Example with fileSize 2500: datagrams 0 and 1 carry 1024 bytes each, and datagram 2
            // carries 2500 - 2048 = 452.
            int numOfdataBytesInDatagram = (fileSize - datagramNum*DATAGRAM_DATA_SIZE >= DATAGRAM_DATA_SIZE ? DATAGRAM_DATA_SIZE : (fileSize < DATAGRAM_DATA_SIZE ? fileSize : (fileSize - datagramNum*DATAGRAM_DATA_SIZE)));
            if (datagramNum == (totalNumberOfDatagram - 1)) {
                // ceil(2500 / 1024) = 3: if the sender declared 3 datagrams, the last one holds
                // data and then JSON; if it declared 4, the extra last datagram holds only JSON.
                int originalTotalNumberOfDatagram = (int) Math.ceil( (float) fileSize / DATAGRAM_DATA_SIZE);
                if (originalTotalNumberOfDatagram == totalNumberOfDatagram) {
                    // For the 452-byte example, the length sits at 26 + 452 = 478 and the JSON
                    // starts at 480.
                    int xmlIndicatorOffset = DATAGRAM_HEADER_SIZE + numOfdataBytesInDatagram;
                    if (!fitsIn(packetDataArray, DATAGRAM_HEADER_SIZE, numOfdataBytesInDatagram)
                            || !fitsIn(this.dataByteArray, datagramNum*DATAGRAM_DATA_SIZE, numOfdataBytesInDatagram)
                            || !fitsIn(packetDataArray, xmlIndicatorOffset, XML_INDICATOR_BYTE_SIZE)) {
                        return;
                    }
                    // Unlike the little-endian header fields, this length is big-endian.
                    int xmlDataLength = ((packetDataArray[xmlIndicatorOffset] & 0xFF) << 8) | (packetDataArray[xmlIndicatorOffset + 1] & 0xFF);
                    if (!fitsIn(packetDataArray, xmlIndicatorOffset + XML_INDICATOR_BYTE_SIZE, xmlDataLength)) {
                        return;
                    }
                    // The JSON buffer is sized by the first final datagram stored; a later larger
                    // length fails the fitsIn check below.
                    if(this.xmlByteArray == null) {
                        createXmlByteArray(xmlDataLength);
                    }
                    if (!fitsIn(this.xmlByteArray, 0, xmlDataLength)) {
                        return;
                    }
                    System.arraycopy(packetDataArray, DATAGRAM_HEADER_SIZE, this.dataByteArray, datagramNum*DATAGRAM_DATA_SIZE, numOfdataBytesInDatagram);
                    // store xml into a separate buffer
                    System.arraycopy(packetDataArray, xmlIndicatorOffset + XML_INDICATOR_BYTE_SIZE, this.xmlByteArray, 0, xmlDataLength);
                } else {
                    // last datagram carries only the xml
                    if (!fitsIn(packetDataArray, DATAGRAM_HEADER_SIZE, fileSize)) {
                        // Here fileSize is used as the number of JSON bytes to copy.
                        return;
                    }
                    if(this.xmlByteArray == null) {
                        createXmlByteArray(fileSize);
                    }
                    if (!fitsIn(this.xmlByteArray, 0, fileSize)) {
                        return;
                    }
                    System.arraycopy(packetDataArray, DATAGRAM_HEADER_SIZE, this.xmlByteArray, 0, fileSize);
                }
            } else {
                // Middle datagrams land at datagramNum * 1024 in the data buffer.
                if (!fitsIn(packetDataArray, DATAGRAM_HEADER_SIZE, numOfdataBytesInDatagram)
                        || !fitsIn(this.dataByteArray, datagramNum*DATAGRAM_DATA_SIZE, numOfdataBytesInDatagram)) {
                    return;
                }
                System.arraycopy(packetDataArray, DATAGRAM_HEADER_SIZE, this.dataByteArray, datagramNum*DATAGRAM_DATA_SIZE, numOfdataBytesInDatagram);
            }
            // Reached only after a successful copy; the caller relies on this count to mark the
            // datagram collected.
            this.datagramStored++;
        }

    }

    /**
     * With zero or one known device this returns the path set by the last completed payload;
     * otherwise it looks for the device x value nearest the compass heading.
     */
    public String getShowingFilePath() {
        if(mDevices != null) {
            if (mDevices.size() > 1) {
                float[] mGravity = DragMotionManager.mGravity;
                float[] mGeomagnetic = DragMotionManager.mGeomagnetic;

                float[] rotation = new float[9];
                float[] inclination = new float[9];
                float[] accelOrientationAngles = new float[3];
                // Uses DragMotionManager's latest gravity and geomagnetic readings; if no rotation
                // matrix can be formed, it falls back to the last completed path.
                boolean success = SensorManager.getRotationMatrix(rotation, inclination, mGravity, mGeomagnetic);
                if (!success) {
                    return mCurrentShowingFilePath;
                }
                long index = -1;
                float azimuth = 0;
                SensorManager.getOrientation(rotation, accelOrientationAngles);
                // getOrientation gives azimuth in radians from -pi to pi; it is mapped to 0 to 360
                // degrees, so -30 degrees becomes 330.
                if (Math.toDegrees(accelOrientationAngles[0]) >= 0) {
                    azimuth = (float) Math.toDegrees(accelOrientationAngles[0]);
                } else {
                    azimuth = 360.0f + (float) Math.toDegrees(accelOrientationAngles[0]);
                }
                double minDifference = 360.0;
                for (long key : mDevices.keySet()) {
                    // Circular distance: key 350 against azimuth 10 gives min(360 - 340, 340) =
                    // 20. Strict less-than keeps the first key found on ties.
                    if (Math.min(360.0f - Math.abs(key - azimuth), Math.abs(key - azimuth)) < minDifference) {
                        index = key;
                        minDifference = Math.min(360.0f - Math.abs(key - azimuth), Math.abs(key - azimuth));
                    }
                }

                // The chosen path is built from the DraggableDevice's string form and the matched
                // key, or falls back when no key was chosen.
                if (mDevices.containsKey(index))
                    return mDragPath + mDevices.get(index) + "_" + index + ".json";
                else return mCurrentShowingFilePath;
            } else {
                return mCurrentShowingFilePath;
            }
        }
            return mCurrentShowingFilePath;
    }

    /**
     * Starts or stops first, then records the requested state.
     */
    public void setWifiScan(boolean isEnabled) {
        if (isEnabled){
            startScanning();
        } else {
            stopScanning();
        }
        enabledScan = isEnabled;
    }
    /**
     * Set by startScanning; output file paths in the receive loop are built from this prefix.
     */
    private String mDragPath = "";
    private String mFilesPath = "";
    /**
     * Method to start receiving multicast broadcasts in the network.
     */
    public void startScanning() {
        // Clearing shouldStop also lets a thread that is still alive keep looping, so no second
        // thread is created.
        if (Constants.DEBUG) Log.d(Constants.CYPHY_WIFI, "Start Wifi Multicaster");
        shouldStop = false;
        // getNoBackupFilesDir exists only from Lollipop on; older versions fall back to the
        // regular files directory.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            mFilesPath = (mContext.getFilesDir().getAbsolutePath()+"/");
        } else {
            mFilesPath = (mContext.getNoBackupFilesDir().getAbsolutePath()+"/");
        }
        mDragPath = mFilesPath + "drag/";
        File file = new File(mDragPath);
        if(!file.exists()){
            file.mkdirs();
        }
        // A thread that ended after a stopScanning is started again.
        if (mThread == null || !mThread.isAlive()) {

            // The thread object is the control point: release calls its interrupt, and its run
            // drives the session loop.
            mThread = new Thread() {
                // Closes the socket so a blocked receive throws and the session ends. Because
                // super.interrupt() is not called, a thread in its 500 ms sleep is not woken and
                // notices shouldStop on its next loop check.
                @Override
                public void interrupt() {
                    if (mSocket != null) {
                        try {
                            if (!mSocket.isClosed()) {
                                mSocket.leaveGroup(mGroup);
                                mSocket.close();
                            }
                            if (mLock != null && mLock.isHeld()) {
                                mLock.release();
                            }
                            mSocket = null;
                            mGroup = null;
                            mLock = null;
                            mIsFinish = false;
                        } catch (IOException ioe) {
                        }
                    }
                }

                @Override
                public void run() {
                    // Each createMulticastClient call is one session that returns on a timeout or
                    // an error, so this loop keeps reconnecting until shouldStop is set.
                    while (!shouldStop) {
                        createMulticastClient();
                        try {
                            Thread.sleep(500);
                        } catch (InterruptedException e) {
                        }
                    }
                    // The multicast lock is held only while receiving; a new client takes it again.
                    WifiManager.MulticastLock lock = mLock;
                    // The field is cleared before release so the next session creates and acquires
                    // a new lock.
                    mLock = null;
                    if (lock != null && lock.isHeld()) {
                        lock.release();
                    }
                }
            };
            mThread.start();
        }
    }

    /**
     * Method to stop receiving multicast broadcasts in the network.
     */
    public void stopScanning() {
        if (Constants.DEBUG) Log.d(Constants.CYPHY_WIFI, "Stop Wifi Multicaster");
        // Only sets the flag: a running session continues until its receive times out or fails,
        // then the thread exits its loop and releases the lock.
        shouldStop = true;
    }


}
