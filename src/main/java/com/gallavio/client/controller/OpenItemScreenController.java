package com.gallavio.client.controller;

import android.content.Context;

import com.gallavio.analytics.AnalyticsRegistry;
import com.gallavio.analytics.constants.Event;
import com.gallavio.analytics.constants.ExtraKey;
import com.gallavio.analytics.monitor.AnalyticsExtras;
import com.gallavio.analytics.naming.AnalyticsBundles;
import com.gallavio.client.customization.Customization;
import com.gallavio.client.engine.DownloadTaskMessage;
import com.gallavio.client.engine.ItemTaskMessage;
import com.gallavio.client.engine.UploadTaskMessage;
import com.gallavio.client.source.Label;
import com.gallavio.client.source.MetadataBusMessage;
import com.gallavio.client.source.MetadataMultipleOperationsBusMessage;
import com.gallavio.client.source.TableListener;
import com.gallavio.client.source.family.FamilyPlugin;
import com.gallavio.client.source.ExportsInfoCodec;
import com.gallavio.client.source.media.MediaMetadataUtils;
import com.gallavio.client.storage.Table;
import com.gallavio.client.storage.RecordCursor;
import com.gallavio.client.source.StorageRecord;
import com.gallavio.client.ui.OpenItemScreen;
import com.gallavio.client.ui.ScreenNavigator;
import com.gallavio.client.ui.FileActionListener;
import com.gallavio.client.ui.ScreenContext;
import com.gallavio.network.ConnectivityChangeMessage;
import com.gallavio.platform.PlatformFeatures;
import com.gallavio.platform.PlatformLocator;
import com.gallavio.util.bus.BusMessage;
import com.gallavio.util.bus.EventBus;
import com.gallavio.util.bus.BusSubscriber;
import com.gallavio.util.StringUtils;
import com.gallavio.util.Log;
import com.gallavio.util.FileTupleBuilder;

import app.media.MediaTypePluginRegistry;
import app.messages.MessageResolver;
import app.db.SourceContext;
import app.share.ShareIntentBuilder;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

/**
 * The controller of a screen used by the user to perform some basic operations
 * on an item (playback, delete).
 */
public abstract class OpenItemScreenController implements BusSubscriber, OpenItemScreen.OpenItemListener, LabelEventListener{

    private static final String TAG_LOG = "OpenItemScreenController";

    /**
     * A timer to execute only once after a certain delay time and then hiding the
     * actionbar.
     */
    private Timer refreshTimer;

    protected MessageResolver strings;

    /** Dialog stuff */
    protected ScreenNavigator dialogs;

    /** The screen being controlled */
    protected OpenItemScreen screen;

    /** The item being played */
    protected StorageRecord currentItem;

    /** The name of the item being played */
    protected String itemName;

    protected Controller appController;

    /**
     * Indicates whether the player has reported that the playback started.
     */
    private boolean playbackStarted = false;

    /**
     * Id of the last item whose playback status was reported, -1 if none
     */
    private long lastItemId = -1;

    /**
     * Set while the player is preparing, so that the following stop status is ignored.
     */
    private boolean stickyPrepare = false;

    /**
     * queue containing the actions that need to be executed when the screen is updated
     */
    private Vector<Runnable> pendingActions;

    /** Customization */
    protected Customization customization;
    private Table table;

    private SourceQuery labelManager;

    /** Delegate showing the state of the current item. */
    private InfoBarController actionDelegate;

    protected SourceContext source;
    protected ItemPlayer player;

    /**
     * Subscriptions start at construction, so messages may arrive before setSource() or
     * setScreen(). The handlers check for a null screen.
     */
    public OpenItemScreenController() {
        // Subscribe to bus messages
        EventBus eventBus = EventBus.getInstance();
        eventBus.subscribe(MetadataBusMessage.class, this);
        eventBus.subscribe(MetadataMultipleOperationsBusMessage.class, this);
        eventBus.subscribe(DownloadTaskMessage.class, this);
        eventBus.subscribe(UploadTaskMessage.class, this);

        eventBus.subscribe(ItemPlayer.ItemPlayerStatusChangeMessage.class, this);
        eventBus.subscribe(ConnectivityChangeMessage.class, this);
    }

    /**
     * Build Analytics extras for events on this screen.
     */
    private AnalyticsExtras buildAnalyticsExtras() {
        AnalyticsExtras extras = new AnalyticsExtras();
        extras.setString(ExtraKey.ITEM, MediaMetadataUtils.getMediaTag(getItemMetadata()));
        extras.setString(ExtraKey.CLOUD, AnalyticsBundles.Companion.normalizeSource(MediaMetadataUtils.getOrigin(getItemMetadata())));
        return extras;
    }

    /**
     * Create the timer task that hides the item details.
     *
     * @return a TimerTask with onTimerExpired() as action, null if auto hide is disabled.
     */
    private TimerTask createRefreshTask() {
        // Returning null lets restartActionBarTimer() create the timer without scheduling
        // anything.
        if(!isAutoHideEnabled()) return null;

        return new TimerTask() {
            @Override
            public void run() {
                onTimerExpired();
            }
        };
    }

    private Playback currentPlayback() {
        return player != null ? player.getPlayback() : null;
    }

    /**
     * Load the values of important fields for the current item in internal fields
     * of this class
     */
    private void loadCurrentItemFields() {
        // The location is reset before its record is read, so the fields reflect the start of the
        // item.
        ItemLocation ref = player.getCurrentItem();
        ref.resetLocation();

        StorageRecord record = ref.getTuple();
        // A missing record keeps the previously loaded item, and currentItem must already be
        // non-null here.
        if(record!=null) {
            currentItem = record;
        }

        int indexLastModified = currentItem.columnIndex(
                "modification_date"
        );

        int indexItemName = currentItem.columnIndex(
                "name"
        );

        int indexSize = currentItem.columnIndex(
                "size"
        );

        long lastModified = currentItem.getLong(indexLastModified);
        itemName = currentItem.getString(indexItemName);
        long size = currentItem.getLong(indexSize);
    }

    /**
     * Find out if the player should keep passing to the next item.
     *
     * @return true if should play next
     */
    private boolean shouldPlayNext() {
        // Advancing is allowed once any playback has started. Before that, it is allowed only when
        // no next position is available.
        boolean keepPassing = playbackStarted ||
                getPlaybackState().next().isStart();

        if(Log.isLoggable(2)) {
            Log.debug("OpenItemScreenController", "Should we keep passing" +
                    " to next music? "+keepPassing);
        }
        return keepPassing;
    }

    /**
     * Handles a player failure, telling the user and, where possible,
     * offering to download the item.
     */
    private void handlePlaybackFailure() {
        player.release();

        PlatformFeatures platformFeatures = PlatformLocator.getResources();

        // Only the codec value "alac" blocks the download-player path. A missing codec column
        // value compares as not equal and counts as downloadable.
        boolean canDownloadPlayer = !"alac".equals(currentItem.getStringValue(
                currentItem.columnIndex("trackCodec")));

        if(MediaMetadataUtils.isLocalFile(currentItem)) {

            // This branch is reached only when nothing has played yet and the codec is "alac". Any
            // earlier success falls through to a retry from the start.
            if(lastItemId==-1 && !canDownloadPlayer) {
                // Show error message
                new OkDialogPresenter(dialogs,appController).showOkDialog(screen,strings.lookup("open_item_music_compatible_player"));
            } else if(player != null){
                dialogs.showCrouton(screen,strings.lookup("open_item_music_cannot_play"));
                // The retry restarts from position 0 instead of resuming.
                player.seekToIndex(0);
                startPlayback();
            } else {
                Log.error(TAG_LOG, "Severe player failure, closing the screen");
                screen.close();
            }
        } else { //Media source

            // Sync is supported
            if(platformFeatures.isNetworkConnected()) {
                ItemLocation ref= new ItemLocation((Long) currentItem.getId(), source);
                boolean foundAnotherVersion = player.canPlay(ref);
                // && binds tighter than ||, so this reads (lastItemId == -1 && !canDownloadPlayer)
                // || !foundAnotherVersion. When no other playable version exists, the error branch
                // is taken whatever the history.
                if(lastItemId==-1 && !canDownloadPlayer || !foundAnotherVersion) {
                    player.release();
                    if(!hasPlayableItem()){
                        showDownloadPlayerDialog();
                    }
                } else {
                    if(player != null){
                        dialogs.showCrouton(screen,strings.lookup("open_item_music_cannot_play"));
                        player.seekToIndex(0);
                        startPlayback();
                    } else{
                        Log.error(TAG_LOG, "Severe player failure, closing the screen");
                        screen.close();
                    }
                }
            } else { // Sync is NOT supported
                dialogs.showCrouton(screen,strings.lookup("open_item_music_cannot_play"));
                reloadItem();
            }
        }
    }

    private void showDownloadPlayerDialog() {
        dialogs.showConfirmDialog(
                screen,
                strings.lookup("open_item_music_download_player"),
                () -> requestPlayerAction(true, false),
                strings.lookup("dialog_download"), null,
                strings.lookup("dialog_cancel"),
                -1L
        );
    }

    /**
     * Saves the current item through the download handler and updates the UI.
     *
     * @param download passed to the download handler
     * @param playAfterSave true if the item should be played as soon as it has
     * been saved
     */
    protected  void requestPlayerAction(final boolean download, final boolean playAfterSave) {
        // Saving proceeds only when there is a connection, which is the same gate used by the label
        // actions.
        if(showNoConnectionToast()) {
            Vector<Long> items = new Vector<Long>();
            items.addElement(currentItemRef().getItemId());
            // The first callback clears the syncable state when saving starts. The second replays
            // from the start only when playAfterSave was requested.
            downloadHandler.saveItems(items, download, screen, () -> {
                if (screen != null) {
                    screen.setSyncableState(false);
                }
            }, () -> {
                if (playAfterSave) {
                    // Reset start time
                    currentItemRef().resetLocation();
                    player.handleScreen(screen);
                }
            },
                    false,
                    false
            );
        }
    }

    /**
     * Check if the item is cached locally
     */
    protected boolean isCachedLocally() {
        String fileName = new java.io.File(appController.getConfiguration().getCacheDirectory(), itemName).getPath();
        return appController.getCustomization().isCachedPath(fileName);
    }

    /**
     * Check if the current item is syncable
     *
     * @return null if we have no player, true if the item is not
     * on a local path, false otherwise
     */
    public Boolean isCurrentItemSyncable() {
        // Null means "unknown", so updateSyncableState() leaves the screen state unchanged.
        if(player == null) {
            Log.error(TAG_LOG, "No player to query for current item");
            return null;
        }

        StorageRecord item = player.getCurrentItem().getTuple();
        if (item != null) {
            String itemPath = item.getString(
                    item.columnIndex("item_path"));
            // An item on a local path reports false, and any other path reports true.
            return !(MediaMetadataUtils.isLocalPath(itemPath));
        } else {
            return false;
        }
    }

    /**
     * Shows a toast with a "No connection" message when there is no connection
     * @return true if there is connection, false otherwise
     */
    public boolean showNoConnectionToast() {
        return dialogs.checkConnection(screen, strings.lookup("no_connection_toast"));
    }

    public boolean hasPlayableItem() {
        ItemLocation current = currentItemRef();
        // The EMPTY reference is compared by identity and always counts as not playable.
        return current != ItemLocation.EMPTY ?
                isItemSynced(current.getItemId()):
                false;
    }

    /**
     * Return true if meta data is present
     * @return true if item is present
     */
    public boolean isItemPresent() {
        // A record whose origin is omh or empty counts as absent.
        return currentItem != null ? !MediaMetadataUtils.isOriginOmhOrEmpty(currentItem): false;
    }

    /**
     * Returns true if the track is ready to be played (i.e. prepared).
     *
     * @return true if the track is ready to be played
     */
    protected boolean isPlaybackReady(){
        return currentPlayback().getCurrentItem().getLocation().hasLocal();
    }

    /**
     * Returns true if the track has already been played and progress is available
     *
     * @return true if progress is available
     */
    protected boolean hasPlaybackProgress(){
        return currentPlayback().getPosition().getTime() > 0;
    }

    /**
     * @return true if the item is being played
     */
    public boolean isPlaying() {
        return player != null ? player.getStatus()==2: false;
    }

    /**
     * @return true if the item is being prepared
     */
    public boolean isPreparing() {
        return player != null ? player.getStatus()==1:false;
    }

    protected void reloadCurrentMetadata() {
        currentItem = MediaMetadataUtils.findItem(currentItemRef().getItemId(), currentItemRef().getSource().getTable());
    }

    /**
     * Reloads the metadata of the current item and refreshes the UI if the
     * item has changed.
     */
    protected void reloadItem() {
        Long itemId = player.getCurrentItem().getItemId();

        if(Log.isLoggable(2)) {
            Log.debug(TAG_LOG, "loadItem with ID " + itemId);
        }
        RecordCursor cursor = null;
        try {
            Table t = player.getCurrentItem().getSource().getTable();
            t.open();
            // At most one record is read, the first under the item's index.
            cursor = t.getCursor(t.findIndex(itemId));
            if (cursor.hasMoreElements()) {

                StorageRecord item = cursor.nextElement();
                TableListener list = source.getContentResolver();
                if (list != null) {
                    list.onTupleChanged(item, source.getTable());
                }
                // The UI is redrawn only when the stored record differs from the one shown, which
                // avoids redraws on every resume.
                if (hasItemChanged(item, currentItem)) {
                    Log.trace(TAG_LOG,"Current item has changed, refresh UI");
                    currentItem = item;
                    loadUi();
                }
            } else {
                if(Log.isLoggable(1)) {
                    Log.info(TAG_LOG, "This id (" + itemId + ") does not " +
                            "correspond to any item");
                }
                // Clearing itemName marks the item as unresolved after a missing id or a read
                // error.
                itemName = null;
            }
        } catch (Exception e) {
            Log.error(TAG_LOG, "Cannot get item meta information", e);
            itemName = null;
        }  finally {
            // The cursor is closed before the table, on success and failure alike. Errors on close
            // are ignored.
            if(cursor != null) {
                cursor.close();
            }
            try{
                table.close();
            } catch (IOException ioe) {
            }
        }
    }

    /**
     * Load the UI such as action bar, background, and other items.
     */
    public synchronized void loadUi() {
        Log.trace(TAG_LOG, "loadUI begin");
        // Without a screen or an item only the timer is restarted, so auto hide still works on a
        // later attach.
        if (screen != null && currentItem != null) {
            loadCurrentItemFields();
            if(Log.isLoggable(2)) {
                Log.debug(TAG_LOG,"Showing representation of item named "+itemName);
                Log.debug(TAG_LOG,currentItemRef().toString());
            }

            // Play controls are shown only for an available item. An unsynced one just has its
            // status message cleared.
            if (currentItemRef().isAvailable()) {
                int status = player.getStatus();
                showPlayControl(status);
            } else {
                // not synced
                clearStatusMessage();
            }

            onPlaybackStateChanged(getPlaybackState());
            refreshItemView();
            showItem(currentItem);
        }
        restartActionBarTimer();
        Log.trace(TAG_LOG, "loadUI end");
    }

    /**
     * Starts the playback. If the player is preparing, the stop status that
     * follows is ignored.
     */
    public synchronized void startPlayback(){
        if(player.getStatus()==1){
            stickyPrepare = true;
        }
        // The player advances only when shouldPlayNext() allows it, otherwise this call only sets
        // the sticky flag.
        if(shouldPlayNext()) {
            player.next();
        }
    }

    public void onCreateScreen() {
        Log.debug(TAG_LOG, "onCreateScreen");
        if(player!=null) {
            player.setListener(getLabelManager());
        }
    }

    public void onDestroyScreen() {
        if(Log.isLoggable(3)) {
            Log.trace(TAG_LOG, "onDestroyScreen");
        }
        if(player!=null) {
            if(Log.isLoggable(2)) {
                Log.debug(TAG_LOG, "Player status is " + player.getStatus() +
                        ", quitting the player");
            }
            player.onItemScreenClosed(screen);
        }

        if(refreshTimer != null) {
            refreshTimer.cancel();
            refreshTimer = null;
        }
        setScreen(null);
        if(actionDelegate!=null) {
            actionDelegate.release();
        }
    }

    public void onResume() {
        updateSyncableState();
        // As soon as the item loaded, ask for an update of the screen.
        reloadItem();
    }

    /**
     * Steps the player back to the previous item.
     */
    public synchronized void playPrevious() {
        player.previous();
    }

    /**
     * Remove the current item from the associated label.
     */
    public void removeCurrentItemFromLabel() {
        if (showNoConnectionToast()) {
            if (labelManager.getLabel()!= null) {
                Vector<Long> items = new Vector<Long>(1);
                items.add(getCurrentItemId());
                removeFromLabelHandler.removeItemsFromLabel(items, labelManager.getLabel(), screen);
                screen.close();
            }
        }
    }

    public void releasePlayer() {
        player.release();
    }

    /**
     * start a timer to hide the action bar after player controls are created.
     */
    public synchronized void restartActionBarTimer() {

        // The previous timer is cancelled first, so at most one hide task is pending after any
        // restart.
        if(refreshTimer != null) {
            refreshTimer.cancel();
            refreshTimer = null;
        }
        Log.debug(TAG_LOG, "Creating timer for displaying neater open item and hiding action bar");
        refreshTimer = new Timer();
        TimerTask refreshPlayerTask = createRefreshTask();
        if(refreshPlayerTask != null) {
            try {
                // Details are hidden 6000 ms after the last restart. When auto hide is off, the
                // timer is created with no task.
                refreshTimer.schedule(refreshPlayerTask, 6000L);
            } catch (IllegalStateException e) {
                Log.error(TAG_LOG, "Error scheduling task",e);
            }
        }
    }

    /**
     * Runs and removes all the queued actions.
     */
    public void runPendingActions() {
        if (pendingActions != null) {
            // Iterate over a copy, since the actions are removed from the queue while running
            for (Runnable r: new Vector<Runnable>(pendingActions)) {
                r.run();
                // Each action is removed only after it ran. If run() throws, that action and the
                // ones after it stay queued.
                pendingActions.remove(r);
            }
        }
    }

    /**
     * Shares current item with other users.
     */
    public void shareCurrentItem() {
        trackEvent(Event.SHARE, buildAnalyticsExtras());
        Context context = (Context) screen;
        ShareIntentBuilder builder = ShareIntentBuilder.create(context, appController);
        builder.withContentIds(Arrays.asList(getCurrentItemId()), source);
        builder.build();
    }

    /**
     * This method makes the action bar visible and, after one second, restarts
     * the timer that will hide it.
     */
    public void showActionBar() {
        Log.trace(TAG_LOG, "showActionBar");
        if (screen != null) {
            screen.showDetails();
            // The one-second wait runs on its own thread so the caller is not blocked. Any
            // interruption silently skips the timer restart.
            Thread t = new Thread() {
                @Override
                public void run() {
                    try {
                        Log.trace(TAG_LOG, "waiting one second to catch force persistent change before restart the countdown");
                        Thread.sleep(1000);
                        restartActionBarTimer();
                    } catch(Exception e) {
                    }
                }
            };
            t.start();
        } else {
            Log.info(TAG_LOG, "No open-item screen, cannot show action bar");
        }
    }

    public void updatePlayback(RecordCursor cursor) {
        Playback playback = PlatformLocator.startPlayback(cursor,source);

        Long itemId = playback.getCurrentItem().getItemId();
        if(player!=null) {
            // The new playback replaces the current one unless the player is already playing
            // (status 2) the same item id. This keeps an unchanged item from restarting
            // mid-playback.
            if(player.getPlayback()==null ||
                    player.getCurrentItem().getItemId()==null ||
                    player.getStatus()!= 2 ||
                    player.getStatus()==2 &&
                            !player.getCurrentItem().getItemId().equals(itemId)) {
                player.setPlayback(playback);
                // Posted only when the playback was actually swapped, so subscribers see one
                // change per replacement.
                ItemPlayer.ItemPlayerPlaybackChanged msg =
                        player.new ItemPlayerPlaybackChanged(playback);
                EventBus eventBus = EventBus.getInstance();
                eventBus.post(msg);
            }
        }
    }

    /**
     * Load available preview in background
     */
    protected void loadPreview() {

        // Check customization
        if(!this.appController.getCustomization().isPreviewEnabled()) {
            return;
        }

        if(source == null) {
            return;
        }

        if(screen != null) {
            screen.onPause2();
            final StorageRecord item=MediaMetadataUtils.findItem(getCurrentItemId(), source.getTable());
            if (item == null) {
                return;
            }
            final String previewStreamPath = MediaMetadataUtils.getStringValue("preview_path", item);
            // The preview is saved only when the record has a non-empty preview path.
            if(StringUtils.isNotBlank(previewStreamPath)) {
                PlatformLocator.saveValue(previewStreamPath, getCurrentItemId(), this);
            }
        }
    }


    /**
     * Updates the syncable state shown on the screen.
     */
    public void updateSyncableState() {
        Boolean row = isCurrentItemSyncable();
        if (row != null) {
            if (this.screen != null) {
                screen.setSyncableState(row);
            }
        }
    }


    /**
     * Refresh the view of the current item (among other things the delegate).
     */
    protected void refreshItemView() {
        if (screen != null) {
            getDelegate().onItemOpened(currentItem, screen.getActivity2());
        }
    }

    protected void clearStatusMessage() {
        if (screen != null) {
            screen.setStatusMessage(null);
        }
    }

    /**
     * Delete current item from the datastore (remote) and phone storage (if
     * available).
     * @return true if deletion is allowed, false otherwise
     */
    public boolean deleteCurrentItem() {
        trackEvent(Event.DELETE, buildAnalyticsExtras());
        return confirmDelete();
    }

    /**
     * Ask for confirmation, then delete current item from the datastore (remote)
     * and phone storage (if available).
     * @return true if the deletion has been prompted, false otherwise
     */
    protected boolean confirmDelete() {
        boolean deletable = currentItemRef().getLocation().isLocalOnly();
        // Deletion goes ahead when the location is deletable or there is a connection. It stops
        // only when neither holds.
        if (!deletable && !showNoConnectionToast()) {
            return false;
        }
        Vector<Long> selectedItems = new Vector<Long>();
        selectedItems.addElement(currentItemRef().getItemId());
        // Captured before the dialog opens, while the playback still holds the item. A size of 1
        // means the screen closes once the deletion completes.
        final boolean lastItemDeleted = currentPlayback().getSize()==1;

        DeleteDialogController deleteDialogController = new DeleteDialogController(selectedItems, source, screen, appController);
        // The callback closes the screen only for the last item. With more items the playback
        // moves on by itself.
        deleteDialogController.promptDeletion(() -> {
            if (lastItemDeleted) {
                if (player != null) {
                    player.release();
                }
                if (screen != null) {
                    screen.close();
                }
            }
        });
        return true;
    }

    /**
     * Checks if the label of the item has been shared.
     * @return true if the item is shared, false otherwise
     */
    public boolean isShared() {
        Label label = labelManager.getLabel();
        if (label != null) {
            return label.haveBeenShared();
        }
        return false;
    }

    /**
     * Saves the current item to the device.
     */
    public void saveToDevice() {
        trackEvent(Event.SAVE_TO_DEVICE, buildAnalyticsExtras());
        // A download is requested only when the source is not running.
        boolean downloadAndPlay = !source.isRunning();
        requestPlayerAction(downloadAndPlay,false);
    }

    public void addToCollection() {
        Context context = screen.getActivity2();
        ShareIntentBuilder builder = ShareIntentBuilder.create(context, appController);
        builder.withMediaIds(Collections.singletonList(getCurrentItemId()), source);
        builder.build();
    }

    public ItemLocation currentItemRef() {
        return player.getCurrentItem();
    }

    public SourceQuery getLabelManager() {
        return labelManager;
    }

    public Table getTable() {
        return table;
    }

    public StorageRecord getItemMetadata() {
        return currentItem;
    }

    public PlatformFeatures getDeviceInfo() {
        return PlatformLocator.getResources();
    }

    public Playback.Position getPlaybackState() {
        return currentPlayback() != null ?
                currentPlayback().getPosition() : null;
    }

    protected abstract void showItem(StorageRecord currentItem);

    public Long getCurrentItemId() {
        return (currentItemRef() == null) ? null : currentItemRef().getItemId();
    }

    protected InfoBarController getDelegate() {
        // The delegate is created lazily because setScreen(null) clears it and later calls still
        // need one.
        if (actionDelegate == null) {
            actionDelegate = new InfoBarController(source, appController);
        }
        return actionDelegate;
    }

    public OpenItemScreen getScreen() {
        return screen;
    }

    public Label getLabel() {
        return labelManager.getLabel();
    }


    private SaveItemsHandler downloadHandler;
    private AddToLabelHandler moveHandler;
    private RemoveFromLabelHandler removeFromLabelHandler;

    @Override
    public boolean isMainThreadRequired() {
        return true;
    }

    public FileActionListener getDownloadHandler() {
        return downloadHandler;
    }

    public void onTimerExpired() {
        delayedRefresh(0);
    }

    // Show appropriate message
    protected void showUnplayableMessage() {
        String message;
        message = strings.getFallbackMessage("open_item_unplayable", source.getName());
        if(screen != null) {
            screen.setStatusMessage(message);
        }
    }

    /**
     * Shows the play control matching the given player status.
     */
    protected void showPlayControl(int status) {
        if (screen != null) {
            if (Log.isLoggable(2)) {
                Log.debug(TAG_LOG, "Showing play control for playback status " + status);
            }
            screen.setActionListener(this, mapStatusToCode(status));
        }
    }

    protected abstract void onPlaybackStateChanged(Playback.Position position);

    public boolean isAutoHideEnabled(){
        return MediaTypePluginRegistry.lookupPluginForItem(getItemMetadata()).isAutoHide();
    }

    /**
     * Sets the player listener to the screen and reloads the UI.
     */
    public void attachPlayerToScreen() {
        player.setListener(getLabelManager());
        loadUi();
    }

    /**
     * Adds the current item to the current label.
     */
    public void addCurrentItemToLabel() {
        if (showNoConnectionToast()) {
            Vector<Long> items = new Vector<Long>(1);
            items.add(getCurrentItemId());
            Label label = getLabel();
            // -1 is passed as the label id when there is no current label.
            moveHandler.addItemsToAlbumView(items, (ScreenContext) screen, label != null ? label.getId() : -1L);
        }
    }

    public synchronized void moveTo(int offset) {
        if (Log.isLoggable(3)) {
            Log.trace(TAG_LOG, "moveTo " + offset);
        }
        // Only forward moves made while preparing set the sticky flag. A backward move lets the
        // next stop reset the UI.
        if (offset > 0 && player.getStatus() == 1) {
            stickyPrepare = true;
        }
        Log.debug(TAG_LOG, "Looking ahead for pasting");
        player.step(offset);
        loadPreview();
    }

    @Override
    public void onLabelStatus(Long itemId, int progress) {
        PlatformFeatures features = getDeviceInfo();
        Controller controller = Controller.getInstance();
        Customization customization = controller.getCustomization();
        // Each item id is added to the controller-wide set the first time it passes. The
        // preview-ready notice therefore appears at most once per item across screens.
        if (progress >= customization.getPreviewProgressThreshold() && customization.isPreviewEnabled()
                && features.isNetworkConnected() && itemId.equals(getCurrentItemId())
                && !controller.getNotifiedPreviews().contains(itemId)) {
            controller.getNotifiedPreviews().add(itemId);
            screen.showPreviewReady();
        }
    }

    /**
     * @return the size of the item, -1 if not set
     */
    protected Long getItemSize(StorageRecord item) {
        // A null size column yields -1 instead of a read from a null value.
        if (!item.isNull(item.columnIndex("size"))) {
            return item.getLong(item.columnIndex("size"));
        }
        return -1L;
    }

    public void initScreen(boolean firstStartOfScreen) {
        if (Log.isLoggable(3)) {
            Log.trace(TAG_LOG, "initScreen firstStartOfScreen=" + firstStartOfScreen);
        }
        if (currentPlayback() != null) {
            Log.debug(TAG_LOG, "Pasting next item into pager");
            refreshScreen(currentPlayback().getPosition().next());
            Log.debug(TAG_LOG, "Pasting previous item into pager");
            refreshScreen(currentPlayback().getPosition().previous());
        } else {
            Log.info(TAG_LOG, "No playback set");
        }
    }

    public void setController(Controller controller) {
        this.appController = controller;

        appController.getConfiguration();
        customization = controller.getCustomization();
        setDelegate(new InfoBarController(this.source, controller));

        moveHandler = new AddToLabelHandler(source, controller);
        removeFromLabelHandler = new RemoveFromLabelHandler(source);
        downloadHandler = new SaveItemsHandler(source, controller);

        setStrings(controller.getCoreServices());
        setDialogs(controller.getUiState());
    }

    protected void setDelegate(InfoBarController delegate) {
        this.actionDelegate = delegate;
    }

    public void setTable(Table table){
        this.table = table;
    }

    public void setSource(SourceContext source) {
        this.source = source;
        if(this.source != null) {
            this.player = source.getPlayer();
            setTable(source.getTable());
        }
    }

    public void setLabelManager(SourceQuery lm) {
        this.labelManager = lm;
    }

    public void setDialogs(ScreenNavigator dialogs) {
        this.dialogs = dialogs;
    }

    public void setStrings(MessageResolver strings) {
        this.strings = strings;
    }

    /**
     * Detaching drops the delegate and the queued actions. Attaching runs onCreateScreen() and the
     * paging setup before loadUi(), so the player listener is set before the first draw.
     */
    public void setScreen(OpenItemScreen screen) {
        this.screen = screen;
        if(this.screen==null) {
            setDelegate(null);
            pendingActions = null;
        } else {
            getDelegate().setListener(screen);
            onCreateScreen();
            screen.setPagingEnabled(supportsPreview());
            loadUi();

        }
    }

    /**
     * Schedules an action to be run by runPendingActions().
     *
     * @param r the action to be queued
     */
    public void addPendingAction(Runnable r) {
        // The queue is created on first use and discarded by setScreen(null). Actions added while
        // detached start a fresh queue.
        if(pendingActions == null) {
            pendingActions = new Vector<Runnable>();
        }
        pendingActions.add(r);
    }

    /**
     * Player status 1 (preparing) maps to code 5 and 2 (playing) maps to 4. Any other status is
     * mapped by cache state: not cached gives 2, cached with prepared progress gives 6, otherwise
     * 1.
     */
    public int mapStatusToCode(int status) {
        if (status == 1) {
            return 5;
        }
        if (status == 2) {
            return 4;
        }
        if (!isCachedLocally()) {
            return 2;
        }
        // Code 6 needs both a prepared location and a position time above 0. A prepared item at
        // time 0 still maps to 1.
        if (isPlaybackReady() && hasPlaybackProgress()) {
            return 6;
        }
        return 1;
    }

    /**
     * Hides the item details after the given delay, in milliseconds.
     *
     * @param delay the delay in milliseconds
     */
    public void delayedRefresh(int delay) {
        // The sleep and hide run off the calling thread. With delay 0 the hide still happens
        // asynchronously.
        new Thread() {
            @Override
            public void run() {
                try {
                    Thread.sleep(delay);
                    // The screen is read after the sleep, so a screen detached meanwhile is left
                    // alone.
                    if (screen != null) {
                        screen.onPause2();
                        screen.hideDetails();
                    }
                } catch (Exception e) {
                }
            }
        }.start();
    }

    @Override
    public synchronized void onBusMessage(final BusMessage message) {
        if (Log.isLoggable(3)) {
            Log.trace(TAG_LOG, "receiveMessage " + message.toString());
        }

        if (message instanceof ConnectivityChangeMessage) {
            PlatformFeatures deviceFeatures = PlatformLocator.getResources();
            if (deviceFeatures.isNetworkConnected() ||
                    deviceFeatures.isDisconnected()) {
                refreshItemView();
            }
        } else if (message instanceof MetadataMultipleOperationsBusMessage) {
            // Invoke method recursively for each message in the bundle
            MetadataMultipleOperationsBusMessage multipleMessages = (MetadataMultipleOperationsBusMessage) message;
            // onBusMessage is synchronized, so this recursive call re-enters the same monitor
            // without blocking. Nested bundles are flattened one message at a time.
            for (MetadataBusMessage singleMessage : multipleMessages.getMessages()) {
                onBusMessage(singleMessage);
            }
        } else if (message instanceof MetadataBusMessage) {
            if (screen == null) {
                // Nothing to do, probably there's no screen attached right now
                return;
            }
            final MetadataBusMessage mdBusMessage = (MetadataBusMessage) message;

            if (Log.isLoggable(2)) {
                String sourceUri = null;
                if(source!=null && mdBusMessage.getMetadataSource()==source) {
                    sourceUri = source.getPath();
                } else if(mdBusMessage.getMetadataSource() instanceof FamilyPlugin) {
                    sourceUri = ((FamilyPlugin)mdBusMessage.getMetadataSource()).getName();
                }
                Log.debug(TAG_LOG, "Detected metadata message about source " + sourceUri);
            }

            // Family sources are matched by type, the current source by identity. A message about
            // any other source is dropped.
            if (mdBusMessage.getMetadataSource() instanceof FamilyPlugin) {
                if (mdBusMessage.getCode() == 2) {
                    Object key = mdBusMessage.getKey();
                    refreshScreen(key);
                }
            } else if (mdBusMessage.getMetadataSource() == source) {
                // Codes 0 and 2 fall to the counter branch below. Only code 1 carries an item that
                // is examined.
                if (mdBusMessage.getCode() != 0 &&
                        mdBusMessage.getCode() != 2) {
                    if (mdBusMessage.getCode() == 1) {
                        StorageRecord updatedItem = mdBusMessage.getItem();

                        // A deleted item only triggers a screen refresh and skips the export
                        // check, which would read columns of a removed record.
                        if (FileTupleBuilder.isDeleted(updatedItem)) {
                            refreshScreen(updatedItem.getId());
                            return;
                        }
                        // Changes to other items in the same source are ignored here.
                        if (currentItemRef().getItemId() != null &&
                                currentItemRef().getItemId().equals(updatedItem.getId())) {

                            String exports = updatedItem.getStringValue(getTable().getColumnIndex("exported"));
                            // An empty exports value leaves the shown item untouched, so only a
                            // real export update causes a reload and redraw.
                            if(StringUtils.isNotBlank(exports)) {
                                if(Log.isLoggable(2)) {
                                    // Character 31 is replaced by '#' so the separators are
                                    // visible in the log line.
                                    Log.debug(TAG_LOG,"The exports info for current item was updated to "+exports.replace((char) 31,'#'));
                                }
                                // Refresh the metadata of the item and show it again
                                reloadCurrentMetadata();
                                showItem(currentItem);
                            }
                        }
                    }
                } else {
                    if (Log.isLoggable(3)) {
                        Log.trace(TAG_LOG, "Metadata table modification detected, updating UI counters");
                    }
                    mdBusMessage.getCode();
                }
            }
        } else if (message instanceof DownloadTaskMessage) {
            final DownloadTaskMessage msg = (DownloadTaskMessage) message;
            if(isCurrentDownload(msg)) {
                // Types 0 and 2 only refresh the view. Type 3 is treated as the end of the
                // transfer, and other types are ignored.
                if (msg.getType() == 0 || msg.getType() == 2) {
                    if (Log.isLoggable(1)) {
                        Log.info(TAG_LOG, "Item download begins for "+ msg.getFullName());
                    }
                    refreshItemView();
                } else if (msg.getType() == 3) {

                    // A failed or cancelled task at the end message counts as a failed download.
                    // The play control is then shown for status -2.
                    if(msg.isFailed() || msg.isCancelled()) {
                        if (Log.isLoggable(1)) {
                            Log.info(TAG_LOG, "Item download failed for "+ msg.getFullName());
                        }
                        getDelegate().showRemoteItem();
                        reloadCurrentMetadata();
                        showPlayControl(-2);
                    } else {
                        if (Log.isLoggable(1)) {
                            Log.info(TAG_LOG, "Item download succeeded for "+ msg.getFullName());
                        }
                        reloadCurrentMetadata();
                        if(this.currentItem != null){
                            // The downloaded file's full name is written into the reloaded
                            // record's item_path. This makes the record point at the local copy
                            // before reloadItem() compares it with the stored one.
                            this.currentItem.setString(this.currentItem.columnIndex("item_path"),msg.getFullName());
                        }

                        if (currentPlayback() != null &&
                                currentPlayback().getPosition() != null) {
                            // Resetting the time makes the next play start from the beginning of
                            // the freshly downloaded file.
                            currentPlayback().getPosition().resetTime();
                        }
                        this.reloadItem();
                        getDelegate().updateForItem(true, currentItem);
                        if(Log.isLoggable(2)) {
                            Log.debug(TAG_LOG, "Playing item after download");
                        }
                    }
                } // else do nothing
            }
        } else if (message instanceof UploadTaskMessage) {
            final ItemTaskMessage msg = (UploadTaskMessage) message;
            // The sync config is compared by reference, so only messages for this exact source
            // instance match.
            if (msg.getSyncItem() == source.getSyncConfig() &&  msg.getItemId().equals(currentItemRef().getItemId())) {
                if (msg.getType() == 0) {
                    if (Log.isLoggable(1)) {
                        Log.info(TAG_LOG, "Item upload begins");
                    }
                    refreshItemView();
                } else if (msg.getType() == 3) {
                    if (msg.isFailed()) {
                        if (Log.isLoggable(1)) {
                            Log.info(TAG_LOG, "Item upload failed");
                        }
                        getDelegate().showDefaultState();
                    } else {
                        if (Log.isLoggable(1)) {
                            Log.info(TAG_LOG, "Item upload succeeded");
                        }
                        getDelegate().showIdleState();
                    }
                    // Metadata is reloaded after both success and failure, since either outcome
                    // changes the stored record.
                    reloadCurrentMetadata();
                }
            }
        } else if (message instanceof ItemPlayer.ItemPlayerStatusChangeMessage) {
            // Keep track of the changes in the item playback state
            ItemPlayer.ItemPlayerStatusChangeMessage msg = (ItemPlayer.ItemPlayerStatusChangeMessage) message;
            // Status messages from other sources' players are ignored by reference comparison.
            if (source == msg.getRefreshablePlugin()) {
                if(Log.isLoggable(2)) {
                    Log.debug(TAG_LOG, "Status of player changed " + msg);
                }
                int status = msg.getNewStatus();

                // The screen may have been closed, hence there is no need to update the UI
                if (screen==null) {
                    if(Log.isLoggable(2)) {
                        Log.debug(TAG_LOG, "Screen is null, not changing button layout");
                    }
                    return;
                }
                // A stop reported after startPlayback() or moveTo() hit a preparing player is
                // skipped once, and any other status clears the flag. The player can then finish
                // preparing without the screen being reset to its stopped layout.
                if(stickyPrepare && status==-2){
                    // Ignore the stop reported while preparing
                    Log.debug(TAG_LOG, "Sticky prepare, ignore stop");
                } else {
                    stickyPrepare = false;
                    switch(status){
                        case -2:
                            // Update item view and cleanup player status
                            loadUi();
                            // lastItemId keeps its old value when the current reference has no id,
                            // so it stays -1 only until some item has reported a status.
                            // handlePlaybackFailure() reads -1 as "nothing has played yet in this
                            // session".
                            lastItemId = (currentItemRef().getItemId() != null ?
                                    currentItemRef().getItemId() : lastItemId);
                            if(screen != null && source.isVisible() &&
                                    MediaTypePluginRegistry.lookupPluginForItem(getItemMetadata()).supportsPlayback()) {
                                screen.showSourceItem(source, getItemMetadata());
                            }
                            break;
                        case -1:
                            // A -1 status only moves the displayed position in the reported
                            // direction and does not reload the UI.
                            onPlaybackStateChanged(currentPlayback().new Position(msg.getDirection()));
                            break;
                        case 2:
                            loadUi();
                            // Same rule as for the stop status: a missing id never overwrites a
                            // known one.
                            lastItemId = (currentItemRef().getItemId() != null ?
                                    currentItemRef().getItemId() : lastItemId);
                            // Once set, this is never cleared here, so shouldPlayNext() returns
                            // true for every later call on this controller.
                            playbackStarted = true;
                            break;
                        case 1:
                            loadUi();
                            lastItemId = (currentItemRef().getItemId() != null ?
                                    currentItemRef().getItemId() : lastItemId);
                            break;
                        case 0:
                            Log.error(TAG_LOG, "There must have been an error while preparing, show alert message");

                            loadUi();
                            // The UI is loaded before the failure is handled so that the dialogs
                            // appear over the current item's state.
                            handlePlaybackFailure();

                            break;
                    }
                }
            }
        }
    }

    protected boolean isCurrentDownload(DownloadTaskMessage message) {
        return message.getSyncItem() == source.getSyncConfig() &&
                message.getItemId().equals(currentItemRef().getItemId());
    }

    protected void refreshScreen(Object updatedProperty) {
        screen.onReady();
    }

    private boolean isItemSynced(Long itemId) {
        // Synced state is looked up by item id together with this source's id.
        boolean isSynced = Controller.getInstance().getDownloadManager().hasEntry(itemId.longValue(),source.getId());
        return isSynced;
    }

    protected String[] getExportedEntries(StorageRecord item){
        String[] result = null;
        // Null is returned for a null or empty exported column. Only non-empty text is decoded.
        if(!item.isNull(item.columnIndex("exported"))){
            String exportsInfo = item.getString(item.columnIndex("exported"));
            if(exportsInfo != null && exportsInfo.length() != 0){
                result = ExportsInfoCodec.decodeExportsInfo(exportsInfo);
            }
        }
        return result;
    }

    private boolean hasItemChanged(StorageRecord oldItem, StorageRecord newItem) {
        boolean changed = true;
        // A change is reported unless the two records are the same item by
        // MediaMetadataUtils.isSameItem().
        if(MediaMetadataUtils.areItemsEqual(oldItem, newItem)) {
            changed = false;
        }
        return changed;
    }

    public void trackEvent(Event event, AnalyticsExtras extras) {
        AnalyticsRegistry.monitor.logEventWithExtras(event, extras);
    }

    protected abstract boolean supportsPreview();
}
