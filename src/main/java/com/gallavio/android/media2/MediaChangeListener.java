/*
 * Callback for an item changed at a Uri, or moved between paths.
 */
package com.gallavio.android.media2;

import android.net.Uri;

interface MediaChangeListener {
    void onItemChanged(Uri uri);

    void onItemMoved(String beforeOriginatingPath, String newPath);
}
