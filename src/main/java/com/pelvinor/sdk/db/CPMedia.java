/*
 * Holds one row of CPMEDIA for CPMediaDao: a key, a datId, the data string and a last update time,
 * each with a plain getter and setter.
 */
package com.pelvinor.sdk.db;

/**
 * Entity of the cached drag or push content of one eventId_imgId_dragX key. Every field is boxed and may be null.
 */
public class CPMedia {

    /**
     * Row key. It is null until the insert's row id is written back.
     */
    private Long id;
    private String datId;
    private String data;
    private String lastUpdateTime;

    public CPMedia() {
    }

    public CPMedia(Long id) {
        this.id = id;
    }

    /**
     * Arguments follow column order: id, datId, data, lastUpdateTime.
     */
    public CPMedia(Long id, String datId, String data, String lastUpdateTime) {
        this.id = id;
        this.datId = datId;
        this.data = data;
        this.lastUpdateTime = lastUpdateTime;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getDatId() {
        return datId;
    }

    public void setDatId(String datId) {
        this.datId = datId;
    }

    public String getData() {
        return data;
    }

    public void setData(String data) {
        this.data = data;
    }

    public String getLastUpdateTime() {
        return lastUpdateTime;
    }

    public void setLastUpdateTime(String lastUpdateTime) {
        this.lastUpdateTime = lastUpdateTime;
    }

}
