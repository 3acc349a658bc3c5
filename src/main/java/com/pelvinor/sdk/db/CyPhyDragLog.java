/*
 * Holds the values of one CY_PHY_DRAG_LOG row, read and written by CyPhyDragLogDao through the
 * getters, setters and ten-argument constructor. Nothing checks the values. Every field may be
 * null, and the date and time strings are stored as given, with no parsing or format check.
 */
package com.pelvinor.sdk.db;

/**
 * Entity of one drag, waiting for sendLog. Every field is boxed and may be null.
 */
public class CyPhyDragLog {

    /**
     * Null for an object that was never inserted; CyPhyDragLogDao sets it from the new row id
     * after an insert.
     */
    private Long id;
    private String packageName;
    private String yyyyMMdd;
    private String HHmmZ;
    private String hash;
    private String mediaDeviceId;
    private String eventId;
    private String userId;
    private String desc;
    private String type;

    public CyPhyDragLog() {
    }

    /**
     * Leaves every field except id null.
     */
    public CyPhyDragLog(Long id) {
        this.id = id;
    }

    /**
     * Parameters are in table column order because CyPhyDragLogDao.readEntity passes columns 0
     * through 9 in sequence. Since nine of them are Strings, reordering them would compile yet mix
     * up fields.
     */
    public CyPhyDragLog(Long id, String packageName, String yyyyMMdd, String HHmmZ, String hash, String mediaDeviceId, String eventId, String userId, String desc, String type) {
        this.id = id;
        this.packageName = packageName;
        this.yyyyMMdd = yyyyMMdd;
        this.HHmmZ = HHmmZ;
        this.hash = hash;
        this.mediaDeviceId = mediaDeviceId;
        this.eventId = eventId;
        this.userId = userId;
        this.desc = desc;
        this.type = type;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getPackageName() {
        return packageName;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public String getYyyyMMdd() {
        return yyyyMMdd;
    }

    public void setYyyyMMdd(String yyyyMMdd) {
        this.yyyyMMdd = yyyyMMdd;
    }

    public String getHHmmZ() {
        return HHmmZ;
    }

    public void setHHmmZ(String HHmmZ) {
        this.HHmmZ = HHmmZ;
    }

    public String getHash() {
        return hash;
    }

    public void setHash(String hash) {
        this.hash = hash;
    }

    public String getMediaDeviceId() {
        return mediaDeviceId;
    }

    public void setMediaDeviceId(String mediaDeviceId) {
        this.mediaDeviceId = mediaDeviceId;
    }

    public String getEventId() {
        return eventId;
    }

    public void setEventId(String eventId) {
        this.eventId = eventId;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getDesc() {
        return desc;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

}
