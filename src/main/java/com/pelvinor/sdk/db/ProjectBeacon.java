/*
 * Holds one PROJECT_BEACON row: a beacon id, a detail string, a package name and a last update
 * time. ProjectBeaconDao maps each field to the column of the same position, fills the object
 * through the full constructor or the setters, and reads it back through the getters.
 */
package com.pelvinor.sdk.db;

/**
 * Entity of a beacon of the project and its JSON detail. Every field is boxed and may be null.
 */
public class ProjectBeacon {

    /**
     * Null until inserted; ProjectBeaconDao.updateKeyAfterInsert then sets it to the new row id.
     */
    private Long id;
    private String beaconId;
    private String detail;
    private String packageName;
    private Long lastUpdateTime;

    public ProjectBeacon() {
    }

    public ProjectBeacon(Long id) {
        this.id = id;
    }

    /**
     * Parameter order is the column order 0 to 4 used by ProjectBeaconDao.readEntity. Reordering
     * the three String parameters would silently swap their columns.
     */
    public ProjectBeacon(Long id, String beaconId, String detail, String packageName, Long lastUpdateTime) {
        this.id = id;
        this.beaconId = beaconId;
        this.detail = detail;
        this.packageName = packageName;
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

    public String getDetail() {
        return detail;
    }

    public void setDetail(String detail) {
        this.detail = detail;
    }

    public String getPackageName() {
        return packageName;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public Long getLastUpdateTime() {
        return lastUpdateTime;
    }

    public void setLastUpdateTime(Long lastUpdateTime) {
        this.lastUpdateTime = lastUpdateTime;
    }

}
