package com.gallavio.client.engine;

import com.gallavio.client.controller.Controller;
import com.gallavio.client.controller.FamilySnackbarNotificationController;
import com.gallavio.client.controller.NotificationController;
import com.gallavio.client.source.family.FamilyItemAdded;
import com.gallavio.client.source.family.FamilyModel;
import com.gallavio.client.source.family.FamilyModelChangeBusMessage;
import com.gallavio.client.source.media.MediaMetadataUtils;
import com.gallavio.client.source.StorageRecord;
import com.gallavio.domain.profile.ProfileHelper;
import com.gallavio.util.DisposableUtils;
import com.gallavio.util.bus.BusMessage;
import com.gallavio.util.bus.BusSubscriber;

import io.reactivex.subjects.PublishSubject;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.TimeUnit;

/**
 * Class to handle the notification when a new family item is pushed.
 * Item notifications are throttled by getThrottleMillis() (10 seconds by default).
 *
 * It also dismisses existing notifications when a new item is handled.
 *
 * It consumes {{FamilyModelChangeBusMessage}} and {{FamilyItemAdded}}.
 */
public class FamilyItemNotifier implements BusSubscriber {

    private Controller controller;
    private PublishSubject<FamilyItemAdded> itemAddedSubject;

    public FamilyItemNotifier(Controller controller) {
        this.controller = controller;
        itemAddedSubject = PublishSubject.create();
        // Items of the initial sync and the user's own items are dropped before throttling, so they
        // never use up the single notification a window allows.
        itemAddedSubject
                .filter(evt -> isNotFromInitialSync(evt))
                .map(FamilyItemAdded::getItemId)
                .filter(i -> isOwnedByOther(i))
                .throttleLast(getThrottleMillis(), TimeUnit.MILLISECONDS)
                .subscribe(this::handleItem, DisposableUtils.LOG_ERROR);
    }

    private boolean isNotFromInitialSync(FamilyItemAdded evt) {
        return !evt.isInitialSync();
    }

    /**
     * Verify the owner of the just added item is another member of the family.
     * Notify only if he is
     *
     * @param itemId
     */
    private boolean isOwnedByOther(Long itemId) {

        // Runs on the thread posting the message, with a storage lookup per event; a missing item
        // record is not notified.
        StorageRecord itemRecord = MediaMetadataUtils.findItem(itemId,
                Controller.getInstance().getContentStore().getFamilyPlugin().getTable());
        if (itemRecord == null) {
            return false;
        }

        int ownerIdx = itemRecord.getFieldIndex("owner");
        String owner = itemRecord.getString(ownerIdx);

        String ownUserId = new ProfileHelper().getConfiguration().getProfileModel().getUserId();

        // An item with no owner counts as the user's own and is not notified.
        return owner != null && !owner.equals(ownUserId);
    }

    /**
     * Override to get custom behaviour.
     */
    protected long getThrottleMillis() {
        // Called once, in the constructor, so an override must not depend on subclass fields,
        // which are not yet set at that point.
        return 10000L;
    }

    /**
     * It verifies if there is a new member in the current modified FamilyModel.
     * If so it shows a notification.
     */
    @Override
    public void onBusMessage(BusMessage msg) {
        if (msg instanceof FamilyModelChangeBusMessage) {
            handleModelChange((FamilyModelChangeBusMessage) msg);
        } else if (msg instanceof FamilyItemAdded) {
            FamilyItemAdded evt = (FamilyItemAdded) msg;
            itemAddedSubject.onNext(evt);
        }
    }

    /**
     * Override to get custom behaviour.
     */
    protected void notifyItem(Long itemId) {
        controller.getNotificationController().showNewStuffNotificationWithThumbnail(itemId);
    }

    protected void showNotification() {
        NotificationController ctrl = new NotificationController(controller);
        ctrl.showNewMemberInFamilyNotification();
    }

    protected void dismissAll() {
        new FamilySnackbarNotificationController()
                .markSynced()
                .subscribe(DisposableUtils.EMPTY_ACTION, DisposableUtils.LOG_ERROR);
    }

    private void handleModelChange(FamilyModelChangeBusMessage msg) {
        FamilyModel before = msg.getOldModel();
        FamilyModel after = msg.getNewModel();

        // do nothing for a registered users (family with no members)
        if (after.hasNoMembers()) {
            return;
        }

        // This computes after minus before, the ids in the new model but not in the old one.
        Set<String> diff = diffMemberIds(before, after);

        if (!diff.isEmpty()) {
            onNewMembers(before, diff);
        }
    }

    /**
     * Returns the diff of members from {{origin}} to {{dest}}, namely:
     * {{dest}} - {{origin}}. it means {{dest}} w/o every element of the intersection
     * between {{origin}} and {{dest}}.
     */
    protected Set<String> diffMemberIds(FamilyModel origin, FamilyModel dest) {
        Set<String> originIds = memberIds(origin);
        Set<String> destIds = memberIds(dest);

        // Ids are copied into new sets first, so removeAll leaves the models unchanged.
        destIds.removeAll(originIds);

        return destIds;
    }

    private Set<String> memberIds(FamilyModel model) {
        Set<String> ids = new HashSet<String>();
        for (FamilyModel.FamilyMember member : model.getMembers()) {
            ids.add(member.getUserId());
        }
        return ids;
    }

    /**
     * Shows a notification for the new members.
     */
    protected void onNewMembers(FamilyModel originModel, Set<String> diffUserIds) {
        showNotification();
    }

    /**
     * Handles a new item downloaded in the family space.
     */
    protected void handleItem(Long itemId) {
        notifyItem(itemId);
        // Existing family notifications are marked synced after the newest one is shown.
        dismissAll();
    }

    @Override
    public boolean isMainThreadRequired() {
        return false;
    }
}
