package com.gallavio.sync;

/**
 * What the sync needs to know of the application configuration.
 */
public interface SyncConfiguration {

    /**
     * The address of the server to sync with.
     */
    String getBrowserUrl();
}
