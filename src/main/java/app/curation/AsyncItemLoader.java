/*
 * Loads media items on the calling thread and passes the filled list, with the long value
 * `loadTracks` returns, to the callback.
 */
package app.curation;

import com.altarel.IMP.medialibrary.MediaItem;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;

public class AsyncItemLoader {

    public interface LoadCallback {
        void onItemsLoaded(List<MediaItem> items, long totalSize);
    }

    public AsyncItemLoader() {
    }

    public void collectItems(final LoadCallback callback) {
        ArrayList<MediaItem> items = new ArrayList<>();
        // The executor runs each submitted command inline, on the thread that calls `execute`,
        // rather than handing it to another thread.
        FeaturedTracksLoader loader = new FeaturedTracksLoader(new Executor() {
            public void execute(Runnable command) {
                command.run();
            }
        });
        long timeLength = loader.loadTracks(items);
        callback.onItemsLoaded(items, timeLength);
    }
}
