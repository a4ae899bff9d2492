package com.altarel.IMP.medialibrary.sql;

import java.lang.ref.WeakReference;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * Maps long keys to weakly referenced values, kept in sorted arrays and
 * found by binary search.
 *
 * <p>Removed or collected entries are marked as deleted instead of being
 * compacted at once. A deleted slot can be re-used for the same key, or the
 * arrays are compacted later by {@link #gcIfNeeded()} or when they need to
 * grow.</p>
 */
public class WeakValueSparseArray< E > implements Cloneable
{
	/**
	 * Marker for removed slots. It is compared by reference and never handed out.
	 */
	private static final Object DELETED = new Object();

	private boolean needsGc = false;

	/**
	 * put, remove, clear and gc take the write lock. getOrDefault holds only the read lock but
	 * still writes DELETED and needsGc, so concurrent readers race on those writes.
	 */
	ReentrantReadWriteLock lock = new ReentrantReadWriteLock();

	/**
	 * Creates a new SparseArray containing no mappings.
	 */
	public WeakValueSparseArray()
	{
		this(1);
	}

	private void gc()
	{
        lock.writeLock().lock();
        try
        {
            int n = size;
            int o = 0;
            // Compacts live entries to the front, keeping key order. Null and collected references
            // are dropped along with DELETED slots.
            long[] keys = this.keys;
            Object[] values = this.values;

            for (int i = 0; i < n; i++)
            {
                Object val = values[i];

                if (val != DELETED)
                {
                    WeakReference ref = (WeakReference) val;
                    if (ref == null)
                        continue;

                    if (ref.get() == null)
                    {
                        continue;
                    }

                    if (i != o)
                    {
                        keys[o] = keys[i];
                        values[o] = ref;
                        // Clears the old slot so the array does not keep a reference past size.
                        values[i] = null;
                    }

                    o++;
                }
            }

            needsGc = false;
            size = o;
        }
        finally
        {
            lock.writeLock().unlock();
        }
    }

    public E getOrDefault(long key, E valueIfKeyNotFound)
    {
        lock.readLock().lock();

        try
        {

            int i = binarySearch(keys, 0, size, key);

            if (i >= 0)
            {
                if (values[i] != DELETED)
                {
                    // A collected value is marked DELETED here, so later lookups miss it cheaply,
                    // and compaction happens later.
                    E o = (E) ((WeakReference) values[i]).get();

                    if (o == null)
                    {
                        values[i] = DELETED;
                        needsGc = true;
                    }
                    else
                        valueIfKeyNotFound = o;
                }
            }
        }
        finally
        {
            lock.readLock().unlock();
        }

        return valueIfKeyNotFound;
    }

    public E get2(long key)
    {
        return getOrDefault(key, null);
    }

    /**
     * Removes the mapping from the specified key, if there was any.
     */
    public void delete(long key)
    {
        remove(key);
    }

    @Override
    public WeakValueSparseArray<E> clone() 
    {
		WeakValueSparseArray<E> clone = null;
		try 
		{
			// The lock is shared with the clone, because super.clone copies the field and does not
			// create a new one.
			clone = (WeakValueSparseArray<E>) super.clone();
			clone.keys = this.keys.clone();
			clone.values = this.values.clone();
		} 
		catch (CloneNotSupportedException cnse) 
		{
			/* ignore */
		}
		return clone;
	}

    /**
     * Reads needsGc without a lock. A missed flag only delays compaction.
     */
    public void gcIfNeeded()
    {
        if (needsGc)
            gc();
    }

    /**
	 * Creates a new SparseArray containing no mappings that will not
	 * require any additional memory allocation to store the specified
	 * number of mappings.
	 */
	public WeakValueSparseArray(int initialCapacity)
	{
		// Example: a capacity of 1 allocates 100 slots.
		initialCapacity = idealSize(initialCapacity);
		keys = new long[initialCapacity];
		values = new Object[initialCapacity];
		size = 0;
	}

	/**
	 * Adds a mapping from the specified key to the specified value,
	 * replacing the previous mapping from the specified key if there
	 * was one.
	 */
	public synchronized void put(long key, E value)
	{
		lock.writeLock().lock();
		try
		{

			int i = binarySearch(keys, 0, size, key);
			if (i >= 0)
			{
				WeakReference ref = new WeakReference(value);

				values[i] = ref;
			}
			else
			{
				// ~i turns the search result into the insertion point. A DELETED slot there can be
				// reused without shifting, because key order stays sorted.
				i = ~i;

				if (i < size && values[i] == DELETED)
				{
					keys[i] = key;
					WeakReference ref = new WeakReference<E>(value);
					values[i] = ref;
					return;
				}

				// Compacts only when the arrays are full, so removed entries are reclaimed before
				// the arrays grow.
				if (needsGc && size >= keys.length) {
					gc();

					// Search again because indices may have changed.
					i = ~binarySearch(keys, 0, size, key);
				}

				if (size >= keys.length)
				{
					// Grows by a fixed 99 extra slots, not by doubling. Example: a size of 100
					// grows the arrays to 200.
					int n = idealSize(size + 1);

					long[] nkeys = new long[n];
					Object[] nvalues = new Object[n];

					System.arraycopy(keys, 0, nkeys, 0, keys.length);
					System.arraycopy(values, 0, nvalues, 0, values.length);

					keys = nkeys;
					values = nvalues;
				}

				// Shifts the tail right by one to open slot i.
				if (size - i != 0) {
					System.arraycopy(keys, i, keys, i + 1, size - i);
					System.arraycopy(values, i, values, i + 1, size - i);
				}

				keys[i] = key;
				WeakReference ref = new WeakReference<E>(value);
				values[i] = ref;
				size++;
			}
		}
		finally
		{
			lock.writeLock().unlock();
		}
	}

	/**
	 * Removes the mapping from the specified key, if there was any.
	 */
	public void remove(long key)
	{
		lock.writeLock().lock();
		try
		{

			int i = binarySearch(keys, 0, size, key);

			if (i >= 0)
			{
				if (values[i] != DELETED)
				{
					values[i] = DELETED;
					needsGc = true;
				}
			}
		}
		finally
		{
			lock.writeLock().unlock();
		}
	}

	/**
	 * Removes all key-value mappings from this SparseArray.
	 */
	public void clear()
	{
		lock.writeLock().lock();

		try
		{
			int n = size;
			Object[] values = this.values;

			for (int i = 0; i < n; i++)
			{
				// Nulls the references so values can be collected. Keys are left as they are, but
				// size 0 hides them.
				values[i] = null;
			}

			size = 0;
			needsGc = false;
		}
		finally
		{
			lock.writeLock().unlock();
		}
	}

	/* ---------------- Array-specific static utilities -------------- */

	/**
	 * Perform a binary search for the specified key in the given array.  The ranges
	 * of key indices being searched is given by the start and end indices.
	 * @param array the array of keys being searched
	 * @param start the start index for the search
	 * @param end the end index for the search (exclusive)
	 * @param value the key being searched for
	 * @return index of the search key, if it is contained in the array;
	 *         otherwise, (-(insertion point) - 1). The insertion point is
	 *         defined as the point at which the key would be inserted into
	 *         the array: the index of the first element greater than the key,
	 *         or end if all elements are less than the specified key.
	 */
	private static int binarySearch(long[] array, int start, int end, long value)
	{

		// lo and hi are exclusive bounds. hi starts at start + end, which equals end only when
		// start is 0, and every caller passes 0.
		int lo = start - 1, hi = start + end;
		while (hi - lo > 1)
		{
			int mid = (hi + lo) / 2;
			if (array[mid] < value) lo = mid;
			else hi = mid;
		}

		// The key is greater than every element, so it is inserted at the end.
		if (hi == start + end) return ~(start + end);
		if (array[hi] == value) return hi;
		return ~hi;
	}

	private static int idealSize(int arraySize)
	{
		return arraySize + 99;
	}

	private long keys[];

	private Object values[];

	private int size;
}
