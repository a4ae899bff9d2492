/*
 * Selects the media items that cannot be played: those with no asset URI, and videos whose
 * duration is zero or negative.
 */
package app.media.curation;

import com.altarel.realtimes.MediaItem;
import com.altarel.realtimes.MediaType;

import java.util.List;

public class MediaItemFilter {
    // Returns the items that match isInvalid
    public static List<MediaItem> findInvalid(List<MediaItem> items) {
        // With no scheduler given, blockingGet runs the RxJava pipeline on the calling thread and
        // keeps the input order.
        return io.reactivex.Observable.fromIterable(items)
                .filter(e -> isInvalid(e))
                .toList()
                .blockingGet();
    }

    private static boolean lacksAssetUri(MediaItem item) {
        return item.getAssetUri() == null;
    }

    private static boolean isEmptyVideo(MediaItem item) {
        return MediaType.VIDEO.equals(item.getMediaType())
                && item.getDuration() <= 0l;
    }

    private static boolean isInvalid(MediaItem mediaItem) {
        return lacksAssetUri(mediaItem) || isEmptyVideo(mediaItem);
    }
}
