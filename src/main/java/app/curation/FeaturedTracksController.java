/*
 * Shows a sectioned list of songs from a media content query, lets the user play a short online
 * preview of one track, and hands the chosen track, or null on back, to a SelectionListener. The
 * controller is at once the TableView data source, the query listener, the preview player listener
 * and a notification observer, so query results, the selected item and the player state all meet
 * in its fields. A preview start runs through a PreviewWaitTask thread that stops current
 * playback, then a PreviewStartTask posted to the handler, then preparePreviewUrl, which resolves
 * the URL and calls play2. Player callbacks and network or library notifications update the
 * selection fields and redraw rows through reloadData, and teardown must run on leaving to release
 * the player, interrupt workers, drop handler posts and remove observers.
 */
package app.curation;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import bd.com.robi.mydrive.R;

import com.altarel.IMP.device.DeviceManager;
import com.altarel.IMP.featuredtracks.AuthUtils;
import com.altarel.IMP.medialibrary.MediaEntity;
import com.altarel.IMP.medialibrary.MediaEntity2;
import com.altarel.IMP.medialibrary.MediaItem;
import com.altarel.IMP.medialibrary.MediaLibraryNotification;
import com.altarel.IMP.medialibrary.PropertySet;
import com.altarel.IMP.realtimes.engine.FeaturedTracksPreviewAudioPlayer;
import com.altarel.IMP.ui.view.RowContainer;
import com.altarel.IMP.ui.view.TableView;
import com.altarel.IMP.ui.view.mediatiles.MediaTileView2;
import com.altarel.IMP.ui.view.mediatiles.RealTimesFeaturedTrackView;
import com.altarel.IMP.ui.viewcontroller.AlertDialogController;
import com.altarel.IMP.ui.viewcontroller.MediaContentQuery;
import com.altarel.IMP.ui.viewcontroller.MediaContentQueryDescriptor;
import com.altarel.IMP.ui.viewcontroller.MediaContentQueryResult;
import com.altarel.IMP.ui.viewcontroller.MediaSortOption;
import com.altarel.IMP.ui.viewcontroller.ViewController;
import com.altarel.IMP.ui.viewcontroller.sectioning.Section;
import com.altarel.IMP.ui.viewcontroller.sectioning.SectionsGenerator;
import com.altarel.util.NetworkMonitor;
import com.altarel.util.NotificationCenter;
import com.altarel.util.NotificationObserver;
import com.altarel.widget.FadingProgressBar;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class FeaturedTracksController extends ViewController implements View.OnClickListener, FeaturedTracksPreviewAudioPlayer.FeaturedTracksPreviewAudioPlayerListener, TableView.DataSource, MediaTileView2.ClickHandler, MediaContentQuery.MediaContentQueryListener, NotificationObserver {

    private FadingProgressBar progressBar;
    private TableView tableView;
    private ImageButton backButton;
    private RealTimesFeaturedTrackView playingView;
    private MediaContentQueryDescriptor queryDescriptor;
    private MediaContentQuery query;
    private MediaContentQueryResult queryResult;
    /**
     * Track whose row shows an audio state; rows are matched to it by identity (==), so it must be
     * the instance held by the current queryResult, which synchronizeSelectionWithQueryResults
     * restores after each query.
     */
    private MediaItem selectedItem;
    /* For deselect animation processing */
    private MediaItem deselectingItem;
    /**
     * Set while the no-network alert is on screen so repeated clicks or disconnect notifications
     * do not stack alerts; the alert's completion handler clears it.
     */
    private boolean isWarningShown;
    /**
     * Created in the constructor, so posts run on the looper of the thread that built the
     * controller; worker threads check it for null, so teardown nulling it stops their late UI
     * posts.
     */
    Handler handler;
    // Background task for starting preview
    private Thread previewThread;
    /**
     * True from selecting or starting a preview until the player reports PLAYING; while it is true
     * and a player exists, bindTrackView draws the selected row as preparing.
     */
    private boolean isPreparing = false;
    /**
     * Worker that stops the player off the UI thread; each pausePreview call interrupts the
     * previous one and replaces it.
     */
    private Thread pauseThread;

    /**
     * Reads the selection under lock; the URL resolve callback in preparePreviewUrl uses it to
     * check that its item is still the selected one.
     */
    private MediaItem getSelectedItem() {
        synchronized (lock) {
            return selectedItem;
        }
    }

    /** Indicates if there's network connection */
    private boolean isNetworkAvailable() {
        return NetworkMonitor.getInstance().isConnected();
    }

    /** Performs cleanup operations */
    private void teardown() {
        // Clean up
        playingView = null;
        // The player is released before the workers are interrupted; a PreviewWaitTask still
        // running then finds no player and posts nothing.
        releasePlayer();
        if (previewThread != null) {
            previewThread.interrupt();
            previewThread = null;
        }
        if (pauseThread != null) {
            pauseThread.interrupt();
            pauseThread = null;
        }
        if (handler != null) {
            // Drops any PreviewStartTask or pause redraw already posted, and nulling the field
            // makes the worker threads skip posting new ones.
            handler.removeCallbacksAndMessages(null);
            handler = null;
        }
        final NotificationCenter center = NotificationCenter.getInstance();
        // Removes the same three registrations the constructor made.
        center.removeObserver(this, "app.suspending");
        center.removeObserver(this, "com.altarel.nm.didDisconnect");
        center.removeObserver(this, "NOTIFICATION_MEDIA_LIBRARY_DID_CHANGE");
    }

    /**
     * Convenience method for showing a "No Network" alert
     */
    private void showNoNetworkAlert() {
        if (isWarningShown) {
            return;
        }

        final Resources res = getResources();
        String title = res.getString(R.string.rt_featured_items_no_network_connection_title);
        String message = res.getString(R.string.rt_featured_items_no_network_connection_message);
        String ok = res.getString(R.string.ok);

        isWarningShown = true;
        // The completion handler runs when the alert's presentation finishes, which allows the
        // next alert to appear.
        AlertDialogController.showTwoButtonAlert(title, message, ok, new PresentationCompletionHandler() {
            @Override
            public void viewControllerDidFinishPresentation(ViewController viewController, int resultCode) {
                isWarningShown = false;
            }
        });
    }

    /** Receives the featured track chosen by the user */
    private SelectionListener selectionListener;
    /** Preview Audio Player */
    FeaturedTracksPreviewAudioPlayer previewPlayer;
    /** Lock object used to synchronize selected item across threads */
    protected final Object lock = new Object();

    /** Creates a new instance */
    public FeaturedTracksController() {
        // Builds the fixed query once: a sort option, media type and device filters, hidden and
        // virtual items left out, duplicates skipped and cloud items included.
        queryDescriptor = new MediaContentQueryDescriptor();
        queryDescriptor.setSortDescriptor(new MediaSortOption(7, true));
        queryDescriptor.setMediaTypes(1);
        queryDescriptor.setMediaTypeMask(1);
        queryDescriptor.setSourceType(0);
        queryDescriptor.setDeviceTypeMask(16448);
        queryDescriptor.setIncludesHidden(false);
        queryDescriptor.setSkipsDuplicates(true);
        queryDescriptor.setExcludesVirtual(true);
        queryDescriptor.setIncludesCloud(true);

        // Asks the query for the properties SectionsGenerator derives from the sort descriptor, so
        // each result carries the values that sort needs.
        final PropertySet properties = new PropertySet();
        properties.addAll(SectionsGenerator.getSortProperties(queryDescriptor.getSortDescriptor()));
        queryDescriptor.setProperties(properties);

        final NotificationCenter center = NotificationCenter.getInstance();
        // Observers are registered only when a NotificationCenter exists.
        if (center != null) {
            center.addObserver(this, "app.suspending");
            center.addObserver(this, "com.altarel.nm.didDisconnect");
            center.addObserver(this, "NOTIFICATION_MEDIA_LIBRARY_DID_CHANGE");
        }

        // Both handlers use the constructing thread's looper: one serves this controller's posts,
        // the other is given to the preview player for its callbacks.
        handler = new Handler();
        previewPlayer = new FeaturedTracksPreviewAudioPlayer(new Handler());
        previewPlayer.setListener(this);
    }

    /** Contract to allow the caller to provide a processing implementation on selection */
    public interface SelectionListener {
        /** Called on selection action */
        void onTrackSelected(MediaItem selection);
    }

    /**
     * Sets the selection listener.
     *
     * @param listener Listener to set.
     */
    public void setSelectionListener(SelectionListener listener) {
        // onBackKeyPressed and chooseItem call this listener directly, so it must be set before
        // the user can act on the view.
        this.selectionListener = listener;
    }

    /** Override points */

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // Gives the data source methods an empty result to read before the first query ends; an
        // existing result is kept.
        if (queryResult == null) {
            queryResult = new MediaContentQueryResult();
        }
    }

    @Override
    protected View onCreateContentView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        // Inflated with attachToRoot false; the returned view is attached by the caller.
        View view = layoutInflater.inflate(R.layout.realtimes_featured_items_filter_dialog, viewGroup, false);
        backButton = (ImageButton) view.findViewById(R.id.back_button);
        backButton.setOnClickListener(this);

        TextView title = (TextView) view.findViewById(R.id.title);
        title.setText(R.string.rt_featured_tracks_dialog_title);

        tableView = (TableView) view.findViewById(R.id.list_view);
        // The TableView data source is this controller
        tableView.setDataSource(this);

        // Setup ProgressBar
        progressBar = (FadingProgressBar) view.findViewById(R.id.fading_progress_bar);

        progressBar.setShowAnimationDuration(250L);
        progressBar.setHideAnimationDuration(250L);

        return view;
    }

    @Override
    protected void onVisible() {
        super.onVisible();
        // Each time the view becomes visible the list is queried again with the progress bar
        // shown, and a preview of a still selected item restarts, since onHidden stopped it.
        startQuery();
        // Initiate online track preview
        if (selectedItem != null) {
            startPreviewThread(selectedItem);
        }
    }

    @Override
    protected void onHidden() {
        super.onHidden();
        // Stop the preview if it is playing
        if (previewPlayer != null && previewPlayer.isPlaying()) {
            // Only playback stops; the player object and the selection stay, so onVisible can
            // start the preview again.
            previewPlayer.stop();
        }
    }

    @Override
    public boolean onBackKeyPressed() {
        // Teardown runs first, then the listener receives null; returning true marks the key as
        // handled.
        teardown();
        selectionListener.onTrackSelected(null);
        return true;
    }

    /** Chooses specified track */
    private void chooseItem(MediaItem item) {
        // Stop online preview if playing
        stopPreview();

        // Choose item and remove view controller
        selectionListener.onTrackSelected(item);
        // Teardown runs after the listener is told, releasing the player and interrupting the
        // pause thread that stopPreview just started.
        teardown();
    }

    /** UI handlers */

    @Override
    public void onClick(View v) {
        if (backButton == v) {
            onBackKeyPressed();
        }
    }

    @Override
    public void onClick(View view, int actionId) {

        // Every action, choosing a track included, is refused while offline; only the alert
        // appears and the selection is unchanged.
        if (!isNetworkAvailable()) {
            showNoNetworkAlert();
            return;
        }

        // The cast relies on this click handler being set only on track views built by
        // createTrackView; the clicked view is remembered so player callbacks can set its audio
        // state directly.
        final RealTimesFeaturedTrackView trackView = (RealTimesFeaturedTrackView) view;
        final MediaItem item = (MediaItem) trackView.getMediaEntity();
        /* Remember the clicked view */
        playingView = trackView;

        // Action 0 chooses the track at once; action 3 on the selected row toggles its preview,
        // and on another row moves the selection, marks the old row for the deselect animation and
        // starts a preview. Other action ids change nothing but playingView.
        switch (actionId) {
            case 0:
                // Choose the track
                chooseItem(item);
                break;
            case 3:
                // Identity test: row entities and selectedItem come from the same queryResult.
                if (selectedItem == item) {
                    togglePreview();
                } else {
                    // Different track
                    if (selectedItem != null) {
                        setDeselectingItem(selectedItem);
                    }
                    setCurrentItem(item, true);
                }
                // Redraws the rows so both the old and the new selection show their new audio
                // state.
                reloadData();
                break;
        }
    }

    @Override
    public void prepareViewForReuse(View view) {
        // Stops image loading on a cell before the table reuses it for another row.
        cancelImageLoading(view);
    }

    /** Private helpers */

    /** Creates a RowContainer instance */
    private RowContainer createRowContainer(Context context) {
        return new RowContainer(context);
    }

    /**
     * Every track view reports clicks with an action id to onClick(View, int).
     */
    private RealTimesFeaturedTrackView createTrackView(Context context) {
        RealTimesFeaturedTrackView trackView = new RealTimesFeaturedTrackView(context);
        trackView.setClickable(true);
        trackView.setOnClickHandler(this);
        trackView.setSelectable(true);
        trackView.setTouchable(true);
        trackView.setBackgroundColor(Color.WHITE);
        return trackView;
    }

    /**
     * Cancels pauseThread if needed and starts a new one which
     * pauses the preview.
     */
    private void pausePreview() {
        if (pauseThread != null) {
            pauseThread.interrupt();
        }
        // Any earlier pause worker was interrupted above and is replaced here.
        pauseThread = new Thread(new Runnable() {
            @Override
            public void run() {
                boolean shouldReload = true;
                // The field is read once into a local, so a concurrent releasePlayer setting it to
                // null cannot break the checks and calls that follow.
                final FeaturedTracksPreviewAudioPlayer player = previewPlayer;

                if (player != null && player.isPlaying()) {
                    player.stop();
                    // Waits at most 500 ms for the stop; if it does not finish in time no redraw
                    // is posted. If nothing was playing, the redraw is posted whenever the handler
                    // exists.
                    shouldReload = player.waitUntilStopped(500);
                }

                if (shouldReload && handler != null) {
                    // View updates are posted to the handler because this code runs on the worker
                    // thread.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (playingView != null) {
                                playingView.setAudioState(RealTimesFeaturedTrackView.RealTimesFeaturedTrackViewAudioState.AUDIO_PAUSED);
                            }
                            reloadData();
                        }
                    });
                }
            }
        });
        pauseThread.start();
    }

    /** Stops audio preview */
    private void stopPreview() {
        // The player object is kept, so a later startPreview reuses it.
        pausePreview();
    }

    /**
     * Starts the preview for the selected item.
     */
    private void startPreview() {
        // A player released by teardown, an error dialog or a disconnect is created again here;
        // isPreparing set first makes the next redraw show the preparing state.
        isPreparing = true;
        if (previewPlayer == null) {
            previewPlayer = new FeaturedTracksPreviewAudioPlayer(new Handler());
            previewPlayer.setListener(this);
        }
        // Always previews the current selection, so callers set selectedItem beforehand.
        startPreviewThread(selectedItem);
    }

    @Override
    public void notifyState(FeaturedTracksPreviewAudioPlayer.FeaturedTracksPreviewAudioPlayerState state) {
        // Only PLAYING is handled; other states leave isPreparing and the row as they are, and
        // paused rows are redrawn by the pause worker instead.
        switch (state) {
            case PLAYING:
                isPreparing = false;
                if (playingView != null) {
                    playingView.setAudioState(RealTimesFeaturedTrackView.RealTimesFeaturedTrackViewAudioState.AUDIO_PLAYING);
                }
                reloadData();
                break;
            default:
                break;
        }
    }

    @Override
    public void notifyError(FeaturedTracksPreviewAudioPlayer.FeaturedTracksPreviewAudioPlayerError error) {
        // Each listed error shows the same alert, whose dismissal releases the player; any other
        // error value is ignored.
        switch (error) {
            case ITEM_DID_NOT_RESOLVE_PLAYABLE_ASSET:
            case ITEM_TO_PREVIEW_NOT_SET:
            case MEDIA_CODEC_INIT_ERROR:
            case MEDIA_CODEC_IO_ERROR:
            case MEDIA_EXTRACTOR_DATASOURCE_ERROR:
            case MEDIA_FORMAT_ERROR:
            case UNSPECIFIED_ERROR:
            case WRONG_MIME_TYPE:
                showPlayerErrorDialog(R.string.rt_featured_items_media_player_error);
                break;
            default:
                break;
        }
    }

    /** Convenience method to show player error alert */
    private void showPlayerErrorDialog(int message) {
        // Without an activity no alert is shown, and then the player is not released either.
        final Activity activity = getActivity();
        if (activity != null) {
            final Resources res = activity.getResources();
            AlertDialogController.showAlertOnActivity(activity,
                    res.getString(R.string.rt_featured_items_media_player_error_title),
                    res.getString(message),
                    res.getString(R.string.dialog_button_ok),
                    new ViewController.PresentationCompletionHandler() {
                        @Override
                        public void viewControllerDidFinishPresentation(ViewController viewController, int resultCode) {
                            // Released on dismissal; the next startPreview creates a new player.
                            releasePlayer();
                        }
                    });
        }
    }

    /**
     * Cancels image loading for the track view held by the given table cell.
     *
     * @param view View that represents TableViewCell.
     */
    private void cancelImageLoading(View view) {
        // Cells from getRowView are RowContainers holding the track view as child 0; any other
        // view is ignored.
        if (view instanceof RowContainer) {
            final RowContainer container = (RowContainer) view;
            final RealTimesFeaturedTrackView trackView = (RealTimesFeaturedTrackView) container.getChildAt(0);
            trackView.cancelImageLoading();
        }
    }

    /**
     * Cancels reload for all visible items.
     */
    private void cancelImageLoading() {
        if (tableView != null) {
            for (View view : tableView.getVisibleTableViewCells()) {
                cancelImageLoading(view);
            }
        }
    }
    /** Releases player to save memory and other resources */
    private void releasePlayer() {
        if (previewPlayer != null) {
            // Cancels, then waits at most 500 ms; the field is nulled whether or not the wait
            // succeeded, after which pending wait tasks and resolve callbacks find no player and
            // start nothing.
            previewPlayer.cancel();
            previewPlayer.waitUntilStopped(500);
            previewPlayer = null;
        }
    }

    /** Reloads table view data */
    private void reloadData() {
        if (tableView != null) {
            // Image loads on visible cells stop first because the reload rebinds those cells,
            // possibly to other entities.
            cancelImageLoading();
            tableView.reloadData();
        }
    }

    /** Sets the item to be de-selected */
    private void setDeselectingItem(MediaItem item) {
        // bindTrackView clears this after drawing the deselect state once.
        this.deselectingItem = item;
    }
    /** Synchronizes current selection with query results and does nothing if it cannot find a match */
    private void synchronizeSelectionWithQueryResults() {
        // Example: a new query returns the selected track again; the stored instance becomes
        // deselectingItem, findEntity returns the matching entity from the new result, and that
        // becomes selected without starting a preview. If no match is found, the selection stays
        // null.
        final MediaItem stored = selectedItem;
        setDeselectingItem(stored);
        selectedItem = null;
        final MediaItem item = (MediaItem) queryResult.findEntity(stored);
        if (item != null) {
            setCurrentItem(item, false);
        }
    }
    /**
     * Sets the currently selected item and updates the tracking fields accordingly
     *
     * @param item The item becomes the new selected one.
     * @param startPreview Indicates if preview should be triggered.
     */
    private void setCurrentItem(MediaItem item, boolean startPreview) {
        // isPreparing is set in both cases, so the row shows the preparing state until the player
        // reports PLAYING.
        isPreparing = true;
        selectedItem = item;
        if (startPreview) {
            // Start preview right away
            startPreview();
        }
    }

    /** TableView.DataSource methods */

    @Override
    public int getNumberOfRowsForSection(int sectionIndex) {
        // Row and section counts come straight from the latest query result.
        return queryResult.getItemCount(sectionIndex);
    }

    @Override
    public int getNumberOfSections() {
        return queryResult.getSectionCount();
    }

    @Override
    public int getRowViewType(int sectionIndex, int rowIndex) {
        // A single row type and a single header type, so every convertView handed back is a
        // RowContainer or a header TextView.
        return 0;
    }

    @Override
    public int getRowViewTypeCount() {
        return 1;
    }

    @Override
    public View getRowView(int sectionIndex, int rowIndex, View convertView, ViewGroup parent) {
        RowContainer view;
        RealTimesFeaturedTrackView trackView;
        final Resources res = getResources();
        final List<MediaEntity> entities = queryResult.getSectionEntities(sectionIndex);
        int rowCount = entities.size();
        // A new cell is a full-width RowContainer wrapping one track view; a reused cell already
        // holds one.
        if (convertView == null) {
            final FragmentActivity context = getActivity();
            view = createRowContainer(context);
            view.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT));
            trackView = createTrackView(context);
            view.addView(trackView);
        } else {
            view = (RowContainer) convertView;
        }

        // Taken from the container in both cases; recycle runs before binding and refresh after
        // it.
        trackView = (RealTimesFeaturedTrackView) view.getChildAt(0);
        trackView.recycle();
        final MediaItem entity = (MediaItem) entities.get(rowIndex);
        bindTrackView(trackView, entity);
        trackView.refresh();
        // Pre-decrement turns rowCount into the last index, so every row but the last gets bottom
        // spacing: with 3 rows, rowCount becomes 2, rows 0 and 1 are padded and row 2 is not.
        view.setPadding(0, 0, 0, rowIndex < --rowCount ? res.getDimensionPixelSize(R.dimen.featured_item_row_spacing) : 0);

        return view;
    }

    @Override
    public int getSectionHeaderViewType(int sectionIndex) {
        return 0;
    }

    @Override
    public int getSectionHeaderViewTypeCount() {
        return 1;
    }

    @Override
    public View getSectionHeaderView(int sectionIndex, View convertView, ViewGroup parent) {
        TextView view;
        final Section section = queryResult.getSection(sectionIndex);
        if (convertView == null) {
            // Reused header views are the TextViews inflated by createSectionHeaderView.
            view = createSectionHeaderView(getActivity(), parent);
        } else {
            view = (TextView) convertView;
        }

        bindSectionHeader(view, section);

        return view;
    }

    @Override
    public boolean hasHeaderForSection(int sectionIndex) {
        // Every section gets a header whenever the result has any content.
        return !queryResult.isEmpty();
    }

    @Override
    public List<TableView.IndexEntry> getSectionIndexEntries() {
        return null;
    }

    /** MediaContentQuery.MediaContentQueryListener methods */

    @Override
    public void mediaContentQueryWillBegin(MediaContentQuery mediaContentQuery) {
    }

    @Override
    public void mediaContentQueryDidEnd(MediaContentQuery mediaContentQuery, MediaContentQueryResult mediaContentQueryResult, Exception error) {
        // The error argument is not inspected; whatever result arrives is shown.
        queryResult = mediaContentQueryResult;

        // Synchronize selection if the same track exists in new data set
        if (selectedItem != null) {
            // Matches the selection again because rows are compared to selectedItem by identity
            // and the new result may hold other instances.
            synchronizeSelectionWithQueryResults();
        }

        // Reload table data
        reloadData();
        // Hide progress indicator
        progressBar.hide();
    }

    /** NotificationObserver methods */

    @Override
    public void handleNotification(String name, Object sender, Object data) {
        // Disconnect handling touches views, so it runs on the UI thread: the player is released,
        // the selected row is marked for the deselect animation and the alert is shown, while
        // selectedItem itself is kept. Suspension releases the player on the notifying thread.
        if (name.equals("com.altarel.nm.didDisconnect")) {
            // Handle offline state
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    releasePlayer();
                    if (selectedItem != null) {
                        setDeselectingItem(selectedItem);
                    }
                    reloadData();
                    showNoNetworkAlert();
                }
            });
        } else if (name.equals("app.suspending")) {
            // Release the player when the app suspends
            releasePlayer();
        } else if (name.equals("NOTIFICATION_MEDIA_LIBRARY_DID_CHANGE")) {
            // Library changes are handled on the UI thread, and the sender is cast to a
            // MediaLibraryNotification.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    onMediaLibraryDidChangeNotification((MediaLibraryNotification) sender);
                }
            });
        }
    }

    /** Private helpers */

    private void startQuery() {
        // Stop if necessary
        if (query != null) {
            // Only one query is kept; the earlier one is cancelled before it is replaced.
            query.cancel();
            query = null;
        }
        query = new MediaContentQuery();
        query.setListener(this, null);
        query.setDescriptor(queryDescriptor);
        query.setActive(false);
        query.start();

        // mediaContentQueryDidEnd hides the bar again.
        progressBar.show();
    }

    // Same as startQuery but starts the query in active mode
    // and does not show the progress indicator.
    private void refreshQuery() {
        if (query != null) {
            query.cancel();
            query = null;
        }
        query = new MediaContentQuery();
        query.setListener(this, null);
        query.setDescriptor(queryDescriptor);
        query.setActive(true);
        query.start();
    }

    /** Utility methods */

    /**
     * Creates, configures and returns header item view.
     *
     * @param context A valid context object.
     *
     * @return Header item view as a TextView.
     */
    private TextView createSectionHeaderView(Context context, ViewGroup parent) {
        // Inflated against the parent for its layout parameters but not attached; the table adds
        // it.
        return (TextView) LayoutInflater.from(context).inflate(R.layout.realtimes_featured_items_section_header, parent, false);
    }

    /**
     * Binds the header item view to the specified section.
     *
     * @param view The view to bind.
     * @param section The section it represents.
     */
    private void bindSectionHeader(TextView view, Section section) {

        view.setText(section.getTitle());

    }

    /**
     * Binds track view to the specified entity.
     *
     * @param view Track view to bind.
     * @param entity Entity to bind.
     */
    private void bindTrackView(final RealTimesFeaturedTrackView view, MediaItem entity) {
        // Selected rows show playing, then preparing, then paused, in that order of priority; the
        // deselecting row gets one animation pass; every other row is reset.
        view.setShowPremiumBadge(false);
        // It is selected: if in preparation state then preparing
        // indicator, if player is playing then playing indicator
        // otherwise it's paused
        if (entity == selectedItem) {
            if (previewPlayer != null && previewPlayer.isPlaying()) {
                view.setAudioState(RealTimesFeaturedTrackView.RealTimesFeaturedTrackViewAudioState.AUDIO_PLAYING);
            } else if (previewPlayer != null && isPreparing) {
                view.setAudioState(RealTimesFeaturedTrackView.RealTimesFeaturedTrackViewAudioState.AUDIO_PREPARING);
            } else {
                view.setAudioState(RealTimesFeaturedTrackView.RealTimesFeaturedTrackViewAudioState.AUDIO_PAUSED);
            }
        } else if (deselectingItem != null && entity == deselectingItem) {
            // Animate de-selection
            view.setAudioState(RealTimesFeaturedTrackView.RealTimesFeaturedTrackViewAudioState.AUDIO_DESELECTING);
            // Cleared after one bind, so the deselect animation is drawn only on the next redraw
            // of that row.
            deselectingItem = null;
        } else {
            // It's not selected: so we just want to reset it
            view.setAudioState(RealTimesFeaturedTrackView.RealTimesFeaturedTrackViewAudioState.AUDIO_NOT_SELECTED);
        }
        view.setDevice(queryDescriptor.getDevice());
        view.setDeviceTypeMask(queryDescriptor.getDeviceTypeMask());
        view.setMediaEntity(entity);
        view.setHero(false);
        view.setEnabled(true);
        view.setTouchable(true);
        view.setSelectable(true);
        // The selected flag uses the same identity test as the audio state.
        view.setSelected(selectedItem == entity);
    }

    /** Handles media library change notifications */
    protected void onMediaLibraryDidChangeNotification(MediaLibraryNotification<MediaEntity2> notification) {
        // Refresh the query if the device found by flag 64 has changed
        final DeviceManager dm = DeviceManager.getInstance();
        // Requeries through refreshQuery, so rows update without the progress bar; changes that do
        // not include that device are ignored.
        if (notification.containsDevice(dm.findDeviceByFlags(64))) {
            refreshQuery();
        }
    }

    /**
     * Starts background thread which waits until player stops
     * preparing and then starts the online preview.
     *
     * @param item Item to preview.
     */
    private void startPreviewThread(MediaItem item) {
        // An earlier wait task is interrupted and replaced; its own checks still decide whether it
        // posts a start.
        if (previewThread != null) {
            previewThread.interrupt();
        }
        // The wait task runs off the UI thread and posts a PreviewStartTask to the handler once
        // the player has stopped.
        previewThread = new Thread(new PreviewWaitTask(this, item));
        previewThread.start();
    }

    /**
     * Toggles preview or resume playing.
     */
    private void togglePreview() {
        // Playing means pause; otherwise, while preparing or after a release too, a new preview
        // start is requested.
        if (previewPlayer != null && previewPlayer.isPlaying()) {
            stopPreview();
        } else {
            startPreview();
        }
    }

    final void preparePreviewUrl(MediaItem item) {
        // The URL is resolved asynchronously, and play2 is called from the callback only if every
        // check passes.
        item.fetchMediaUrl(-1, new MediaItem.ResolveCallback() {
            @Override
            public void onResult(MediaItem resolved, MediaItem.ResolvedUrl resolvedUrl, Exception error) {
                // If controller's still valid (item not null) and player is idle then go on with preview
                final MediaItem current = getSelectedItem();
                // Drops the result when resolution failed, the selection moved to another track
                // (compared by global persistent ID, so another instance of the same track still
                // passes), the player was released or cancelled, or it is not stopped.
                if (error == null
                        && current != null
                        && current.getGlobalPersistentID().equals(resolved.getGlobalPersistentID())
                        && previewPlayer != null
                        && !previewPlayer.isCancelled()
                        && previewPlayer.isStopped()) {
                    String url = resolvedUrl.getUrl().toString();
                    // Items not on the local device need the authorization header
                    Map<String, String> headers = new HashMap<String, String>();
                    // Only items not on the local device get the authorization header, with a
                    // token built by AuthUtils on each call.
                    if (!current.isOnLocalDevice()) {
                        headers.put("X-RSL-AUTHORIZATION", AuthUtils.createAuthToken());
                    }
                    // play2 receives the URL string and the header map, which stays empty for
                    // local items.
                    previewPlayer.play2(url, headers);
                }
            }
        });
    }
}
