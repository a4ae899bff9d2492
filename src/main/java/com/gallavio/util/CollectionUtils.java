package com.gallavio.util;

import java.util.Collection;

/**
 * Utility class to for Collections manipulation.
 */
public class CollectionUtils {
    /**
     * Checks if the given Collection is either null or empty.
     */
    public static boolean isNullOrEmpty(Collection<?> collection) {
        // Null is tested first, so isEmpty is never reached for null.
        return collection == null || collection.isEmpty();
    }
}
