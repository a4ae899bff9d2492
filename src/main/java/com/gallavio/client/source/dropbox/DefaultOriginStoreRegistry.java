/*
 * Builds one origin store per requested name and keeps them in a map keyed by that name. For each
 * store it attaches a deletion proxy to the source's data table, so origin records follow metadata
 * deletions. Stores are looked up by name, or by asking each store whether it holds a record for a
 * metadata id.
 */
package com.gallavio.client.source.dropbox;

import com.gallavio.client.source.BaseSyncSource;

import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

public class DefaultOriginStoreRegistry implements OriginStoreRegistry {

    private final BaseSyncSource source;
    private final Map<String, OriginStore> stores = new HashMap<String, OriginStore>();

    public DefaultOriginStoreRegistry(BaseSyncSource source, Vector<String> storesToRegister) {
        this.source = source;
        // Names the factory does not know yield null and are skipped, so the map can hold fewer
        // stores than names given.
        for (String sourceName : storesToRegister) {
            OriginStore store = OriginStoreFactory.create(sourceName, source);
            if (store != null) {
                stores.put(sourceName, store);
                register(store);
            }
        }
    }

    // Removes origin items when their metadata items are deleted
    private void register(OriginStore store) {
        OriginMetadataDeletionProxy proxy = new OriginMetadataDeletionProxy(store);
        if (source.getDataTable() != null) {
            source.getDataTable().addObserver(proxy);
        }
    }

    @Override
    public Vector<String> getStoreNames() {
        return new Vector<String>(stores.keySet());
    }

    @Override
    public OriginStore getStore(String name) {
        return stores.get(name);
    }

    @Override
    public OriginStore findStore(Long metadataId) {
        // HashMap order is unspecified, so if several stores hold a record for the id, which store
        // is returned is not fixed.
        for (OriginStore store : stores.values()) {
            if (store.getOriginItem(metadataId) != null) {
                return store;
            }
        }
        return null;
    }
}
