package com.gallavio.client.controller;

import com.gallavio.client.source.media.MediaMetadataUtils;
import com.gallavio.client.source.StorageRecord;
import com.gallavio.client.ui.ScreenContext;
import com.gallavio.client.ui.ScreenNavigator;
import com.gallavio.platform.DialogManager;
import com.gallavio.platform.PlatformLocator;
import com.gallavio.util.AppLogger;
import app.db.SourceContext;
import app.messages.MessageResolver;

import java.util.Vector;

public class DeleteDialogController {

    private final Vector<Long> itemIds;
    private final SourceContext storage;
    private final ScreenContext screen;
    private final Controller controller;
    private final ScreenNavigator dialogs;
    private final MessageResolver strings;
    private final DialogManager platformDialogs;

    /**
     * Construct a dialog controller for handling deleting of items.
     *
     * @param itemIds items to be deleted/trashed
     * @param storage source the items come from
     * @param screen optional screen to be used for dialogs
     * @param controller the main controller
     * @deprecated use the constructor taking a DialogManager.
     */
    @Deprecated
    public DeleteDialogController(
            Vector<Long> itemIds,
            SourceContext storage,
            ScreenContext screen,
            Controller controller
    ) {
        // Falls back to the platform scheduler as the DialogManager.
        this(itemIds, storage, screen, controller, PlatformLocator.getScheduler());
    }

    /**
     * Construct a dialog controller for handling deleting of items.
     *
     * @param itemIds items to be deleted/trashed
     * @param storage source the items come from
     * @param screen optional screen to be used for dialogs
     * @param controller the main controller
     * @param platformDialogs used to show the confirmation dialog
     */
    public DeleteDialogController(
            Vector<Long> itemIds,
            SourceContext storage,
            ScreenContext screen,
            Controller controller,
            DialogManager platformDialogs
    ) {
        this.itemIds = itemIds;
        this.storage = storage;
        this.screen = screen;
        this.controller = controller;
        // Wait dialogs, toasts and connection checks go through the controller's UI state, while
        // the confirmation dialog goes through platformDialogs.
        this.dialogs = controller.getUiState();
        this.strings = controller.getCoreServices();
        this.platformDialogs = platformDialogs;
    }

    /**
     * Prompts the user to confirm deletion or trashing of the items, depending on the path to those
     *
     * @param deletionDoneCb callback for executing once the operation is done. Runnable can be null.
     */
    public void promptDeletion(final Runnable deletionDoneCb) {
        new DeletePromptThread(deletionDoneCb).start();
    }

    /**
     * Count all items that are trashable from the given set
     *
     * @param ids IDs of the items to be counted
     * @return count of all trashable items in set
     */
    private int countTrashable(final Vector<Long> ids) {
        // Ids with no matching record are skipped, so the count can be lower than ids.size().
        int total = 0;
        for (Long id : ids) {
            StorageRecord item = MediaMetadataUtils.findItem(id, this.storage.getTable());
            if ((item != null) && MediaMetadataUtils.isUploadableLocal(item)) {
                total++;
            }
        }
        return total;
    }

    /**
     * Count all items that are deletable from the given set
     *
     * @param ids IDs of the items to be counted
     * @return count of all deletable items in set
     */
    private int countDeletable(final Vector<Long> ids) {
        // Uses a different predicate than countTrashable; an item matching neither is counted by
        // neither.
        int total = 0;
        for (Long id : ids) {
            StorageRecord item = MediaMetadataUtils.findItem(id, this.storage.getTable());
            if ((item != null) && MediaMetadataUtils.isLocalNotUploadable(item)) {
                total++;
            }
        }
        return total;
    }

    /**
     * This object manages the user UI interaction needed in order to remove (delete, trash)
     * one or multiple items. The steps in the process are:
     *  - prompt a waiting screen while items are counted
     *  - determine which prompt dialog to show
     *  - show the respective confirmation dialog and act on the user's choice
     */
    private class DeletePromptThread extends Thread {

        private Runnable callback;
        /**
         * Volatile because the wait dialog's cancel action sets it from another thread while this
         * thread is counting.
         */
        private volatile boolean cancelled = false;

        /**
         * Construct a delete-prompt thread which will execute the user-provided
         * callback once done.
         *
         * @param callback callback for executing once the operation is done. Runnable can be null.
         */
        private DeletePromptThread(final Runnable callback) {
            super();
            this.callback = callback;
        }

        @Override
        public void run() {
            // Making sure there's a screen to attach everything to...
            if (DeleteDialogController.this.screen == null) {
                AppLogger.error(
                        "DeleteDialogController", () -> "HandlePromptDeletionThread called with null screen! Nothing to do here."
                );
                return;
            }

            // large selections get a cancellable wait dialog while counting
            int waitDialogId = -1;
            // Counting does one lookup per item; the wait dialog is shown only for selections
            // above 100, e.g. 101 items.
            if (DeleteDialogController.this.itemIds.size() > 100) {
                waitDialogId = DeleteDialogController.this.dialogs.showWaitDialog(
                        DeleteDialogController.this.screen,
                        DeleteDialogController.this.strings.lookup("message_please_wait"),
                        () -> cancelled = true
                );
            }
            int trashable = DeleteDialogController.this.countTrashable(DeleteDialogController.this.itemIds);
            int localItems = DeleteDialogController.this.countDeletable(DeleteDialogController.this.itemIds);
            // When cancelled, the run returns without dismissing the wait dialog or prompting; the
            // dialog's own cancel path is what closes it.
            if (cancelled) {
                return;
            }
            // waitDialogId stays -1 when no dialog was shown, so nothing is dismissed.
            if (waitDialogId >= 0) {
                // dismiss the wait dialog
                DeleteDialogController.this.dialogs.dismissWaitDialog(DeleteDialogController.this.screen, waitDialogId);
            }

            // check if all items are trashable
            boolean localPathsOnly = !(trashable < DeleteDialogController.this.itemIds.size());

            String title;
            String text;
            String okaText;
            String ndaText;
            if (localPathsOnly) {
                title = DeleteDialogController.this.strings.lookup("open_item_trash_title");
                text = DeleteDialogController.this.strings.getMessageForVariant("item_trash_expire_message",
                        (int) DeleteDialogController.this.controller.getSystemInformation().getTrashExpireTimeInDays());
                okaText = DeleteDialogController.this.strings.lookup("open_item_trash_confirm");
                ndaText = DeleteDialogController.this.strings.lookup("open_item_trash_cancel");
            } else {
                title = DeleteDialogController.this.strings.lookup("open_item_delete_title");
                text = DeleteDialogController.this.strings.getMessageForVariant("open_item_delete_message",
                        DeleteDialogController.this.itemIds.size());
                okaText = DeleteDialogController.this.strings.lookup("open_item_local_delete_confirm");
                ndaText = DeleteDialogController.this.strings.lookup("cancel_button");
            }

            // confirmation handlers
            Runnable cbPositive = () -> {
                AppLogger.debug("DeleteDialogController", () -> "DELETE/TRASH confirmed");
                // make sure we have a network connection to actually trash.
                if ((trashable > 0) && !DeleteDialogController.this.dialogs.checkConnection(
                        DeleteDialogController.this.screen, DeleteDialogController.this.strings.lookup("no_connection_toast")
                )) {
                    // No network connection, toast is the only feedback.
                    return;
                }

                // Deletion runs asynchronously, so the callback and toasts below can run before it
                // finishes.
                new DeleteItemsHandler(
                        DeleteDialogController.this.storage, DeleteDialogController.this.controller
                ).deleteItemsAsync(DeleteDialogController.this.itemIds);

                // provide the outside world with a hook
                Runnable completionCb = callback;
                if (completionCb != null) {
                    completionCb.run();
                }

                // report logical success back to user
                if (trashable > 0) {
                    String trashMsg = DeleteDialogController.this.strings.getMessageForVariant("open_item_trash_success", trashable);
                    DeleteDialogController.this.dialogs.showToast(DeleteDialogController.this.screen, trashMsg);
                }
                if (localItems > 0) {
                    String delMsg = DeleteDialogController.this.strings.getMessageForVariant("open_item_delete_success", localItems);
                    DeleteDialogController.this.dialogs.showToast(DeleteDialogController.this.screen, delMsg);
                }
            };
            // Cancelling only logs; the callback is not run.
            Runnable cbAlt = () -> {
                AppLogger.debug("DeleteDialogController", () -> "DELETE/TRASH cancelled");
            };

            // Dispatch the appropiate dialogs to the screen
            DeleteDialogController.this.platformDialogs.showTwoButtonDialog(
                    DeleteDialogController.this.screen, title, text, okaText, cbPositive, ndaText, cbAlt);

        }

    }

}
