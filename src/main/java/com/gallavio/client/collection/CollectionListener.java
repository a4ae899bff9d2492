package com.gallavio.client.collection;

/**
 * Receives load lifecycle events. onLoadFinished is called for both Ok and Error results.
 */
public interface CollectionListener {

    /**
     * Called when the collection model starts loading.
     */
    public void onLoadStarted();

    /**
     * Called when the loading process finished. After this call the collection is
     * completed loaded.
     * 
     * @param result the operation result
     */
    public void onLoadFinished(LoadCollectionResult result);
}
