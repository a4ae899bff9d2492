package com.gallavio.client.source;

/**
 * Interface used to create a new instance of the sync source.
 */
public interface SourceProvider {
    /**
     * Returns the source.
     * @param id sync source id
     * @return new sync source.
     */
    public BaseSyncSource createSource(int id);
}
