/*
 * Holds one row of BEACON_POPUP_RECORD as written and read by BeaconPopupRecordDao: a key, a
 * beacon id, a count, a last push time and a package name, each with a plain getter and setter.
 */
package com.pelvinor.sdk.db;

/**
 * Entity of the popup count of one beacon. Every field is boxed and may be null.
 */
public class BeaconPopupRecord {

    /**
     * Row key. It is null until the DAO inserts the row and writes the new row id back.
     */
    private Long id;
    private String beaconId;
    private Integer count;
    private Long lastPushTime;
    private String packageName;

    public BeaconPopupRecord() {
    }

    /**
     * Sets only the key and leaves every other field null.
     */
    public BeaconPopupRecord(Long id) {
        this.id = id;
    }

    /**
     * Arguments follow the column order that BeaconPopupRecordDao.readEntity reads from the
     * cursor.
     */
    public BeaconPopupRecord(Long id, String beaconId, Integer count, Long lastPushTime, String packageName) {
        this.id = id;
        this.beaconId = beaconId;
        this.count = count;
        this.lastPushTime = lastPushTime;
        this.packageName = packageName;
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

    public Integer getCount() {
        return count;
    }

    public void setCount(Integer count) {
        this.count = count;
    }

    public Long getLastPushTime() {
        return lastPushTime;
    }

    public void setLastPushTime(Long lastPushTime) {
        this.lastPushTime = lastPushTime;
    }

    public String getPackageName() {
        return packageName;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

}
