/*
 * Offers group list, lookup, count, enumeration and delete operations backed by no storage: every
 * method body ends by throwing a NullPointerException, so callers never receive groups or counts.
 */
package com.gallavio.contacts.sync;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

/**
 * Group storage is not implemented: every operation throws.
 */
public class GroupManager extends ItemList<GroupParser> {

    @Override
    public Vector listGroups() {
        // Throwing null raises a NullPointerException, which callers' IOException handlers will
        // not catch.
        throw null;
    }

    public GroupParser getGroup(String key) throws IOException {
        throw null;
    }

    @Override
    public void deleteAll() throws IOException {
        throw null;
    }

    @Override
    public int getCount() throws IOException {
        throw null;
    }

    @Override
    public Enumeration enumerateGroups() throws IOException {
        throw null;
    }

    @Override
    public void removeGroup(String b64key) throws IOException {
        throw null;
    }

    /**
     * Protected, so only subclasses or code in this package can construct one; the superclass
     * receives null.
     */
    protected GroupManager() {
        super(null);
    }
}
