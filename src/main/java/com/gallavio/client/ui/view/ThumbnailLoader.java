/*
 * Binds a StorageRecord's thumbnail into a ThumbnailView under a token and returns a Disposable
 * the caller can dispose of to end the binding.
 */
package com.gallavio.client.ui.view;

import com.gallavio.client.source.StorageRecord;

public interface ThumbnailLoader {

    io.reactivex.disposables.Disposable bindThumbnail(ThumbnailView thumbnailView, StorageRecord item, ThumbnailView.ThumbnailToken token);
}
