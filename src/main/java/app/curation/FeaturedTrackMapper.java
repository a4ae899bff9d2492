package app.curation;

import com.altarel.IMP.featuredtracks.network.TrackList;
import com.altarel.IMP.medialibrary.MediaItem;
import com.altarel.util.URL;

import java.util.ArrayList;
import java.util.List;

/**
 * Turns the featured tracks of the cloud into audio items of the "RTACloud" device, addressed the
 * way {@link com.altarel.IMP.realtimes.TrackMetadata#createDefault()} addresses its track.
 */
public final class FeaturedTrackMapper {

    private static final String PROVIDER = "RTACloud";

    private FeaturedTrackMapper() {
    }

    /**
     * A null list gives no items.
     */
    public static List<MediaItem> toMediaItems(List<TrackList.Track> tracks) {
        List<MediaItem> items = new ArrayList<>();
        if (tracks == null) {
            return items;
        }
        for (TrackList.Track track : tracks) {
            String trackId = String.valueOf(track.id);
            MediaItem item = new MediaItem();
            item.setPersistentID(trackId);
            item.setGlobalPersistentID("rta://" + PROVIDER + "/" + trackId);
            item.setMediaType(1);
            item.setDeviceID(PROVIDER);
            item.setTitle(track.title);
            item.setArtist(track.artist);
            if (track.url != null) {
                item.setAssetURL(new URL(track.url));
            }
            if (track.artworkUrl != null) {
                item.setArtworkURL(new URL("rta://" + PROVIDER + "/" + track.artworkUrl));
            }
            // the service gives milliseconds, the item keeps seconds
            item.setPlaybackDuration(track.duration / 1000.0);
            items.add(item);
        }
        return items;
    }
}
