package app.media;

import com.gallavio.client.source.StorageRecord;

/**
 * Base class for type-specific key extraction function.
 * It returns a string key associated to an item.
 */
public abstract class ItemKeyExtractor {
    /**
     * May return null; callers decide how to treat items without a key.
     */
    public abstract String extractKey(StorageRecord item);
}
