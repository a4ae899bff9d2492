package com.gallavio.client.collection;

/**
 * A collection item representing a generic file
 */
public interface OtherItem extends CollectionItem {
}
