/*
 * A photo-editing screen where the user places stickers on one bitmap, moves, scales and rotates
 * them with touch gestures, and on confirm renders bitmap plus stickers into a new image passed
 * back to the host editor. The photo arrives through loadEditorBitmap on the first global layout
 * and is installed into the shared CropState only once layoutReady is true. Touches on the overlay
 * editor are buffered in onTouch until a target is chosen, then replayed into either the
 * single-touch detector or the scale and rotation pair. The callbacks share selectedOverlay,
 * selectedCollageIndex and gestureState, which every ACTION_UP or ACTION_CANCEL clears. The bottom
 * bar fades out while an overlay is being edited and fades back in when the finger lifts.
 */
package com.altarel.IMP.photoeditor.fragments;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.TextView;

import com.altarel.IMP.activity.photocollageeditor.RotationGestureDetector;
import com.altarel.IMP.activity.photocollageeditor.ScaleDetector;
import com.altarel.IMP.activity.photocollageeditor.StickerPickerController;
import com.altarel.IMP.activity.photocollageeditor.TouchEventListener;
import com.altarel.IMP.activity.photocollageeditor.TouchGestureDetector;
import com.altarel.IMP.configuration.PreferenceStore;
import com.altarel.IMP.eventtracker.PhotoEditorEvent;
import com.altarel.IMP.stickeredphotoeditor.CellState;
import com.altarel.IMP.stickeredphotoeditor.CropState;
import com.altarel.IMP.stickeredphotoeditor.OverlayList;
import com.altarel.IMP.stickeredphotoeditor.StickerOverlay;
import com.altarel.IMP.stickeredphotoeditor.StickeredPhotoOverlay;
import com.altarel.IMP.stickeredphotoeditor.StickeredPhotoOverlayEditorView;
import com.altarel.IMP.stickeredphotoeditor.StickeredPhotoRenderer;
import com.altarel.IMP.stickeredphotoeditor.StickeredPhotoView;
import com.altarel.IMP.ui.application.ActivityScanController;
import com.altarel.IMP.ui.application.DeviceClassifier;
import com.altarel.IMP.ui.viewcontroller.ToastHelper;
import com.altarel.IMP.ui.viewcontroller.ViewController;
import com.altarel.IMP.ui.viewcontroller.ViewUtils;
import com.altarel.realtimes.Sticker;
import com.altarel.widget.FadingProgressBar;

import app.editor.PhotoEditorFragment;

import bd.com.robi.mydrive.R;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

public class PhotoStickersFragment extends PhotoEditorFragment implements View.OnClickListener, View.OnTouchListener, StickeredPhotoView.DataSource, StickeredPhotoView.Delegate, GestureDetector.OnGestureListener, GestureDetector.OnDoubleTapListener, ViewTreeObserver.OnGlobalLayoutListener, ScaleGestureDetector.OnScaleGestureListener, RotationGestureDetector.OnRotateListener {
    private static final long VIEW_ANIM_DURATION = 250;
    /**
     * Stored value true means the tip is still pending; showFirstZoomTipOnce flips it to false
     * after showing it once.
     */
    private static final String prefFirstPanZoomTipDone = "photo.editor.first.panzoom.tip.done";
    private Bitmap bitmap;
    private View bottomBar;
    private View contentView;
    private boolean firstRun = true;
    /**
     * Gesture phase: 0 idle, 1 set by onScroll, 2 set by a tap from idle, 3 set when a scale
     * gesture begins; each new ACTION_DOWN and each replay of buffered events resets it to 0.
     */
    private int gestureState;
    private boolean layoutReady;
    private StickeredPhotoView collageView;
    private StickeredPhotoOverlayEditorView overlayEditor;
    /**
     * Copies of touch events received before a touch target is chosen; each is recycled in
     * releaseEvents.
     */
    private List<MotionEvent> pendingEvents;
    private View progressFrame;

    /**
     * Current bottom-bar animation request; starting at 2 with a zero deadline means no request is
     * active.
     */
    private int animState = 2;
    private long animDeadline = 0L;
    private static final int ANIM_SHOW = 1;
    private static final int ANIM_HIDE = 2;
    /**
     * Window during which a repeated show or hide request with the same state is ignored instead
     * of restarting the animation.
     */
    private static final int ANIM_MAX_MILLISECS = 10;

    private FadingProgressBar progressView;
    private ScaleDetector scaleDetector;
    /**
     * Gets the same events as primaryTouchTarget; set only for two-finger gestures, where it is
     * the rotation detector.
     */
    private TouchEventListener secondaryTouchTarget;
    /**
     * Cell id under the finger, or -1 when no cell is selected or an overlay was hit instead.
     */
    private int selectedCollageIndex;
    private StickeredPhotoOverlay selectedOverlay;
    /**
     * The selected overlay's rotation at selection time, subtracted in onRotate so the gesture
     * angle adds to it.
     */
    private float overlayOffset;
    private TouchEventListener primaryTouchTarget;
    private CropState stickerCanvas;
    private Handler touchHandler;
    private RotationGestureDetector rotationDetector;
    private OverlayList overlayManager;
    private TouchGestureDetector gestureDetector;

    /**
     * A set, so placing several stickers from one group records that group name once, while
     * eventLogIds keeps one entry per placed sticker.
     */
    private HashSet<String> usedGroupNames = new HashSet<>();
    private ArrayList<String> eventLogIds = new ArrayList<>();

    /**
     * Removing the handler callbacks stops a pending delayed dispatch from startTouchTimer, so it
     * cannot run after the events were already routed or the fragment detached.
     */
    private void releaseEvents() {
        if (touchHandler != null) {
            touchHandler.removeCallbacksAndMessages(null);
            touchHandler = null;
        }
        if (pendingEvents != null) {
            for (MotionEvent e : pendingEvents) {
                e.recycle();
            }
            pendingEvents.clear();
        }
    }

    private boolean isBottomBarVisible() {
        // Alpha must be exactly 1, so a bar that is partway through a fade counts as hidden and
        // will not trigger another hide.
        return (bottomBar.getVisibility() == View.VISIBLE) && (bottomBar.getAlpha() == 1.0f);
    }

    private void resetOverlays() {
        collageView.reload();
        overlayEditor.setLayout(overlayManager);
    }

    private void cancelBottomBarAnimation() {
        bottomBar.animate().cancel();
        animState = 0;
        animDeadline = 0L;
    }

    private boolean showFirstZoomTipOnce() {
        // Defaults to true, so the tip shows when the key has never been written, and only then.
        if(PreferenceStore.getBoolean(prefFirstPanZoomTipDone, true)){
            PreferenceStore.putBoolean(prefFirstPanZoomTipDone, false);
            ToastHelper.showThrottled(getActivity(), R.string.collage_editor_first_zoom_pan_tip);
            return true;
        }else return false;
    }

    private void showStickerPicker() {
        final StickerPickerController stickerPickerController = new StickerPickerController();
        stickerPickerController.showModal(new ViewController.PresentationCompletionHandler() {
            @Override
            public void viewControllerDidFinishPresentation(ViewController viewController, int param) {
                // A sticker is added only when the picker finishes with 1; any other result leaves
                // the overlay list unchanged.
                if (param == 1) {
                    refresh(true);
                    final Sticker sticker = stickerPickerController.getSelectedSticker();
                    StickeredPhotoOverlay overlay = new StickerOverlay(sticker);
                    OverlayList overlayList = overlayManager;
                    // Tablets get a smaller starting size, 0.16 against 0.25, and each new sticker
                    // starts at 0.5 on both axes.
                    if (DeviceClassifier.getInstance().isTablet()) {
                        overlay.setScaleX(0.16f);
                        overlay.setScaleY(0.16f);
                    } else {
                        overlay.setScaleX(0.25f);
                        overlay.setScaleY(0.25f);
                    }
                    overlay.setX(0.5f);
                    overlay.setY(0.5f);
                    overlayList.add(overlay);
                    overlayEditor.reloadOverlays();
                    // Group names and per-sticker event keys are collected here and sent with the
                    // broadcast event when the result is confirmed.
                    usedGroupNames.add(sticker.getGroupName());
                    eventLogIds.add(PhotoEditorEvent.stickerKey(sticker));
                }
            }
        });
    }

    void loadEditorBitmap() {
        if (photoEditor != null) {
            photoEditor.postOnUI(new Runnable() {
                @Override
                public void run() {
                    if (photoEditor != null) {
                        applyBitmap(photoEditor.getBitmap());
                    }
                }
            });
        }
        // Runs on every call, but the preference check inside allows the toast only once.
        showFirstZoomTipOnce();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        pendingEvents = new ArrayList<>(16);
        overlayManager = new OverlayList();
        // The cell's thumbnail is still null at attach time; applyBitmap fills it in later, and
        // the bounds are all zero.
        stickerCanvas = new CropState(1.0f);
        CellState cellState = stickerCanvas.getCell();
        cellState.thumbnail = bitmap;
        cellState.setBounds(0.0d, 0.0d, 0.0d, 0.0d);
        selectedCollageIndex = -1;
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.stickers_button) {
            showStickerPicker();
        }
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        View inflate = layoutInflater.inflate(R.layout.photo_stickers_view, viewGroup, false);
        TextView textView = (TextView) inflate.findViewById(R.id.editor_title_view);
        textView.setText(R.string.collage_editor_stickers_title);
        inflate.findViewById(R.id.cancel_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                photoEditor.onEditResultCancel();
            }
        });
        hideButtonsExceptConfirm(inflate);
        inflate.findViewById(R.id.confirm_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setLoading(true);
                // Disabling the button blocks a second render from starting while this one runs.
                view.setEnabled(false);
                final int height = bitmap.getHeight();
                int width = bitmap.getWidth();
                // The output has the photo's own pixel size, so sticker positions held in
                // stickerCanvas and overlayManager are mapped onto the full bitmap, not the
                // on-screen view.
                StickeredPhotoRenderer stickeredPhotoRenderer = new StickeredPhotoRenderer(requireContext(), bitmap, stickerCanvas, overlayManager, width, height);
                stickeredPhotoRenderer.render(null, new StickeredPhotoRenderer.RenderListener() {
                    @Override
                    public void onRenderComplete(StickeredPhotoRenderer stickeredPhotoRenderer, final Bitmap bitmap, final Throwable th) {
                        if (photoEditor != null) {
                            photoEditor.getBroadcastEvent().addStickers(eventLogIds);
                            photoEditor.postOnUI(new Runnable() {
                                @Override
                                public void run() {
                                    if (photoEditor != null) {
                                        // A failed render is wrapped in an Exception; a successful
                                        // one passes a null error with the rendered bitmap.
                                        photoEditor.onEditResult(bitmap, th != null ? new Exception(th) : null);
                                    }
                                }
                            });
                        }
                    }
                });
            }
        });
        progressFrame = inflate.findViewById(R.id.progress_frame);
        progressView = (FadingProgressBar) inflate.findViewById(R.id.progress_view);
        contentView = inflate.findViewById(R.id.content_view);
        bottomBar = inflate.findViewById(R.id.bottom_bar);
        overlayEditor = (StickeredPhotoOverlayEditorView) inflate.findViewById(R.id.overlay_editor);
        overlayEditor.setOnTouchListener(this);
        collageView = (StickeredPhotoView) inflate.findViewById(R.id.collage_view);
        collageView.setDataSource(this);
        collageView.setDelegate(this);
        inflate.findViewById(R.id.stickers_button).setOnClickListener(this);
        gestureDetector = new TouchGestureDetector(requireContext(), this);
        gestureDetector.setIsLongpressEnabled(true);
        scaleDetector = new ScaleDetector(requireContext(), this);
        // Quick scale is disabled so a double tap is left to onDoubleTap for resetting zoom, not
        // turned into a scale gesture.
        scaleDetector.setQuickScaleEnabled(false);
        rotationDetector = new RotationGestureDetector(this);
        // The progress stays visible until applyBitmap installs the photo after layout.
        setLoading(true);
        return inflate;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        StickeredPhotoView stickeredPhotoView = collageView;
        if (stickeredPhotoView != null) {
            stickeredPhotoView.release();
        }
        if (ActivityScanController.getInstance() != null) {
            ActivityScanController.getInstance().exitGallery();
        }
        // Recycles buffered touch copies and cancels the delayed dispatch before the views are
        // dropped.
        releaseEvents();
        collageView = null;
        overlayEditor = null;
        bottomBar = null;
    }

    @Override
    public boolean onDoubleTap(MotionEvent motionEvent) {
        // Double tap resets zoom only when no cell is selected.
        if (selectedCollageIndex != -1) {
            return false;
        }
        return collageView.resetZoom();
    }

    @Override
    public boolean onDoubleTapEvent(MotionEvent motionEvent) {
        return true;
    }

    @Override
    public boolean onDown(MotionEvent motionEvent) {
        return true;
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        // Flinging applies only to a cell pan that onScroll started; overlays do not fling.
        if (gestureState != 1 || selectedCollageIndex == -1) {
            return false;
        }
        return collageView.fling(velocityX, velocityY);
    }

    @Override
    public void onGlobalLayout() {
        if (collageView != null) {
            // The first layout after each resume loads the bitmap; applyBitmap installs it only
            // when layoutReady is true, which this method sets at its end.
            if (!layoutReady) {
                loadEditorBitmap();
            }
            // The photo view's bounds are converted into the overlay editor's coordinates so
            // overlay positions line up with the photo on screen.
            Rect rectRelativeTo = ViewUtils.getRectRelativeTo(new Rect(collageView.getLeft(), collageView.getTop(), collageView.getRight(), collageView.getBottom()), contentView, overlayEditor);
            overlayEditor.setEditorBounds(rectRelativeTo.left, rectRelativeTo.top, rectRelativeTo.right, rectRelativeTo.bottom);
            // The canvas scale follows the editor's aspect ratio and is returned to the photo view
            // through getBaseScale.
            stickerCanvas.setScale(overlayEditor.getAspectRatio());
        }
        layoutReady = true;
    }

    @Override
    public void onLongPress(MotionEvent motionEvent) {
    }

    @Override
    public void onPause() {
        super.onPause();
        collageView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
        // Resetting this makes the next layout after resume reload the bitmap.
        layoutReady = false;
    }

    @Override
    public void onResume() {
        super.onResume();
        collageView.getViewTreeObserver().addOnGlobalLayoutListener(this);
        // The sticker picker opens by itself only on the first resume.
        if (firstRun) {
            firstRun = false;
            showStickerPicker();
        }
    }

    @Override
    public boolean onScale(ScaleGestureDetector scaleGestureDetector) {
        if (gestureState == 3) {
            if (selectedOverlay != null) {
                float scaleFactor = scaleGestureDetector.getScaleFactor();
                // The factor is pushed slightly further from 1 in its own direction: 0.9 becomes
                // about 0.8993, 1.1 becomes about 1.1009, and exactly 1.0 becomes 1.0008.
                if (scaleFactor < 1.0f) {
                    scaleFactor /= 1.0008f;
                } else {
                    scaleFactor *= 1.0008f;
                }
                if (isBottomBarVisible()) {
                    hideBottomBar(VIEW_ANIM_DURATION);
                }
                overlayEditor.scaleOverlay(selectedOverlay, scaleFactor);
                refresh(true);
                return true;
            } else if (selectedCollageIndex != -1) {
                return collageView.zoomBy(scaleGestureDetector.getScaleFactor(), scaleGestureDetector.getFocusX(), scaleGestureDetector.getFocusY());
            }
        }
        return false;
    }

    @Override
    public boolean onScaleBegin(ScaleGestureDetector scaleGestureDetector) {
        // A scale gesture can start only from idle, so a pan already in progress keeps control.
        if (gestureState != 0) {
            return false;
        }
        gestureState = 3;
        return true;
    }

    @Override
    public void onScaleEnd(ScaleGestureDetector scaleGestureDetector) {
        if (gestureState == 3) {
            gestureState = 0;
        }
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        if (selectedOverlay != null) {
            gestureState = 1;
            if (isBottomBarVisible()) {
                hideBottomBar(VIEW_ANIM_DURATION);
            }
            // A dragged overlay is raised to the top first, and the editor re-syncs its draw order
            // only when the order actually changed.
            if (overlayManager.bringToFront(selectedOverlay)) {
                overlayEditor.syncOverlayOrder();
            }
            overlayEditor.moveOverlay(selectedOverlay, distanceX, distanceY);
            refresh(true);
            return true;
        } else if (selectedCollageIndex == -1) {
            return false;
        } else {
            gestureState = 1;
            return collageView.panBy(distanceX, distanceY);
        }
    }

    @Override
    public void onShowPress(MotionEvent motionEvent) {
    }

    @Override
    public boolean onSingleTapConfirmed(MotionEvent motionEvent) {
        StickeredPhotoOverlay stickeredPhotoOverlay = selectedOverlay;
        if (stickeredPhotoOverlay != null && overlayManager.bringToFront(stickeredPhotoOverlay)) {
            overlayEditor.syncOverlayOrder();
        }
        return true;
    }

    @Override
    public boolean onSingleTapUp(MotionEvent motionEvent) {
        StickeredPhotoOverlay stickeredPhotoOverlay = selectedOverlay;
        // Only a tap from idle counts; a tap during a pan or scale leaves the state alone.
        if (stickeredPhotoOverlay != null && gestureState == 0) {
            gestureState = 2;
            if (overlayManager.bringToFront(stickeredPhotoOverlay)) {
                overlayEditor.syncOverlayOrder();
            }
        }
        return true;
    }

    @Override
    public boolean onTouch(View view, final MotionEvent motionEvent) {
        final int actionMasked = motionEvent.getActionMasked();
        // ACTION_DOWN (0) starts a fresh gesture; ACTION_POINTER_DOWN (5) before a target exists
        // switches at once to two-finger handling and skips the delayed single-finger pick.
        if (actionMasked != 0) {
            if (actionMasked == 5 && primaryTouchTarget == null) {
                findOverlaysAtPointers(view, motionEvent);
                dispatchPendingEvents(true);
            }
        } else {
            collageView.cancelFling();
            gestureState = 0;
            primaryTouchTarget = null;
            secondaryTouchTarget = null;
            // Clears any leftover buffer and pending timer from the previous gesture before this
            // one starts buffering.
            releaseEvents();
            startTouchTimer(motionEvent);
        }
        TouchEventListener touchEventListener = primaryTouchTarget;
        if (touchEventListener != null) {
            touchEventListener.onTouchEvent(motionEvent);
            TouchEventListener touchEventListener2 = secondaryTouchTarget;
            if (touchEventListener2 != null) {
                touchEventListener2.onTouchEvent(motionEvent);
            }
        } else {
            // A copy is kept because the framework recycles the original event after dispatch.
            pendingEvents.add(MotionEvent.obtain(motionEvent));
        }
        if (actionMasked == 1 || actionMasked == 3) {
            // If the finger lifts before the 90 ms timer, the buffered events go straight to the
            // single-touch detector without a target lookup; otherwise the buffer is just
            // released.
            if (primaryTouchTarget == null) {
                dispatchPendingEvents(false);
            } else {
                releaseEvents();
            }
            // When a finger drag of an overlay ends and isPlacementClear reports true for the
            // photo's size, the overlay is removed from the list and the editor is notified.
            if (selectedOverlay != null && gestureState == 1 && actionMasked == 1) {
                int width = bitmap.getWidth();
                int height = bitmap.getHeight();
                if (overlayEditor.isPlacementClear(selectedOverlay, width, height)) {
                    overlayManager.remove(selectedOverlay);
                    overlayEditor.onOverlayChanged(selectedOverlay);
                    refresh(true);
                }
            }
            bottomBar.animate().cancel();
            if (!isBottomBarVisible()) {
                showBottomBar(VIEW_ANIM_DURATION);
            }
            // Selection lasts for one gesture only.
            selectedOverlay = null;
            selectedCollageIndex = -1;
        }
        return true;
    }

    private void setAnimState(int anm){
        animState = anm;
        // Example: a hide requested at time t blocks any further hide request until t+10 ms, after
        // which a new one cancels and restarts the fade.
        animDeadline = SystemClock.elapsedRealtime() + ANIM_MAX_MILLISECS;
    }

    private boolean isAnimState(int anm){
        return ((animState == anm) && (SystemClock.elapsedRealtime() < animDeadline));
    }

    private void setLoading(boolean loading) {
        progressFrame.setVisibility(loading ? View.VISIBLE : View.GONE);
        FadingProgressBar fadingProgressBar = progressView;
        if (loading) {
            fadingProgressBar.show();
        } else {
            fadingProgressBar.hide();
        }
    }

    @Override
    public void showBitmap(Bitmap bitmap, boolean reset) {
        applyBitmap(bitmap);
    }

    private void showBottomBar(long durationMSec) {
        float f = 1.0f;
        // Ignores a show that repeats one made within the last 10 ms; otherwise any running fade
        // is cancelled first.
        if (isAnimState(ANIM_SHOW)) {
            return;
        }
        cancelBottomBarAnimation();
        if (durationMSec > 0) {
            setAnimState(ANIM_SHOW);
            bottomBar.setVisibility(View.VISIBLE);
            bottomBar.animate().alpha(f).setDuration(durationMSec).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    // Clearing the deadline when the fade ends lets the next request take effect
                    // at once.
                    animState = 0;
                    animDeadline = 0L;
                }
            });
        } else {
            bottomBar.setAlpha(f);
            bottomBar.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public float getBaseScale(StickeredPhotoView v) {
        return stickerCanvas.getScale();
    }

    private void hideBottomBar(long durationMSec) {
        float alpha = 0.0f;
        // Same rule as showBottomBar, using the hide state 2.
        if (isAnimState(2)) {
            return;
        }
        cancelBottomBarAnimation();
        if (durationMSec > 0) {
            setAnimState(ANIM_HIDE);
            bottomBar.animate().alpha(alpha).setDuration(durationMSec).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animator) {
                    animState = 0;
                    // Visibility 4 is View.INVISIBLE, so the bar keeps its layout space while
                    // hidden.
                    bottomBar.setVisibility(4);
                    animDeadline = 0L;
                }
            });
            return;
        }
        // With a non-positive duration the bar is hidden at once, with no listener.
        bottomBar.setVisibility(4);
        bottomBar.setAlpha(alpha);
    }

    private void applyBitmap(Bitmap bitmap) {
        // A null bitmap is ignored, and a bitmap that arrives before layout is only stored until
        // the next call after layoutReady.
        if (bitmap != null) {
            this.bitmap = bitmap;
            if (layoutReady) {
                CropState cropState = this.stickerCanvas;
                if (cropState != null) {
                    cropState.getCell().thumbnail = bitmap;
                    setLoading(false);
                    resetOverlays();
                }
            }
        }
    }

    @Override
    public CellState getCellState(StickeredPhotoView stickeredPhotoView) {
        return stickerCanvas.getCell();
    }

    @Override
    public List<StickeredPhotoOverlay> getOverlays(StickeredPhotoView stickeredPhotoView) {
        return null;
    }

    // After a short delay, picks the touched target and hands the buffered events to the single-touch detector.
    private void startTouchTimer(MotionEvent motionEvent) {
        pendingEvents.clear();
        // The coordinates are copied now because the event object is not kept past this call.
        final int rawX = (int) motionEvent.getRawX();
        final int rawY = (int) motionEvent.getRawY();
        touchHandler = new Handler();
        touchHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                findTargetAt(rawX, rawY);
                dispatchPendingEvents(false);
            }
        }, 90);
    }

    private void dispatchPendingEvents(boolean twoFingers) {
        // Replay starts from idle, and the chosen detectors stay the targets until the next
        // ACTION_DOWN.
        gestureState = 0;
        if (twoFingers) {
            primaryTouchTarget = scaleDetector;
            secondaryTouchTarget = rotationDetector;
        } else {
            primaryTouchTarget = gestureDetector;
            secondaryTouchTarget = null;
        }
        for (MotionEvent motionEvent : pendingEvents) {
            primaryTouchTarget.onTouchEvent(motionEvent);
            TouchEventListener touchEventListener = secondaryTouchTarget;
            if (touchEventListener != null) {
                touchEventListener.onTouchEvent(motionEvent);
            }
        }
        // Clearing here also cancels the delayed single-finger pick, so after a two-finger pick it
        // cannot overwrite the targets.
        releaseEvents();
    }

    private void findOverlaysAtPointers(View view, MotionEvent motionEvent) {
        int x1;
        int y1;
        int x2;
        int y2;
        int[] location = new int[2];
        location[0] = 0;
        location[1] = 0;
        view.getLocationOnScreen(location);
        // Pointer positions are local to the view, so the view's screen position is added to match
        // the raw screen coordinates findTargetAt uses; a view at (0, 200) with a pointer at (100,
        // 50) gives (100, 250).
        x1 = ((int) motionEvent.getX(0)) + location[0];
        y1 = ((int) motionEvent.getY(0)) + location[1];
        x2 = ((int) motionEvent.getX(1)) + location[0];
        y2 = ((int) motionEvent.getY(1)) + location[1];
        // The overlay is looked up from the rectangle spanned by the two pointers, not from a
        // single point.
        selectedOverlay = overlayEditor.findOverlayInRect(x1, y1, x2, y2);
        overlayOffset = selectedOverlay != null ? selectedOverlay.getRotation() : 0.0f;
    }

    private boolean findTargetAt(int x, int y) {
        selectedCollageIndex = -1;
        // An overlay hit takes priority; the photo cell is checked only when no overlay lies under
        // the point.
        selectedOverlay = overlayEditor.findOverlayAt(x, y);
        overlayOffset = selectedOverlay != null ? selectedOverlay.getRotation() : 0;
        if (selectedOverlay == null) {
            selectedCollageIndex = collageView.cellIdAt(x, y);
        }
        // True when either an overlay or a cell was found.
        return (selectedOverlay == null && selectedCollageIndex == -1) ? false : true;
    }

    @Override
    public void onZoomChanged(StickeredPhotoView v, float zoom) {
        // Zoom and pan are copied into the shared cell state so the renderer built on confirm,
        // which receives stickerCanvas, uses the same view.
        stickerCanvas.getCell().zoom = zoom;
        refresh(true);
    }

    @Override
    public void onPanChanged(StickeredPhotoView v, float panx, float pany) {
        CellState cellState = stickerCanvas.getCell();
        cellState.panX = panx;
        cellState.panY = pany;
        refresh(true);
    }

    @Override
    public void onRotate(RotationGestureDetector rotationGestureDetector) {
        StickeredPhotoOverlay overlay = selectedOverlay;
        if (overlay != null) {
            if (isBottomBarVisible()) {
                hideBottomBar(VIEW_ANIM_DURATION);
            }
            // Example: an overlay selected at 30 with a gesture angle of 45 is given 15.
            float rotate = (-overlayOffset) + rotationGestureDetector.getAngle();
            overlayEditor.rotateOverlay(overlay, rotate);
            refresh(true);
        }
    }

    private void refresh(boolean z){
    }
}
