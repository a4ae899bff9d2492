package com.gallavio.contacts.sync;

import java.io.IOException;
import java.util.Map;
import java.util.Vector;

/**
 * The contacts of the sync account in the device's contacts provider, as a sync source reads and
 * writes them. Keys are raw contact ids.
 */
public interface ContactStore extends ItemFilter {

    ContactItem load(long key) throws IOException;

    /**
     * Stores a new contact; the key is known once commit has run.
     */
    String add(ContactItem contact) throws IOException;

    /**
     * Sends the pending additions to the provider.
     *
     * @return the keys of the contacts added since the last commit, in the order they were added
     */
    Vector<String> commit() throws IOException;

    void update(long key, ContactItem contact) throws IOException;

    /**
     * Removes the contact from the provider for good, not only marking it deleted.
     */
    void deleteItem(long key);

    /**
     * Marks the contacts of the given items (com.gallavio.sync.SyncItem) as in sync: their dirty
     * flag is cleared and a contact without a source id gets its key as one, so that later edits
     * count as updates.
     */
    void setDirtyFlags(Vector items) throws IOException;

    /**
     * @return the version of every contact, by key
     */
    Map<String, Long> getVersions() throws IOException;

    Vector listGroups() throws IOException;

    void deleteAll() throws IOException;

    int getCount() throws IOException;
}
