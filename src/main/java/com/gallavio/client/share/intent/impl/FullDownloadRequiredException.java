/*
 * Signals an item that can only be shared after a full download; it carries a source name and
 * count for the toast.
 */
package com.gallavio.client.share.intent.impl;

class FullDownloadRequiredException extends Exception {

    final String sourceName;
    final int itemsCount;

    FullDownloadRequiredException(String sourceName, int itemsCount) {
        this.sourceName = sourceName;
        this.itemsCount = itemsCount;
    }

}
