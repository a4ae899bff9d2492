package com.gallavio.client.controller;

/**
 * Told about a source whose items are still being processed on the server, so that the work is
 * done again later for it.
 */
public interface ProgressListener {

    void onResult(int sourceId);
}
