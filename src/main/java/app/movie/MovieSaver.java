/*
 * Imports a rendered movie into the local item store, then copies it to the public Movies
 * directory. saveMovie imports the movie file through LocalItemHandler. The callback run on import
 * marks the new record as a movie, fills its thumbnail, preview and duration fields, shows a
 * snackbar whose action opens the item, hands the record to MovieFileStore and logs an analytics
 * event. Movie and thumbnail paths come from the MediaItem URIs with "/localhost" removed.
 */
package app.movie;

import android.os.Environment;

import app.db.SourceContext;
import app.messages.MessageResolver;
import app.story.StoryHost;

import com.gallavio.analytics.AnalyticsRegistry;
import com.gallavio.analytics.constants.Event;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.controller.ItemInfo;
import com.gallavio.client.controller.Previewer;
import com.gallavio.client.controller.SingleItemQueryResultProvider;
import com.gallavio.client.source.media.MediaMetadataUtils;
import com.gallavio.client.source.StorageRecord;
import com.gallavio.functional.OptionalValue;
import com.gallavio.storage.LocalItemHandler;
import com.gallavio.upload.model.SupportedClientProperty;
import com.gallavio.util.DisposableUtils;
import com.gallavio.util.StringUtils;
import com.altarel.realtimes.MediaItem;

import io.reactivex.disposables.Disposable;

import java.io.File;

import kotlin.Unit;

public class MovieSaver {
    /**
     * Returns null when no host is present, so callers must handle a null Disposable; otherwise
     * the returned Disposable is the subscription to the import and belongs to the caller.
     */
    public Disposable saveMovie(MediaItem saveable, OptionalValue<StoryHost> storyHost) {
        if (storyHost.isPresent()) {
            final StoryHost host = storyHost.get();
            final LocalItemHandler itemHandler = new LocalItemHandler(getSourceContext(), host.getContext());
            final String moviePath = getAssetPath(saveable);
            final String thumbnailPath = getThumbnailPath(saveable);

            // Nothing runs until subscribe; successful results are dropped and errors go only to
            // the log.
            return itemHandler.importFile(
                    new File(moviePath),
                    LocalItemHandler.OperationType.Manual,
                    record -> {
                        MediaMetadataUtils.updateClientProperty(
                                (Long) record.getKey(),
                                getSourceContext().getTable(),
                                SupportedClientProperty.IS_MOVIE,
                                String.valueOf(true));

                        record.setField(record.getFieldIndex("thumbnail_path"), thumbnailPath);
                        record.setField(record.getFieldIndex("preview_path"), thumbnailPath);
                        record.setField(record.getFieldIndex("duration"), saveable.getDuration());

                        // The snackbar is shown before the file copy below, so it appears even
                        // when MovieFileStore skips the copy or swallows an IOException.
                        showSavedSnackbar(ItemInfo.of((Long) record.getKey(), getSourceContext()), host);

                        // This same record, with the fields set above, goes to
                        // MovieFileStore.saveMediaFile, which copies the movie into the Movies
                        // directory, rewrites item_path and name, and writes the record to the
                        // table; with a null title or item path, or a failed copy, it returns
                        // without saving.
                        storeMovieFile(record, saveable);
                        trackMontageSave();

                        return Unit.INSTANCE;
                    })
                    .subscribe(
                            DisposableUtils.emptyConsumer(),
                            DisposableUtils.LOG_ERROR
                    );
        }
        return null;
    }

    /**
     * Runs from the snackbar action: it opens the saved item in a Previewer fed by a query result
     * that holds only that item.
     */
    private void queryAndRefresh(ItemInfo item) {
        final SingleItemQueryResultProvider queryResultProvider = new SingleItemQueryResultProvider(item);
        final Previewer previewer = new Previewer(
                item.refreshablePlugin,
                Controller.getInstance()
        );
        previewer.openItem(queryResultProvider, -1, null);
    }

    private void trackMontageSave() {
        AnalyticsRegistry.monitor.logEvent(Event.MONTAGE_SAVE);
    }

    private void showSavedSnackbar(ItemInfo item, StoryHost storyHost) {
        final MessageResolver messageResolver = Controller.getInstance().getCoreServices();

        Controller.getInstance().getUiState().showSnackbar(
                storyHost.getActivity(),
                messageResolver.lookup("movie_saved_snackbar_message"),
                messageResolver.lookup("movie_saved_snackbar_view_action"),
                () -> {
                    queryAndRefresh(item);
                },
                null);
    }

    private void storeMovieFile(StorageRecord itemRecord, MediaItem movie) {
        MovieFileStore.saveMediaFile(
                itemRecord,
                getSourceContext().getTable(),
                movie.getTitle(),
                getMoviesDirectory(),
                Controller.getInstance().getPlatformHelper()
        );
    }

    private File getMoviesDirectory() {
        return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES);
    }

    private SourceContext getSourceContext() {
        // The source context is looked up through the Controller on every call rather than kept in
        // a field.
        return Controller.getInstance().getContentStore().getSource(2048);
    }

    /**
     * Example: an asset URI path of "/localhost/data/movie.mp4" becomes "/data/movie.mp4"; every
     * occurrence of "/localhost" is removed, not only a leading one.
     */
    private static String getAssetPath(MediaItem saveable) {
        return StringUtils.replaceAllOccurrences(
                saveable.getAssetUri().getPath(),
                "/localhost",
                ""
        );
    }

    private static String getThumbnailPath(MediaItem saveable) {
        return StringUtils.replaceAllOccurrences(
                saveable.getThumbnailUri().getPath(),
                "/localhost",
                ""
        );
    }
}
