package app.curation;

import android.content.ContentResolver;
import android.graphics.Bitmap;
import android.net.Uri;

import com.altarel.IMP.medialibrary.MediaItem;
import com.altarel.util.RtLogger;

import java.util.ArrayList;
import java.util.List;

/**
 * Scores the photos of the device that were not curated yet and splits the photos with the given
 * partitioner. Progress goes from 0 to 1 over the photos analysed.
 */
public class PhotoCurator {

    private final ItemPartitioner partitioner;
    private final ProgressListener listener;

    public PhotoCurator(ItemPartitioner partitioner, ProgressListener listener) {
        this.partitioner = partitioner;
        this.listener = listener;
    }

    /**
     * @param items           the photos to choose from; the list itself is not changed
     * @param analyzeMissing  whether photos on the device without curation data are scored first
     * @param resolver        reads the photos of the device
     */
    public ItemPartitioner.Partition curate(List<MediaItem> items, boolean analyzeMissing, ContentResolver resolver) {
        List<MediaItem> photos = new ArrayList<>(items);
        if (analyzeMissing) {
            int total = photos.size();
            int done = 0;
            for (MediaItem item : photos) {
                if (item.isPhoto() && !item.isCurated() && item.isOnLocalDevice()) {
                    analyze(item, resolver);
                }
                done++;
                reportProgress((float) done / total);
            }
        }
        reportProgress(1.0f);
        return partitioner.partition(photos);
    }

    private void analyze(MediaItem item, ContentResolver resolver) {
        Uri uri = item.getAssetUri();
        if (uri == null) {
            return;
        }
        try {
            Bitmap bitmap = new ThumbnailDecoder().decodeUri(uri, resolver);
            if (bitmap == null) {
                return;
            }
            TrackInfo scores = new ScoreFactory(bitmap).build();
            bitmap.recycle();
            item.applyCurationInfo(scores);
        } catch (Exception e) {
            // an unreadable photo stays uncurated and is classified by its defaults
            RtLogger.errorWithThrowable("RP-PhotoCuration", "Failed to analyse " + uri, e);
        }
    }

    private void reportProgress(float fraction) {
        if (listener != null) {
            listener.onProgress(fraction);
        }
    }

    public interface ProgressListener {
        void onProgress(float fraction);
    }
}
