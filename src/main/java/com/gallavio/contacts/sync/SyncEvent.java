package com.gallavio.contacts.sync;

/**
 * Something that happened to the items of a source and that a change tracker may record.
 */
public class SyncEvent {
}
