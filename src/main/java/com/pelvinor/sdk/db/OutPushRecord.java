/*
 * Holds one package's outgoing push settings and state as mutable boxed fields: a package name, a
 * beacon list string, a notify id, an interval, a limit, a running count and two time values. The
 * class checks nothing, so any field, including count and limit, may be null or negative. Callers
 * that do arithmetic or comparisons on these fields must handle null before unboxing, because
 * unboxing a null Long or Integer throws NullPointerException.
 */
package com.pelvinor.sdk.db;

/**
 * Entity of the push settings and count of a package. Every field is boxed and may be null.
 */
public class OutPushRecord {

    private Long id;
    private String packageName;
    private String beaconList;
    /**
     * Integer rather than Long like the other numeric fields, so it unboxes to int.
     */
    private Integer notifyId;
    private Long interval;
    private Long limit;
    /**
     * count and limit are both boxed Long. Comparing them with == compares object identity rather
     * than value, so they must be unboxed or compared with equals.
     */
    private Long count;
    private Long lastPushTime;
    private Long lastUpdateTime;

    public OutPushRecord() {
    }

    public OutPushRecord(Long id) {
        this.id = id;
    }

    /**
     * Takes every field in declaration order. Passing a null id leaves the record without a stored
     * key.
     */
    public OutPushRecord(Long id, String packageName, String beaconList, Integer notifyId, Long interval, Long limit, Long count, Long lastPushTime, Long lastUpdateTime) {
        this.id = id;
        this.packageName = packageName;
        this.beaconList = beaconList;
        this.notifyId = notifyId;
        this.interval = interval;
        this.limit = limit;
        this.count = count;
        this.lastPushTime = lastPushTime;
        this.lastUpdateTime = lastUpdateTime;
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

    public String getBeaconList() {
        return beaconList;
    }

    public void setBeaconList(String beaconList) {
        this.beaconList = beaconList;
    }

    public Integer getNotifyId() {
        return notifyId;
    }

    public void setNotifyId(Integer notifyId) {
        this.notifyId = notifyId;
    }

    public Long getInterval() {
        return interval;
    }

    public void setInterval(Long interval) {
        this.interval = interval;
    }

    public Long getLimit() {
        return limit;
    }

    public void setLimit(Long limit) {
        this.limit = limit;
    }

    public Long getCount() {
        return count;
    }

    public void setCount(Long count) {
        this.count = count;
    }

    public Long getLastPushTime() {
        return lastPushTime;
    }

    public void setLastPushTime(Long lastPushTime) {
        this.lastPushTime = lastPushTime;
    }

    public Long getLastUpdateTime() {
        return lastUpdateTime;
    }

    public void setLastUpdateTime(Long lastUpdateTime) {
        this.lastUpdateTime = lastUpdateTime;
    }

}
