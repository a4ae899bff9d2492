package com.gallavio.contacts.syncml.spds;

import com.gallavio.sync.SyncAnchor;

/**
 * The SyncML anchor of a source: the time of the last sync the server completed with this device
 * (last) and the time of the sync in progress (next). Stored as the string "last,next"; a last
 * of 0 means the source never completed a sync.
 */
public class TimestampAnchor implements SyncAnchor {

    private long last;
    private long next;

    public TimestampAnchor() {
    }

    public long getLast() {
        return last;
    }

    public long getNext() {
        return next;
    }

    /**
     * Starts a session at the given time.
     */
    public void setNext(long next) {
        this.next = next;
    }

    /**
     * Called when the session ended well: the next anchor becomes the last one.
     */
    public void commit() {
        last = next;
    }

    @Override
    public void setAnchor(String anchor) {
        int comma = anchor.indexOf(',');
        if (comma < 0) {
            throw new IllegalArgumentException("Invalid anchor format: " + anchor);
        }
        last = Long.parseLong(anchor.substring(0, comma));
        next = Long.parseLong(anchor.substring(comma + 1));
    }

    @Override
    public String getAnchor() {
        return last + "," + next;
    }

    @Override
    public void reset() {
        last = 0;
        next = 0;
    }
}
