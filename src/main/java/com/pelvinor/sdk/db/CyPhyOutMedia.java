/*
 * Holds one CY_PHY_OUT_MEDIA row: an id plus a package name and a date string, all nullable and
 * unchecked. CyPhyOutMediaDao builds rows into it through the three-argument constructor, whose
 * order matches the columns.
 */
package com.pelvinor.sdk.db;

/**
 * Entity of media handed out to a package. Every field is boxed and may be null.
 */
public class CyPhyOutMedia {

    /**
     * Null until an insert, when CyPhyOutMediaDao writes the row id here.
     */
    private Long id;
    private String packageName;
    private String yyyyMMdd;

    public CyPhyOutMedia() {
    }

    public CyPhyOutMedia(Long id) {
        this.id = id;
    }

    public CyPhyOutMedia(Long id, String packageName, String yyyyMMdd) {
        this.id = id;
        this.packageName = packageName;
        this.yyyyMMdd = yyyyMMdd;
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

}
