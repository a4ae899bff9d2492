package com.gallavio.contacts.syncml.spds;

import com.gallavio.contacts.sync.SourceStats;

/**
 * Figures of a SyncML source: how many items it holds, and how many items the last session sent
 * and received.
 */
public class SyncSourceStats implements SourceStats {

    private long count;
    private int sentItems;
    private int receivedItems;

    /**
     * @return the number of items the source holds, as counted at the last session
     */
    public long getCount() {
        return count;
    }

    public void setCount(long count) {
        this.count = count;
    }

    public int getSentItems() {
        return sentItems;
    }

    public int getReceivedItems() {
        return receivedItems;
    }

    /**
     * Clears the figures of the last session when a new one starts.
     */
    public void startSession() {
        sentItems = 0;
        receivedItems = 0;
    }

    public void addSentItems(int items) {
        sentItems += items;
    }

    public void addReceivedItems(int items) {
        receivedItems += items;
    }
}
