/*
 * Holds one row of CPLIST for CPListDao: a key plus device, project id, last update time, playlist
 * id and data. Every field except the key is a string, and each has a plain getter and setter.
 */
package com.pelvinor.sdk.db;

/**
 * Entity of the cached playlist JSON of one device in a project. Every field is boxed and may be null.
 */
public class CPList {

    /**
     * Row key. It is null until CPListDao writes back the id of the inserted row.
     */
    private Long id;
    private String device;
    private String projectId;
    /**
     * Kept as a String in a TEXT column, so SQL comparisons on it are textual, not numeric.
     */
    private String lastUpdateTime;
    private String playlistId;
    /**
     * Stored whole in one TEXT column.
     */
    private String data;

    public CPList() {
    }

    public CPList(Long id) {
        this.id = id;
    }

    /**
     * Arguments follow column order, ending with data at ordinal 5.
     */
    public CPList(Long id, String device, String projectId, String lastUpdateTime, String playlistId, String data) {
        this.id = id;
        this.device = device;
        this.projectId = projectId;
        this.lastUpdateTime = lastUpdateTime;
        this.playlistId = playlistId;
        this.data = data;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getDevice() {
        return device;
    }

    public void setDevice(String device) {
        this.device = device;
    }

    public String getProjectId() {
        return projectId;
    }

    public void setProjectId(String projectId) {
        this.projectId = projectId;
    }

    public String getLastUpdateTime() {
        return lastUpdateTime;
    }

    public void setLastUpdateTime(String lastUpdateTime) {
        this.lastUpdateTime = lastUpdateTime;
    }

    public String getPlaylistId() {
        return playlistId;
    }

    public void setPlaylistId(String playlistId) {
        this.playlistId = playlistId;
    }

    public String getData() {
        return data;
    }

    public void setData(String data) {
        this.data = data;
    }

}
