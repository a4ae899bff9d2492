package com.gallavio.client.collection;

import com.gallavio.sapisync.sapi.SapiService;

/**
 * This class is a factory class of objects implementing {@link CollectionSource}.
 * To use it, initialize a new factory instance with the existing {@link SapiService}
 * and fetch the Source using the createLabelCollection method.
 */
public class CollectionFactory {

    private SapiService api;

    public CollectionFactory(SapiService api) {
        this.api = api;
    }

    /**
     * Creates a collection collector capable of retrieving labels from the service
     * @param labelGuid the label guid that the source should work on
     * @param includeItems query the label info with the label items contained in it
     * @return an object implementing {@link CollectionSource} capable of 
     * retrieving labels info from the service (SAPI)
     */
    public CollectionSource createLabelCollection(String labelGuid, boolean includeItems) throws Exception {
        // setLabelGuid throws on a null or empty guid, so no collection is returned for it.
        LabelCollection collection = new LabelCollection(api);
        collection.setLabelGuid(labelGuid, includeItems);
        return collection;
    }

}
