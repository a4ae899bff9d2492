/*
 * Runs share, download, unshare and copy actions on media chosen in the UI, through one shared
 * instance that initialize creates and getInstance returns. process passes a Selection through
 * filterEligible, then dispatchSelection sorts entities into blocked ones, stories and collages
 * that still need exporting, and items ready to share. dispatchByType exports what is needed
 * through FlashbackStoryCreator or CollageExportDialog and hands the results to ShareController.
 * savedItem, savedGroupPid and savedFromCollage remember the last story video exported by this
 * instance, so a later share of the same story reuses it. On several export paths a cancelled or
 * failed export leaves the caller's callback uncalled.
 */
package com.altarel.IMP.ui.action;

import android.app.Activity;
import android.os.AsyncTask;

import com.altarel.IMP.activity.photocollageeditor.CollageExportDialog;
import com.altarel.IMP.activity.photocollageeditor.PhotoCollage;
import com.altarel.IMP.activity.photocollageeditor.PhotoCollageEditorViewController;
import com.altarel.IMP.activity.video.VideoQuality;
import com.altarel.IMP.configuration.AppConfigProvider;
import com.altarel.IMP.configuration.StandaloneAppConfig;
import com.altarel.IMP.device.Device;
import com.altarel.IMP.device.DeviceManager;
import com.altarel.IMP.device.StoryShareManager;
import com.altarel.IMP.eventtracker.EventTracker;
import com.altarel.IMP.medialibrary.MediaEntity;
import com.altarel.IMP.medialibrary.MediaItem;
import com.altarel.IMP.medialibrary.MediaItemGroup;
import com.altarel.IMP.medialibrary.MediaLibrary;
import com.altarel.IMP.medialibrary.RealTimesGroup;
import com.altarel.IMP.medialibrary.Story;
import com.altarel.IMP.medialibrary.VirtualMediaItem;
import com.altarel.IMP.transfermanager.transfer.Transfer;
import com.altarel.IMP.ui.application.AppSession;
import com.altarel.IMP.ui.viewcontroller.FlashbackStoryCreator;
import com.altarel.IMP.ui.viewcontroller.ViewController;

import bd.com.robi.mydrive.R;
import app.curation.LocalDevice;
import app.curation.ShareController;
import app.curation.TransferManager;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class MediaActionHandler {
    /**
     * listener invoked when a story copy has been saved
     */
    public interface SaveCallback {
        /**
         * Called with originalGroup as the source story and group as the saved copy; error is null
         * on success, and SaveGroupTask passes the exception its background work caught.
         */
        public void onSaved(RealTimesGroup originalGroup, RealTimesGroup group, Exception error);
    }

    /**
     * callback interface for media actions
     *
     */
    public interface ActionCallback {
        /**
         * The action code is 0 from the share paths, 1 from unshareSelection and 4 from download,
         * and target is the device key only for download. The share helpers report every list
         * empty, while the blocked path puts the blocked entities in failed.
         */
        public void onActionFinished(MediaActionHandler media, int action, String target, List<MediaEntity> success,
                List<MediaEntity> unavailable, List<MediaEntity> failed, List<Exception> results);
    }

    /**
     * Last story video exported by this instance, set by importCopy and by the single-story export
     * in dispatchByType; dispatchSelection reuses it when a story's own lookup finds no saved
     * video.
     */
    private MediaItem savedItem;
    /**
     * Saved-RealTimes id of the story that savedItem was exported from; it ties savedItem to a
     * later selection of the same story.
     */
    private String savedGroupPid;
    /**
     * False after importCopy and true after the dispatchByType export; isSavedCopy only matches
     * while it is false, so stories exported for sharing are not treated as saved copies.
     */
    private boolean savedFromCollage;

    /**
     * Replaced on each initialize call, so the handler refers to the activity passed last.
     */
    private static MediaActionHandler instance;
    /**
     * Held weakly so the handler does not keep the activity alive; get() may return null once it
     * is collected, and that null goes straight to FlashbackStoryCreator.
     */
    private final WeakReference<Activity> activityRef;

    private MediaActionHandler(Activity activity) {
        activityRef = new WeakReference<Activity>(activity);
    }

    /**
     * Retrieves the instance of the MediaActionHandler
     *
     * @return
     */
    public static synchronized MediaActionHandler getInstance() {
        // Returns null until initialize has run.
        return instance;
    }

    /**
     * An entity without a device counts as absent; otherwise its own device decides whether it
     * supports the entity.
     */
    public boolean isOnDevice(MediaEntity entity) {
        Device device = entity.getDevice();

        if (device != null) {
            return device.supportsEntity(entity);
        }

        return false;
    }

    /**
     * Looks only at MediaItems: true when any queued transfer for the item targets a device whose
     * id equals target's key. Each transfer's target id must be non-null, since equals is called
     * on it.
     */
    public boolean hasTransferTo(MediaEntity entity, Device target) {
        if (entity instanceof MediaItem) {
            MediaItem item = (MediaItem) entity;
            List<Transfer> transfers = TransferManager.getInstance().transfersFor(item);
            String key = target.getKey();

            for (Transfer transfer : transfers) {
                String tkey = transfer.getTargetDeviceId();
                if (tkey.equals(key))
                    return true;
            }
        }

        return false;
    }

    /**
     * Only a virtual item with both an on-device item and a secondary item can need an upgrade.
     * The requested quality is capped at the on-device quality, then compared with the secondary
     * copy's quality: if the request is above the on-device quality, the cap yields the on-device
     * quality, and the result is true only when that ranks above the secondary copy. An UNKNOWN
     * cap gives false.
     */
    public boolean isQualityUpgradeNeeded(MediaEntity entity, VideoQuality quality) {
        if (entity instanceof MediaItem) {
            MediaItem item = (MediaItem) entity;

            if (item instanceof VirtualMediaItem) {
                VirtualMediaItem vmi = (VirtualMediaItem) item;

                if (vmi.getOnDevice() != null && vmi.getSecondaryItem() != null) {
                    VideoQuality deviceQuality = VideoQuality.fromMediaItem(vmi.getOnDevice());
                    VideoQuality effectiveQuality = VideoQuality.chooseLowerQuality(quality, deviceQuality);

                    if (effectiveQuality != VideoQuality.UNKNOWN) {
                        VideoQuality localCopyQuality = VideoQuality.fromMediaItem(vmi.getSecondaryItem());
                        int compareResult = effectiveQuality.compareTo(localCopyQuality);

                        return compareResult > 0;
                    }
                }
            }
        }

        return false;
    }

    /**
     * An item already heading to target is not transferable again, even if target supports it;
     * non-items are never transferable.
     */
    public boolean isTransferable(MediaEntity entity, Device target) {
        if (entity instanceof MediaItem) {
            MediaItem mi = (MediaItem) entity;

            if (hasTransferTo(entity, target))
                return false;

            if (target.supportsItem(mi))
                return true;
        }

        return false;
    }

    /**
     * An external entity on a device of type 8 is shareable outright. Otherwise the entity's
     * device-type mask must share a bit with 0x840b, that is one of bits 0, 1, 3, 10 or 15: a mask
     * of 0x0001 passes and 0x0004 fails. Video-story previews are then excluded.
     */
    public boolean canShare(MediaEntity entity) {
        if (entity.getDevice() != null && entity.getDevice().getType() == 8
                && entity.isExternal())
            return true;
        if (0 != (entity.getDeviceTypeMask() & 0x840b))
            return !(entity.isVideoStory() && entity.isPreview());
        else
            return false;
    }

    /**
     * The result is a new hash set, so the selection's order is not kept.
     */
    public Set<MediaEntity> filterOnDevice(Selection selection) {
        HashSet<MediaEntity> result = new HashSet<MediaEntity>();

        for (MediaEntity entity : selection.getEntities()) {
            if (isOnDevice(entity))
                result.add(entity);
        }

        return result;
    }

    /**
     * Keeps MediaItems that can get a new transfer to target, plus those with an on-device copy
     * that need an upgrade at that copy's own quality; the quality test only passes for virtual
     * items whose secondary copy ranks lower. Non-items are dropped.
     */
    public Set<MediaEntity> filterSupported(Selection selection, Device target) {
        HashSet<MediaEntity> result = new HashSet<MediaEntity>();

        for (MediaEntity entity : selection.getEntities()) {
            if (entity instanceof MediaItem) {
                MediaItem item = (MediaItem) entity;
                MediaItem onDevice = item.getOnDevice();

                if (isTransferable(item, target)) {
                    result.add(entity);
                } else if (onDevice != null) {
                    VideoQuality quality = VideoQuality.fromMediaItem(onDevice);

                    if (isQualityUpgradeNeeded(entity, quality))
                        result.add(entity);
                }
            }
        }

        return result;
    }

    /**
     * Builds a new Selection of the entities canShare accepts, leaving the input unchanged.
     */
    public Selection filterEligible(Selection selection) {
        Selection result = new Selection();

        for (MediaEntity entity : selection.getEntities()) {
            if (canShare(entity))
                result.add(entity);
        }

        return result;
    }

    private void saveToStory(MediaEntity entity, RealTimesGroup group, ActionCallback callback) {
    	saveToStoryWithCallback(entity, group, callback);
    }
    
    /**
     * Passes a copy of the set, so candidates the caller adds afterwards are not part of this
     * share.
     */
    private void saveItems(Set<MediaEntity> entities, ActionCallback callback) {
        saveItemsWithCallback(new HashSet<MediaEntity>(entities), callback);
    }

    /**
     * Saves a story copy off the UI thread and reports the outcome to a weakly held SaveCallback
     * in onPostExecute; if that callback has been collected by then, the result is dropped.
     */
    private static class SaveGroupTask extends AsyncTask<Void, Void, Exception> {
        private RealTimesGroup group;
        private RealTimesGroup copy;
        private WeakReference<MediaActionHandler.SaveCallback> callback;

        /**
         * Creates a new SaveGroupTask initialized with the given groups and the
         * given callback. Before saving, the SaveGroupTask replaces the virtual
         * items of the copy with their underlying media items.
         */
        SaveGroupTask(RealTimesGroup originalGroup, RealTimesGroup copy, MediaActionHandler.SaveCallback callback) {
            this.group = originalGroup;
            this.copy = copy;
            this.callback = new WeakReference<MediaActionHandler.SaveCallback>(callback);
        }

        @Override
        protected Exception doInBackground(Void... params) {
            try {
                List<MediaItem> items = copy.getItems();
                // Snapshots the items before clearing, so the loop can refill the same list
                // returned by getItems with each virtual item replaced by a real one.
                List<MediaItem> replaceItems = new ArrayList<MediaItem>(items);
                items.clear();

                for (MediaItem item : replaceItems) {
                    if (item.isVirtual()) {
                        VirtualMediaItem vmi = (VirtualMediaItem) item;
                        MediaItem primaryItem = vmi.getOnDevice();

                        // Prefers the on-device item and otherwise falls back to the secondary
                        // item.
                        if (primaryItem != null)
                            items.add(primaryItem);
                        else
                            items.add(vmi.getSecondaryItem());
                    } else {
                        items.add(item);
                    }
                }

                List entities = new ArrayList();
                entities.add(copy);
                MediaLibrary.getInstance().reconcileStories(entities, null, 8, 64, 4, null);
            } catch (Exception e) {
                // Any failure is returned rather than thrown, so onPostExecute passes it to
                // onSaved as the error.
                e.printStackTrace();
                return e;
            }

            return null;
        }

        @Override
        protected void onPostExecute(Exception result) {
            MediaActionHandler.SaveCallback callback = this.callback.get();
            if (callback != null) {
                callback.onSaved(group, copy, result);
            }
        }
    }

    /**
     * Exports the group to a video and records it as the last saved item; when exports are saved
     * to video, StoryShareManager wraps the callback first. done runs only on a finished,
     * error-free export, so a cancelled or failed export leaves the caller's callback uncalled.
     */
    private void importCopy(final RealTimesGroup original, final RealTimesGroup group, final MediaActionHandler.SaveCallback callback) {
        final StoryShareManager shareManager = StoryShareManager.getInstance();
        final MediaActionHandler.SaveCallback done = AppConfigProvider.getAppConfig().savesRealtimesExportsToVideo() ? shareManager
        		.wrapCallback(callback) : callback;
        final FlashbackStoryCreator controller = new FlashbackStoryCreator(activityRef.get());
        controller.setTitleResId(R.string.saving_your_story);
        controller.exportRealTimes(group, true, new FlashbackStoryCreator.ExportListener() {
            @Override
            public void onExportFinished(FlashbackStoryCreator exporter, List<MediaItem> saved, List<RealTimesGroup> failed,
                    Throwable error, boolean cancelled) {
                if (!cancelled && error == null) {
                    String title = controller.buildExportFileName(group);
                    // saved.get(0) expects the export to yield at least one item for the single
                    // group.
                    shareManager.addSavedVideo(saved.get(0), title, group);
                    savedItem = saved.get(0);
                    savedGroupPid = group.getGPIDForSavedRealTimes();
                    savedFromCollage = false;
                    done.onSaved(original, group, null);
                }
            }
        });
    }



    /**
     * True only when the last recorded export came from importCopy and its saved-RealTimes id
     * equals the group's; a null group or no recorded save gives false.
     */
    public boolean isSavedCopy(RealTimesGroup group) {
        return (group != null && !savedFromCollage && savedGroupPid != null && savedGroupPid.equals(group
                .getGPIDForSavedRealTimes()));
    }

    /**
     * Creates a new story from the contents of the following story with a new
     * title invokes the callback when finished.
     */
    public void createCopy(RealTimesGroup originalGroup, String newGroupTitle, MediaActionHandler.SaveCallback callback) {
    	// Under StandaloneAppConfig the original group itself is changed instead of a copy. The
    	// group is reset to type 8, subtype 64 and object id 0, moved to the first device with
    	// flag 1, dated now, and retitled only for a non-empty title. It is then either exported
    	// to video through importCopy or given a saved id and stored by SaveGroupTask, depending
    	// on savesRealtimesExportsToVideo.
    	RealTimesGroup copy;
    	if (AppConfigProvider.getAppConfig() instanceof StandaloneAppConfig) {
    		copy = originalGroup;
    	} else {
        	copy = new RealTimesGroup(originalGroup);
    	}
    	// Read before any setter runs, since copy may be the same object as originalGroup.
    	String originalType = originalGroup.getOriginalGroupTypeName();
        copy.setGroupType(8);
        copy.setGroupSubtype(64);
        copy.setObjectID(0);

        if (newGroupTitle != null && !newGroupTitle.isEmpty()) {
            copy.setTitle(newGroupTitle);
            copy.getTheme().setPresentationTitle(newGroupTitle);
        }

        DeviceManager deviceManager = DeviceManager.getInstance();
        // Takes the first device matching flag 1 and casts it to LocalDevice; get(0) throws when
        // no such device exists.
        LocalDevice localDevice = (LocalDevice) deviceManager.getDevicesByFlags(1).get(0);
        copy.setDeviceID(localDevice.getKey());

        copy.setReleaseDate(originalGroup.getReleaseDate());
        copy.setLibraryInsertionDate(new Date());
        copy.setLastModificationDate(null);
        copy.setLastPlayedDate(null);
        copy.setSceneCount(copy.getTheme().getSceneCount());
        copy.getTheme().setTitleFontId(originalGroup.getTheme().getTitleFontId());
        if (AppConfigProvider.getAppConfig().savesRealtimesExportsToVideo()) {
            // This path skips autoGeneratePidForSaved and prepareForSave; the export listener
            // records the result instead.
            importCopy(originalGroup, copy, callback);
        } else {
        	copy.autoGeneratePidForSaved(originalType);
            copy.prepareForSave();
            new SaveGroupTask(originalGroup, copy, callback).execute();
        }
    }

    /**
     * Handles the selected items with the appropriate operation method
     *
     * @param entity
     * @param callback
     */
    public void processEntity(MediaEntity entity, ActionCallback callback) {
        // A null entity yields an empty selection, which dispatchSelection reports at once with
        // empty lists.
        process(new Selection(entity), callback);
    }

    /**
     * Handles the selected items with the appropriate operation method
     *
     * @param selection
     * @param callback
     */
    public void process(Selection selection, ActionCallback callback) {
        dispatchSelection(selection, callback);
    }

    /**
     * dispatches the selection to export process and save
     *
     * @param selection
     * @param callback
     */
    private void dispatchSelection(Selection selection, ActionCallback callback) {
        // Sorts each eligible entity into one bucket: blocked if it has a share duration limit, a
        // saved video or a story to export if it is a video story, a collage to export, or an item
        // shared as is. mustSaveRealTimes collects every story and collage whatever its bucket,
        // and premiums marks premium video stories.
        final Set<MediaEntity> savedCandidates = new HashSet<MediaEntity>();
        List<MediaEntity> blockedEntities = new ArrayList<MediaEntity>();
        final List<Story> storyGroups = new ArrayList<Story>();
        List<RealTimesGroup> premiums = new ArrayList<RealTimesGroup>();
        final List<Story> mustSaveRealTimes = new ArrayList<>();

        // Entities canShare rejects are dropped here and never appear in the callback's lists.
        Selection eligibleSelection = filterEligible(selection);

        for (MediaEntity entity : eligibleSelection.getEntities()) {
            if (entity.getShareDurationLimit() != 0){
                blockedEntities.add(entity);
            }
            else if (entity.isVideoStory()) {
                RealTimesGroup rtGroup = (RealTimesGroup) entity;

                mustSaveRealTimes.add(rtGroup);

                if (rtGroup.getPremiumFlag()) {
                    premiums.add(rtGroup);
                }
                // First asks the story for its most recently saved video; only a miss falls
                // through to the record kept by this instance.
                MediaItem savedTmp = rtGroup.getMostRecentlySavedRealTimesVideo(33803);
                if (savedTmp == null) {
                    //check to see if the item was saved at current launch session
                    if (savedGroupPid != null){
                        if (savedGroupPid.equals(rtGroup.getGPIDForSavedRealTimes())){
                            savedTmp = savedItem;
                        }
                    }
                }

                // A story with a saved video is shared as that video; only stories without one are
                // queued for export.
                if (savedTmp != null) {
                    savedCandidates.add(savedTmp);
                } else {
                    storyGroups.add(rtGroup);
                }
            } else if (entity.isPhotoCollage()) {
                mustSaveRealTimes.add((PhotoCollage) entity);
                storyGroups.add((PhotoCollage) entity);
            } else {
                savedCandidates.add(entity);
            }
        }

        // The condition reduces to premiums, storyGroups and savedCandidates all being empty, so
        // nothing is left to share and the callback gets blockedEntities as its failed list. For
        // example, a selection of two duration-limited items ends here with both in failed.
        if ( (premiums.isEmpty() && storyGroups.isEmpty() ? false : true)== false && savedCandidates.isEmpty()) {
            //collection of blocked media object
            if (callback != null)
                callback.onActionFinished(this, 0, null, new ArrayList<MediaEntity>(),
                        new ArrayList<MediaEntity>(), blockedEntities, new ArrayList<Exception>());
            return;
        }
        dispatchByType(eligibleSelection,  storyGroups , mustSaveRealTimes, savedCandidates,blockedEntities, callback);

    }

    /**
     * dispatches the processor based on the type of the selection.
     *
     * @param selection - eligible selection object
     * @param storyGroups - list of item need to Export to movie
     * @param allShareableRealTimes - list of all stories in the selection
     * @param savedCandidates - selected items
     * @param blockedEntities - a list of items to be skipped
     * @param callback - call back for each processor
     */
    private void dispatchByType(Selection selection, final List<Story> storyGroups,
            final List<Story> allShareableRealTimes, final Set<MediaEntity> savedCandidates,
    		List<MediaEntity> blockedEntities, final ActionCallback callback) {

        // Any blocked entity stops the whole action, even when other entities could be shared;
        // they are reported as failed and nothing is exported or shared.
        if(blockedEntities.size()>0){
            if (callback != null)
                callback.onActionFinished(this, 0, null, new ArrayList<MediaEntity>(),
                        new ArrayList<MediaEntity>(), blockedEntities, new ArrayList<Exception>());
            return;

        }

          // selection is the eligible selection, so size 1 means exactly one shareable entity.
          if (selection.size() == 1) {
            if (storyGroups.size() == 1) {
                MediaEntity original = storyGroups.get(0);
                // A single video story with no saved video is exported first; only a successful
                // export leads to sharing, so a cancel or error leaves the callback uncalled.
                if (original.isVideoStory()) {
                    final FlashbackStoryCreator controller= new FlashbackStoryCreator(activityRef.get());
                    final RealTimesGroup group = (RealTimesGroup) storyGroups.get(0);
                    controller.exportRealTimes(group, true,
                            new FlashbackStoryCreator.ExportListener() {
                                @Override
                                public void onExportFinished(FlashbackStoryCreator exporter,
                                        List<MediaItem> saved,
                                        List<RealTimesGroup> failed, Throwable error,
                                        boolean cancelled) {
                                    if (!cancelled && error == null) {
                                        savedCandidates.add(saved.get(0));
                                        savedItem = saved.get(0);
                                        savedGroupPid = group.getGPIDForSavedRealTimes();
                                        // Set to true here, so isSavedCopy does not treat this
                                        // export as a saved copy, while dispatchSelection can
                                        // still reuse savedItem for the same story.
                                        savedFromCollage = true;
                                        saveToStory(savedItem, group, new ActionCallback() {

                                            @Override
                                            public void onActionFinished(MediaActionHandler media,
                                                    int action, String target,
                                                    List<MediaEntity> success,
                                                    List<MediaEntity> unavailable,
                                                    List<MediaEntity> failed,
                                                    List<Exception> results) {
                                                if(group.getPremiumFlag()){
                                                    group.setAndSavePremiumFlag(false);
                                                }
                                                if(callback!=null)
                                                    callback.onActionFinished(media, action, target,
                                                            success, unavailable, failed, results);
                                            }
                                        });

                                    }
                                }
                            });
                } else if (original.isPhotoCollage()) {
                    final CollageExportDialog dialog = new CollageExportDialog();
                    dialog.setSingleCollage((PhotoCollage) original);
                    dialog.setSaveToRealtimes(false);
                    dialog.setWithDateTitle(true);
                    dialog.showModal(new ViewController.PresentationCompletionHandler() {
                        @Override
                        public void viewControllerDidFinishPresentation(ViewController visualController,
                                int reason) {
                            // Reason 1 with no dialog error is the only outcome that shares; any
                            // other leaves the callback uncalled.
                            if (reason == 1 && dialog.getError() == null) {
                                savedCandidates.add(dialog.getExportedItem());
                                saveItems(savedCandidates, new ActionCallback() {

                                    @Override
                                    public void onActionFinished(MediaActionHandler media, int action, String target,
                                        List<MediaEntity> success, List<MediaEntity> unavailable, List<MediaEntity> failed,
                                        List<Exception> results) {
                                        if(callback!=null)
                                            callback.onActionFinished(media, action, target, success, unavailable, 
                                                        failed, results);
                                        }
                                });
                            }
                        }
                    });

                }
            } else if (allShareableRealTimes != null && allShareableRealTimes.size() == 1 && savedCandidates.size() == 1) {
                // Reached only by a single video story that already has a saved video, as the sole
                // story in allShareableRealTimes with its video as the sole candidate; that video
                // is shared to the story.
                RealTimesGroup group = (RealTimesGroup) allShareableRealTimes.get(0);
                if (group.isVideoStory()) {
                    saveToStory(savedCandidates.iterator().next(), group, callback);
                } else {
                    saveItems(savedCandidates, callback);
                }
            } else {
                saveItems(savedCandidates, callback);
            }
        } else if (selection.size() > 0) {
            // Stories and collages are split so the videos are exported in one batch before the
            // collage dialog opens, and sharing waits for both.
            if (storyGroups.size() > 0) {
                List<RealTimesGroup> rtStories = new ArrayList<RealTimesGroup>();
                final ArrayList<PhotoCollage> photoCollages = new ArrayList<PhotoCollage>();

                for (Story s : storyGroups) {
                    if (s instanceof RealTimesGroup) {
                        rtStories.add((RealTimesGroup) s);
                    } else {
                        PhotoCollage collage = (PhotoCollage) s;
                        photoCollages.add(collage);
                    }
                }

                if (!rtStories.isEmpty()) {
                    FlashbackStoryCreator controller = new FlashbackStoryCreator(activityRef.get());

                    controller.startExport(rtStories, true, new FlashbackStoryCreator.ExportListener() {
                        @Override
                        public void onExportFinished(FlashbackStoryCreator exporter, List<MediaItem> saved,
                                List<RealTimesGroup> failed, Throwable error, boolean cancelled) {
                            // A cancelled or failed batch export ends the action here, skipping
                            // any collages and plain items and leaving the callback uncalled.
                            if (!cancelled && error == null) {
                                savedCandidates.addAll(saved);

                                if (!photoCollages.isEmpty()) {
                                    editCollages(photoCollages, savedCandidates, callback);
                                } else {
                                    saveItems(savedCandidates, callback);
                                }
                            }
                        }
                    });
                } else if (!photoCollages.isEmpty()) {
                    editCollages(photoCollages, savedCandidates, callback);
                }
            } else {
                saveItems(savedCandidates, callback);
            }
        }

    }

    /**
     * Shows one export dialog for all collages and adds its exported items only when it closes
     * with reason 1 and no error. Candidates gathered earlier are shared even when the collage
     * export is cancelled; if nothing at all is left, the callback is never called.
     */
    private void editCollages(ArrayList<PhotoCollage> photoCollages, final Set<MediaEntity> savedCandidates,
            final ActionCallback callback) {
        final CollageExportDialog dialog = new CollageExportDialog();
        dialog.setCollages(photoCollages);
        dialog.setSaveToRealtimes(false);
        dialog.setWithDateTitle(true);
        dialog.showModal(new ViewController.PresentationCompletionHandler() {
            @Override
            public void viewControllerDidFinishPresentation(ViewController visualController, int reason) {
                if(reason == 1 && dialog.getError() == null){
                    savedCandidates.addAll(dialog.getExportedItems());
                 }
                if(!savedCandidates.isEmpty()) {
                    saveItems(savedCandidates, new ActionCallback() {
    
                        @Override
                        public void onActionFinished(MediaActionHandler media, int action, String target,
                                List<MediaEntity> success, List<MediaEntity> unavailable, List<MediaEntity> failed,
                                List<Exception> results) {
                            if(callback!=null)
                                callback.onActionFinished(media, action, target, success, unavailable, failed, results);
                        }
                    });
                }
            }
        });
    }

    /** Creates the shared handler instance */
    public static synchronized void initialize(Activity activity) {
        // Each call replaces the instance, dropping the saved-video fields held by the previous
        // one.
        instance = new MediaActionHandler(activity);
    }

    /**
     * Queues the supported items of the selection on the target device and
     * reports the collected errors
     *
     * @param selection - selected entities
     * @param target - target device
     * @param callback
     */
    public void download(Selection selection, final Device target, final ActionCallback callback) {
        // Queues a transfer to target for each entity filterSupported keeps; those are all
        // MediaItems, so the cast in the loop holds. The callback gets action 4 and the target
        // key, with creation errors in result and the three entity lists passed as created, empty.
        Set<MediaEntity> supportedEntities = filterSupported(selection, target);
        final List<MediaEntity> candidates = new ArrayList<MediaEntity>();
        candidates.addAll(supportedEntities);
        final ArrayList<MediaEntity> success = new ArrayList<MediaEntity>();
        final ArrayList<MediaEntity> unavailable = new ArrayList<MediaEntity>();
        final ArrayList<MediaEntity> failed = new ArrayList<MediaEntity>();
        List<Exception> result = new ArrayList<Exception>();
        TransferProgressNotifier.getInstance().addBatch(supportedEntities, target.getKey());
        // Creation is bracketed by suspend and unsuspend; each failure is caught per entity, so
        // one failure neither stops the loop nor skips unsuspend.
        TransferManager.getInstance().suspend();
        for (MediaEntity entity : supportedEntities) {
            try {
                target.createTransfer((MediaItem) entity);
            } catch (Exception e) {
                //if there is an error collect the result
                result.add(e);
            }
        }
        //creation completed
        TransferManager.getInstance().unsuspend();

        //post the result all at once
        if (callback != null)
            callback.onActionFinished(this, 4, target.getKey(), success, unavailable,
                    failed, result);

    }

    /**
     * determine the classification of the {@link MediaItem} from the entity and
     * filter the media items that needs to be unshared
     *
     * @param selection
     * @param callback - operation callback
     */
    public void unshareSelection(Selection selection, final ActionCallback callback) {
        // Entities not on a device go to unavailable at once; each other one gets its own unshare
        // request and stays in candidates until it completes.
        Set<MediaEntity> enabledEntities = filterOnDevice(selection);

        final List<MediaEntity> candidates = new ArrayList<MediaEntity>();
        candidates.addAll(enabledEntities);
        final ArrayList<MediaEntity> success = new ArrayList<MediaEntity>();
        final ArrayList<MediaEntity> unavailable = new ArrayList<MediaEntity>();
        final ArrayList<MediaEntity> failed = new ArrayList<MediaEntity>();
        final ArrayList<Exception> results = new ArrayList<Exception>();
        for (final MediaEntity entity : selection.getEntities()) {
            if (!enabledEntities.contains(entity)) {
                unavailable.add(entity);
            } else {
                EventTracker.getInstance().startEvent(entity.getGlobalPersistentID() + "Unshare");
                // The listener reports both outcomes, a null reason meaning success. Each
                // completion removes its entity from candidates and the callback fires once, after
                // the last request completes; if no entity was on a device, no request is made and
                // the callback never runs.
                requestUnshare(entity, new Device.FailureListener() {
                    @Override
                    public void onFailure(Device boundTo, Exception reason) {
                        int resultValue = 0;
                        candidates.remove(entity);
                        if (reason != null) {
                            failed.add(entity);
                            results.add(reason);
                            resultValue = 6;
                        } else {
                            success.add(entity);
                            resultValue = 4;
                        }
                        // Passes the static instance rather than this, and fires before the
                        // tracking call for the last entity.
                        if (callback != null && candidates.size() == 0)
                            callback.onActionFinished(instance, 1, null, success,
                                    unavailable, failed, results);

                        // Carry out the event tracking on every operation
                        EventTracker.getInstance().trackUnshare(entity, resultValue);
                    }

                });
            }
        }
    }

    private void requestUnshare(MediaEntity entity, Device.FailureListener callback) {
        // Unshares through the first device with flag 8; if findDeviceByFlags returns null, this
        // throws a NullPointerException.
        DeviceManager.getInstance().findDeviceByFlags(8).unshareEntity(entity, callback);
    }

    /**
     * Launches the Collage Editor
     *
     * @param selection
     * @param callback
     */
    public PhotoCollageEditorViewController showCollageEditor(Selection selection,
            ViewController.PresentationCompletionHandler callback) {
        // Collects photos only: photo entities directly, and from any MediaItemGroup its nested
        // RealTimes items that are photos; videos and other entities are skipped. The editor is
        // already shown modally when the controller is returned.
        ArrayList<MediaItem> items = new ArrayList<MediaItem>(selection.size());

        for (MediaEntity entity : selection.getEntities()) {
            if (entity.isPhoto()) {
                items.add((MediaItem) entity);
            } else if (entity instanceof MediaItemGroup) {
                MediaItemGroup container = (MediaItemGroup) entity;
                for (MediaItem item : container.getNestedItemsForRealTimes()) {
                    if (item.isPhoto()){
                        items.add(item);
                    }
                }
            }
        }

        PhotoCollageEditorViewController controller = new PhotoCollageEditorViewController();
        controller.setCollage(new PhotoCollage(items));
        controller.showModal(callback);
        return controller;
    }
    
    private void saveToStoryWithCallback(MediaEntity entity, RealTimesGroup group, ActionCallback callback) {
        // Shares through the session's activity rather than activityRef, using StoryShareManager's
        // story id.
        ShareController.share(entity, group, StoryShareManager.getInstance().getStoryId(), AppSession.getInstance().getActivity());
        // The callback fires as soon as share returns, with action 0 and all lists empty, so it
        // carries no per-entity outcome.
        if (callback != null) {
            callback.onActionFinished(this, 0, null, new ArrayList<MediaEntity>(), new ArrayList<MediaEntity>(),
                    new ArrayList<MediaEntity>(), new ArrayList<Exception>());
        }
    }

    private void saveItemsWithCallback(final Set<MediaEntity> entities, ActionCallback callback) {
        // Reports like saveToStoryWithCallback: action 0 and empty lists once shareAll returns.
        ShareController.shareAll(entities, AppSession.getInstance().getActivity());
        if (callback != null) {
            callback.onActionFinished(this, 0, null, new ArrayList<MediaEntity>(), new ArrayList<MediaEntity>(),
                    new ArrayList<MediaEntity>(), new ArrayList<Exception>());
        }
    }
}
