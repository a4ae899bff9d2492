package com.gallavio.contacts.sync;

/**
 * A change tracker could not read or write the state of the items it tracks.
 */
public class TrackerException extends Exception {

    public TrackerException(String message) {
        super(message);
    }
}
