/*
 * Maps MediaProperty keys to non-null values in two parallel arrays, using open addressing with
 * linear probing. The table length is always a power of two, so mask (length minus one) turns a
 * key's cached hash into a slot, and threshold is three quarters of the length. put resizes before
 * a new key would pass that load, which leaves at least one slot empty so every probe loop ends on
 * a null slot. Keys are matched by reference rather than by equals, so callers must look up with
 * the same MediaProperty instances they stored.
 */
package com.altarel.IMP.medialibrary;

import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * This is an optimized, limited version of a HashMap, specialized for MediaProperty keys.
 */
public final class PropertyMap implements Iterable<MediaProperty>
{
    private MediaProperty[] keys;
    private Object[] values;
    private int size;
    private int mask;
    private int threshold;

    public PropertyMap()
    {
        // Mask 3 gives a four-slot table with threshold 3.
        this(3, 0);
    }

    public PropertyMap(int size)
    {
        // Example: size 6 becomes mask 15, a 16-slot table with threshold 12, so six entries fit
        // without resizing.
        this(tableSizeFor(size), 0);
    }

    /**
     * The threshold argument is ignored; the real threshold is recomputed as 12/16 of the slot
     * count.
     */
    private PropertyMap(int mask, int threshold)
    {
        this.mask = mask;
        this.threshold = (mask + 1) * 12 >>> 4;
        this.keys = new MediaProperty[mask + 1];
        this.values = new Object[mask + 1];
        this.size = 0;
    }

    /**
     * Copies both arrays slot by slot, so the new map has the same layout and can change without
     * affecting m, though the value objects themselves are shared.
     */
    public PropertyMap(PropertyMap m)
    {
        mask = m.mask;
        threshold = m.threshold;
        size = m.size;
        keys = new MediaProperty[m.keys.length];
        System.arraycopy(m.keys, 0, keys, 0, m.keys.length);
        values = new Object[m.values.length];
        System.arraycopy(m.values, 0, values, 0, m.values.length);
    }

    /**
     * Re-inserts each occupied slot of m through put, so keys already here are overwritten and
     * this map resizes as needed.
     */
    public void putAll(PropertyMap m)
    {
        for (int i = 0; i < m.keys.length; i++)
        {
            if (null != m.keys[i])
                put(m.keys[i], m.values[i]);
        }
    }

    /**
     * This works because put refuses null values, so a null from get can only mean that the key is
     * absent.
     */
    public boolean containsKey(MediaProperty key)
    {
        return (null != get(key));
    }

    /**
     * A null key fails on key.hash with a NullPointerException.
     */
    public Object get(MediaProperty key)
    {
        int r;
        MediaProperty k;

        // compute the search key
        r = key.hash & mask;

        // iterate until we find either the requested entry,
        // or a miss (indicating that the properties
        // is not present).
        do
        {
            if (null == (k = keys[r]))
                return null;
            if (k == key)
                return values[r];
            r = (r + 1) & mask;
        } while (true);
    }

    /**
     * Overwriting an existing key never resizes; only a new key checks the threshold first, so
     * size counts distinct keys.
     */
    public void put(MediaProperty key, Object value)
    {
        int i;

        if (null == value)
            throw new NullPointerException("PVM: cannot contain null value");

        // does this attribute already have a value?
        i = indexOf(key);
        if (i < 0)
        {
            // create a new entry for this attribute
            if (size >= threshold)
                resize();
            insert(key, value);
            ++size;
        }
        else
            // update the existing entry for this attribute
            values[i] = value;
    }

    /**
     * Does nothing when the key is absent.
     */
    public void remove2(MediaProperty key)
    {
        int i;
        i = indexOf(key);
        if (i >= 0)
            removeAt(i);
    }

    private int indexOf(MediaProperty key)
    {
        int r;
        MediaProperty k;

        // compute the search key
        r = key.hash & mask;

        // iterate until we find either the requested entry,
        // or a miss (indicating that the attribute is not
        // in the map).
        do
        {
            if (null == (k = keys[r]))
                return -1;
            if (k == key)
                return r;
            r = (r + 1) & mask;
        } while (true);
    }

    private void insert(MediaProperty key, Object value)
    {
        int r;

        // find the entry index
        r = key.hash & mask;
        while (null != keys[r])
            r = (r + 1) & mask;
        keys[r] = key;
        values[r] = value;
    }

    /**
     * Scales cap by 16/12 to allow for the load factor, then ORs shifted copies so every bit below
     * the highest set bit becomes 1, giving an all-ones mask. Example: cap 6 gives 8, then 12,
     * then 15. A cap of 0 yields mask 0, a one-slot table that resizes on the first put.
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
     * Doubles the table and re-inserts every key at its slot under the new mask; size stays the
     * same.
     */
    private void resize()
    {
        int length = keys.length;

        MediaProperty[] oldKeys = keys;
        Object[] oldValues = values;

        int newCapacity = 2 * length;

        threshold = (newCapacity * 12 >>> 4);
        mask = newCapacity - 1;

        keys = new MediaProperty[newCapacity];
        values = new Object[newCapacity];

        for (int i = 0; i < oldKeys.length; i++)
        {
            MediaProperty key = oldKeys[i];
            if (key != null)
                insert(key, oldValues[i]);
        }
    }

    /**
     * Lookups stop at the first empty slot, so leaving a hole would hide the later keys of the
     * same probe run. Each following entry up to the next empty slot is lifted out and
     * re-inserted, so it lands where a probe from its hash will still reach it.
     */
    private void removeAt(int index)
    {
        MediaProperty k;
        int next;
        Object o;
        // remove the entry
        keys[index] = null;
        values[index] = null;
        --size;

        // re-insert the entries that follow in the same probe run
        next = (index + 1) & mask;
        while (true)
        {
            if (null == keys[next])
                return;
            k = keys[next];
            o = values[next];
            keys[next] = null;
            values[next] = null;
            insert(k, o);
            next = (next + 1) & mask;
        }
    }

    /**
     * Walks the key array captured when it was created, in slot order; a resize after that point
     * leaves it reading the old array.
     */
    private static final class PropertyMapIterator implements Iterator<MediaProperty>
    {
        private int index;
        private final MediaProperty[] keys;

        public PropertyMapIterator(MediaProperty[] keys)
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
        return new PropertyMapIterator(keys);
    }

    /**
     * Lists entries in slot order, which is not insertion order.
     */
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
                b.append('=');
                b.append(values[i]);
                first = false;
            }
        }
        b.append('}');
        return b.toString();
    }
}
