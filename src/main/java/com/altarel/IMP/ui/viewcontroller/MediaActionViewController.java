/*
 * Builds the action menu for a single selected media entity and carries out the chosen action:
 * share, unshare, cancel transfer, edit photo, save story as, or save story to album. Callers set
 * a selection and an optional action mask through the constructor or startActions, fill a Menu
 * with populateMenu, and pass the picked item to onMenuItemSelected, which feeds dispatchAction.
 * Actions report to the optional Delegate: will-perform before starting, action-did-complete when
 * a save succeeds, and presentation-did-complete through finishAction. Work handed to
 * MediaActionHandler comes back through onActionFinished and onSaved, and save-as first runs a
 * title dialog and a library lookup.
 */
package com.altarel.IMP.ui.viewcontroller;

import android.content.res.Resources;
import android.os.AsyncTask;

import bd.com.robi.mydrive.R;
import app.curation.TransferManager;
import com.altarel.IMP.configuration.AppConfigProvider;
import com.altarel.IMP.exception.NotEnoughStorageException;
import com.altarel.IMP.medialibrary.AbortedException;
import com.altarel.IMP.medialibrary.AlbumGroup;
import com.altarel.IMP.medialibrary.MediaEntity;
import com.altarel.IMP.medialibrary.MediaItem;
import com.altarel.IMP.medialibrary.MediaItemGroup;
import com.altarel.IMP.medialibrary.MediaLibrary;
import com.altarel.IMP.medialibrary.RealTimesGroup;
import com.altarel.IMP.medialibrary.VirtualMediaItem;
import com.altarel.IMP.transfermanager.transfer.Transfer;
import com.altarel.IMP.ui.action.MediaActionHandler;
import com.altarel.IMP.ui.action.MediaTypeMask;
import com.altarel.IMP.ui.action.Selection;
import com.altarel.IMP.ui.application.AppSession;
import com.altarel.IMP.ui.application.DeviceClassifier;
import com.altarel.IMP.ui.application.InterruptionToaster;
import com.altarel.IMP.ui.menu.Menu;
import com.altarel.IMP.ui.menu.MenuItem;
import com.altarel.IMP.ui.viewcontroller.ViewController.PresentationCompletionHandler;
import com.altarel.util.RtLogger;

import java.util.ArrayList;
import java.util.List;

public class MediaActionViewController implements MediaActionHandler.ActionCallback, MediaActionHandler.SaveCallback
{
    /**
     * Receives progress of actions; every call site checks delegate for null, so a controller
     * without a delegate still runs its actions.
     */
    public interface Delegate
    {
        void mediaActionViewControllerWillPerformAction(MediaActionViewController controller, int action);
        void mediaActionViewControllerActionDidComplete(MediaActionViewController controller, int action, Object result);
        void mediaActionViewControllerPresentationDidComplete(MediaActionViewController controller, int action, boolean cancelled);
    }

    /**
     * Action ids serve as menu item ids, as bit positions tested in actionSet, and as the cases of
     * dispatchAction.
     */
    private static final int ACTION_SHARE = 1;
    private static final int ACTION_UNSHARE = 2;
    private static final int ACTION_CANCEL = 13;
    private static final int ACTION_EDIT_PHOTO = 36;
    private static final int ACTION_SAVE_STORY_TO_ALBUM = 37;
    private static final int ACTION_SAVE_STORY_AS = 38;

    private Selection selection;
    /**
     * Set by configureActionSet to a new MediaTypeMask; the add*Options methods test its bits to
     * decide which entries appear.
     */
    private MediaTypeMask actionSet;
    private Delegate delegate;
    private MediaActionHandler actionManager = MediaActionHandler.getInstance();
    /**
     * When true, successful saves show the configured story-saved toast; the delegate is notified
     * either way.
     */
    private boolean notifiesAppOnComplete = true;


    public MediaActionViewController()
    {
        // nothing to do
    }

    /**
     * Rejects a null selection and any selection with more than one entity, so the save paths can
     * read the single entity through first(); this(group) runs the empty group constructor first.
     */
    public MediaActionViewController(ViewController presentingViewController, MediaItemGroup group, Selection selection,
                                     MediaTypeMask actionSet)
    {
        this(group);

        if(selection == null)
        {
            throw new NullPointerException();
        }

        if(selection.size() > 1)
        {
            throw new IllegalArgumentException();
        }

        this.selection = selection;

        configureActionSet(actionSet);
    }

    /**
     * Share goes through performShare, which may stop at the incomplete-story alert without
     * notifying the delegate.
     */
    void shareSelection()
    {
        // pass in a copy of the current selection
        performShare(new Selection(selection));
    }

    /**
     * Passes no extra, so it suits actions that don't read one; ACTION_CANCEL reads its Transfer
     * from the extra.
     */
    public void performAction(int action)
    {
        dispatchAction(action, null);
    }

    /**
     * Only notifies the delegate; nothing else runs here and finishAction is not called.
     */
    private void editPhoto()
    {
        notifyWillPerformAction(ACTION_EDIT_PHOTO);
    }

    /**
     * The cast assumes the selected entity is a RealTimesGroup and throws ClassCastException
     * otherwise; saveStory continues the flow and may open the title dialog.
     */
    private void saveRealTimesStory()
    {
        notifyWillPerformAction(ACTION_SAVE_STORY_AS);
        RealTimesGroup story = (RealTimesGroup) this.selection.first();
        saveStory(story);
    }

    /**
     * Prepares the story on the UI thread, rewrites its item list and reconciles it with the
     * library on a background thread, then reports success to the delegate and, if enabled, with a
     * toast.
     */
    private void saveStoryToAlbum(List<MediaEntity> selection)
    {
        notifyWillPerformAction(ACTION_SAVE_STORY_TO_ALBUM);

        final RealTimesGroup story = (RealTimesGroup) this.selection.first();

        // Scene count is synced from the theme before prepareForSave, and both run on the UI
        // thread before the task starts.
        story.setSceneCount(story.getTheme().getSceneCount());

        story.prepareForSave();

        new AsyncTask<Void, Void, Void>()
        {
            // Written in doInBackground and read in onPostExecute; AsyncTask makes the background
            // write visible to the UI-thread callback.
            private boolean failed;

            @Override
            protected Void doInBackground(Void... v)
            {
                List storyList = new ArrayList();

                storyList.add(story);

                try
                {
                    // items is the story's own list, cleared and refilled in place, so the
                    // snapshot itemCopy drives the loop in the original order.
                    List items = story.getItems();
                    List<MediaItem> itemCopy = new ArrayList<MediaItem>(items);

                    items.clear();

                    // replace virtual items by their on-device or secondary item
                    for(MediaItem item : itemCopy)
                    {
                        // Example: [virtual A with on-device A1, photo B, virtual C without an
                        // on-device item] becomes [A1, B, C's secondary item], with order and
                        // count kept.
                        if(item.isVirtual())
                        {
                            VirtualMediaItem virtualItem = (VirtualMediaItem) item;

                            MediaItem mediaItem = virtualItem.getOnDevice();

                            if(mediaItem != null)
                            {
                                items.add(mediaItem);
                            }
                            else
                            {
                                items.add(virtualItem.getSecondaryItem());
                            }
                        }
                        else
                        {
                            items.add(item);
                        }

                    }

                    // The single story is wrapped in storyList because reconcileStories takes a
                    // list.
                    MediaLibrary.getInstance().reconcileStories(storyList,
                                                               null, 8, 64,
                                                               4, null);
                }
                catch(AbortedException exception)
                {
                    // An abort is logged and flagged instead of propagating, so onPostExecute
                    // skips the delegate and the toast and the user sees no message.
                    RtLogger.errorWithThrowable("RP-RealTimes", "RealTimes save failed.", exception);
                    failed = true;
                }

                return null;
            }

            @Override
            protected void onPostExecute(Void v)
            {
                if(failed)
                {
                    return;
                }

                if(delegate != null)
                {
                    delegate.mediaActionViewControllerActionDidComplete(MediaActionViewController.this,
                                                                        ACTION_SAVE_STORY_TO_ALBUM,
                                                                        story);
                }

                if(notifiesAppOnComplete)
                {
                    InterruptionToaster interruptionToaster = InterruptionToaster.getInstance();

                    interruptionToaster.showToast(AppConfigProvider.getAppConfig().getStorySavedMessage());
                }
            }
        }.execute();

        // Runs right after execute(), not when the task ends, so the delegate gets
        // presentation-complete before the save result.
        finishAction(ACTION_SAVE_STORY_TO_ALBUM);
    }

    private void notifyPresentationDidComplete(int action, boolean cancelled)
    {
        if(delegate != null)
        {
            delegate.mediaActionViewControllerPresentationDidComplete(this, action, cancelled);
        }
    }

    /**
     * Unshares only when the user taps button 1 in the confirmation; any other button leaves
     * nothing done and sends no delegate call.
     */
    private void confirmUnshare()
    {
        // copy the selection
        final Selection toUnshare = new Selection(selection.getEntities());
        int selectionSize = toUnshare.size();
        Resources resources = getResources();
        // The singular string is used for exactly one entity and the plural one otherwise,
        // including zero.
        final String message = resources.getString(selectionSize == 1 ? R.string.unshare_an_item : R.string.unshare_items);

        AlertDialogController.showListAlertWithTitleResource(R.string.stop_sharing, message, R.string.action_unshare,
                                                             R.string.cancel, null, new PresentationCompletionHandler()
        {
            @Override
            public void viewControllerDidFinishPresentation(ViewController motherController, int buttonID)
            {
                if(buttonID == 1)
                {
                    notifyWillPerformAction(ACTION_UNSHARE);
                    // The result comes back in onActionFinished, which calls finishAction.
                    actionManager.unshareSelection(toUnshare, MediaActionViewController.this);
                }
            }
        });
    }

    /**
     * Shown by checkStoriesSaveable; the OK handler does nothing and no delegate call follows, so
     * the share ends here.
     */
    private void showIncompleteStoryAlert()
    {
        AlertDialogController.showAlertFromResources(R.string.realtimes_inadequate_connection_title,
                                                     R.string.realtimes_incomplete_story_save,
                                                     R.string.ok, new PresentationCompletionHandler()
        {
            @Override
            public void viewControllerDidFinishPresentation(ViewController presenter, int buttonID)
            {
                // nothing else to do
            }
        });
    }

    private void notifyWillPerformAction(int action)
    {
        if(delegate != null)
        {
            delegate.mediaActionViewControllerWillPerformAction(this, action);
        }
    }

    /**
     * Any selected story with an incomplete theme stops the share and shows the alert; otherwise
     * MediaActionHandler.process runs and reports back through onActionFinished.
     */
    private void performShare(final Selection selection)
    {
        if(checkStoriesSaveable(selection.getVideoStories()) == true)
        {
            notifyWillPerformAction(ACTION_SHARE);
            actionManager.process(selection, this);
        }
    }

    private Resources getResources()
    {
        return AppSession.getInstance().getResources();
    }

    public MediaActionViewController(MediaItemGroup group)
    {
    }

    /**
     * Replaces the selection and rebuilds the mask; configureActionSet reads the selection's
     * entities when actionSet is null.
     */
    public void startActions(Selection selection, MediaTypeMask actionSet)
    {
        this.selection = selection;

        configureActionSet(actionSet);
    }

    public void setDelegate(Delegate delegate)
    {
        this.delegate = delegate;
    }

    public void setNotifiesAppOnComplete(boolean notifiesAppOnComplete)
    {
        this.notifiesAppOnComplete = notifiesAppOnComplete;
    }

    /**
     * With no mask given, the mask is the union of each selected entity's own mask, so a photo and
     * an album together allow the bits of either; a given mask is wrapped in a new MediaTypeMask.
     */
    private void configureActionSet(MediaTypeMask actionSet)
    {
        if(actionSet == null)
        {
            this.actionSet = new MediaTypeMask();

            for(MediaEntity entity : selection.getEntities())
            {
                this.actionSet.union(MediaTypeMask.forEntity(entity));
            }
        }
        else
        {
            this.actionSet = new MediaTypeMask(actionSet);
        }

        // On television devices share, unshare and cancel are removed after the mask is built, so
        // neither branch can offer them there.
        if(DeviceClassifier.getInstance().isTelevision() == true)
        {
            this.actionSet.removeBit(ACTION_CANCEL);
            this.actionSet.removeBit(ACTION_SHARE);
            this.actionSet.removeBit(ACTION_UNSHARE);
        }
    }

    /**
     * Expects extra to be the Transfer that addItemOptions stored as the menu item's tag; it
     * finishes at once without waiting for the transfer to stop.
     */
    private void cancelTransfer(Transfer transfer)
    {
        notifyWillPerformAction(ACTION_CANCEL);
        transfer.cancelWithReason(1);
        finishAction(ACTION_CANCEL);
    }

    /**
     * Adds options per entity by kind; photos and videos are checked first, so an entity matching
     * several kinds gets only the first branch, and entities of no listed kind add nothing.
     */
    public void populateMenu(Menu menu)
    {
        for(MediaEntity entity : selection.getEntities())
        {
            if(entity.isVideo() == true || entity.isPhoto() == true)
            {
                addItemOptions(menu, (MediaItem)entity);
            }
            else if(entity.isEventGroup() == true)
            {
                addGroupOptions(menu, (MediaItemGroup)entity);
            }
            else if(entity.isAlbum() == true)
            {
                addAlbumOptions(menu, (AlbumGroup)entity);
            }
            else if(entity.isVideoStory() == true)
            {
                addStoryOptions(menu, (RealTimesGroup)entity);
            }
        }
    }

    /**
     * Each option needs its bit in actionSet; share and unshare also check the item itself, and
     * cancel adds one entry per matching transfer.
     */
    private void addItemOptions(Menu menu, MediaItem item)
    {
        List<Transfer> transfers = TransferManager.getInstance().transfersFor(item);
        Resources resources = AppSession.getInstance().getResources();

        if(actionSet.hasBit(ACTION_SHARE) == true)
        {
            if(actionManager.canShare(item) == true)
            {
                menu.addItemWithTitleResource(R.string.action_share, ACTION_SHARE);
            }
        }

        if(actionSet.hasBit(ACTION_UNSHARE) == true)
        {
            if(actionManager.isOnDevice(item) == true)
            {
                menu.addItemWithTitleResource(R.string.action_unshare, ACTION_UNSHARE);
            }
        }

        if(actionSet.hasBit(ACTION_CANCEL) == true)
        {
            for(Transfer transfer : transfers)
            {
                int state = transfer.getDisplayState();
                String title = null;

                // Display state 1 gets the download title; any other state is titled by its target
                // device flags, and flags other than 8 or 512 give no title and so no entry.
                if(state == 1)
                {
                    title = resources.getString(R.string.action_cancel_download);
                }
                else
                {
                    String targetName = transfer.getDeviceName();
                    int targetDeviceFlags = transfer.getTargetDeviceFlags();

                    switch(targetDeviceFlags)
                    {
                        case 8:
                        {
                            int mediaFlags = transfer.getMediaFlags();

                            // With bit 0x10 of the media flags set, title stays null and the
                            // transfer gets no cancel entry.
                            if((mediaFlags & 0x10) == 0)
                            {
                                title = resources.getString(R.string.action_cancel_upload_cloud);
                            }
                            break;
                        }
                        case 512:
                            // The target device name fills the format placeholder of the send
                            // string.
                            title = String.format(resources.getString(R.string.action_cancel_send), targetName);
                            break;
                    }
                }

                if(title != null)
                {
                    // The transfer becomes the item's tag, which onMenuItemSelected passes to
                    // cancelTransfer as the extra.
                    MenuItem item1item = menu.addTitledItem(title, ACTION_CANCEL, transfer);

                    item1item.setEllipsize(ViewUtils.getEllipsizeMode());
                }
            }
        }

        // Edit photo depends only on the mask bit, not on whether the item is a photo.
        if(actionSet.hasBit(ACTION_EDIT_PHOTO) == true)
        {
            menu.addItemWithTitleResource(R.string.dovc_action_edit_photo, ACTION_EDIT_PHOTO);
        }
    }

    /**
     * Same share and unshare checks as for single items, with no cancel or edit entries.
     */
    private void addAlbumOptions(Menu menu, AlbumGroup album)
    {
        if(actionSet.hasBit(ACTION_SHARE) == true)
        {
            if(actionManager.canShare(album) == true)
            {
                menu.addItemWithTitleResource(R.string.action_share, ACTION_SHARE);
            }
        }

        if(actionSet.hasBit(ACTION_UNSHARE) == true)
        {
            if(actionManager.isOnDevice(album) == true)
            {
                menu.addItemWithTitleResource(R.string.action_unshare, ACTION_UNSHARE);
            }
        }
    }

    /**
     * Event groups get the same share and unshare checks as albums.
     */
    private void addGroupOptions(Menu menu, MediaItemGroup event)
    {
        if(actionSet.hasBit(ACTION_SHARE) == true)
        {
            if(actionManager.canShare(event) == true)
            {
                menu.addItemWithTitleResource(R.string.action_share, ACTION_SHARE);
            }
        }

        if(actionSet.hasBit(ACTION_UNSHARE) == true)
        {
            if(actionManager.isOnDevice(event) == true)
            {
                menu.addItemWithTitleResource(R.string.action_unshare, ACTION_UNSHARE);
            }
        }
    }

    private void addStoryOptions(Menu menu, RealTimesGroup story)
    {
        if(actionSet.hasBit(ACTION_SHARE) == true)
        {
            if(actionManager.canShare((MediaEntity) story) == true)
            {
                menu.addItemWithTitleResource(R.string.action_share, ACTION_SHARE);
            }
        }

        if(actionSet.hasBit(ACTION_SAVE_STORY_TO_ALBUM) == true)
        {
            // Group type 2 gets the save-to-album wording; the action id is the same either way.
            int stringId = (story.getGroupType() == 2) ? R.string.action_save_story_to_album : R.string.action_save_story;

            menu.addItemWithTitleResource(stringId, ACTION_SAVE_STORY_TO_ALBUM);
        }

        if(actionSet.hasBit(ACTION_SAVE_STORY_AS) == true)
        {
            // Ad hoc and suggested stories show the plain save wording, still under
            // ACTION_SAVE_STORY_AS.
            int stringId = (story.isAdHocRtGroup() == true || story.isSuggestedStory() == true) ? R.string.action_save_story : R.string.action_save_story_as;

            menu.addItemWithTitleResource(stringId, ACTION_SAVE_STORY_AS);
        }
    }

    /**
     * A null item dispatches action 0, which matches no case and so ends in finishAction(0), a
     * plain presentation-complete.
     */
    public void onMenuItemSelected(MenuItem item)
    {
        int action = 0;
        Object extra = null;

        if(item != null)
        {
            action = item.getItemId();
            extra = item.getTag();
        }

        dispatchAction(action, extra);
    }

    /**
     * Each known action clears finishAction because it finishes itself, leaves finishing to a
     * callback, or, as with edit photo and a declined unshare, never finishes; only unknown ids
     * finish here.
     */
    public void dispatchAction(int action, Object extra)
    {
        boolean finishAction = true;

        switch(action)
        {
            case ACTION_EDIT_PHOTO:
                editPhoto();
                finishAction = false;
                break;
            case ACTION_SHARE:
                shareSelection();
                finishAction = false;
                break;
            case ACTION_UNSHARE:
                confirmUnshare();
                finishAction = false;
                break;
            case ACTION_CANCEL:
                cancelTransfer((Transfer)extra);
                finishAction = false;
                break;
            case ACTION_SAVE_STORY_AS:
                saveRealTimesStory();
                finishAction = false;
                break;
            case ACTION_SAVE_STORY_TO_ALBUM:
                saveStoryToAlbum((List<MediaEntity>) extra);
                finishAction = false;
                break;
        }

        if(finishAction == true)
        {
            finishAction(0);
        }
    }

    /**
     * Always reports the presentation as not cancelled.
     */
    private void finishAction(int action)
    {
        notifyPresentationDidComplete(action, false);
    }

    /**
     * Results from MediaActionHandler are handled by action code; codes 14, 4 and 8 get extra
     * handling, and every code ends in finishAction with that code.
     */
    @Override
    public void onActionFinished(MediaActionHandler handler, int action, String identifier,
                                 List<MediaEntity> arg, List<MediaEntity> completed, List<MediaEntity> failed,
                                 List<Exception> exceptions)
    {
        if(action == 14)
        {
            showPublishedMessages(arg, completed, failed, exceptions);
        }
        else if(action == 4)
        {
            if(exceptions != null && exceptions.size() != 0)
            {
                for(Exception exception : exceptions)
                {
                    // Storage exceptions notify the user themselves; other exceptions are ignored
                    // for this code.
                    if(exception instanceof NotEnoughStorageException)
                    {
                        ((NotEnoughStorageException) exception).notifyUser();
                    }
                }
            }
        }
        else if(action == 8)
        {
            if(exceptions != null && exceptions.size() != 0)
            {
                for(Exception exception : exceptions)
                {
                    // Every exception is logged under the share tag, and the user sees nothing.
                    RtLogger.errorWithThrowable("RP-Share", exception.getMessage(), exception);
                }
            }
        }

        finishAction(action);
    }

    /**
     * Reached from saveStory for an already saved copy, with source and copy the same object, and
     * from createCopy through the title-prompt chain; a non-null exception ends silently with no
     * toast and no delegate call.
     */
    @Override
    public void onSaved(RealTimesGroup source, RealTimesGroup copy, Exception exception)
    {
        if(exception == null)
        {
            if(notifiesAppOnComplete)
            {
                InterruptionToaster interruptionToaster = InterruptionToaster.getInstance();

                interruptionToaster.showToast(AppConfigProvider.getAppConfig().getStorySavedMessage());
            }

            if(delegate != null)
            {
                delegate.mediaActionViewControllerActionDidComplete(this, ACTION_SAVE_STORY_AS, copy);
            }
        }
    }

    /**
     * Shows one toast per entity, with its title formatted into the published string.
     */
    private void showPublishedMessages(List<MediaEntity> entities, List<MediaEntity> completed, List<MediaEntity> failed,
                                       List<Exception> exceptions)
    {
        Resources resources = getResources();

        for(MediaEntity entity : entities)
        {
            String string = String.format(resources.getString(R.string.actionmanager_rt_published), entity.getTitle());
            InterruptionToaster interruptionToaster = InterruptionToaster.getInstance();

            interruptionToaster.showToast(string);
        }
    }

    /**
     * Null or empty lists pass; the first story with an incomplete theme shows the alert once and
     * ends the check.
     */
    private boolean checkStoriesSaveable(List<RealTimesGroup> stories)
    {
        if(stories != null)
        {
            for(RealTimesGroup story : stories)
            {
                if(story.getTheme().isIncomplete())
                {
                    showIncompleteStoryAlert();

                    return false;
                }
            }
        }

        return true;
    }

    /**
     * An already saved copy goes straight to onSaved as its own copy; otherwise a title dialog
     * opens, prefilled with the current title, and TitlePromptHandler carries the flow on.
     */
    private void saveStory(RealTimesGroup story)
    {
        if(MediaActionHandler.getInstance().isSavedCopy(story) == true)
        {
            onSaved(story, story, null);
        }
        else
        {
            SaveAsStoryDialog dialog = new SaveAsStoryDialog();

            dialog.setInitialText(story.getTitle());

            dialog.showModal(new TitlePromptHandler(this, dialog, story));
        }
    }
}
