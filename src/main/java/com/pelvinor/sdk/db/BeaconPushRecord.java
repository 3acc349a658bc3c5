/*
 * Holds one row of BEACON_PUSH_RECORD for BeaconPushRecordDao. Like the popup record it carries a
 * key, beacon id, count, last push time and package name, and it adds a project id. Each field has
 * a plain getter and setter.
 */
package com.pelvinor.sdk.db;

/**
 * Entity of the push count of one beacon. Every field is boxed and may be null.
 */
public class BeaconPushRecord {

    /**
     * Row key. It is null before insert and is then set to the row id by
     * BeaconPushRecordDao.updateKeyAfterInsert.
     */
    private Long id;
    private String beaconId;
    private Integer count;
    private Long lastPushTime;
    /**
     * Stored in PROJECT_ID at ordinal 4, which comes before packageName at ordinal 5.
     */
    private String projectId;
    private String packageName;

    public BeaconPushRecord() {
    }

    public BeaconPushRecord(Long id) {
        this.id = id;
    }

    /**
     * Arguments follow the column order that BeaconPushRecordDao.readEntity reads, with projectId
     * before packageName.
     */
    public BeaconPushRecord(Long id, String beaconId, Integer count, Long lastPushTime, String projectId, String packageName) {
        this.id = id;
        this.beaconId = beaconId;
        this.count = count;
        this.lastPushTime = lastPushTime;
        this.projectId = projectId;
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

    public String getProjectId() {
        return projectId;
    }

    public void setProjectId(String projectId) {
        this.projectId = projectId;
    }

    public String getPackageName() {
        return packageName;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

}
