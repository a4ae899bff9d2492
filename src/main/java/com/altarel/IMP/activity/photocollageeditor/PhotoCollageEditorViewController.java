/*
 * Runs a modal editor over a private copy of a photo collage. It feeds the copy's cells, border
 * and corner radius to a PhotoCollageView, and writes the user's edits back into that copy: layout
 * dialog, border editor, sticker picker, per-cell pan and zoom, cell swaps, and overlay move,
 * scale and rotate. Touches on the overlay editor are buffered in pendingEvents until one of two
 * things happens. A short timer hands them to the tap and scroll detector, or a second pointer
 * hands them to the scale and rotation detectors. The buffer is then replayed into the chosen
 * detector. Every edit goes through setDirty, and saves export a further copy of the model with a
 * PhotoCollageExporter behind a progress dialog. setCollage must be called before the content view
 * is created, because onCreateContentView reads the collage's group subtype.
 */
package com.altarel.IMP.activity.photocollageeditor;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.app.ProgressDialog;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.DragEvent;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import com.altarel.IMP.configuration.AppConfig;
import com.altarel.IMP.configuration.AppConfigProvider;
import com.altarel.IMP.configuration.PreferenceStore;
import com.altarel.IMP.device.StoryShareManager;
import com.altarel.IMP.eventtracker.CollageEditorEvent;
import com.altarel.IMP.eventtracker.EventReporter;
import com.altarel.IMP.eventtracker.EventTracker;
import com.altarel.IMP.imagemanager.ImageData;
import com.altarel.IMP.imagemanager.ImageManager;
import com.altarel.IMP.imagemanager.ImageRequest2;
import com.altarel.IMP.imagemanager.ImageRequestListener;
import com.altarel.IMP.medialibrary.MediaItem;
import com.altarel.IMP.medialibrary.MediaLibrary;
import com.altarel.IMP.scanner.MediaItemFactory;
import com.altarel.IMP.stickers.CloudStickersManager;
import com.altarel.IMP.ui.action.MediaActionHandler;
import com.altarel.IMP.ui.application.ActivityScanController;
import com.altarel.IMP.ui.application.DeviceClassifier;
import com.altarel.IMP.ui.application.PhotoCollageActivity;
import com.altarel.IMP.ui.menu.Menu;
import com.altarel.IMP.ui.menu.MenuController;
import com.altarel.IMP.ui.menu.MenuItem;
import com.altarel.IMP.ui.viewcontroller.AlertDialogController;
import com.altarel.IMP.ui.viewcontroller.MediaActionViewController;
import com.altarel.IMP.ui.viewcontroller.ToastHelper;
import com.altarel.IMP.ui.viewcontroller.ViewController;
import com.altarel.IMP.ui.viewcontroller.ViewUtils;
import com.altarel.realtimes.EditorAction;
import com.altarel.realtimes.EditorCustomAction;
import com.altarel.realtimes.EditorType;
import com.altarel.realtimes.PhotoCollageViewer;
import com.altarel.realtimes.Sticker;
import com.altarel.util.ContentUriUtils;
import com.altarel.util.NetworkMonitor;
import com.altarel.util.NotificationCenter;
import com.altarel.util.RtLogger;

import app.curation.CustomActionHolder;
import bd.com.robi.mydrive.R;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public final class PhotoCollageEditorViewController extends ViewController implements View.OnClickListener, MenuController.MenuCompletionListener,
        View.OnTouchListener, GestureDetector.OnGestureListener, GestureDetector.OnDoubleTapListener, ScaleGestureDetector.OnScaleGestureListener,
        RotationGestureDetector.OnRotateListener, PhotoCollageView.CollageDataSource, PhotoCollageView.CollageDelegate,
        ViewTreeObserver.OnGlobalLayoutListener {
    /**
     * Fade duration in milliseconds for the bottom bar. hideBottomBar and showBottomBar animate
     * only when the duration passed is above zero; with zero they switch at once.
     */
    private static final long TRANSITION_TIME = 250;
    /**
     * Delay in milliseconds after ACTION_DOWN before buffered events are replayed into the tap and
     * scroll detector. A second finger that lands inside this window sends the same buffer to the
     * pinch and rotate detectors instead.
     */
    private static final long LONGPRESS_TIMEOUT = 90;
    /**
     * The three bottom bar states let hideBottomBar and showBottomBar ignore a call that would
     * restart the fade already running in the same direction.
     */
    private static final int BOTTOM_BAR_IDLE = 0;
    private static final int BOTTOM_BAR_ANIMATING_IN = 1;
    private static final int BOTTOM_BAR_ANIMATING_OUT = 2;
    /**
     * Gesture states record which gesture owns the current touch stream. Each ACTION_DOWN and each
     * replay resets the state to NONE, and onScaleBegin may claim the stream only from NONE.
     */
    private static final int GESTURE_STATE_NONE = 0;
    private static final int GESTURE_STATE_SCROLL = 1;
    private static final int GESTURE_STATE_TAP = 2;
    private static final int GESTURE_STATE_SCALE = 3;
    /**
     * Extra factor applied to each overlay pinch step. A factor below 1 is divided by it and one
     * above is multiplied, so each step is pushed slightly further in its own direction: 0.98
     * becomes about 0.97922 and 1.02 becomes about 1.02082.
     */
    private static final float OVERLAY_SCALE = 1.0008f;
    /**
     * Starting scale for a new sticker on tablets. Phones use 0.25 in showStickersPicker.
     */
    private static final float OVERLAY_STEP_SCALE = 0.16f;
    /**
     * Item id of the single overflow menu entry, matched again in menuControllerDidComplete.
     */
    private static final int MENU_SAVE_AS_PHOTO = 1;

    /**
     * Inner content_view, used as the reference frame when onGlobalLayout maps the collage view's
     * bounds into overlay editor coordinates.
     */
    private View contentView;
    private PhotoCollageOverlayEditorView overlayEditor;
    private View bottomBar;
    private PhotoCollageView collageView;
    /**
     * Private copy built in setCollage. Every edit in this controller changes this copy, and saves
     * export a further copy of it.
     */
    private PhotoCollage collage;
    /**
     * Exporter of the save that is running. While it is non-null the overflow save entry is
     * disabled; the export callbacks set it back to null.
     */
    private PhotoCollageExporter saver;
    private TouchGestureDetector gestureDetector;
    private ScaleDetector scaleGestureDetector;
    private RotationGestureDetector rotationDetector;
    /**
     * When activeTouchHandler is null, incoming events are still buffered. secondaryTouchHandler
     * is set only for pinch and rotate, where it holds the rotation detector.
     */
    private TouchEventListener activeTouchHandler, secondaryTouchHandler;
    /**
     * Handler that owns the pending long-press timer. It is non-null only between
     * startLongPressTimer and the next clearPendingEvents.
     */
    private Handler longPressHandler;
    /**
     * Holds the last value given to setDirty. willDismiss rewrites an already saved collage
     * (subtype 64) only when this is true.
     */
    private boolean needsRedraw;
    /**
     * Enables the overflow save entry. setDirty(true) and setCollage set it, and starting a save
     * clears it.
     */
    private boolean modified;
    /**
     * saveCount, addedPhotoCount and removedPhotoCount only accumulate, and onHidden copies them
     * into the analytics record.
     */
    private int saveCount;
    private int addedPhotoCount;
    private int removedPhotoCount;
    private int gestureState;
    private PhotoCollageOverlay selectedOverlay;
    /**
     * Rotation of the selected overlay at the moment it was selected. onRotate subtracts it from
     * the detector angle.
     */
    private float overlayStartValue;
    private int bottomBarState;
    private ProgressDialog progressDialog;
    private ImageButton overflowButton;
    private ArrayList<String> stickerGroupNames = new ArrayList<>();
    private ArrayList<Integer> stickerIds = new ArrayList<>();
    /**
     * Set by setCollage when any item is not only on the local device. Share and save then go
     * through confirmWithNetwork first.
     */
    private boolean hasMissingPhotos = false;
    private int stickersAddedCount = 0;
    private final CollageEditorEvent editorTracker = new CollageEditorEvent();
    /**
     * Holds copies made with MotionEvent.obtain, each recycled in clearPendingEvents. The initial
     * capacity of 16 only sizes the backing array.
     */
    private List<MotionEvent> pendingEvents = new ArrayList<>(16);
    private PhotoCollageSettings analytics = new PhotoCollageSettings();
    /**
     * -1 means no cell is selected. Every cell gesture handler checks for it before calling the
     * collage view.
     */
    private int selectedCellIndex = -1;
    private boolean reordered;
    /**
     * willDismiss returns at once unless this is true.
     */
    private boolean saveOnDismiss = false;

    /**
     * The custom button is shown only when the gallery is enabled; the same flag gates
     * notifyCustomAction.
     */
    private int getCustomButtonVisibility() {
        return AppConfigProvider.getAppConfig().isGalleryEnabled() ? View.VISIBLE: View.GONE;
    }

    /**
     * ORs the low-profile flag into the current system UI flags instead of replacing them. It is
     * called again after every modal picker, dialog or menu completes.
     */
    private void hideSystemUi() {
        getView().setSystemUiVisibility(getView().getSystemUiVisibility() | View.SYSTEM_UI_FLAG_LOW_PROFILE);
    }

    /**
     * Can be called with no dialog showing. Setting the field to null makes the next showProgress
     * build a new dialog.
     */
    private void dismissProgressDialog() {
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
        progressDialog = null;
    }

    private void startEditingPhoto() {
        collageView.toggleEditMode();
    }

    /**
     * Cancels any pending long-press runnable and recycles every buffered copy, because each one
     * came from MotionEvent.obtain. After this, the next stream starts with an empty buffer and no
     * timer.
     */
    private void clearPendingEvents() {
        if (longPressHandler != null) {
            longPressHandler.removeCallbacksAndMessages(null);
            longPressHandler = null;
        }
        for (MotionEvent event : pendingEvents) {
            event.recycle();
        }
        pendingEvents.clear();
    }

    /**
     * Side in pixels of the square artwork requested after saving: the shorter view side minus
     * twice the horizontal table padding, with no padding on phones. For example, a 1200 by 1920
     * tablet view with 48 px padding gives 1200 - 96 = 1104.
     */
    private int computeSaveSize() {
        int padding = isPhone() ? 0: getResources().getDimensionPixelSize(isLandscape() ?
                R.dimen.spvc_land_table_padding_h: R.dimen.spvc_port_table_padding_h);
        return Math.min(getView().getWidth(), getView().getHeight()) - padding * 2;
    }

    private boolean isBottomBarVisible() {
        // Counts as visible only when fully opaque, so a bar that is partway through a fade reads
        // as hidden.
        return bottomBar.getVisibility() == View.VISIBLE && bottomBar.getAlpha() == 1.f;
    }

    /**
     * Used by the save button and the overflow menu. The export callback hops to the UI thread,
     * records the saved photo only on success, and clears saver. It counts the save even when
     * export failed and shows a sandbox-mode toast chosen by display context. It then hands the
     * error to onSaveComplete, which may dismiss the editor.
     */
    private void saveCollage() {
        saveWithListener(new PhotoCollageExporter.ExportListener() {
            @Override
            public void onExportFinished(PhotoCollageExporter exporter, PhotoCollage collage, final MediaItem item, final Throwable error) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        dismissProgressDialog();
                        if (error == null) {
                            StoryShareManager.getInstance().addSavedPhoto(item);
                        }
                        saver = null;
                        editorTracker.incrementSaveCount();


                        if (AppConfigProvider.getAppConfig().isSandboxMode() &&
                                StoryShareManager.getInstance().getCollageDisplayContext() == PhotoCollageViewer.CollageDisplayContext.COLLAGE) {
                            ToastHelper.showThrottled(getActivity(), R.string.collage_editor_save_as_photo_done_toast_collage_context);
                        } else if (AppConfigProvider.getAppConfig().isSandboxMode()) {
                            ToastHelper.showThrottled(getActivity(), R.string.collage_editor_save_as_photo_done_toast_sticker_context);
                        }

                        onSaveComplete(error);
                    }
                });
            }
        });
    }

    /**
     * Opens the layout dialog on the current collage. Only result 1 applies the dialog's changes:
     * the photo add and remove counts, new media items and the chosen layout. reloadData then
     * rebinds both the collage view and the overlay editor.
     */
    private void showScenesPicker() {
        editorTracker.incrementLayoutNavigationCount();
        final CollageLayoutDialog dialog = new CollageLayoutDialog();
        dialog.setCollage(collage);
        dialog.showModal(new PresentationCompletionHandler() {
            @Override
            public void viewControllerDidFinishPresentation(ViewController controller, int resultCode) {
                hideSystemUi();
                if (resultCode == 1) {
                    if (dialog.isPageChanging()) {
                        editorTracker.setLayoutChanged(true);
                    }
                    analytics.setLayoutChanged(dialog.isPageChanging());
                    addedPhotoCount += dialog.getAddCount();
                    removedPhotoCount += dialog.getRemoveCount();
                    // Marks the model dirty before the new items and layout are installed, so the
                    // layout state is reset for the incoming layout.
                    setDirty(true);
                    collage.addMediaItems(dialog.getMediaItems());
                    collage.setLayout(dialog.getCurrentCollage());
                    reloadData();
                }
            }
        });
    }

    /**
     * A new reporter per call sends whatever counters editorTracker has accumulated up to that
     * moment.
     */
    private void reportEditorEvent() {
        EventReporter reporter = new EventReporter();
        reporter.reportCollageEditorEvent(getActivity(), editorTracker);
    }

    /**
     * Shares through the export dialog. A dialog error shows an alert and stops; success counts a
     * share and passes the exported item to the media action handler. Collages with photos not
     * stored locally are first gated by confirmWithNetwork, using a message chosen by display
     * context.
     */
    private void shareCollage() {
        Runnable shareRunnable = new Runnable() {
            @Override
            public void run() {
                // Show the export dialog and save the collage to the RealTimes folder
                final CollageExportDialog dialog = new CollageExportDialog();
                dialog.setSingleCollage(collage);
                dialog.setSaveToRealtimes(true);
                dialog.setWithDateTitle(true);
                dialog.showModal(new PresentationCompletionHandler() {
                    public void viewControllerDidFinishPresentation(ViewController controller, int resultCode) {
                        hideSystemUi();
                        if (resultCode == 1) {
                            if (dialog.getError() != null) {
                                AlertDialogController.showAlertFromResources(R.string.actionmanager_errortitle_share,
                                        R.string.actionmanager_errortitle_share, R.string.ok, null);
                                return;
                            }

                            editorTracker.incrementShareCount();

                            // Show action manager.
                            MediaItem exportedItem = dialog.getExportedItem();
                            MediaActionHandler.getInstance().processEntity(exportedItem, new MediaActionViewController());
                        }
                    }
                });
            }
        };
        // confirmWithNetwork runs the share at once when online, and asks first when offline.
        if (hasMissingPhotos) {
            confirmWithNetwork(shareRunnable, StoryShareManager.getInstance().getCollageDisplayContext().equals(PhotoCollageViewer.CollageDisplayContext.COLLAGE) ? R.string.collage_missing_photos_shared : R.string.sticker_missing_photos, R.string.share);
        } else {
            shareRunnable.run();
        }
    }

    private void showOverflowMenu() {
        Menu menu = Menu.createDark();
        MenuItem item = menu.addItemWithTitleResource(R.string.collage_editor_save_as_photo, MENU_SAVE_AS_PHOTO);
        // The entry is enabled only when there is an unsaved change and no export is running.
        item.setEnabled(modified && saver == null);
        MenuController controller = new MenuController(menu);
        controller.show(overflowButton, this);
    }

    private void showFirstZoomTip() {
        // The preference defaults to true, so the tip shows on the first run. The flag is then
        // stored as false, so it shows once until the preference is cleared.
        if (PreferenceStore.getBoolean("collage.editor.first.panzoom.tip.done", true)) {
            PreferenceStore.putBoolean("collage.editor.first.panzoom.tip.done", false);
            ToastHelper.showThrottled(getActivity(), R.string.collage_editor_first_zoom_pan_tip);
        }
    }

    @Override
    public int getModalTheme() {
        return R.style.Theme_RPC_Dark_Dialog_Fullscreen;
    }

    @Override
    public void menuControllerDidComplete(MenuController controller, MenuItem item, int result) {
        hideSystemUi();
        // Any result other than 0 ends here with nothing saved.
        if (result != 0) {
            return;
        }
        if (item.getItemId() == MENU_SAVE_AS_PHOTO) {
            saveCollage();
        }
    }

    @Override
    public boolean onBackKeyPressed() {
        dismissEditor();
        return true;
    }

    @Override
    public void onClick(final View view) {
        int id = view.getId();
        // Any button except edit-photo first turns edit-photo mode off. The edit-photo button
        // itself toggles the mode through startEditingPhoto.
        if (id != R.id.edit_photo_button)
            collageView.setInEditPhotoMode(false);

        if (id == R.id.back_button) {
            dismissEditor();
        } else if (id == R.id.share_button) {
            shareCollage();
        } else if (id == R.id.app_bar_overflow_button) {
            showOverflowMenu();
        } else if (id == R.id.scenes_button) {
            showScenesPicker();
        } else if (id == R.id.borders_button) {
            showBordersPicker();
        } else if (id == R.id.stickers_button) {
            showStickersPicker();
        } else if (id == R.id.crop_button) {
            startCropMode();
        } else if (id == R.id.edit_photo_button) {
            startEditingPhoto();
        } else if (id == R.id.save_button) {
            saveCollage();
        }
    }

    @Override
    protected View onCreateContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View contentView = inflater.inflate(R.layout.photo_collage_editor_layout, container, false);
        this.contentView = contentView.findViewById(R.id.content_view);
        bottomBar = contentView.findViewById(R.id.bottom_bar);
        contentView.findViewById(R.id.back_button).setOnClickListener(this);
        overflowButton = (ImageButton) contentView.findViewById(R.id.app_bar_overflow_button);
        overflowButton.setOnClickListener(this);
        overflowButton.setVisibility(View.GONE);
        overlayEditor = (PhotoCollageOverlayEditorView) contentView.findViewById(R.id.overlay_editor);
        overlayEditor.setOnTouchListener(this);
        collageView = (PhotoCollageView) contentView.findViewById(R.id.collage_view);
        collageView.setDataSource(this);
        collageView.setDelegate(this);
        // After every layout pass, onGlobalLayout keeps the overlay editor's bounds matched to the
        // collage view.
        collageView.getViewTreeObserver().addOnGlobalLayoutListener(this);
        TextView title = (TextView) contentView.findViewById(R.id.title);
        boolean isCollage = StoryShareManager.getInstance().getCollageDisplayContext().equals(PhotoCollageViewer.CollageDisplayContext.COLLAGE);
        title.setText(isCollage ? R.string.photo_collage_collage_context_title: R.string.photo_collage_stickers_context_title);
        Button scenesButton = (Button) contentView.findViewById(R.id.scenes_button);
        View bordersButton = contentView.findViewById(R.id.borders_button);
        View stickersButton = contentView.findViewById(R.id.stickers_button);
        View cropButton = contentView.findViewById(R.id.crop_button);
        View editPhotoButton = contentView.findViewById(R.id.edit_photo_button);
        ViewGroup buttonsFrame = (ViewGroup) contentView.findViewById(R.id.buttonsFrame);
        // Remove all first.
        buttonsFrame.removeView(bordersButton);
        buttonsFrame.removeView(stickersButton);
        buttonsFrame.removeView(cropButton);
        buttonsFrame.removeView(editPhotoButton);
        if (isCollage) {
            scenesButton.setVisibility(View.VISIBLE);
            buttonsFrame.addView(bordersButton);
            buttonsFrame.addView(stickersButton);
            buttonsFrame.addView(cropButton);
            buttonsFrame.addView(editPhotoButton);
        } else {
            scenesButton.setVisibility(View.GONE);
            buttonsFrame.addView(stickersButton);
            buttonsFrame.addView(bordersButton);
            buttonsFrame.addView(cropButton);
            buttonsFrame.addView(editPhotoButton);
        }
        scenesButton.setOnClickListener(this);
        bordersButton.setOnClickListener(this);
        stickersButton.setOnClickListener(this);
        cropButton.setOnClickListener(this);
        editPhotoButton.setOnClickListener(this);
        ImageButton customButton = (ImageButton) contentView.findViewById(R.id.custom_button);
        customButton.setVisibility(getCustomButtonVisibility());
        // The custom action asks for confirmation and then exports. Only a successful export
        // reports the event, records the saved photo, runs the custom action with the asset URL
        // and dismisses with result 1. A failed export only clears the progress dialog and saver.
        customButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialogController.showListAlertFromResources(R.string.rt_custom_action_alert_title, R.string.rt_custom_action_alert_question,
                        R.string.rt_custom_action_yes, R.string.cancel, null, new PresentationCompletionHandler() {
                    @Override
                    public void viewControllerDidFinishPresentation(ViewController controller, int resultCode) {
                        if (resultCode == 1) {
                            saveWithListener(new PhotoCollageExporter.ExportListener() {
                                @Override
                                public void onExportFinished(PhotoCollageExporter exporter, PhotoCollage collage, final MediaItem item, final Throwable error) {
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            dismissProgressDialog();
                                            saver = null;
                                            if (error == null) {
                                                reportEditorEvent();
                                                StoryShareManager.getInstance().addSavedPhoto(item);
                                                editorTracker.incrementSaveCount();
                                                editorTracker.incrementCustomActionCount();
                                                String uri = item.getAssetURL().toString();
                                                notifyCustomAction(uri);
                                                dismiss(1);
                                            }
                                        }
                                    });
                                }
                            });
                        }
                    }
                });
            }
        });
        AppConfig config = AppConfigProvider.getAppConfig();
        ImageButton shareButton = (ImageButton) contentView.findViewById(R.id.share_button);
        shareButton.setOnClickListener(this);
        shareButton.setVisibility(config.isHdExportAllowed() ? View.VISIBLE: View.GONE);
        // The detectors are not attached to any view. onTouch and replayTouchEvents feed them
        // through activeTouchHandler and secondaryTouchHandler.
        gestureDetector = new TouchGestureDetector(getContext(), this);
        gestureDetector.setIsLongpressEnabled(true);
        scaleGestureDetector = new ScaleDetector(getContext(), this);
        // With quick scale off, a double tap followed by a drag is not read as a pinch, so scaling
        // needs two fingers.
        scaleGestureDetector.setQuickScaleEnabled(false);
        rotationDetector = new RotationGestureDetector(this);
        View saveButton = contentView.findViewById(R.id.save_button);
        // An option id of 0 keeps the layout's own save button text.
        int saveTextId = getSaveButtonTextId();
        if (saveTextId != 0) {
            Button button = (Button) saveButton;
            button.setText(saveTextId);
        }
        saveButton.setOnClickListener(this);
        if (config.isCloudStickersEnabled()) {
            // This acquire is paired with the release in onDestroyView.
            CloudStickersManager.acquire(getContext());
        } else {
            View app_bar_stickers_icon_button = contentView.findViewById(R.id.stickers_button);
            app_bar_stickers_icon_button.setVisibility(View.GONE);
        }

        if (!config.showsContextBeforeFirstRun()) {
            shareButton.setVisibility(View.GONE);
            overflowButton.setEnabled(false);
        }

        // The analytics record is reset each time the view is created, then named from the
        // collage's group subtype. Subtypes not listed keep no name.
        analytics.reset();
        switch (collage.getGroupSubtype()) {
            case 2:
                analytics.setName("Suggested");
                break;
            case 64:
                analytics.setName("Saved");
                break;
            case 16:
                analytics.setName("Ad_Hoc");
                break;
        }
        return contentView;
    }

    @Override
    public void onDestroyView() {
        // Clears the buffer and the timer before the views are set to null, so the delayed
        // long-press runnable cannot run against them.
        clearPendingEvents();
        dismissProgressDialog();
        collageView = null;
        overflowButton = null;
        overlayEditor = null;
        contentView = null;
        bottomBar = null;
        CloudStickersManager.release();
        super.onDestroyView();
    }

    @Override
    public boolean onDoubleTap(MotionEvent e) {
        // With no selected cell this returns false; otherwise it returns whatever resetCell
        // reports for that cell.
        return (selectedCellIndex != -1) && collageView.resetCell(selectedCellIndex);
    }

    @Override
    public boolean onDoubleTapEvent(MotionEvent e) {
        return true;
    }

    @Override
    public boolean onDown(MotionEvent e) {
        return true;
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        // A fling only continues a cell pan. An overlay drag also sets the scroll state, but
        // selectAt leaves selectedCellIndex at -1 whenever it picks an overlay.
        if (gestureState == GESTURE_STATE_SCROLL && selectedCellIndex != -1) {
            return collageView.flingCell(selectedCellIndex, velocityX, velocityY);
        }
        return false;
    }

    @Override
    public void onGlobalLayout() {
        // Converts the collage view's frame from contentView coordinates into overlay editor
        // coordinates, so overlays line up with the cells.
        Rect r = ViewUtils.getRectRelativeTo(new Rect(collageView.getLeft(), collageView.getTop(), collageView.getRight(),
                collageView.getBottom()), contentView, overlayEditor);
        overlayEditor.setBounds(r.left, r.top, r.right, r.bottom);
    }

    @Override
    protected void onHidden() {
        analytics.setEdited(true);
        analytics.setSavedPhoto(saveCount > 0);
        analytics.setPhotoCount(collage.getLayout().getCellCount());
        analytics.setAddedPhotoCount(addedPhotoCount);
        analytics.setRemovedPhotoCount(removedPhotoCount);
        analytics.setStickerCount(stickersAddedCount);
        analytics.setStickerGroups(stickerGroupNames);
        analytics.setStickerIds(stickerIds);
        analytics.setReordered(reordered);
        EventTracker.getInstance().trackCollage(analytics);
        editorTracker.setPhotoCount(collage.getPhotoCount());
        collageView.unloadCollage();
        stickersAddedCount = 0;
        NotificationCenter.getInstance().postNotification("app.resume.background.activity", null,
                this);
        ActivityScanController.getInstance().exitGallery();
        getView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
        super.onHidden();
    }

    @Override
    public void onLongPress(MotionEvent e) {
        int index = collageView.cellIndexAt(e);
        // A long press starts a cell drag only when the layout has at least two cells. The
        // selected overlay is cleared so later gestures in the stream leave overlays alone.
        if (index != -1 && collage.getLayout().getCellCount() > 1) {
            selectedOverlay = null;
            forwardLongPress(index, e);
        }
    }

    @Override
    public boolean onScale(ScaleGestureDetector detector) {
        // Scaling acts only while this stream owns the scale state. A selected overlay takes
        // priority over a selected cell.
        if (gestureState == GESTURE_STATE_SCALE) {
            if (selectedOverlay != null) {
                float scaleFactor = detector.getScaleFactor();
                // The scaled factor goes to the overlay, while cells below receive the detector's
                // raw factor and focus point.
                if (scaleFactor < 1.f) {
                    scaleFactor /= OVERLAY_SCALE;
                } else {
                    scaleFactor *= OVERLAY_SCALE;
                }
                if (isBottomBarVisible()) {
                    hideBottomBar(TRANSITION_TIME);
                }
                overlayEditor.scaleOverlay(selectedOverlay, scaleFactor);
                setDirty(true);
                return true;
            }
            if (selectedCellIndex != -1) {
                analytics.setPanZoomed(true);
                return collageView.zoomCell(selectedCellIndex, detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
            }
        }
        return false;
    }

    @Override
    public boolean onScaleBegin(ScaleGestureDetector detector) {
        // Scaling begins only when no tap or scroll has already claimed the stream.
        if (gestureState == GESTURE_STATE_NONE) {
            gestureState = GESTURE_STATE_SCALE;
            return true;
        }
        return false;
    }

    @Override
    public void onScaleEnd(ScaleGestureDetector detector) {
        if (gestureState == GESTURE_STATE_SCALE) {
            gestureState = GESTURE_STATE_NONE;
        }
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        if (selectedOverlay != null) {
            gestureState = GESTURE_STATE_SCROLL;
            if (isBottomBarVisible()) {
                hideBottomBar(TRANSITION_TIME);
            }
            if (collage.getOverlayList().bringToFront(selectedOverlay)) {
                overlayEditor.reorderOverlays();
            }
            overlayEditor.moveOverlay(selectedOverlay, distanceX, distanceY);
            setDirty(true);
            return true;
        }
        if (selectedCellIndex != -1) {
            gestureState = GESTURE_STATE_SCROLL;
            analytics.setPanZoomed(true);
            return collageView.panCell(selectedCellIndex, distanceX, distanceY);
        }
        return false;
    }

    @Override
    public boolean onSingleTapConfirmed(MotionEvent e) {
        // reorderOverlays runs only when bringToFront returns true; the tap is consumed either
        // way.
        if (selectedOverlay != null) {
            boolean delete = collage.getOverlayList().bringToFront(selectedOverlay);
            if (delete) {
                overlayEditor.reorderOverlays();
            }
        }
        return true;
    }

    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        // The tap state is set only from NONE, which blocks onScaleBegin for the rest of this
        // stream.
        if (selectedOverlay != null && gestureState == GESTURE_STATE_NONE) {
            gestureState = GESTURE_STATE_TAP;
            boolean delete = collage.getOverlayList().bringToFront(selectedOverlay);
            if (delete) {
                overlayEditor.reorderOverlays();
            }
        }
        return true;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        int action = event.getActionMasked();

        if (collageView.isInEditPhotoMode()) {
            if (action == MotionEvent.ACTION_DOWN) {
                int cellIndex = collageView.cellIndexAt(event);
                if (cellIndex != -1 && collage.getLayout().getCellCount() > 0) {
                    PhotoCollageCell photoCell = collageView.getCellView(cellIndex).getCell();
                    MediaItem currentItem = photoCell.item;
                    Activity activity = getActivity();
                    // The activity must be live and must be a PhotoCollageActivity, since
                    // editCellPhoto is called on it below.
                    if (activity != null && !activity.isDestroyed() && !activity.isFinishing() && activity instanceof PhotoCollageActivity) {
                        PhotoCollageActivity photoCollageActivity = (PhotoCollageActivity) activity;
                        String uri = null;
                        if (photoCell.item != null) {
                            uri = getPhotoPath(currentItem);
                        }
                        // A cell with no item or no path stops here with a toast, and edit mode is
                        // left on.
                        if (uri == null) {
                            Log.e("RP-Collage", "Cannot edit collage photo: invalid photo uri");
                            ToastHelper.showThrottled(activity, "Cannot edit photo");
                            return true;
                        }
                        // Edit-photo mode is toggled before the activity's photo editor is opened.
                        startEditingPhoto();
                        photoCollageActivity.editCellPhoto(uri);
                    }
                }
            }
            return true;
        }

        switch (action) {
            case MotionEvent.ACTION_DOWN:
                // A new down stops cell animations such as a running fling and drops the previous
                // stream's handlers and buffer before the new timer starts.
                collageView.cancelAnimations();
                gestureState = GESTURE_STATE_NONE;
                activeTouchHandler = null;
                secondaryTouchHandler = null;
                clearPendingEvents();
                startLongPressTimer(event);
                break;

            case MotionEvent.ACTION_POINTER_DOWN:
                // A second pointer that lands before the timer fires selects an overlay from the
                // two pointers, then sends the buffer to the scale and rotation detectors.
                if (activeTouchHandler == null) {
                    selectOverlayAt(v, event);
                    replayTouchEvents(true);
                }
                break;
        }
        if (activeTouchHandler != null) {
            activeTouchHandler.onTouchEvent(event);
            if (secondaryTouchHandler != null) {
                secondaryTouchHandler.onTouchEvent(event);
            }
        } else {
            // Events are copied because the framework may reuse the original after this call
            // returns.
            pendingEvents.add(MotionEvent.obtain(event));
        }
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            if (activeTouchHandler == null) {
                // A stream that ended before the timer fired is replayed into the tap and scroll
                // detector, with whatever selection is current. A stream whose events were already
                // delivered live only drops its buffer and timer.
                replayTouchEvents(false);
            } else {
                clearPendingEvents();
            }
            // When a scroll drag of an overlay ends and overlayEditor.isOutOfBounds holds for it,
            // the overlay is removed from the collage.
            if (selectedOverlay != null && gestureState == GESTURE_STATE_SCROLL && action == MotionEvent.ACTION_UP &&
                    overlayEditor.isOutOfBounds(selectedOverlay)) {
                collage.getOverlayList().removeOverlay(selectedOverlay);
                overlayEditor.onOverlayChanged(selectedOverlay);
                setDirty(true);
            }
            // Any bar fade is cancelled first, so a bar that was fading out is faded back in.
            bottomBar.animate().cancel();
            if (!isBottomBarVisible()) {
                showBottomBar(TRANSITION_TIME);
            }
            // Selection lasts for one touch stream only.
            selectedOverlay = null;
            selectedCellIndex = -1;
        }
        return true;
    }

    @Override
    protected void onVisible() {
        super.onVisible();
        EventTracker.getInstance().startEvent("RealTimes_Collage");
        ActivityScanController.getInstance().enterGallery();
        NotificationCenter.getInstance().postNotification("app.suspend.background.activity", null,
                this);
        reloadData();
        showFirstZoomTip();
        hideSystemUi();
    }

    @Override
    protected void willDismiss(int resultCode) {
        // Subtypes 2 and 16 are always saved; 64 is saved only when needsRedraw is set. Any other
        // subtype throws, matching the set setCollage accepts.
        if (!saveOnDismiss) return;
        switch (collage.getGroupSubtype()) {
            case 2:
                saveArtworkToLibrary(2);
                break;

            case 16:
                saveArtworkToLibrary(16);
                break;

            case 64:
                if (needsRedraw) saveArtworkToLibrary(64);
                break;

            default:
                throw new IllegalStateException();
        }
    }

    /**
     * Switches the model to subtype 64, giving subtype 16 an explicit insertion date. A new
     * artwork URL is built from the current time, so it differs from earlier ones. It replaces
     * virtual items, reconciles the story with the library using the subtype passed in, and queues
     * an artwork render at computeSaveSize. Any exception is logged and swallowed.
     */
    private void saveArtworkToLibrary(final int groupSubtype) {
        try {
            // This check has to come before setGroupSubtype(64) overwrites the value.
            if (collage.getGroupSubtype() == 16) {
                // Set insertion date explicitly
                collage.setLibraryInsertionDate(new Date());
            }
            // Switch to saved state and make sure the artwork URL is up-to-date
            collage.setGroupSubtype(64);
            collage.setArtworkURL(ImageManager.storyThumbnailUrl(collage, System.currentTimeMillis()));

            collage.replaceVirtualItems();

            // Save it
            List stories = new ArrayList<>();
            stories.add(collage);
            MediaLibrary.getInstance().reconcileStories(stories, null, 16, groupSubtype, 4, null);

            // Queue artwork regeneration
            int saveSize = computeSaveSize();
            ImageManager.getInstance().requestImage(collage.getArtworkURL(), saveSize, saveSize,
                    2, null, new ImageRequestListener() {
                @Override
                public void imageRequestDidComplete(ImageRequest2 image, ImageData data,
                                                    Throwable error) {
                }
            });

            // Blocks the calling thread for 100 ms before returning. An interruption lands in the
            // catch below and is only logged.
            Thread.sleep(100);

        } catch (Exception e) {
            RtLogger.debug("RP-Application", "saved failed: " + e);
        }
    }

    // PhotoCollageView.CollageDataSource

    @Override
    public float getSpacing(PhotoCollageView view) {
        return collage.getLayout().getSpacing();
    }

    @Override
    public float getCornerRadius(PhotoCollageView view) {
        return collage.getLayout().getCornerRadius();
    }

    /**
     * setDirty(false) clears only needsRedraw; modified is never cleared here. A dirty mark also
     * resets the model's layout state.
     */
    private void setDirty(boolean dirty) {
        needsRedraw = dirty;
        if (dirty) {
            collage.resetLayoutState();
            modified = true;
        }
    }

    @Override
    public void onInteractionStarted() {
        showProgress(R.string.aligning_photos);
    }

    @Override
    public int getCellCount(PhotoCollageView view) {
        return collage.getLayout().getCellCount();
    }

    private void hideBottomBar(long duration) {
        // A second hide during a fade-out is ignored. Any other state cancels the running
        // animation, so a fade-in is cut short. The bar becomes INVISIBLE only when the fade ends,
        // or at once when the duration is 0.
        if (bottomBarState == BOTTOM_BAR_ANIMATING_OUT) {
            return;
        }
        bottomBar.animate().cancel();
        bottomBarState = BOTTOM_BAR_IDLE;
        if (duration > 0) {
            bottomBarState = BOTTOM_BAR_ANIMATING_OUT;
            bottomBar.animate().alpha(0.f).setDuration(duration).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    bottomBarState = BOTTOM_BAR_IDLE;
                    bottomBar.setVisibility(View.INVISIBLE);
                }
            });
        } else {
            bottomBar.setVisibility(View.INVISIBLE);
            bottomBar.setAlpha(0.f);
        }
    }

    private void showBottomBar(long duration) {
        // Mirrors hideBottomBar. Visibility is set before the fade starts so the fade can be seen
        // from alpha 0.
        if (bottomBarState == BOTTOM_BAR_ANIMATING_IN) {
            return;
        }
        bottomBar.animate().cancel();
        bottomBarState = BOTTOM_BAR_IDLE;
        if (duration > 0) {
            bottomBarState = BOTTOM_BAR_ANIMATING_IN;
            bottomBar.setVisibility(View.VISIBLE);
            bottomBar.animate().alpha(1.f).setDuration(duration).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    bottomBarState = BOTTOM_BAR_IDLE;
                }
            });
        } else {
            bottomBar.setAlpha(1.f);
            bottomBar.setVisibility(View.VISIBLE);
        }
    }

    private void showProgress(int resId) {
        // An existing dialog is reused and only its message changes. It cannot be cancelled, so it
        // stays up until dismissProgressDialog runs.
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(getActivity());
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.setCancelable(false);
        }
        progressDialog.setMessage(getString(resId));
        progressDialog.show();
    }

    /**
     * Copies the collage so the caller's object is never edited. Subtypes 2 and 16 start dirty and
     * 64 starts clean; any other subtype throws IllegalArgumentException. The missing-photo scan
     * stops at the first item that is not only local. modified is then forced true, so the
     * overflow save entry starts enabled.
     */
    public void setCollage(PhotoCollage collage) {
        this.collage = new PhotoCollage(collage);
        switch (this.collage.getGroupSubtype()) {
            case 2:
            case 16:
                setDirty(true);
                break;
            case 64:
                setDirty(false);
                break;
            default:
                throw new IllegalArgumentException();
        }
        List<MediaItem> items = this.collage.getItems();
        for (MediaItem item : items) {
            if (!item.isOnlyLocalDevice()) {
                hasMissingPhotos = true;
                break;
            }
        }
        modified = true;
    }

    /**
     * Applies the border editor's result only on result 1. The old and new border are compared
     * before the new one is installed, so each tracker flag reflects a real change.
     */
    private void showBordersPicker() {
        editorTracker.incrementBordersNavigationCount();
        final BorderEditorController borderEditor = new BorderEditorController();
        borderEditor.setCollage(collage);
        borderEditor.showModal(new PresentationCompletionHandler() {
            @Override
            public void viewControllerDidFinishPresentation(ViewController controller, int resultCode) {
                hideSystemUi();
                if (resultCode == 1) {
                    setDirty(true);
                    PhotoCollageBorder selectedBorder = borderEditor.getBorder();
                    // The layout gets its own PhotoCollageBorder instance instead of the editor's.
                    PhotoCollageBorder newBorder = new PhotoCollageBorder(selectedBorder);
                    PhotoCollageBorder previousBorder = collage.getLayout().getBorder();

                    // These comparisons must run before setBorder and setCornerRadius below, which
                    // replace the values being compared.
                    if (newBorder.getWidth() != previousBorder.getWidth()) {
                        editorTracker.setBordersSizeChanged(true);
                    }
                    if (newBorder.getColor() != previousBorder.getColor()) {
                        editorTracker.setBordersColorChanged(true);
                    }
                    if (newBorder.getStyle() != previousBorder.getStyle()) {
                        editorTracker.setBordersTextureChanged(true);
                    }
                    float newCornerRadiusValue = borderEditor.getCornerRadius();
                    float oldCornerRadiusValue = collage.getLayout().getCornerRadius();
                    if (newCornerRadiusValue != oldCornerRadiusValue) {
                        editorTracker.setBordersRadiusChanged(true);
                    }

                    collage.getLayout().setBorder(newBorder);
                    collage.getLayout().setCornerRadius(borderEditor.getCornerRadius());
                    collageView.refreshBorder();
                    collageView.updateCornerRadii();

                    // Colour borders report an empty texture name. Size and radius are multiplied
                    // by 1600 and rounded, so a width of 0.005 reports as 8.
                    boolean enabled = PhotoCollageBorder.Type.COLOR == newBorder.getType();
                    analytics.setColorBorder(enabled);
                    analytics.setBorderTexture(enabled ? "" : newBorder.getStyle().getName());
                    analytics.setBorderSize(Math.round(newBorder.getWidth() * 1600.f));
                    analytics.setBorderRadius(Math.round(borderEditor.getCornerRadius() * 1600));
                }
            }
        });
    }

    @Override
    public PhotoCollageBorder createBorder(PhotoCollageView view) {
        return collage.getLayout().getBorder();
    }

    private void startCropMode() {
        // The crop button only counts the use and refreshes the cells.
        editorTracker.incrementSmartPositioningCount();
        collageView.refreshCells();
    }

    public void onSaveComplete(Throwable error) {
        // Acts only when modal presentation is enabled. Success dismisses with result 1, and an
        // error dismisses with the default result.
        if (AppConfigProvider.getAppConfig().isModalPresentationEnabled()) {
            reportEditorEvent();
            if (error == null) {
                dismiss(1);
            }
            else {
                dismiss();
            }
        }
    }

    private void notifyCustomAction(String sharePath) {
        // Runs only when the gallery is enabled and an editor action has been registered in
        // CustomActionHolder.
        EditorCustomAction customAction = CustomActionHolder.getEditorAction();
        if (AppConfigProvider.getAppConfig().isGalleryEnabled() && customAction != null) customAction.execute(EditorType.COLLAGES_EDITOR, EditorAction.CUSTOM_ACTION, sharePath);
    }

    /**
     * On result 1, the picked sticker becomes a new overlay centred at 0.5, 0.5 and scaled down
     * for the device class. The overlay editor is rebuilt and the sticker's id and group are
     * recorded. The selector counts as shown even when the picker was cancelled.
     */
    private void showStickersPicker() {
        editorTracker.incrementStickersNavigationCount();
        final StickerPickerController picker = new StickerPickerController();
        picker.showModal(new PresentationCompletionHandler() {
            @Override
            public void viewControllerDidFinishPresentation(ViewController controller, int resultCode) {
                hideSystemUi();
                if (resultCode == 1) {
                    setDirty(true);
                    Sticker sticker = picker.getSelectedSticker();
                    PhotoCollageOverlay sticker1 = new StickerOverlay(picker.getSelectedSticker());
                    OverlayList overlayList = collage.getOverlayList();
                    if (DeviceClassifier.getInstance().isTablet()) {
                        sticker1.setScaleX(OVERLAY_STEP_SCALE);
                        sticker1.setScaleY(OVERLAY_STEP_SCALE);
                    } else {
                        sticker1.setScaleX(0.25f);
                        sticker1.setScaleY(0.25f);
                    }
                    sticker1.setPositionX(0.5f);
                    sticker1.setPositionY(0.5f);
                    overlayList.addOverlay(sticker1);
                    overlayEditor.rebuildOverlays();
                    analytics.setStickerAdded(true);
                    stickersAddedCount++;
                    stickerIds.add(sticker.getId());
                    stickerGroupNames.add(sticker.getGroupName());
                    editorTracker.addSticker(sticker);
                }
                analytics.setStickerSelectorShown(true);
            }
        });
    }

    private void reloadData() {
        // The collage view and the overlay editor are both refreshed from the model, so edits that
        // change cells and overlays together appear in one step.
        collageView.reloadCollage();
        overlayEditor.setLayout(collage.getOverlayList());
    }

    public void dismissEditor() {
        // In modal presentation, dismiss() is called with the default result; otherwise
        // dismiss(1).
        if (canDismiss()) {
            reportEditorEvent();
            if (AppConfigProvider.getAppConfig().isModalPresentationEnabled()) {
                this.dismiss();
            } else {
                this.dismiss(1);
            }
        }
    }

    private boolean canDismiss() {
        return true;
    }

    public int getSaveButtonTextId() {
        StoryShareManager manager = StoryShareManager.getInstance();
        // A stored Integer is used as a string resource id; a missing option gives 0.
        Integer textId = (Integer) manager.getOption("option_editor_save_button_text_id");
        return textId != null ? textId.intValue() : 0;
    }

    /**
     * Converts pointers 0 and 1 from view coordinates to screen coordinates by adding the view's
     * screen offset, and asks the overlay editor for an overlay from both points. The overlay's
     * starting rotation is recorded for onRotate; selectedCellIndex is left as it was.
     */
    private void selectOverlayAt(final View view, MotionEvent e) {
        int[] vxy = new int[]{0, 0};
        view.getLocationOnScreen(vxy);
        int x1 = (int) e.getX(0) + vxy[0];
        int y1 = (int) e.getY(0) + vxy[1];

        int x2 = (int) e.getX(1) + vxy[0];
        int y2 = (int) e.getY(1) + vxy[1];

        PhotoCollageOverlay overlay = overlayEditor.findOverlayAtCenter(x1, y1, x2, y2);

        selectedOverlay = overlay;
        overlayStartValue = (overlay != null) ? overlay.getRotation() : 0;
    }

    private void replayTouchEvents(boolean pinchRotate) {
        // The state is reset first so the replayed events can claim a gesture, for example so
        // onScaleBegin can start from NONE.
        gestureState = GESTURE_STATE_NONE;
        if (pinchRotate) {
            activeTouchHandler = scaleGestureDetector;
            secondaryTouchHandler = rotationDetector;
        } else {
            activeTouchHandler = gestureDetector;
            secondaryTouchHandler = null;
        }

        // Buffered events are fed in arrival order to both handlers and then recycled. After this,
        // onTouch delivers later events live.
        for (MotionEvent e : pendingEvents) {
            activeTouchHandler.onTouchEvent(e);
            if (secondaryTouchHandler != null) {
                secondaryTouchHandler.onTouchEvent(e);
            }
        }
        clearPendingEvents();
    }

    /**
     * Tries overlays first and looks for a cell only when no overlay is found there, so an overlay
     * on top of a cell wins. Returns whether anything was selected.
     */
    private boolean selectAt(int x, int y) {
        selectedCellIndex = -1;

        PhotoCollageOverlay overlay = overlayEditor.findOverlayAt(x, y);
        selectedOverlay = overlay;
        overlayStartValue = (overlay != null) ? overlay.getRotation() : 0;
        if (selectedOverlay == null) {
            selectedCellIndex = collageView.cellIndexAt(x, y);
        }
        return selectedOverlay != null || selectedCellIndex != -1;
    }

    /**
     * Records the down event's raw screen coordinates, because the event itself is copied into the
     * buffer and may be reused by the framework. After LONGPRESS_TIMEOUT it selects under that
     * point and replays the buffer into the tap and scroll detector.
     */
    private void startLongPressTimer(final MotionEvent ev) {
        pendingEvents.clear();
        final int downX = (int) ev.getRawX();
        final int downY = (int) ev.getRawY();
        longPressHandler = new Handler();
        longPressHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // The raw coordinates come from the ACTION_DOWN event, read before it was handed
                // over. Only the first matching cell is replaced.
                selectAt(downX, downY);
                replayTouchEvents(false);
            }
        }, LONGPRESS_TIMEOUT);
    }

    /**
     * Scans the cells in order and replaces the photo of the first cell whose path equals oldUri,
     * skipping cells with no item. A cell whose path is null never matches. If no cell matches,
     * only an error is logged.
     */
    public void replacePhotoByUri(String newUri, String oldUri) {
        for (int i = 0; i < collage.getLayout().getCellCount(); i++) {
            PhotoCollageCell cell = collage.getLayout().getCell(i);
            MediaItem item = cell.item;
            if (item != null) {
                String uri = getPhotoPath(item);
                if (oldUri.equals(uri)) {
                    replaceCellPhoto(newUri, i);
                    return;
                }
            }
        }
        RtLogger.error("RP-Collage", "Cannot find cell with uri=" + oldUri);
    }

    /**
     * Builds a media item from the uri and puts it in the old item's place in the collage's item
     * list and in the cell. If the old item is not in the list, indexOf gives -1 and List.set
     * throws IndexOutOfBoundsException.
     */
    public void replaceCellPhoto(String uri, int cellIndex) {
        PhotoCollageCell cell = collage.getLayout().getCell(cellIndex);
        MediaItem oldMediaItem = cell.item;

        MediaItem mediaItem = MediaItemFactory.fromPathWithId(uri, null, null);
        List<MediaItem> list = collage.getItems();
        list.set(list.indexOf(oldMediaItem), mediaItem);

        cell.item = mediaItem;
        editorTracker.incrementEditPhotoCount();
        reloadData();
    }

    private String getPhotoPath(MediaItem item) {
        // For a content URL this returns the path part of the asset URL. Otherwise it returns the
        // asset Uri as a string, or null when there is none.
        if (ContentUriUtils.isContentUrl(item.getAssetURL())) {
            return item.getAssetURL().getPath();
        } else {
            Uri localPath = item.getAssetUri();
            return localPath != null ? localPath.toString() : null;
        }
    }

    @Override
    public void onRotate(RotationGestureDetector detector) {
        if (selectedOverlay != null) {
            if (isBottomBarVisible()) {
                hideBottomBar(TRANSITION_TIME);
            }
            // Passes the detector angle minus the overlay's starting rotation: with a start of 30
            // and an angle of 45, rotateOverlay receives 15.
            overlayEditor.rotateOverlay(selectedOverlay, detector.getAngle() + (-overlayStartValue));
            setDirty(true);
        }
    }

    @Override
    public boolean onDragOverCell(PhotoCollageView view, int sourceIndex, int destinationIndex) {
        PhotoCollageCell cell2 = collage.getLayout().getCell(destinationIndex);
        PhotoCollageCell cell1 = collage.getLayout().getCell(sourceIndex);
        // Same orientation cells keep zoom and position; otherwise both are reset
        MediaItem item;
        float scale;
        float positionX;
        float positionY;
        if (cell1.getOrientation() == cell2.getOrientation()) {
            item = cell1.item;
            scale = cell1.zoom;
            positionX = cell1.centerX;
            positionY = cell1.centerY;
            cell1.item = cell2.item;
            cell1.zoom = cell2.zoom;
            cell1.centerX = cell2.centerX;
            cell1.centerY = cell2.centerY;

            cell2.item = item;
            cell2.zoom = scale;
            cell2.centerX = positionX;
            cell2.centerY = positionY;
        } else {
            item = cell1.item;
            float defaultZoom = 1;
            float defaultCenter = .5f;
            cell1.item = cell2.item;
            cell1.zoom = defaultZoom;
            cell1.centerX = defaultCenter;
            cell1.centerY = defaultCenter;

            cell2.item = item;
            cell2.zoom = defaultZoom;
            cell2.centerX = defaultCenter;
            cell2.centerY = defaultCenter;
        }
        setDirty(true);
        reordered = true;
        collageView.refreshCell(sourceIndex);
        collageView.refreshCell(destinationIndex);
        return true;
    }

    /**
     * Drag start and end need no work here, because onDragOverCell already swaps the model's cells
     * as the drag passes over them.
     */
    @Override
    public void onDragEnded(PhotoCollageView view, int fromIndex, boolean canceled) {

    }

    @Override
    public void onDragStarted(PhotoCollageView view) {

    }

    @Override
    public boolean onDragEventOutside(PhotoCollageView view, int fromIndex, DragEvent event, View eventView) {
        return false;
    }

    @Override
    public List<View> getDragTargets(PhotoCollageView view) {
        return null;
    }

    @Override
    public void onCellZoomed(PhotoCollageView view, int cellIndex, float newZoomScale) {
        collage.getLayout().getCell(cellIndex).zoom = newZoomScale;
        setDirty(true);
    }

    @Override
    public void onCellPanned(PhotoCollageView view, int cellIndex, float newCenterPointX, float newCenterPointY) {
        PhotoCollageCell cell = collage.getLayout().getCell(cellIndex);
        cell.centerX = newCenterPointX;
        cell.centerY = newCenterPointY;
        setDirty(true);
    }

    @Override
    public List<PhotoCollageOverlay> createOverlays(PhotoCollageView view) {
        return null;
    }

    @Override
    public void onShowPress(MotionEvent e) {

    }

    @Override
    public void onInteractionEnded() {
        dismissProgressDialog();
    }

    private void forwardLongPress(int cellIndex, MotionEvent e) {
        collageView.beginCellDrag(cellIndex, e);
    }


    /**
     * The runnable shows the progress dialog and exports a fresh copy of the model, so later edits
     * cannot change a save that is running. It clears modified, counts the save and keeps the
     * exporter in saver until the listener clears it. Collages with non-local photos are gated by
     * confirmWithNetwork first.
     */
    private void saveWithListener(final PhotoCollageExporter.ExportListener listener) {
        Runnable saveRunnable = new Runnable() {
            @Override
            public void run() {
                showProgress(R.string.saving);
                // Export a copy of the current collage model
                PhotoCollage collage = new PhotoCollage(PhotoCollageEditorViewController.this.collage);
                // Prepare for saving
                modified = false;
                saveCount++;
                // 1600 is the size handed to the exporter, the same factor used for the border
                // analytics values.
                PhotoCollageExporter exporter = new PhotoCollageExporter(getActivity(), collage, 1600);
                saver = exporter;
                exporter.start(false, new PhotoCollageExporter.ProgressListener() {
                    @Override
                    public void onExportProgress(PhotoCollageExporter exporter, final float progress) {
                        ViewUtils.runIfActivityAlive(getActivity(), new Runnable() {
                            @Override
                            public void run() {
                                if (progressDialog != null && progressDialog.isShowing()) {
                                    // Progress is rounded up to a whole percent, so 0.423 shows as
                                    // 43.
                                    int percent = (int) Math.ceil(progress * 100);
                                    progressDialog.setProgress(percent);
                                }
                            }
                        });
                    }
                }, listener);
            }
        };

        if (hasMissingPhotos) {
            confirmWithNetwork(saveRunnable, StoryShareManager.getInstance().getCollageDisplayContext().equals(PhotoCollageViewer.CollageDisplayContext.COLLAGE) ? R.string.collage_missing_photos_saved : R.string.sticker_missing_photos, R.string.save);
        } else {
            saveRunnable.run();
        }
    }

    private void confirmWithNetwork(final Runnable action, int messageId, int positiveButtonTextId) {
        // Offline, the user must confirm before the action runs, and only result 1 runs it.
        // Online, it runs at once.
        if (!NetworkMonitor.getInstance().isConnected()) {
            AlertDialogController.showListAlertFromResources(R.string.rt_featured_items_no_network_connection_title, messageId, positiveButtonTextId, R.string.cancel, null, new PresentationCompletionHandler() {
                @Override
                public void viewControllerDidFinishPresentation(ViewController controller, int resultCode) {
                    if (resultCode == 1) {
                        action.run();
                    }
                }
            });
        } else {
            action.run();
        }
    }

    @Override
    public PhotoCollageCell createCell(PhotoCollageView view, int index) {
        // Hands the view the model's own cell object. The view and this controller therefore share
        // cells, which is why onDragOverCell can edit cells and then only ask for a refresh.
        return collage.getLayout().getCell(index);
    }


}
