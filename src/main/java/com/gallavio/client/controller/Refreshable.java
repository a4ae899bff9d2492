package com.gallavio.client.controller;

/**
 * Interface implemented by elements that can be refreshed.
 */
public interface Refreshable {

    /**
     * Called when the element is to be refreshed.
     */
    void refresh();
}
