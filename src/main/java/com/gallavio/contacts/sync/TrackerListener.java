package com.gallavio.contacts.sync;

/**
 * Listens to a change tracker. The trackers take a listener but tell it nothing yet.
 */
public interface TrackerListener {
}
