package com.gallavio.contacts.sync;

import android.content.Context;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

/**
 * Keeps the items of one kind (contacts, groups) in a store of the device and lists them.
 *
 * @param <T> the kind of item
 */
public abstract class ItemList<T> {

    protected final Context context;

    protected ItemList(Context context) {
        this.context = context;
    }

    /**
     * @return the keys of all the items, as strings
     */
    public abstract Vector listGroups() throws IOException;

    /**
     * @return all the items, loaded one at a time while enumerating
     */
    public abstract Enumeration enumerateGroups() throws IOException;

    /**
     * Removes the item with the given key.
     */
    public abstract void removeGroup(String key) throws IOException;

    /**
     * Removes every item.
     */
    public abstract void deleteAll() throws IOException;

    /**
     * @return the number of items
     */
    public abstract int getCount() throws IOException;
}
