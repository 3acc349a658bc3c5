/*
 * Holds one record keyed by a Long id, with package name, user id, token, project id, notify and
 * scanning settings, two interval values, expiry, auth date and a default beacon, all as nullable
 * boxed types. Constructors build an empty record, one with only the id, or a fully populated one.
 * Accessors read and write the fields directly, except the two interval getters, which turn a
 * missing value into -1.
 */
package com.pelvinor.sdk.db;

public class UserRecord {

    private Long id;
    private String packageName;
    private String userId;
    private String token;
    private String projectId;
    private Boolean autoNotify;
    private Integer scanningMode;
    /**
     * These two fields may be stored as null; their getters report that as -1, the same sentinel
     * AuthenticationData uses for an absent or unparseable interval.
     */
    private Long serviceRestIx;
    private Long serviceScanIx;
    private Long expiry;
    private Long authDate;
    private String defaultBeacon;

    /**
     * Leaves every field null.
     */
    public UserRecord() {
    }

    public UserRecord(Long id) {
        this.id = id;
    }

    /**
     * Arguments follow the order the fields are declared in above, and any of them, the id
     * included, may be null.
     */
    public UserRecord(Long id, String packageName, String userId, String token, String projectId, Boolean autoNotify, Integer scanningMode, Long serviceRestIx, Long serviceScanIx, Long expiry, Long authDate, String defaultBeacon) {
        this.id = id;
        this.packageName = packageName;
        this.userId = userId;
        this.token = token;
        this.projectId = projectId;
        this.autoNotify = autoNotify;
        this.scanningMode = scanningMode;
        this.serviceRestIx = serviceRestIx;
        this.serviceScanIx = serviceScanIx;
        this.expiry = expiry;
        this.authDate = authDate;
        this.defaultBeacon = defaultBeacon;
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

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public String getProjectId() {
        return projectId;
    }

    public void setProjectId(String projectId) {
        this.projectId = projectId;
    }

    public Boolean getAutoNotify() {
        return autoNotify;
    }

    public void setAutoNotify(Boolean autoNotify) {
        this.autoNotify = autoNotify;
    }

    public Integer getScanningMode() {
        return scanningMode;
    }

    public void setScanningMode(Integer scanningMode) {
        this.scanningMode = scanningMode;
    }

    public Long getServiceRestIx() {
        // Returns the stored value, or -1 when it is null: null gives -1 and 5000 gives 5000; the
        // null check comes first because comparing with -1L unboxes the Long.
        return serviceRestIx != null && serviceRestIx != -1L ? serviceRestIx : -1L;
    }

    public void setServiceRestIx(Long serviceRestIx) {
        this.serviceRestIx = serviceRestIx;
    }

    public Long getServiceScanIx() {
        // Same rule as getServiceRestIx: the result is never null, with -1 standing for an unset
        // value.
        return serviceScanIx != null && serviceScanIx != -1L ? serviceScanIx : -1L;
    }

    public void setServiceScanIx(Long serviceScanIx) {
        this.serviceScanIx = serviceScanIx;
    }

    public Long getExpiry() {
        return expiry;
    }

    public void setExpiry(Long expiry) {
        this.expiry = expiry;
    }

    public Long getAuthDate() {
        return authDate;
    }

    public void setAuthDate(Long authDate) {
        this.authDate = authDate;
    }

    public String getDefaultBeacon() {
        return defaultBeacon;
    }

    public void setDefaultBeacon(String defaultBeacon) {
        this.defaultBeacon = defaultBeacon;
    }
}
