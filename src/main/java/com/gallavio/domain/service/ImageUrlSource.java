/*
 * Contract for turning an item id into an image URL in a default, large or small form; the sized
 * forms take a fingerprint.
 */
package com.gallavio.domain.service;

public interface ImageUrlSource {
    String getUrl(String id);

    String getLargeUrl(String id, String fingerprint);

    String getSmallUrl(String id, String fingerprint);
}
