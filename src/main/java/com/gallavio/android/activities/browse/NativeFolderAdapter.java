/*
 * Section that renders native device folders: every cell is a NativeFolderThumbnailView wired to
 * the folders controller, and every position reports the same "native_folder" text, whose code is
 * registered in the shared typeCodes map.
 */
package com.gallavio.android.activities.browse;

import android.app.Activity;

import com.gallavio.android.activities.AndroidNativeFoldersFullViewController;
import com.gallavio.android.media.NativeFolderThumbnailView;
import com.gallavio.client.ui.view.ThumbnailLoader;
import com.gallavio.client.ui.view.ThumbnailSlots;
import com.gallavio.client.ui.view.ThumbnailSlotsFactory;
import com.gallavio.client.ui.view.ThumbnailView;

import java.lang.ref.WeakReference;

public class NativeFolderAdapter extends MediaMetadataAdapter {

    /**
     * Weak so the adapter does not keep the activity alive; get() returns null once the activity
     * is collected, and that null is passed on to the view constructor.
     */
    private WeakReference<Activity> activityRef;
    private AndroidNativeFoldersFullViewController foldersController;

    public NativeFolderAdapter(Activity activity, AndroidNativeFoldersFullViewController listener,
                               ThumbnailSlotsFactory thumbnailsFactory, ThumbnailLoader thumbnailLoader,
                               MediaMetadataAdapter.SectionProvider sectionSource, boolean withThumbnailInfo) {
        super(thumbnailsFactory, thumbnailLoader, sectionSource, withThumbnailInfo);
        // Writes into the shared static map on each construction; building the adapter again
        // rewrites the same value.
        MediaMetadataAdapter.typeCodes.put("native_folder", 6);
        this.activityRef = new WeakReference<>(activity);
        this.foldersController = listener;
    }

    @Override
    protected ThumbnailView pickThumbnail(ThumbnailSlots thumbnails) {
        return new NativeFolderThumbnailView(activityRef.get(), foldersController);
    }

    @Override
    public String getTextAt(int position) {
        // Constant for every position, matching the key registered in typeCodes.
        return "native_folder";
    }
}
