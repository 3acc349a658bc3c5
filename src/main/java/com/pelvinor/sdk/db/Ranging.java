/*
 * Holds only a row id for the RANGING table, which RangingDao fills after insert.
 */
package com.pelvinor.sdk.db;

/**
 * Entity of ranging data; only cleared. Every field is boxed and may be null.
 */
public class Ranging {

    private Long id;

    public Ranging() {
    }

    public Ranging(Long id) {
        this.id = id;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

}
