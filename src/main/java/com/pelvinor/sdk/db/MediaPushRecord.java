/*
 * Holds one row of the MEDIA_PUSH_RECORD table as plain mutable fields with getters and setters,
 * one field per column. MediaPushRecordDao builds it from a cursor through the full constructor or
 * refills it through the setters. It reads the fields back through the getters when it binds
 * insert and update statements.
 */
package com.pelvinor.sdk.db;

/**
 * Entity of one pushed media item. Every field is boxed and may be null.
 */
public class MediaPushRecord {

    /**
     * Null until the row is inserted. A null id lets the AUTOINCREMENT key choose the value, and
     * MediaPushRecordDao.updateKeyAfterInsert then stores the new row id here.
     */
    private Long id;
    private String beaconId;
    private String eventId;
    private String imgId;
    private Long lastPushTime;
    private String datDetail;
    private String packageName;
    private String projectId;

    public MediaPushRecord() {
    }

    public MediaPushRecord(Long id) {
        this.id = id;
    }

    /**
     * Parameter order is the column order 0 to 7 that MediaPushRecordDao.readEntity passes in.
     * Reordering the String parameters would silently swap values such as beaconId, eventId and
     * imgId.
     */
    public MediaPushRecord(Long id, String beaconId, String eventId, String imgId, Long lastPushTime, String datDetail, String packageName, String projectId) {
        this.id = id;
        this.beaconId = beaconId;
        this.eventId = eventId;
        this.imgId = imgId;
        this.lastPushTime = lastPushTime;
        this.datDetail = datDetail;
        this.packageName = packageName;
        this.projectId = projectId;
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

    public String getEventId() {
        return eventId;
    }

    public void setEventId(String eventId) {
        this.eventId = eventId;
    }

    public String getImgId() {
        return imgId;
    }

    public void setImgId(String imgId) {
        this.imgId = imgId;
    }

    public Long getLastPushTime() {
        return lastPushTime;
    }

    public void setLastPushTime(Long lastPushTime) {
        this.lastPushTime = lastPushTime;
    }

    public String getDatDetail() {
        return datDetail;
    }

    public void setDatDetail(String datDetail) {
        this.datDetail = datDetail;
    }

    public String getPackageName() {
        return packageName;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public String getProjectId() {
        return projectId;
    }

    public void setProjectId(String projectId) {
        this.projectId = projectId;
    }

}
