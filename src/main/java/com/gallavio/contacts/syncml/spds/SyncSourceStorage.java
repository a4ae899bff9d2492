package com.gallavio.contacts.syncml.spds;

/**
 * The device settings as the configuration stores them for the sync sources; SyncSettings is the
 * one implementation.
 */
public interface SyncSourceStorage {
}
