/*
 * Plain data holder for one CY_PHY_USER_LOG row. CyPhyUserLogDao fills it through the
 * five-argument constructor or the setters when it reads a cursor, and reads it through the
 * getters when it binds an insert or update.
 */
package com.pelvinor.sdk.db;

/**
 * Entity of the user of a package, sent by sendLog. Every field is boxed and may be null.
 */
public class CyPhyUserLog {

    /**
     * Stays null until the row is inserted, and a null id lets SQLite choose the key. The DAO then
     * stores the generated row id here.
     */
    private Long id;
    private String yyyyMMdd;
    private String HHmmZ;
    private String userId;
    private String packageName;

    public CyPhyUserLog() {
    }

    public CyPhyUserLog(Long id) {
        this.id = id;
    }

    public CyPhyUserLog(Long id, String yyyyMMdd, String HHmmZ, String userId, String packageName) {
        this.id = id;
        this.yyyyMMdd = yyyyMMdd;
        this.HHmmZ = HHmmZ;
        this.userId = userId;
        this.packageName = packageName;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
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

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getPackageName() {
        return packageName;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

}
