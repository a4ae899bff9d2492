/*
 * Binds one item id and its source to a resumable view for sharing, network observation and face
 * detection. The constructor's labelId is kept as itemId and used everywhere. runFaceDetection
 * pauses the view and passes the item's preview path to PlatformLocator.saveValue with this
 * controller as listener. onLabelStatus later resumes the view at most once per item.
 * startObserving must run before observeOperations or stopObserving, which use the observer it
 * creates.
 */
package com.gallavio.client.controller;

import android.app.Activity;
import android.content.Context;

import com.gallavio.client.customization.Customization;
import com.gallavio.client.source.media.MediaMetadataUtils;
import com.gallavio.client.source.StorageRecord;
import com.gallavio.client.ui.ScreenContext;
import com.gallavio.client.ui.view.ResumableView;
import com.gallavio.platform.PlatformFeatures;
import com.gallavio.platform.PlatformLocator;
import com.gallavio.util.AppLogger;
import com.gallavio.util.StringUtils;

import app.db.SourceContext;
import app.share.ShareIntentBuilder;

import io.reactivex.Observable;

import java.util.Arrays;
import java.util.Collections;

/**
 * Holds the item and source data attached to a source holder fragment.
 */
public class SourceHolderFragmentController implements LabelEventListener {

    private final ResumableView view;
    private final Activity activity;
    private boolean enabled;
    private NetworkOperationObserver networkObserver;

    private Long itemId;
    private SourceContext holderItem;
    private Controller controller;

    public SourceHolderFragmentController(Activity activity,
                                          ResumableView view,
                                          SourceContext item,
                                          Long labelId) {
        this.itemId = labelId;
        this.holderItem = item;
        controller = Controller.getInstance();
        controller.getUiState();
        this.view = view;
        this.activity = activity;
    }

    /**
     * The screen context is cast to an Android Context and shares the item through withContentIds,
     * while addToLabel uses the activity and withMediaIds.
     */
    public void addToLabelFromView(ScreenContext context) {
        ShareIntentBuilder shareIntentBuilder = ShareIntentBuilder.create((Context) context, controller);
        shareIntentBuilder.withContentIds(Arrays.asList(itemId), holderItem);
        shareIntentBuilder.build();
    }

    protected Long getItemId() {
        return itemId;
    }

    public void addToLabel() {
        ShareIntentBuilder shareIntentBuilder = ShareIntentBuilder.create(activity, controller);
        shareIntentBuilder.withMediaIds(Collections.singletonList(itemId), holderItem);
        shareIntentBuilder.build();
    }

    public Observable<NetworkOperationObserver.NetworkOperationEvent> observeOperations() {
        // Null until startObserving runs, so an earlier call throws NullPointerException.
        return networkObserver.getEvents();
    }

    protected SourceContext getHolderItem() {
        return holderItem;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void startObserving() {
        // Each call creates a fresh observer and drops the reference to the previous one, so
        // stopObserving reaches only the latest.
        networkObserver = new NetworkOperationObserver(itemId, holderItem);
        networkObserver.start();
    }

    public void stopObserving() {
        networkObserver.stop();
    }

    public void startFaceDetection() {
        runFaceDetection();
    }

    public void toggleEnabled() {
        // Only flips the flag that isEnabled reads.
        enabled = !enabled;
    }

    protected void runFaceDetection() {
        AppLogger.debug("SourceHolderFragmentController", "start face detection task");
        // Nothing happens when face recognition is off, no source is attached, or there is no
        // view.
        if (!controller.getCustomization().isFaceRecognitionEnabled() || holderItem == null) {
            return;
        }

        if (view != null) {
            // The view is paused before the lookup, and only onLabelStatus resumes it.
            view.onPause2();
            StorageRecord animatedItem = MediaMetadataUtils.findItem(itemId, holderItem.getTable());

            if (animatedItem == null) {
                return;
            }

            String previewPath = MediaMetadataUtils.getStringValue("preview_path", animatedItem);
            // A blank preview path skips the handoff.
            if (StringUtils.isNotBlank(previewPath)) {
                PlatformLocator.saveValue(previewPath, itemId, this);
            }
        }
    }

    public StorageRecord getSourceItem() {
        // Needs a non-null holder item and returns whatever findItem gives for the id.
        return MediaMetadataUtils.findItem(itemId, holderItem.getTable());
    }

    @Override
    public void onLabelStatus(Long faceId, int status) {
        PlatformFeatures platformResources = PlatformLocator.getResources();
        Controller controller = Controller.getInstance();
        Customization customization = controller.getCustomization();

        // All four conditions must hold: with threshold 70, status 85 for this item while online
        // resumes the view, while status 60 does nothing.
        if (status >= customization.getFaceDetectionThreshold()
                && customization.isFaceRecognitionEnabled()
                && platformResources.isNetworkConnected() && faceId.equals(itemId)) {
            // Skip items that were already handled
            if (controller.getHandledItemIds().contains(faceId)) {
                return;
            }

            // The handled set lives on the Controller singleton, so once the id is recorded, every
            // later status for this item, from any instance, returns early.
            controller.getHandledItemIds().add(faceId);
            view.onResume4();
        }
    }
}
