/*
 * Holds a set of MediaProperty keys in one array, using the same open-addressing scheme as
 * PropertyMap: a power-of-two table, a slot taken from the cached hash under mask, linear probing,
 * and a resize at three quarters full. Membership is by reference, so only the very instance that
 * was added is found. Nothing here removes a key; slots are only filled, until a resize rebuilds
 * the table.
 */
package com.altarel.IMP.medialibrary;

import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * This is an optimized, limited version of a HashSet, specialized for MediaProperty entries.
 */
public final class PropertySet implements Iterable<MediaProperty>
{
    private MediaProperty[] keys;
    private int size;
    private int mask;
    private int threshold;

    public PropertySet()
    {
        // Four slots with threshold 3.
        this(3, 0);
    }

    /**
     * Copies the key array, giving an independent set with the same layout.
     */
    public PropertySet(PropertySet m)
    {
        mask = m.mask;
        threshold = m.threshold;
        size = m.size;
        keys = new MediaProperty[m.keys.length];
        System.arraycopy(m.keys, 0, keys, 0, m.keys.length);
    }

    public PropertySet(int size)
    {
        // Same sizing as PropertyMap, so size 6 gives 16 slots.
        this(tableSizeFor(size), 0);
    }

    private PropertySet(int mask, int threshold)
    {
        this.mask = mask;
        this.threshold = (mask + 1) * 12 >>> 4;
        this.keys = new MediaProperty[mask + 1];
        this.size = 0;
    }

    /**
     * Adds each key of m; keys already present are skipped by add.
     */
    public void addAll(PropertySet m)
    {
        for (int i = 0; i < m.keys.length; i++)
        {
            if (null != m.keys[i])
                add(m.keys[i]);
        }
    }

    /**
     * Compares against the key before the null check, so a match anywhere in the run is found
     * before the probe reaches the empty slot that ends it. A null key fails on key.hash.
     */
    public boolean contains(MediaProperty key)
    {
        int i;

        // compute the search key
        i = key.hash & mask;

        do
        {
            if (key == keys[i])
                return true;
            if (null == keys[i])
                return false;
            i = (i + 1) & mask;
        } while (true);
    }

    /**
     * Rejects null keys; a key already present leaves the set unchanged, so size counts distinct
     * keys.
     */
    public void add(MediaProperty key)
    {
        if (null == key)
            throw new NullPointerException("PVM: cannot contain null value");

        // does this attribute already exist?
        int i = indexOf(key);
        if (i < 0)
        {
            if (size >= threshold)
                resize();
            insertKey(key);
            ++size;
        }
        // otherwise, ignore the redundant property
    }

    private int indexOf(MediaProperty key)
    {
        int r;
        MediaProperty k;

        // compute the search key
        r = key.hash & mask;

        do
        {
            if (null == (k = keys[r]))
                return -1;
            if (k == key)
                return r;
            r = (r + 1) & mask;
        } while (true);
    }

    private void insertKey(MediaProperty key)
    {
        int r;

        r = key.hash & mask;
        while (null != keys[r])
            r = (r + 1) & mask;
        keys[r] = key;
    }

    /**
     * Example: cap 3 gives 48 / 12 = 4, then 6, then 7, so mask 7, an 8-slot table with threshold
     * 6.
     */
    private static int tableSizeFor(int cap)
    {
        int n = (cap << 4) / 12;
        n |= n >> 1;
        n |= n >> 2;
        n |= n >> 4;
        n |= n >> 8;
        n |= n >> 16;
        return n;
    }

    /**
     * Doubles the table and re-inserts every key under the new mask.
     */
    private void resize()
    {
        MediaProperty[] oldKeys = keys;

        int newCapacity = 2 * oldKeys.length;

        threshold = (newCapacity * 12 >>> 4);
        mask = newCapacity - 1;

        keys = new MediaProperty[newCapacity];

        for (int i = 0; i < oldKeys.length; i++)
        {
            MediaProperty key = oldKeys[i];
            if (key != null)
                insertKey(key);
        }
    }

    /**
     * Iterates the array captured at creation, in slot order; remove is unsupported.
     */
    private static final class PropertySetIterator implements Iterator<MediaProperty>
    {
        private int index;
        private final MediaProperty[] keys;

        public PropertySetIterator(MediaProperty[] keys)
        {
            this.keys = keys;
            this.index = 0;
            skipEmpty();
        }

        private void skipEmpty()
        {
            while (index < keys.length && keys[index] == null)
                index++;
        }

        @Override
        public MediaProperty next()
        {
            if (index >= keys.length || keys[index] == null)
                throw new NoSuchElementException();

            MediaProperty key = keys[index++];
            skipEmpty();
            return key;
        }

        @Override
        public boolean hasNext()
        {
            return (index < keys.length) && (keys[index] != null);
        }

        @Override
        public void remove()
        {
            throw new java.lang.UnsupportedOperationException();
        }
    }

    public Iterator<MediaProperty> iterator()
    {
        return new PropertySetIterator(keys);
    }

    public String toString()
    {
        boolean first = true;
        StringBuilder b = new StringBuilder();
        b.append('{');
        for (int i = 0; i < keys.length; i++)
        {
            if (null != keys[i])
            {
                if (!first)
                    b.append(", ");
                b.append(keys[i]);
                first = false;
            }
        }
        b.append('}');
        return b.toString();
    }

    /**
     * Two sets are equal when their sizes match and every key here is contained in the other, by
     * reference. Example: {A, B} and {B, A} built in different orders, or with tables of different
     * length, are equal.
     */
    @Override
    public boolean equals(Object obj)
    {
        if (!(obj instanceof PropertySet))
            return false;
        PropertySet set = (PropertySet)obj;
        if (this.size != set.size)
            return false;
        for (int i = 0; i < keys.length; i++)
        {
            MediaProperty key = keys[i];
            if (null != key && !set.contains(key))
                return false;
        }
        return true;
    }
}
