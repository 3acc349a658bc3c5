/*
 * Plain data holder for one EVENT_PUSH_RECORD row. EventPushRecordDao builds it from a cursor and
 * reads it back through the getters when writing.
 */
package com.pelvinor.sdk.db;

/**
 * Entity of the last push time of one event. Every field is boxed and may be null.
 */
public class EventPushRecord {

    /**
     * Null until inserted; the DAO then sets it to the generated row id.
     */
    private Long id;
    private String eventId;
    /**
     * Boxed so that a missing value maps to SQL NULL rather than 0. It is stored in an INTEGER
     * column.
     */
    private Long lastPushTime;
    private String packageName;

    public EventPushRecord() {
    }

    public EventPushRecord(Long id) {
        this.id = id;
    }

    public EventPushRecord(Long id, String eventId, Long lastPushTime, String packageName) {
        this.id = id;
        this.eventId = eventId;
        this.lastPushTime = lastPushTime;
        this.packageName = packageName;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getEventId() {
        return eventId;
    }

    public void setEventId(String eventId) {
        this.eventId = eventId;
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
