/*
 * Provides static helpers that read fields from raw advertisement byte arrays at fixed indices and
 * format bytes as hex. They also build the upper-case string ids used as map keys and turn an RSSI
 * reading into a distance estimate. BeaconParser and EddystoneUIDParser each read one layout and
 * share toTwoDigitHex. Each reader indexes the array directly, so an array that is too short
 * throws ArrayIndexOutOfBoundsException.
 */
package com.pelvinor.sdk.service;

import com.pelvinor.sdk.controller.CyPhy;
import com.pelvinor.sdk.utility.Constants;

import java.util.Locale;

public class Utility {

    public static class BeaconParser {
        public  static  String getMeasuredPowerFromByteArray(byte [] advertisement)
        {
            // The byte is read as signed, so 0xC5 gives "-59".
            return Byte.toString(advertisement[29]);
        }
        public  static  int getMajorFromByteArray(byte [] advertisement)
        {
            // Two bytes are combined big-endian into 0–65535, for example 0x01 and 0x02 give 258.
            // Masking keeps a high byte from turning negative.
            return ((advertisement[25] & 0xff) << 8) + (advertisement[26] & 0xff);
        }
        public  static  int getMinorFromByteArray(byte [] advertisement)
        {
            return ((advertisement[27] & 0xff) << 8) + (advertisement[28] & 0xff);
        }

        public  static  boolean isCyPhyBeaconFromByteArray(byte[] advertisement,int inMajor,int inMinor)
        {
            // Reads a second major/minor pair from indices 38–41 and reports whether both values
            // match the ones passed in.
            int major =((advertisement[38] & 0xff) << 8) + (advertisement[39] & 0xff);
            int minor =((advertisement[40] & 0xff) << 8) + (advertisement[41] & 0xff);
            return major == inMajor && minor == inMinor;
        }

        public  static  int getBatteryFromByteArray(byte [] advertisement,int offset)
        {
            // Only a 62-byte array has a battery value. offset 0 selects index 37 and any other
            // value selects 57. Every other length returns -1.
            if(advertisement.length == 62)
            {
                if(offset ==0)
                {
                    return advertisement[37]&0xFF;
                }
                return advertisement[57]&0xFF;
            }
            return -1;
        }

        public  static  String getUuidFromByteArray(byte [] advertisement)
        {
            // Copies the 16 bytes at indices 9–24 and formats them the same way as
            // getGuidFromByteArray in NewBeaconService.
            byte offset = 9;
            byte[] bytes = new byte[16];
            int array_offset = 0;

            while(array_offset < bytes.length) {
                bytes[array_offset++] =advertisement[offset++];
            }

            StringBuilder sb = new StringBuilder();



            byte i = 0;

            sb.append(toTwoDigitHex(bytes[i++]));
            sb.append(toTwoDigitHex(bytes[i++]));
            sb.append(toTwoDigitHex(bytes[i++]));
            sb.append(toTwoDigitHex(bytes[i++]));
            sb.append("-");

            sb.append(toTwoDigitHex(bytes[i++]));
            sb.append(toTwoDigitHex(bytes[i++]));
            sb.append("-");

            sb.append(toTwoDigitHex(bytes[i++]));
            sb.append(toTwoDigitHex(bytes[i++]));
            sb.append("-");

            sb.append(toTwoDigitHex(bytes[i++]));
            sb.append(toTwoDigitHex(bytes[i++]));
            sb.append("-");

            sb.append(toTwoDigitHex(bytes[i++]));
            sb.append(toTwoDigitHex(bytes[i++]));
            sb.append(toTwoDigitHex(bytes[i++]));
            sb.append(toTwoDigitHex(bytes[i++]));
            sb.append(toTwoDigitHex(bytes[i++]));
            sb.append(toTwoDigitHex(bytes[i]));



            return sb.toString();
        }



    }

    public static class EddystoneUIDParser {
        public static String getNameSpaceIdFromByteArray(byte [] advertisement) {
            StringBuilder sb  = new StringBuilder();
            // Reads 10 bytes from indices 13–22 and returns 20 lowercase hex characters. The
            // instance id below reads 6 bytes from 23–28 and returns 12 characters.
            byte offset = 13;
            for(byte i =0; i<10;i++)
                sb.append( toTwoDigitHex(advertisement[offset+i]) );
            return sb.toString();
        }
        public static String getInstanceIdFromByteArray(byte [] advertisement) {
            StringBuilder sb  = new StringBuilder();
            byte offset = 23;
            for(byte i =0; i<6;i++)
                sb.append( toTwoDigitHex(advertisement[offset+i]) );
            return sb.toString();
        }
        public  static  String getMeasuredPowerFromByteArray(byte [] advertisement)
        {
            return Byte.toString(advertisement[12]);
        }
        public  static  int getBatteryFromByteArray(byte [] advertisement)
        {
            if(advertisement.length == 62)
            {
                return advertisement[34]&0xFF;
            }
            return -1;
        }
        public static String getEddystoneEncryptedID(String namespaceId, String instanceId) {
            // instanceId must have at least 12 characters, or substring throws. For example,
            // namespace "ab" and instance "0a0b0c0d0e0f" give "AB_0A0B0C_0D0E0F". A null namespace
            // becomes "NULL".
            return new StringBuilder(String.valueOf(namespaceId)).append("_").append(instanceId.substring(0, 6)).append("_").append(instanceId.substring(6, 12)).toString().toUpperCase(Locale.US);
        }
    }

    private static String toTwoDigitHex(byte value)
    {
        if ((value & 0xFF) <= 15) {
            return "0" + Integer.toHexString(value & 0xFF);
        }
        return Integer.toHexString(value & 0xFF);
    }

    public static double calculateNavDistance(int measuredPower, double rssi, int type) {
        // An rssi of 0 returns -1 so callers can tell a missing reading from a distance.
        if(rssi==0)
            return -1;
        // The NAV_N12DBM push mode delegates entirely to the profile's own estimate.
        if(Constants.PUSHMODE== Constants.PushMode.NAV_N12DBM) {
            return Constants.mProfile.estimatedDistance(rssi);
        }
        // Example: rssi -52 gives a ratio of 0.8 and 0.8^10 ≈ 0.107. rssi -78 gives 1.2 and 1.6 ×
        // 1.2^6 + 0.111 ≈ 4.889.
        double ratio = rssi/-65;
        if(ratio<1){
            return Math.pow(ratio,10);
        }
        else{
            return 1.6*Math.pow(ratio,6)+0.111;
        }
    }
    public static double calculateDistance(int measuredPower, double rssi, int type){
        double ratio;
        if(rssi==0)
            return -1;

        // The divisor is chosen by case-sensitive substring checks on the manufacturer string, and
        // the first match wins. A null or unmatched manufacturer uses -62.
        if(CyPhy.deviceManufacturer==null)
            ratio = rssi/-62;
        else if(CyPhy.deviceManufacturer.contains("HUAWEI"))
            ratio = rssi/-66;
        else if(CyPhy.deviceManufacturer.contains("HMD") || CyPhy.deviceManufacturer.contains("nokia"))
            ratio = rssi/-65;
        else if(CyPhy.deviceManufacturer.contains("HTC"))
            ratio = rssi/-65;
        else if(CyPhy.deviceManufacturer.contains("asus"))
            ratio = rssi/-65;
        else if(CyPhy.deviceManufacturer.contains("samsung"))
            ratio = rssi/-64.5;
        else if(CyPhy.deviceManufacturer.contains("Xiaomi"))
            ratio = rssi/-61;
        else if(CyPhy.deviceManufacturer.contains("LG"))
            ratio = rssi/-61.5;
        else
            ratio = rssi/-62;

        // Example with the default divisor: rssi -31 gives a ratio of 0.5 and 0.5^10 ≈ 0.00098.
        // rssi -62 gives a ratio of 1, which takes the else branch: 0.42093 + 0.54992 = 0.97085.
        if(ratio<1){
            return Math.pow(ratio,10);
        }
        else{
            return 0.42093*Math.pow(ratio,6.9476 )+0.54992;
        }
    }

    private static String fillZero(String msg,int length)
    {
        StringBuilder sb = new StringBuilder();
        // Left-pads with zeros up to length, for example "12" with length 5 gives "00012". A
        // string that is already long enough is returned unchanged.
        if(msg.length()<length)
        {
            int redundant = length -msg.length();
            for(int i=0;i<redundant;i++)
                sb.append("0");
        }
        sb.append(msg);
        return sb.toString();
    }
    public static String getBeaconEncryptedID(String mUUID,String mMajor,String mMinor) {
        // Example: UUID "abc", major "1" and minor "23" give "ABC_00001_00023". A null UUID
        // becomes "NULL".
        return new StringBuilder(String.valueOf(mUUID)).append("_").append(fillZero(mMajor,5)).append("_").append(fillZero(mMinor,5)).toString().toUpperCase(Locale.US);
    }

}
