package com.gallavio.client.controller;

import app.db.SourceContext;
import app.messages.MessageResolver;
import com.gallavio.client.engine.UploadTaskMessage;
import com.gallavio.client.source.media.MediaMetadataUtils;
import com.gallavio.client.source.StorageRecord;
import com.gallavio.sync.SyncSource;
import com.gallavio.transfer.upload.ItemIsOversizeException;
import com.gallavio.transfer.upload.PendingUpload;
import com.gallavio.transfer.upload.PendingUploadFactory;
import com.gallavio.util.AppLogger;
import com.gallavio.util.bus.BusMessage;
import com.gallavio.util.bus.BusRegistry;
import com.gallavio.util.bus.BusSubscriber;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.Vector;

/**
 * Starts the upload of items and runs an action once all of them have completed
 *
 */
public class UploadAndNotifyTrigger {

    /**
     * This class represents the callbacks methods to be invoked once the uploads are finished or failed
     */
    public interface UploadCallbacks {
        /**
         * Called if the uploads has been committed
         */
        public void onCommit();

        /**
         * Called when uploads failed or skipped
         *
         * @param areErrors true if there are uploads failed, skipped or deferred
         * @param areOverSizedItems true if there are uploads that were oversized or ended with another status
         */
        public void onAbort(boolean areErrors, boolean areOverSizedItems);
    }

    /**
     * This is static, so it holds listeners from every trigger instance until each of their
     * actions finishes.
     */
    private final static Vector<UploadTaskListener> activeListeners = new Vector<UploadTaskListener>();

    private final Vector<PostUploadAction> pendingTasks = new Vector<PostUploadAction>();

    protected Controller controller;

    /**
     * There is one listener per startUpload call, and it scans every pending action of this
     * trigger, not only the one it was created for.
     */
    private class UploadTaskListener implements BusSubscriber {
        @Override
        public boolean isMainThreadRequired() {
            return false;
        }

        @Override
        public void onBusMessage(BusMessage message) {
            if (message instanceof UploadTaskMessage) {
                UploadTaskMessage msg = (UploadTaskMessage)message;
                // Only messages of type 3 are handled; every other upload message type is ignored.
                if (msg.getType() == 3) {
                    Long itemId = msg.getItemId();
                    synchronized(pendingTasks) {
                        Iterator<PostUploadAction> iterator = pendingTasks.iterator();
                        while (iterator.hasNext()) {
                            final PostUploadAction task = iterator.next();
                            if (task.isSource(msg.getSyncItem()) && task.isPending(itemId)) {

                                // Unregister the listener if the upload has been successful,
                                // failed or skipped for all items
                                if (task.isActive()) {
                                    // A progress other than -1 is treated as an error code, for
                                    // example 1004 means oversized; -1 means the upload ended and
                                    // the byte count carries the status.
                                    if (msg.getProgress() != -1) {
                                        task.onItemFailed(itemId, msg.getProgress());
                                    } else {
                                        task.onItemUploaded(itemId, msg.getBytesUploaded());
                                    }
                                }
                                if (!task.isActive()) {
                                    iterator.remove();
                                    // Once its action is no longer active, the listener
                                    // unregisters itself from the bus and drops out of the static
                                    // list.
                                    BusRegistry.unregister(UploadTaskMessage.class, this);
                                    activeListeners.remove(this);
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    public UploadAndNotifyTrigger(Controller controller) {
        this.controller = controller;
    }

    /**
     * Starts the upload of the items of the given action
     *
     * @param task action holding the items to be uploaded
     * @param enqueue passed on when creating each pending upload
     */
    public void startUpload(final PostUploadAction task, boolean enqueue) {

        // The listener is registered before items are checked, so it also catches messages posted
        // while uploads are being started.
        final UploadTaskListener listener = new UploadTaskListener();
        BusRegistry.register(UploadTaskMessage.class,listener);
        activeListeners.add(listener);

        synchronized (pendingTasks) {
            pendingTasks.addElement(task);

            SourceContext source = task.source;
            ArrayList<StorageRecord> items = new ArrayList<StorageRecord>();
            ArrayList<Long> uploadIds = new ArrayList<Long>();

            for (Long itemId : task.itemIds) {
                StorageRecord item = MediaMetadataUtils.findItem(itemId, source.getTable());
                if (item != null) {
                    if ( MediaMetadataUtils.isUploadableLocal(item) ) {
                        AppLogger.debug( "UploadAndNotifyTrigger", () -> "Item has been already uploaded" );
                        // An item that is already uploaded counts as done right away; if every
                        // item is like this, the action finishes here and its callback runs under
                        // the pendingTasks lock.
                        task.markItemDone( itemId );
                    } else {
                        AppLogger.debug( "UploadAndNotifyTrigger", () -> "Starting selective upload for item: " + itemId );
                        items.add( item );
                        uploadIds.add( itemId );
                    }
                }
            }

            // Only start uploads when there is something to upload
            if ( ! items.isEmpty() ) {

                Set<PendingUpload> pendingUploads = new HashSet<PendingUpload>();
                PendingUpload pendingUpload = null;
                for (int i = 0; i < items.size(); i++) {
                    StorageRecord item = items.get(i);
                    try {
                        pendingUpload = PendingUploadFactory.create(item, source.getId(), enqueue);
                        // Only a successfully created upload is added.
                        pendingUploads.add(pendingUpload);
                    } catch (ItemIsOversizeException ex) {
                        AppLogger.error( "UploadAndNotifyTrigger", () -> "Item will be skipped due to it's size" );
                        task.onItemFailed(uploadIds.get(i), 1004);
                    }
                }
                controller.getUploadManager().startUploads(pendingUploads);
            }

            if (!task.isActive()) {
                pendingTasks.remove(task);
                BusRegistry.unregister(UploadTaskMessage.class, listener);
                activeListeners.remove(listener);
            }
        }
    }

    public PostUploadAction createAction(final SourceContext source, final Vector<Long> itemIds, final UploadCallbacks callbacks) {
        return new PostUploadAction(source, itemIds) {

            @Override
            protected void onCommit() {
                if (callbacks != null) {
                    callbacks.onCommit();
                }
            }

            @Override
            protected void onUploadsFinished(boolean areErrors, boolean areOverSize) {
                if (callbacks != null) {
                    callbacks.onAbort(areErrors, areOverSize);
                }
            }
        };
    }

    /**
     * An action tracks each item id until a result arrives; the first time the pending set becomes
     * empty, it calls onCommit or onUploadsFinished exactly once.
     */
    public abstract class PostUploadAction {

        private final Object lock = new Object();
        private boolean finished = false;
        protected SourceContext source;
        protected Vector<Long> itemIds;
        protected Vector<Long> pendingIds;
        protected MessageResolver settings;
        private Vector<Long> succeededIds;
        private Vector<Long> failedIds;
        private Vector<Long> oversizedIds;
        private Vector<Long> otherIds;
        private Vector<Long> skippedIds;
        private Vector<Long> deferredIds;

        public PostUploadAction(SourceContext source, Vector<Long> itemIds) {
            this.source = source;
            this.itemIds = itemIds;

            // This is a copy, so removing finished ids never changes itemIds.
            pendingIds = new Vector<Long>(itemIds);
            settings = controller.getCoreServices();
            controller.getConfiguration();

            succeededIds = new Vector<Long>();
            failedIds = new Vector<Long>();
            oversizedIds = new Vector<Long>();
            otherIds = new Vector<Long>();
            skippedIds = new Vector<Long>();
            deferredIds = new Vector<Long>();
        }

        private boolean isPending(Long itemId) {
            return pendingIds.contains(itemId);
        }

        public boolean isActive() {
            synchronized(lock) {
                return !finished;
            }
        }

        /**
         * Method to be invoked when each single item has been uploaded
         * The status informs the success or failure of that single upload
         *
         * @param uploadStatus the status code for the item upload
         */
        public void onItemUploaded(Long itemId, long uploadStatus) {
            AppLogger.trace( "ActionToPerformAfterUpload", () -> "itemUploadSucceeded itemId=" + itemId + " uploadStatus=" + uploadStatus );

            // Status 2 counts as success; 7 as skipped and 5 as deferred both report errors; any
            // other value lands in otherIds and sets the oversize flag.
            if(uploadStatus == 2L) {
                succeededIds.add(itemId);
            } else if(uploadStatus == 7L) {
                skippedIds.add(itemId);
            } else if(uploadStatus == 5L) {
                deferredIds.add(itemId);
            } else {
                otherIds.add(itemId);
            }

            markItemDone(itemId);
        }

        /**
         * Method to be invoked when an error occurred uploading an item
         *
         * @param errorCode the error code for the item upload
         */
        public void onItemFailed(Long itemId, int errorCode) {
            AppLogger.trace( "ActionToPerformAfterUpload", () -> "itemUploadFailed: " + itemId);

            if (errorCode == 1004) {
                oversizedIds.add(itemId);
            } else {
                failedIds.add(itemId);
            }

            markItemDone(itemId);
        }

        /**
         * Method to be invoked when an item upload finished
         *
         * @param itemId the item affected
         */
        private void markItemDone(Long itemId) {
            AppLogger.trace( "ActionToPerformAfterUpload", () -> "itemUploadCompleted: " + itemId );

            synchronized(lock) {
                if (finished) {
                    // Nothing to do.
                    return;
                }
                // Ids that are not pending, or that arrive twice, make remove a no-op; the action
                // only completes when the last distinct pending id is removed.
                pendingIds.remove(itemId);
                if (pendingIds.isEmpty()) {
                    // Uploads are finished, let's finish the action
                    boolean areErrors =  !failedIds.isEmpty() || !skippedIds.isEmpty() || !deferredIds.isEmpty();
                    // Both oversizedIds and otherIds drive this flag.
                    boolean areOverSize =  !otherIds.isEmpty() || !oversizedIds.isEmpty();
                    if (areErrors || areOverSize) {
                        onUploadsFinished(areErrors, areOverSize);
                    } else {
                        onCommit();
                    }
                    // The flag is set after the callback, under the lock, so a reentrant
                    // markItemDone call from the callback still sees the action as unfinished.
                    finished = true;
                }
            }
        }

        private boolean isSource(SyncSource synch) {
            // This compares references, so the message must carry the very SyncConfig instance the
            // source holds.
            return (source.getSyncConfig() == synch);
        }

        protected void onUploadsFinished(boolean areErrors, boolean areOverSize) {
            AppLogger.debug( "ActionToPerformAfterUpload", () -> "Commit aborted" );
        }

        protected abstract void onCommit();
    }
}
