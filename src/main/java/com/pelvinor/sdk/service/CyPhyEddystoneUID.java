/*
 * Extends the basic Eddystone record with Eddystone-UID fields read through
 * Utility.EddystoneUIDParser: namespace id, instance id, battery and measured power. Each
 * constructor first lets the parent set MAC, name and RSSI, then requires the namespace to match
 * the configured constant. Parcelling writes seven strings whose first three follow the parent
 * layout, so the parent can read its part before this class rewinds and reads them all. Equality
 * and hashing stay on the MAC address inherited from the parent.
 */
package com.pelvinor.sdk.service;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanResult;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.Gson;
import com.pelvinor.sdk.utility.Constants;

public class CyPhyEddystoneUID extends CyPhyEddystone implements Parcelable {

    private static Gson mGson = new Gson();

    // Public variables
    public String namespaceId = "";
    public String instanceId = "";
    public double mBattery = -1;
    public String mMeasuredPower = "";

    /**
     * Construct Function
     */
    public CyPhyEddystoneUID(ScanResult result) throws Exception {
        // The parent checks the scan record and rejects an RSSI of 0 first, so those errors come
        // before any namespace error.
        super(result);

        // The parent does not keep the bytes, so they are fetched again from the scan result.
        byte[] advertisement = result.getScanRecord() == null ? null : result.getScanRecord().getBytes();
        if (advertisement == null) {
            throw new Exception("Invalid CyPhyEddystoneUID : Invalid Advertisement");
        }

        this.namespaceId = Utility.EddystoneUIDParser.getNameSpaceIdFromByteArray(advertisement);
        // Only the configured namespace is accepted; any other namespace throws before instance
        // id, battery or measured power are read.
        if (!namespaceId.equalsIgnoreCase(Constants.EDDYSTONE_NAMESPACE1))
            throw new Exception("Invalid CyPhyEddystoneUID : Invalid Namespace Id");

        this.instanceId =
                Utility.EddystoneUIDParser.getInstanceIdFromByteArray(advertisement);
        this.mBattery =
                Utility.EddystoneUIDParser.getBatteryFromByteArray(advertisement);
        this.mMeasuredPower =
                Utility.EddystoneUIDParser.getMeasuredPowerFromByteArray(advertisement);
    }

    /**
     * Construct Function
     */
    public CyPhyEddystoneUID(byte[] advertisement, BluetoothDevice device, int rssi) throws Exception {
        super(advertisement, device, rssi);

        // This null check is needed because the parent's byte-array constructor never reads the
        // bytes.
        if (advertisement == null) {
            throw new Exception("Invalid CyPhyEddystoneUID : Invalid Advertisement");
        }

        this.namespaceId = Utility.EddystoneUIDParser.getNameSpaceIdFromByteArray(advertisement);
        if (!namespaceId.equalsIgnoreCase(Constants.EDDYSTONE_NAMESPACE1)) {
            throw new Exception("Invalid CyPhyEddystoneUID : Invalid Namespace Id");
        }

        this.instanceId = Utility.EddystoneUIDParser.getInstanceIdFromByteArray(advertisement);
        this.mBattery = Utility.EddystoneUIDParser.getBatteryFromByteArray(advertisement);
        this.mMeasuredPower = Utility.EddystoneUIDParser.getMeasuredPowerFromByteArray(advertisement);
    }

    public static final Creator<CyPhyEddystoneUID> CREATOR = new Creator<CyPhyEddystoneUID>() {
        public CyPhyEddystoneUID createFromParcel(Parcel in) {
            return new CyPhyEddystoneUID(in);
        }

        public CyPhyEddystoneUID[] newArray(int size) {
            return new CyPhyEddystoneUID[size];
        }
    };

    public CyPhyEddystoneUID(Parcel all) {
        // The read position is saved before the parent consumes the array, so the private
        // constructor can return to it.
        this(all, all.dataPosition());
    }

    /** The parent reads the whole string array first; its seven strings are then read again from start. */
    private CyPhyEddystoneUID(Parcel all, int start) {
        super(all);
        // Rewinds to the saved start and reads the same string array again in full. After the
        // read, the parcel sits just past the array, as it did after the parent's read.
        all.setDataPosition(start);
        String[] strings = all.createStringArray();
        this.macAddress = strings[0];
        this.name = strings[1];
        this.mRssi = Double.valueOf(strings[2]);
        this.namespaceId = strings[3];
        this.instanceId = strings[4];
        this.mBattery = Double.parseDouble(strings[5]);
        this.mMeasuredPower = strings[6];
    }

    /**
     *  Namespace Id + Instance Id
     */
    public String getEncryptedId() {
        // Built from the namespace and instance ids, but equals and hashCode do not use it; they
        // use the MAC address.
        return Utility.EddystoneUIDParser.getEddystoneEncryptedID(namespaceId, instanceId);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The first three entries keep the parent's order (MAC, name, RSSI), which the parent's
        // Parcel constructor relies on.
        String[] strings = {macAddress, name, String.valueOf(mRssi),
                namespaceId, instanceId, String.valueOf(mBattery), mMeasuredPower};
        dest.writeStringArray(strings);
    }

    /**
     *  Compared with the MAC address
     * */
    @Override
    public boolean equals(Object aObject) {
        // Any CyPhyEddystone with the same MAC is equal, including a plain parent instance. The
        // inherited hashCode also uses the MAC, so hash sets hold one entry per address.
        if (aObject instanceof CyPhyEddystone)
            return macAddress.equals(((CyPhyEddystone) aObject).macAddress);
        else
            return false;
    }

    @Override
    public String toString() {
        return mGson.toJson(this);
    }
}
