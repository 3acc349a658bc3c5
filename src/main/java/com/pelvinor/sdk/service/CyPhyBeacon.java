/*
 * Turns one BLE advertisement into a validated beacon record, using either a platform ScanResult
 * or raw bytes plus device and signal strength supplied by the caller. Both constructors run the
 * same steps through Utility.BeaconParser: check the UUID, read major and minor, fix the measured
 * power and type, then read the battery, throwing on anything invalid. Records are sent between
 * components either as a Parcel holding ten strings or as Gson JSON. Equality and hashing use the
 * encrypted id built from UUID, major and minor, so repeated sightings of one beacon collapse in
 * hash sets.
 */
package com.pelvinor.sdk.service;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanResult;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.Gson;
import com.pelvinor.sdk.utility.Constants;

import java.util.Locale;

public class CyPhyBeacon implements Parcelable {

    private static Gson mGson = new Gson();

    // Public variables
    public String mUUID = "";
    public int mMajor = -1;
    public int mMinor = -1;
    public String macAddress = "";
    public String name = "";
    public double mRssi = 0;
    public double mAvgRssi = 0;
    public String mMeasuredPower = "";
    public int type = 0;
    public int mBatteryCapacity = -1;

    /**
     * Construct Function
     */
    public CyPhyBeacon(ScanResult result) throws Exception {
        // The platform can report a scan with no scan record, so null is caught here before any
        // byte parsing.
        byte[] advertisement = result.getScanRecord() == null ? null : result.getScanRecord().getBytes();

        if (advertisement == null) {
            throw new Exception("Invalid Advertisement");
        }

        this.macAddress = result.getDevice().getAddress();
        this.name = result.getDevice().getName();

        this.mUUID = Utility.BeaconParser.getUuidFromByteArray(advertisement).toUpperCase(Locale.US);
        // The UUID is upper-cased with Locale.US so the check does not depend on the device
        // locale. Only the three configured UUIDs are accepted; any other throws before the
        // remaining fields are parsed.
        if (!(mUUID.equalsIgnoreCase(Constants.BEACON_UUID1) ||
                mUUID.equalsIgnoreCase(Constants.BEACON_UUID2) ||
                mUUID.equalsIgnoreCase(Constants.BEACON_UUID3))) {
            throw new Exception("Invalid CyPhyBeacon : Invalid UUID");
        }

        this.mMajor = Utility.BeaconParser.getMajorFromByteArray(advertisement);
        this.mMinor = Utility.BeaconParser.getMinorFromByteArray(advertisement);

        if (Utility.BeaconParser.isCyPhyBeaconFromByteArray(advertisement, mMajor, mMinor))
            this.type = 0;
        else
            this.type = 1;

        // When major and minor are both 65535, the measured power is fixed at "-66" instead of
        // being read from the bytes.
        this.mMeasuredPower =
                mMajor == 65535 && mMinor == 65535 ?
                        "-66" : Utility.BeaconParser.getMeasuredPowerFromByteArray(advertisement);

        // This is where type is finally set: 1 when measured power is "-66" and 0 otherwise. For
        // example, major 65535 and minor 65535 give "-66" and so type 1.
        if (mMeasuredPower.equals("-66"))
            this.type = 1;
        else
            this.type = 0;

        // The battery parser is given type, so this step must come after type is final.
        this.mBatteryCapacity = Utility.BeaconParser.getBatteryFromByteArray(advertisement, type);

        this.mRssi = result.getRssi();
        // The average starts from this single reading.
        this.mAvgRssi = result.getRssi();

        // A reading of 0, a major or minor still at -1, or an empty measured power makes the
        // record invalid, and the constructor throws.
        if (mRssi == 0 || mMajor == -1 || mMinor == -1 || mMeasuredPower.length() <= 0) {
            throw new Exception("Invalid CyPhyBeacon : Invalid Information");
        }
    }

    /**
     * Construct Function
     */
    public CyPhyBeacon(byte[] advertisement, BluetoothDevice device, int rssi) throws Exception {

        // Runs the same steps as the ScanResult constructor, but it does not check the
        // advertisement for null before parsing it.
        this.macAddress = device.getAddress();
        this.name = device.getName();

        this.mUUID = Utility.BeaconParser.getUuidFromByteArray(advertisement).toUpperCase(Locale.US);
        if (!(mUUID.equalsIgnoreCase(Constants.BEACON_UUID1) ||
                mUUID.equalsIgnoreCase(Constants.BEACON_UUID2) ||
                mUUID.equalsIgnoreCase(Constants.BEACON_UUID3))) {
            throw new Exception("Invalid CyPhyBeacon : Invalid UUID");
        }

        this.mMajor = Utility.BeaconParser.getMajorFromByteArray(advertisement);
        this.mMinor = Utility.BeaconParser.getMinorFromByteArray(advertisement);

        if (Utility.BeaconParser.isCyPhyBeaconFromByteArray(advertisement, mMajor, mMinor))
            this.type = 0;
        else
            this.type = 1;

        this.mMeasuredPower =
                mMajor == 65535 && mMinor == 65535 ?
                        "-66" : Utility.BeaconParser.getMeasuredPowerFromByteArray(advertisement);

        if (mMeasuredPower.equals("-66"))
            this.type = 1;
        else
            this.type = 0;

        this.mBatteryCapacity = Utility.BeaconParser.getBatteryFromByteArray(advertisement, type);

        this.mRssi = rssi;
        this.mAvgRssi = rssi;

        if (mRssi == 0 || mMajor == -1 || mMinor == -1 || mMeasuredPower.length() <= 0) {
            throw new Exception("Invalid CyPhyBeacon : Invalid Information");
        }
    }

    public static final Creator<CyPhyBeacon> CREATOR = new Creator<CyPhyBeacon>() {
        public CyPhyBeacon createFromParcel(Parcel in) {
            return new CyPhyBeacon(in);
        }

        public CyPhyBeacon[] newArray(int size) {
            return new CyPhyBeacon[size];
        }
    };

    public CyPhyBeacon(Parcel all) {
        // The array is pre-sized to ten because readStringArray fills an existing array, which
        // must match the length written by writeToParcel. Index order must match that method
        // exactly.
        String[] strings = new String[10];
        all.readStringArray(strings);
        this.mUUID = strings[0];
        // Numeric fields are parsed back from text, so a non-numeric string throws
        // NumberFormatException.
        this.mMajor = Integer.valueOf(strings[1]);
        this.mMinor = Integer.valueOf(strings[2]);
        this.macAddress = strings[3];
        this.name = strings[4];
        this.mRssi = Double.valueOf(strings[5]);
        this.mMeasuredPower = strings[6];
        this.mBatteryCapacity = Integer.valueOf(strings[7]);
        this.type = Integer.valueOf(strings[8]);
        this.mAvgRssi = Double.valueOf(strings[9]);
    }

    /**
     *  UUID + Major + Minor
     */
    public String getEncryptedId() {
        // Major and minor are passed as decimal text. For example, major 1 and minor 2 become "1"
        // and "2". The result is upper-cased so ids compare the same whatever case the helper
        // returns.
        return Utility.getBeaconEncryptedID(mUUID,
                String.valueOf(mMajor),
                String.valueOf(mMinor)).toUpperCase(Locale.US);
    }

    /**
     * Return the distance from beacon device
     * */
    public double getDistance() {
        // Measured power is stored as text and parsed here, for example "-66" becomes -66. The
        // distance uses the latest mRssi, not mAvgRssi, and the type picks the calculation.
        return Utility.calculateDistance(Integer.parseInt(mMeasuredPower),
                mRssi, type);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Ten strings are written in a fixed order, which the Parcel constructor reads back by
        // index.
        String[] strings = {mUUID, String.valueOf(mMajor), String.valueOf(mMinor),
                macAddress, name, String.valueOf(mRssi), mMeasuredPower,
                String.valueOf(mBatteryCapacity), String.valueOf(type), String.valueOf(mAvgRssi)};
        dest.writeStringArray(strings);
    }

    /**
     *  Compared with the encrypted id
     * */
    @Override
    public boolean equals(Object aObject) {
        // Two sightings with different RSSI or battery values are equal if UUID, major and minor
        // match, which keeps equals consistent with hashCode.
        if (aObject instanceof CyPhyBeacon)
            return getEncryptedId().equals(((CyPhyBeacon) aObject).getEncryptedId());
        else
            return false;
    }

    @Override
    public int hashCode() {
        return getEncryptedId().hashCode();
    }

    @Override
    public String toString() {
        // Gson writes the public instance fields and skips the static mGson, giving the JSON form
        // that CyPhyServiceReceiver decodes.
        return mGson.toJson(this);
    }
}
