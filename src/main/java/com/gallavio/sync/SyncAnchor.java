package com.gallavio.sync;

/**
 * The point up to which a source is in sync, kept in its SourceConfig and stored as a string.
 */
public interface SyncAnchor {

    /**
     * Restores the anchor from the string that getAnchor returned.
     */
    void setAnchor(String anchor);

    String getAnchor();

    /**
     * Goes back to the start, so the next sync is a full one.
     */
    void reset();
}
