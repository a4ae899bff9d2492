package com.gallavio.sapisync;

import com.gallavio.util.StringUtils;

/**
 * Sync anchor made of two timestamps, stored as the string "lastSent,lastReceived".
 */
public class SyncAnchor implements com.gallavio.sync.SyncAnchor {


    private long lastSentTimestamp;

    private long lastReceivedTimestamp;

    public SyncAnchor() {
    }


    /**
     * Set the anchor represented by the specified string.
     * If the string is not correctly formatted, an IllegalArgumentException is thrown.
     *
     * @param anchor the anchor representation
     * @throws IllegalArgumentException if the specified string holds an invalid anchor
     */
    @Override
    public void setAnchor(String anchor) {

        if(anchor == null) {
            throw new IllegalArgumentException("Anchor is null");
        }

        // The anchor string is in the format
        // lastSentTimestamp "," lastReceivedTimestamp
        String[] buffer = StringUtils.splitByChars(anchor, ",");

        // Exactly two parts are required, so "5" and "1,2,3" are both rejected.
        if(buffer.length != 2) {
            throw new IllegalArgumentException("Invalid anchor format");
        }

        // A non-numeric part throws NumberFormatException, which is an IllegalArgumentException.
        // If the second part fails, lastSentTimestamp has already been changed.
        lastSentTimestamp = Long.parseLong(buffer[0]);

        lastReceivedTimestamp = Long.parseLong(buffer[1]);

    }


    /**
     * Returns the anchor's string representation
     *
     * @return String
     */
    @Override
    public String getAnchor() {

        // The anchor string is in the format
        // lastSentTimestamp "," lastReceivedTimestamp

        return new StringBuffer().append(lastSentTimestamp)
                                 .append(",")
                                 .append(lastReceivedTimestamp)
                                 .toString();
    }

    /**
     * Return the timestamp of the last received object
     *
     * @return long
     */
    public long getLastReceivedTimestamp() {
        return lastReceivedTimestamp;
    }

    /**
     * Set the timestamp of the last received object
     *
     * @param timestamp
     */
    public void setLastReceivedTimestamp(long timestamp) {
        this.lastReceivedTimestamp = timestamp;
    }

    /**
     * Reset the anchor
     */
    @Override
    public void reset() {

        // Zero for both timestamps is the starting state; getAnchor then returns "0,0".
        lastSentTimestamp = 0;
        lastReceivedTimestamp = 0;
    }
}
