package com.gallavio.client.collection;

import java.util.HashMap;
import java.util.Map;

/**
 * A registry for collection objects. An id is assigned to each object that is registered. Each future
 * access to the collection must use that id.
 */
public class CollectionRegistry {
    /**
     * Starts at 0 and is never reset, so ids are not reused while the process lives. Access is not
     * synchronized.
     */
    private static long nextId;
    private final static Map<Long, CollectionSource> sources = new HashMap<Long, CollectionSource>();

    /**
     * retrieve a previous registered collection given its associated id
     * @param collectionId the id returned when the collection was registered
     * @return the collection associated with the provided id
     */
    public static CollectionSource getSource(Long collectionId) {
        return sources.get(collectionId);
    }

    private static long allocateId() {
        return nextId++;
    }

    /**
     * Register the provided {@link CollectionSource} and return an ID that can be used
     * to retrieve the collection at a later time
     * @return the ID associated to the provided collection that can be used
     * to retrieve the collection later
     */
    public static long register(CollectionSource source) {
        // Only one collection is kept registered at a time
        clearAll();
        // Since clearAll runs first, any earlier id now resolves to null in getSource.
        long collectionId = allocateId();
        sources.put(collectionId, source);
        return collectionId;
    }

    /**
     * Any id handed out earlier resolves to null after this call.
     */
    public static void clearAll() {
        sources.clear();
    }

}
