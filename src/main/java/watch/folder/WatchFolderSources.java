/*
 * Supplies the label list cache with two bucket providers, one over the image media store uris and
 * one over the video uris, each reading its own bucket id and display name columns.
 */
package watch.folder;

import android.content.Context;
import android.provider.MediaStore;

import com.gallavio.android.media2.MediaStoreUris;
import com.gallavio.client.source.ExcludedFoldersManager;
import com.gallavio.client.source.LabelListCache;

import java.util.Vector;

public class WatchFolderSources extends LabelListCache {
    private final Context context;

    public WatchFolderSources(ExcludedFoldersManager excludedFoldersManager, Context context) {
        super(excludedFoldersManager);
        this.context = context;
    }

    @Override
    protected Vector<BucketsProvider> fetchSources() {
        Vector<BucketsProvider> sources = new Vector<>();

        // Images and videos are queried separately, so a folder holding both kinds can be reported
        // by each provider; this method does not merge them.
        sources.add(new WatchFolderBucketSource(context, MediaStoreUris.getImageUris(), MediaStore.Images.ImageColumns.BUCKET_ID, MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME));
        sources.add(new WatchFolderBucketSource(context, MediaStoreUris.getVideoUris(), MediaStore.Video.VideoColumns.BUCKET_ID, MediaStore.Video.VideoColumns.BUCKET_DISPLAY_NAME));

        return sources;
    }
}
