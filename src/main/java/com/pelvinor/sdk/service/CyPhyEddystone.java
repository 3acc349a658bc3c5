/*
 * Holds the basic record shared by Eddystone beacons: MAC address, device name and RSSI, taken
 * from a ScanResult or from caller-supplied values. Neither constructor parses the advertisement
 * bytes; parsing is left to subclasses such as CyPhyEddystoneUID. Records are sent as a
 * three-string Parcel array or as Gson JSON, and identity is the MAC address alone.
 */
package com.pelvinor.sdk.service;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanResult;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.Gson;

public class CyPhyEddystone implements Parcelable {

    private static Gson mGson = new Gson();

    // Public variables
    public String macAddress = "";
    public String name = "";
    public double mRssi = -1;

    /**
     * Construct Function
     */
    public CyPhyEddystone(ScanResult result) throws Exception {
        // The advertisement is only checked for null here; its contents are not read in this
        // class.
        byte[] advertisement = result.getScanRecord() == null ? null : result.getScanRecord().getBytes();

        if (advertisement == null) {
            throw new Exception("Invalid CyPhyEddystone : Invalid Advertisement");
        }

        this.macAddress = result.getDevice().getAddress();
        this.name = result.getDevice().getName();
        this.mRssi = result.getRssi();

        // An RSSI of 0 is treated as a missing reading, and the record is rejected.
        if (mRssi == 0) {
            throw new Exception("Invalid CyPhyEddystone : Invalid Information");
        }
    }

    /**
     * Construct Function
     */
    public CyPhyEddystone(byte[] advertisement, BluetoothDevice device, int rssi) throws Exception {

        // This constructor does not inspect the byte array at all, so null bytes pass here and are
        // left for subclasses to check.
        this.macAddress = device.getAddress();
        this.name = device.getName();

        this.mRssi = rssi;

        if (mRssi == 0) {
            throw new Exception("Invalid CyPhyEddystone : Invalid Information");
        }
    }

    public static final Creator<CyPhyEddystone> CREATOR = new Creator<CyPhyEddystone>() {
        public CyPhyEddystone createFromParcel(Parcel in) {
            return new CyPhyEddystone(in);
        }

        public CyPhyEddystone[] newArray(int size) {
            return new CyPhyEddystone[size];
        }
    };

    public CyPhyEddystone(Parcel all) {
        // createStringArray reads the length from the parcel, so a longer array written by a
        // subclass is still accepted. Only the first three entries are used.
        String[] strings = all.createStringArray();
        this.macAddress = strings[0];
        this.name = strings[1];
        this.mRssi = Double.valueOf(strings[2]);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        String[] strings = {macAddress, name, String.valueOf(mRssi)};
        dest.writeStringArray(strings);
    }

    @Override
    public boolean equals(Object aObject) {
        // Identity is the MAC address only, which keeps equals consistent with hashCode below.
        if (aObject instanceof CyPhyEddystone)
            return macAddress.equals(((CyPhyEddystone) aObject).macAddress);
        else
            return false;
    }

    @Override
    public int hashCode() {
        return macAddress.hashCode();
    }

    @Override
    public String toString() {
        return mGson.toJson(this);
    }
}
