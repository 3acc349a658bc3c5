/*
 * Plain holder for one CY_PHY_DEVICE_LOG row, filled by callers through the setters or by
 * CyPhyDeviceLogDao through the seven-argument constructor. The setters check nothing, and every
 * field, id included, may be null.
 */
package com.pelvinor.sdk.db;

/**
 * Entity of the device of a package, sent by sendLog. Every field is boxed and may be null.
 */
public class CyPhyDeviceLog {

    /**
     * Null until the entity is inserted, when CyPhyDeviceLogDao writes the new row id here; a null
     * id on insert lets the database choose the key.
     */
    private Long id;
    private String deviceType;
    private String deviceOS;
    private String appVer;
    private String macAddr;
    private String packageName;
    private String gcmToken;

    public CyPhyDeviceLog() {
    }

    public CyPhyDeviceLog(Long id) {
        this.id = id;
    }

    /**
     * Arguments follow the table's column order because CyPhyDeviceLogDao.readEntity passes
     * columns 0 to 6 by position. Swapping two String parameters would still compile but fill the
     * wrong fields.
     */
    public CyPhyDeviceLog(Long id, String deviceType, String deviceOS, String appVer, String macAddr, String packageName, String gcmToken) {
        this.id = id;
        this.deviceType = deviceType;
        this.deviceOS = deviceOS;
        this.appVer = appVer;
        this.macAddr = macAddr;
        this.packageName = packageName;
        this.gcmToken = gcmToken;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getDeviceType() {
        return deviceType;
    }

    public void setDeviceType(String deviceType) {
        this.deviceType = deviceType;
    }

    public String getDeviceOS() {
        return deviceOS;
    }

    public void setDeviceOS(String deviceOS) {
        this.deviceOS = deviceOS;
    }

    public String getAppVer() {
        return appVer;
    }

    public void setAppVer(String appVer) {
        this.appVer = appVer;
    }

    public String getMacAddr() {
        return macAddr;
    }

    public void setMacAddr(String macAddr) {
        this.macAddr = macAddr;
    }

    public String getPackageName() {
        return packageName;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public String getGcmToken() {
        return gcmToken;
    }

    public void setGcmToken(String gcmToken) {
        this.gcmToken = gcmToken;
    }

}
