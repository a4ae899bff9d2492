package com.gallavio.util;

import java.lang.ref.ReferenceQueue;
import java.lang.ref.WeakReference;
import java.util.HashSet;
import java.util.Iterator;

/**
 * A {@link java.util.Set} implementation that does not prevent its elements from being
 * garbage collected.
 *
 * <p>
 * Elements are stored wrapped in weak references.
 *
 * Equality comparison: uses {@link Object#equals(Object)}.
 *
 * Null elements: allowed.
 *
 * Policy for removing elements: elements whose referents have been collected
 * are removed from {@code super} by {@link #processQueue()}, which runs on
 * add, iteration and remove. There is therefore only a best-effort guarantee
 * on the time of element removal.
 * </p>
 */
public class WeakHashSet extends HashSet {


    /**
     * Collected WeakElements are queued here and removed by processQueue.
     */
    ReferenceQueue queue = new ReferenceQueue();

    /**
     * Get the inner referent Object from a weak reference.
     *
     * @param reference weak reference to take object from
     * @return inner reference
     */
    private final Object getReferenceObject(WeakReference reference) {
        // Null references yield null, so iteration can return null for stored nulls or collected
        // elements.
        return null == reference ? null : reference.get();
    }

    /**
     * Poll the reference queue.
     *
     */
    private final void processQueue() {
        WeakElement weakElement;
        // Each polled reference is the same WeakElement stored in the set, so removal matches by
        // identity.
        while ((weakElement = (WeakElement)queue.poll()) != null) {
            super.remove(weakElement);
        }
    }

    @Override
    public boolean add(Object o) {
        processQueue();
        // add(null) wraps to null, so a null element is stored as a plain null entry.
        return super.add(WeakElement.wrap(o, queue));
    }

    @Override
    public boolean contains(Object o) {
        // Lookup uses an unregistered wrapper; it equals the stored one through the referents'
        // equals and cached hash.
        return super.contains(WeakElement.wrap(o));
    }

    @Override
    public Iterator iterator() {
        processQueue();
        final Iterator inner = super.iterator();
        return new Iterator() {
            @Override
            public boolean hasNext() {
                return inner.hasNext();
            }

            @Override
            public Object next() {
                // An element collected after processQueue ran yields null here.
                return WeakHashSet.this.getReferenceObject((WeakReference) inner.next());
            }

            @Override
            public void remove() {
                inner.remove();
            }
        };
    }

    @Override
    public boolean remove(Object o) {
        // The queue is drained after removal so collected entries are purged on this call too.
        boolean ret = super.remove(WeakElement.wrap(o));
        processQueue();
        return ret;
    }

    /**
     * A weak reference wrapper for the
     * hashed object.
     *
     */
    private static class WeakElement extends WeakReference {

        /**
         * Kept after collection so the entry stays in its bucket and can still be removed.
         */
        private int hash; /* Hashcode of key, stored here since the key may be tossed by the GC */

        private WeakElement(Object o) {
            super(o);
            hash = o.hashCode();
        }

        /**
         * Wrap given object with a weak reference.
         *
         * @param o object to wrap, may be null
         * @return new weak reference wrapping the object
         */
        private static WeakElement wrap(Object o) {
            return null == o ? null : new WeakElement(o);
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (!(o instanceof WeakElement)) return false;
            Object t = this.get();
            Object u = ((WeakElement)o).get();
            // Two cleared references compare equal here only when both referents are null.
            if (t == u) return true;
            if ((t == null) || (u == null)) return false;
            return t.equals(u);
        }

        @Override
        public int hashCode() {
            return hash;
        }

        /**
         * Wrap given object with a weak reference
         * (registered with a queue).
         *
         * @param o object to wrap, may be null
         * @param queue process the reference in this queue on GC
         * @return new weak reference wrapping the object
         */
        private static WeakElement wrap(Object o,ReferenceQueue queue) {
            return null == o ? null : new WeakElement(o,queue);
        }

        private WeakElement(Object o,ReferenceQueue queue) {
            super(o,queue);
            hash = o.hashCode();
        }
    }
}
