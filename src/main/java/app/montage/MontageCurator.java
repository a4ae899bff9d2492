/*
 * Turns a storage record into a media item, runs it through an optional Curator, and returns the
 * item's curation info as a JSON string. If the Curator cannot be built, the failure is logged and
 * the curator stays empty. Curation is then skipped, but the item's existing curation info is
 * still serialized. Records that yield no media item give an empty result.
 */
package app.montage;

import android.content.Context;

import com.gallavio.client.controller.CurationInfoSource;
import com.gallavio.client.source.StorageRecord;
import com.gallavio.functional.OptionalValue;
import com.gallavio.util.AppLogger;
import com.altarel.realtimes.Curator;
import com.altarel.realtimes.MediaItem;

import app.media.curation.CurationInfoJson;
import app.media.curation.MediaItemFactory;

import java.util.Arrays;

/**
 * Curates items using the Montage curator.
 */
public class MontageCurator implements CurationInfoSource {

    /**
     * Set once in the constructor and never reassigned; it is empty only when Curator construction
     * threw.
     */
    private OptionalValue<Curator> curator;

    public MontageCurator(Context context) {
        try {
            curator = OptionalValue.of(new Curator(context));
        } catch (Throwable throwable) {
            AppLogger.error(MontageCurator.TAG,
                    () -> "Failed to create curator instance", throwable);
            curator = OptionalValue.empty();
        }
    }

    @Override
    public OptionalValue<String> getCurationInfo(StorageRecord record) {
        // Only records that MediaItemFactory can turn into a local media item are curated; all
        // others return empty.
        OptionalValue<MediaItem> optionalMediaItem = MediaItemFactory.createFromLocal(record);
        if (optionalMediaItem.isPresent()) {
            return curate(optionalMediaItem.get());
        }
        return OptionalValue.empty();
    }

    private OptionalValue<String> curate(MediaItem item) {
        AppLogger.info(MontageCurator.TAG, () -> "Curating item");
        try {
            // Curation updates the item in place, so the JSON below reflects it when curation
            // succeeds. A failure is logged, and the item's unchanged info is still returned.
            curator.ifPresent(instance -> instance.curateItems(Arrays.asList(item), null, null));
        } catch (Throwable e) {
            AppLogger.error(MontageCurator.TAG,
                    () -> "Failed to perform item curation", e);
        }
        return CurationInfoJson.toJsonString(item.getCurationInfo(), item.getMediaType());
    }

    private static final String TAG = "MontageCurator";
}
