/*
 * Looks up origin stores either by name or by metadata item id.
 */
package com.gallavio.client.source.dropbox;

import java.util.Vector;

public interface OriginStoreRegistry {
    Vector<String> getStoreNames();

    OriginStore getStore(String name);

    OriginStore findStore(Long metadataItemId);
}
