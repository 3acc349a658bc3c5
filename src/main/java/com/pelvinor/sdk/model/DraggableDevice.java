/*
 * A mutable holder of three longs with no logic of its own; its string form is only showingURI in
 * decimal, so a device built as (42, 7, 1000) prints as "42".
 */
package com.pelvinor.sdk.model;

/**
 * A Wi-Fi multicast source seen at one axis. Its string form is the URI of the media it shows, the
 * name under which that media and its JSON are saved.
 */
public class DraggableDevice {
    public long showingURI;
    public long axisX;
    public long updatedTime;

    public DraggableDevice(long showingURI, long axisX, long updatedTime) {
        this.showingURI = showingURI;
        this.axisX = axisX;
        this.updatedTime = updatedTime;
    }

    @Override
    public String toString() {
        return Long.toString(showingURI);
    }
}
