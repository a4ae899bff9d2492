/*
 * Pairs a content URI with a name. ShareItemsLoader stores the raw media type there, and
 * ItemsIntentProvider derives the MIME type from it.
 */
package com.gallavio.client.share.intent.impl;

import android.net.Uri;

public class ShareItem {

    private final Uri uri;

    private final String name;

    public ShareItem(Uri uri, String name) {
        this.uri = uri;
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public Uri getUri() {
        return uri;
    }
}
