/*
 * Holds one scanned beacon's SCAN_BEACON row, keeping the battery as a String even though the
 * column is declared INTEGER. Equality and hashing use only beaconId, so collections treat records
 * with the same beacon id as one beacon. toCsv renders the two report fields as one line.
 */
package com.pelvinor.sdk.db;

/**
 * Entity of a scanned beacon and its last battery level, for the battery report. Every field is boxed and may be null.
 */
public class ScanBeacon {

    private Long id;
    private String beaconId;
    /**
     * Kept as a String. ScanBeaconDao binds it as text and reads it back with getString, whatever
     * SQLite stored.
     */
    private String battery;
    private Long lastUpdateTime;

    public ScanBeacon() {
    }

    public ScanBeacon(Long id) {
        this.id = id;
    }

    public ScanBeacon(Long id, String beaconId, String battery, Long lastUpdateTime) {
        this.id = id;
        this.beaconId = beaconId;
        this.battery = battery;
        this.lastUpdateTime = lastUpdateTime;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getBeaconId() {
        return beaconId;
    }

    public void setBeaconId(String beaconId) {
        this.beaconId = beaconId;
    }

    public String getBattery() {
        return battery;
    }

    public void setBattery(String battery) {
        this.battery = battery;
    }

    public Long getLastUpdateTime() {
        return lastUpdateTime;
    }

    public void setLastUpdateTime(Long lastUpdateTime) {
        this.lastUpdateTime = lastUpdateTime;
    }

    /** One CSV row of the battery report: beacon id and battery, ended by CRLF. */
    public String toCsv() {
        // Fields are joined as they are, with no quoting. beaconId "B1" and battery "80" give
        // "B1,80\r\n", a null field prints as the text null, and a comma inside a value adds an
        // extra column.
        return beaconId + "," + battery + "\r\n";
    }

    /** Two records are the same beacon when their beacon ids are equal. */
    @Override
    public boolean equals(Object o) {
        // Only beaconId is compared, so two records with different ids or battery values but the
        // same beaconId are equal, for example as HashSet members. A record whose beaconId is null
        // is equal to no record.
        return o instanceof ScanBeacon && beaconId != null && beaconId.equals(((ScanBeacon) o).beaconId);
    }

    @Override
    public int hashCode() {
        // Hashes the same beaconId that equals compares, so equal records share a hash. A null
        // beaconId hashes to 0.
        return beaconId == null ? 0 : beaconId.hashCode();
    }

}
