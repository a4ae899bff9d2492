package com.gallavio.contacts.sync;

/**
 * Figures a sync source keeps about its items.
 */
public interface SourceStats {
}
