package com.gallavio.client.ui;

/**
 * Listener invoked whenever a refresh is requested.
 */
public interface RefreshListener {
    /**
     * Called when a refresh is triggered
     */
    public void onRefresh();

}
