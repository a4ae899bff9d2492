/*
 * Carries out family-hub actions on selected items: posting, removing, importing into the user's
 * own account and refreshing members. Posting first checks whether any item is still local-only.
 * If one is, it asks the bandwidth saver controller for a decision based on the size of the
 * largest such item. It then posts directly when everything is on the server, or starts an
 * upload-and-post trigger otherwise. Removal and import show a toast and delegate to the
 * ItemSelectionListener, and import is filtered to items owned by another user.
 */
package com.gallavio.client.controller;

import app.db.SourceContext;
import app.messages.MessageResolver;
import com.gallavio.client.configuration.Configuration;
import com.gallavio.client.notification.ErrorNotification;
import com.gallavio.client.source.family.FamilyPlugin;
import com.gallavio.client.source.media.MediaMetadataUtils;
import com.gallavio.client.source.StorageRecord;
import com.gallavio.client.storage.Table;
import com.gallavio.client.ui.ScreenContext;
import com.gallavio.client.ui.ScreenNavigator;
import com.gallavio.platform.PlatformLocator;
import com.gallavio.util.AppLogger;
import com.gallavio.util.IntroduceYourselfUtil;
import com.gallavio.util.StringUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

public class FamilyHubActionHandler {

    private final FamilyPlugin familySource;
    private final Controller controller;
    private final Configuration configuration;
    private final MessageResolver strings;
    /**
     * Used for every toast; the convenience constructor supplies the controller's UI state here.
     */
    private final ScreenNavigator toaster;
    /**
     * Receives the post, remove and import requests; the convenience constructor supplies the
     * platform sync helper here.
     */
    private final ItemSelectionListener familyHub;

    /**
     * Pulls each collaborator from the controller and the platform locator; the other constructor
     * takes them directly so they can be replaced.
     */
    public FamilyHubActionHandler(Controller controller) {
        this(controller.getContentStore().getFamilyPlugin(),
                controller,
                controller.getUiState(),
                controller.getConfiguration(),
                PlatformLocator.getSyncHelper());
    }

    /**
     * On commit the upload callbacks show the introduce-yourself prompt. On abort they publish a
     * permanent error notification whose detail says whether the upload failed or is still
     * pending.
     */
    private void uploadAndPost(Vector<Long> items, SourceContext source, boolean isBandwidthSaverOn, ScreenContext ui) {
        UploadAndNotifyTrigger.UploadCallbacks callbacks = new UploadAndNotifyTrigger.UploadCallbacks() {
            @Override
            public void onCommit() {
                IntroduceYourselfUtil.create().show(ui, 132, () -> {});
            }

            @Override
            public void onAbort(boolean isError, boolean isExecuted) {
                // The count-aware message takes the source name and the item count. Its
                // ${ERROR_DETAIL} placeholder is then replaced with the failed or pending detail.
                String notificationDetailsMessage = strings.getMessageForCount("family_wall_posting_failed_notification_details", source.getName(), items.size());
                String errorMessage;
                if (isError) {
                    errorMessage = strings.lookup("family_wall_posting_failed_notification_detail_upload_failed");
                } else {
                    errorMessage = strings.lookup("family_wall_posting_failed_notification_detail_upload_pending");
                }
                notificationDetailsMessage = StringUtils.replaceAllOccurrences(notificationDetailsMessage, "${ERROR_DETAIL}", errorMessage);
                ErrorNotification.create(strings.lookup("notification_action_family_wall_posting"),
                        notificationDetailsMessage,
                        ErrorNotification.PersistenceType.PERMANENT)
                                .publish();
            }
        };

        // createFamilyPoster is protected so a subclass can supply a different trigger.
        final UploadAndNotifyTrigger trigger = createFamilyPoster();
        trigger.startUpload(trigger.createAction(source, items, callbacks), isBandwidthSaverOn);
    }

    public void refreshFamilyHub() {
        FamilyHelper helper = FamilyHelper.getInstance();
        helper.updateFamilyMembers();
    }

    /**
     * The bandwidth saver is consulted only when some item still has to be uploaded; otherwise
     * posting goes ahead with the saver treated as off.
     */
    public void postItemsToFamilyHub(Vector<Long> items, SourceContext source, ScreenContext ui) {
        final Table table = source.getTable();
        if (containsUnuploadedItem(items, table)) {

            int sizeIndex = table.getColumnIndex("size");
            long maximumItemSize = 0;

            // Keeps the size of the largest local, not-yet-uploaded item, and uploaded items are
            // ignored. For example, local items of 3 MB and 8 MB give a threshold of 8 MB.
            for (Long itemId : items) {
                StorageRecord result = MediaMetadataUtils.findItem(itemId, table);
                if (MediaMetadataUtils.isLocalNotUploadable(result)) {
                    long itemSize = result.getLong(sizeIndex);
                    if (itemSize > maximumItemSize) {
                        maximumItemSize = itemSize;
                    }
                }
            }

            // maximumItemSize is reassigned in the loop, so it is copied into a final local that
            // the anonymous listener can capture.
            long threshold = maximumItemSize;
            getBandwidthSaverController().requestTransfer(ui, new BandwidthSaverController.TransferDecisionListener() {
                @Override
                public void decide(boolean isBandwidthSaverOn) {
                    postItems(items, source, isBandwidthSaverOn, ui);
                }

                @Override
                public boolean accepts(long limit) {
                    // True when the largest pending item exceeds the limit: with an 8 MB
                    // threshold, a 5 MB limit returns true and a 10 MB limit returns false.
                    return threshold > limit;
                }
            }, false, true, false);
        } else {
            postItems(items, source, false, ui);
        }
    }

    public FamilyHubActionHandler(FamilyPlugin familySource, Controller controller, ScreenNavigator toaster, Configuration configuration, ItemSelectionListener familyHub) {
        this.familySource = familySource;
        this.controller = controller;
        this.configuration = configuration;
        this.strings = controller.getCoreServices();
        this.toaster = toaster;
        this.familyHub = familyHub;
    }

    private void postItemsWithToast(Vector<Long> items, SourceContext source, ScreenContext ui) {
        String message = strings.getMessageForCount("family_wall_posting_toast", source.getName(), items.size());
        toaster.showToast(ui, message);
        // Posts right away with no upload step, so the items must already be on the server;
        // postItems checks this before calling.
        familyHub.postToFamily(items, source.getId());
    }

    protected UploadAndNotifyTrigger createFamilyPoster() {
        return new UploadAndNotifyTrigger(controller);
    }

    /**
     * Returns at the first local, not-uploadable item; an empty vector returns false.
     */
    private boolean containsUnuploadedItem(Vector<Long> items, final Table table) {
        for (Long itemId : items) {
            StorageRecord result = MediaMetadataUtils.findItem(itemId, table);
            if (MediaMetadataUtils.isLocalNotUploadable(result)) {
                if (AppLogger.isLoggable(2)) {
                    AppLogger.debug("FamilyHubActionHandler", "At least item id " + itemId + " needs to be uploaded on server");
                }
                return true;
            }
        }
        return false;
    }

    private void postItems(Vector<Long> items, SourceContext source, boolean isBandwidthSaverOn, ScreenContext ui) {
        if (AppLogger.isLoggable(3)) {
            AppLogger.trace("FamilyHubActionHandler", "postItemsToFamilyHub");
        }

        // Uploaded items are posted at once. Otherwise the upload-and-post path starts, and the
        // local-items toast is shown right after it.
        if (allItemsOnServer(items, source)) {
            postItemsWithToast(items, source, ui);
        } else {
            uploadAndPost(items, source, isBandwidthSaverOn, ui);
            String message = strings.lookup("cannot_share_local_items");
            toaster.showToast(ui, message);
        }
    }

    private boolean allItemsOnServer(List<Long> items, SourceContext source) {
        return MediaMetadataUtils.allUploaded(items, source.getTable());
    }

    protected BandwidthSaverController getBandwidthSaverController() {
        return controller.getBandwidthSaver();
    }

    public void removeFromFamilyHub(Long itemId, ScreenContext ui) {
        AppLogger.trace("FamilyHubActionHandler", () -> "removeFromFamilyHub");
        String message = strings.getMessageForVariant("family_wall_removing_toast", 1);
        toaster.showToast(ui, message);
        // removeFromFamily takes a list, so the single id is wrapped in one.
        List<Long> items = new ArrayList<>();
        items.add(itemId);
        familyHub.removeFromFamily(items);
    }

    /**
     * Items owned by someone else are handed to importToMyAccount. If all items are the user's own,
     * only a toast is shown.
     */
    public void importItemsToMyAccount(Vector<Long> items, ScreenContext ui) {
        AppLogger.trace("FamilyHubActionHandler", () -> "importItemsToMyAccount");
        Vector<Long> itemsBelongingToDifferentUser = getItemsNotMine(items);
        // With nothing to import, the "mine" toast counts all selected items; otherwise the toast
        // counts only the items to import. For example, 5 selected with 2 foreign gives the
        // importing toast for 2.
        String message = itemsBelongingToDifferentUser.isEmpty() ? strings.getMessageForVariant("family_wall_importing_mine_toast", items.size()) : strings.getMessageForVariant("family_wall_importing_toast", itemsBelongingToDifferentUser.size());
        toaster.showToast(ui, message);
        if (!itemsBelongingToDifferentUser.isEmpty()) {
            familyHub.importToMyAccount(itemsBelongingToDifferentUser);
        }
    }

    /**
     * Checks ownership per id against the configured user id through the family plugin's metadata,
     * and keeps the input order.
     */
    private Vector<Long> getItemsNotMine(Vector<Long> items) {
        Vector<Long> itemsBelongingToDifferentUser = new Vector<>();
        String userId = configuration.getUserIdDeprecated();
        for (Long ids : items) {
            if (!familySource.getItemsMetadata().isOwnedBy(ids, userId)) {
                itemsBelongingToDifferentUser.add(ids);
            }
        }
        return itemsBelongingToDifferentUser;
    }
}
