/*
 * Maps fixed lowercase origin names to builders, each constructing a store for a given sync
 * source; every call builds a new store. Adding an origin means adding a builder class and a put
 * in the static block.
 */
package com.gallavio.client.source.dropbox;

import com.gallavio.client.source.BaseSyncSource;
import com.gallavio.client.source.facebook.FacebookMetadataStore;
import com.gallavio.client.source.instagram.InstagramMetadataStore;
import com.gallavio.client.source.dropbox.origin.DropboxOriginStore;

import java.util.HashMap;

public class OriginStoreFactory {
    private interface StoreBuilder {
        OriginStore create(BaseSyncSource source);
    }

    private static class DropboxStoreBuilder implements StoreBuilder {
        @Override
        public OriginStore create(BaseSyncSource source) {
            return new DropboxOriginStore(source);
        }
    }

    private static class FacebookStoreBuilder implements StoreBuilder {
        @Override
        public OriginStore create(BaseSyncSource source) {
            return new FacebookMetadataStore(source);
        }
    }

    private static class InstagramStoreBuilder implements StoreBuilder {
        @Override
        public OriginStore create(BaseSyncSource source) {
            return new InstagramMetadataStore(source);
        }
    }

    /**
     * Filled once in the static block below. Keys are matched exactly, so "Dropbox" finds nothing.
     */
    private static HashMap<String, StoreBuilder> builders = new HashMap<String, StoreBuilder>();

    static {
        builders.put("facebook", new FacebookStoreBuilder());
        builders.put("dropbox", new DropboxStoreBuilder());
        builders.put("instagram", new InstagramStoreBuilder());
    }

    /**
     * Returns null for an unknown name rather than throwing; the registry skips such names.
     */
    public static OriginStore create(String source, BaseSyncSource sourceInfo) {
        if (builders.containsKey(source)) {
            return builders.get(source).create(sourceInfo);
        }
        return null;
    }
}
