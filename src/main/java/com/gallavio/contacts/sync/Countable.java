package com.gallavio.contacts.sync;

/**
 * Provides the number of items to be synchronized.
 */
public interface Countable {

    /**
     * @return the number of items to synch
     */
    public int countItems ();
}
