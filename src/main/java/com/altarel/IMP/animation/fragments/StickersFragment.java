/*
 * Shows an animation built from the editor view model's frames and lets the user place, drag,
 * scale, rotate and discard stickers on top of it. Touches on the overlay editor are buffered as
 * copies until the gesture's kind is known. A second finger within 70 ms sends them to the scale
 * and rotation detectors for the overlay found between both pointers. Otherwise a delayed runnable
 * selects the overlay under the first touch, or the lift sends them to the tap and scroll
 * detector. The selected overlay, gesture state and start rotation are shared fields that the
 * detector callbacks read and onTouch resets, and the bottom bar fades out during manipulation and
 * back in when the finger lifts.
 */
package com.altarel.IMP.animation.fragments;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;

import com.altarel.IMP.activity.photocollageeditor.RotationGestureDetector;
import com.altarel.IMP.activity.photocollageeditor.ScaleDetector;
import com.altarel.IMP.activity.photocollageeditor.StickerPickerController;
import com.altarel.IMP.activity.photocollageeditor.TouchEventListener;
import com.altarel.IMP.animation.AnimationEditorViewModel;
import com.altarel.IMP.stickeredphotoeditor.StickeredPhotoOverlay;
import com.altarel.IMP.stickeredphotoeditor.StickeredPhotoOverlayEditorView;
import com.altarel.IMP.stickeredphotoeditor.StickerOverlay;
import com.altarel.IMP.ui.application.DeviceClassifier;
import com.altarel.IMP.ui.view.FixedAspectRatioLayout;
import com.altarel.IMP.ui.view.TouchGestureDetector;
import com.altarel.IMP.ui.viewcontroller.ViewController;
import com.altarel.realtimes.Sticker;
import com.altarel.util.RtLogger;

import bd.com.robi.mydrive.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Registers itself as the overlay editor's touch listener and consumes every event it receives.
 */
public class StickersFragment extends Fragment implements View.OnTouchListener {

    private AnimationEditorViewModel editorViewModel;
    private AnimationDrawable animationDrawable;
    private ImageView imageView;
    private View bottomBar;
    private FixedAspectRatioLayout aspectRatioLayout;
    private StickeredPhotoOverlayEditorView overlayEditor;
    private TouchGestureDetector gestureDetector;
    private ScaleDetector scaleDetector;
    private RotationGestureDetector rotateDetector;
    /**
     * Receives each touch event once the gesture is classified; while null, onTouch buffers events
     * instead.
     */
    private TouchEventListener activeTouchHandler;
    /**
     * Second receiver, set to the rotation detector only for two-finger gestures, next to the
     * scale detector.
     */
    private TouchEventListener secondaryTouchHandler;
    /**
     * Copies of events received before a handler is chosen, each recycled by clearPendingEvents;
     * allocated in onAttach, so it exists before any touch or detach.
     */
    private List<MotionEvent> pendingEvents;
    /**
     * Holds the 70 ms delayed selection; clearing its callbacks is how a second finger or an early
     * lift cancels the single-finger path.
     */
    private Handler handler;
    private View stickersButton;
    /**
     * Overlay under the current gesture, or null; onTouch drops it when the gesture ends.
     */
    private StickeredPhotoOverlay selectedOverlay;
    /**
     * One of the GESTURE_STATE constants; scaling can only begin from idle, so a drag already
     * under way blocks scaling.
     */
    private int gestureState;
    /**
     * Rotation of the selected overlay at selection time, used as the base for rotation updates; 0
     * when nothing is selected.
     */
    private float startRotation;

    /**
     * 0 means no fade is running, 1 fading in, 2 fading out; with stateExpiry it suppresses repeat
     * show or hide calls. The initial 2 has an expiry of 0, so it blocks nothing.
     */
    private int barState = 2;
    private long stateExpiry = 0;

    /**
     * Alpha must be exactly 1, so a bar partway through a fade counts as not visible and is shown
     * again on lift.
     */
    private boolean isBottomBarVisible() {
        return (bottomBar.getVisibility() == View.VISIBLE && bottomBar.getAlpha() == 1.0f);
    }

    /**
     * Pins the overlay editor to the image view's layout box; the values are only meaningful after
     * layout, which is why it runs from a posted runnable.
     */
    private void updateEditorBounds() {
        final int imageLeft = imageView.getLeft(), imageTop = imageView.getTop(),
                imageRight = imageView.getRight(), imageBottom = imageView.getBottom();
        overlayEditor.setEditorBounds(imageLeft, imageTop, imageRight, imageBottom);
    }

    /**
     * Cancels any running fade and clears the guard so a new show or hide starts fresh.
     */
    private void resetBottomBarAnimation() {
        bottomBar.animate().cancel();
        barState = 0;
        stateExpiry = 0;
    }

    /**
     * Only a completion result of 1 adds a sticker. The new overlay is scaled to 0.16 on tablets
     * and 0.25 elsewhere, placed at coordinates 0.5, 0.5, and added to the shared editor layout;
     * the editor view then reloads to show it.
     */
    private void showStickerPicker() {
        final StickerPickerController picker = new StickerPickerController();
        picker.showModal(new ViewController.PresentationCompletionHandler() {
            @Override
            public void viewControllerDidFinishPresentation(ViewController vc, int result) {
                if (result == 1) {
                    final Sticker sticker = picker.getSelectedSticker();
                    final StickeredPhotoOverlay overlay = new StickerOverlay(sticker);
                    if (DeviceClassifier.getInstance().isTablet()) {
                        overlay.setScaleX(0.16f);
                        overlay.setScaleY(0.16f);
                    } else {
                        overlay.setScaleX(0.25f);
                        overlay.setScaleY(0.25f);
                    }
                    overlay.setX(0.5f);
                    overlay.setY(0.5f);
                    editorViewModel.getEditorLayout().add(overlay);
                    overlayEditor.reloadOverlays();
                }
            }
        });
    }

    public static StickersFragment newInstance() {
        return new StickersFragment();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        pendingEvents = new ArrayList<>(16);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_stickers, container, false);

        final ViewModelProvider provider = new ViewModelProvider(requireActivity());
        editorViewModel = provider.get(AnimationEditorViewModel.class);
        // Busy disables the sticker button through the observer registered below until rebuildGif
        // clears it.
        editorViewModel.setBusy(true);
        imageView = view.findViewById(R.id.image_view);
        bottomBar = view.findViewById(R.id.bottom_bar);
        aspectRatioLayout = view.findViewById(R.id.fixed_aspect_ratio_container);
        // Sizes the container from the model's image dimensions; showPreview repeats this when the
        // preview bitmap arrives.
        aspectRatioLayout.setAspectRatioWidth(editorViewModel.getImageSize().getWidth());
        aspectRatioLayout.setAspectRatioHeight(editorViewModel.getImageSize().getHeight());

        overlayEditor = view.findViewById(R.id.overlay_editor);
        overlayEditor.setLayout(editorViewModel.getEditorLayout());
        // All touches on the editor go through onTouch, which decides which detector gets them.
        overlayEditor.setOnTouchListener(this);

        stickersButton = view.findViewById(R.id.stickers_button);
        stickersButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showStickerPicker();
            }
        });

        editorViewModel.getBusy().observe(getViewLifecycleOwner(), this::onBusyChanged);
        setupGestures();

        // Loading starts before the observers attach; the preview and frames-loaded callbacks each
        // remove their own observer after the first value.
        editorViewModel.loadFrames();
        editorViewModel.getPreviewBitmap().observe(getViewLifecycleOwner(), this::showPreview);
        editorViewModel.getFramesLoaded().observe(getViewLifecycleOwner(), this::onFramesReady);
        // The picker opens as soon as the view is created, before the frames finish loading.
        showStickerPicker();

        return view;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Recycles buffered copies and cancels a pending delayed selection so it cannot run after
        // detach.
        clearPendingEvents();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        final int action = event.getActionMasked();
        switch (action) {
            // Each new first finger resets classification: the state goes idle, both handlers are
            // dropped, old copies are recycled and a 70 ms delayed selection is scheduled.
            case MotionEvent.ACTION_DOWN:
                gestureState = GESTURE_STATE_IDLE;
                activeTouchHandler = null;
                secondaryTouchHandler = null;
                clearPendingEvents();
                scheduleLongPress(event);
                break;

            // A second finger before the delay fires makes this a pinch: the overlay between the
            // two pointers is selected and the buffered events are replayed into the scale and
            // rotation detectors, which also cancels the delayed runnable.
            case MotionEvent.ACTION_POINTER_DOWN:
                if (activeTouchHandler == null) {
                    selectOverlayAtPointers(v, event);
                    dispatchPendingEvents(true);
                }
                break;
        }

        // Once classified, the live event goes straight to the handlers; before that, a copy is
        // kept because the framework may reuse the event object after this method returns.
        if (activeTouchHandler != null) {
            activeTouchHandler.onTouchEvent(event);
            if (secondaryTouchHandler != null) {
                secondaryTouchHandler.onTouchEvent(event);
            }
        } else {
            pendingEvents.add(MotionEvent.obtain(event));
        }

        switch (action) {
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                // A lift before the delay fires is a quick tap: buffered events go to the tap and
                // scroll detector without preselecting, so its single-tap callback does the
                // selection.
                if (activeTouchHandler == null) {
                    dispatchPendingEvents(false);
                } else {
                    clearPendingEvents();
                }

                // Check if we should discard the overlay.
                if (selectedOverlay != null && gestureState == GESTURE_STATE_DRAGGING && action == MotionEvent.ACTION_UP) {
                    // Only a completed drag can discard, not a cancel or a pinch; the editor
                    // decides from the overlay and the image view's current size.
                    final int imageWidth = imageView.getWidth();
                    final int imageHeight = imageView.getHeight();
                    if (overlayEditor.isPlacementClear(selectedOverlay, imageWidth, imageHeight)) {
                        // Remove the overlay
                        editorViewModel.getEditorLayout().remove(selectedOverlay);
                        overlayEditor.onOverlayChanged(selectedOverlay);
                    }
                }
                // Any fade in progress is stopped, and a bar that is not fully visible fades back
                // in over 250 ms.
                bottomBar.animate().cancel();
                if (!isBottomBarVisible()) {
                    showBottomBar(250);
                }
                // The next gesture starts with no overlay until one of the selection paths sets
                // one.
                selectedOverlay = null;
                break;
        }

        // Returning true for every event keeps the editor receiving the rest of the gesture.
        return true;
    }

    /**
     * Builds three detectors that share selectedOverlay and gestureState; onTouch chooses which of
     * them receives events.
     */
    private void setupGestures() {
        gestureDetector = new TouchGestureDetector(requireContext(), new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                if (selectedOverlay != null) {
                    gestureState = GESTURE_STATE_DRAGGING;
                    if (isBottomBarVisible()) {
                        hideBottomBar(250);
                    }

                    // Bring the dragged sticker to the front before moving it.
                    if (editorViewModel.getEditorLayout().bringToFront(selectedOverlay)) {
                        // Resync runs only when bringToFront reports a change, so later scroll
                        // steps on a sticker already in front skip it.
                        overlayEditor.syncOverlayOrder();
                    }
                    overlayEditor.moveOverlay(selectedOverlay, distanceX, distanceY);
                    return true;
                }
                return super.onScroll(e1, e2, distanceX, distanceY);
            }

            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                // Tap coordinates are raw screen values, the same space the delayed selection
                // uses.
                selectOverlayAt((int) e.getRawX(), (int) e.getRawY());
                if (selectedOverlay != null) {
                    if (editorViewModel.getEditorLayout().bringToFront(selectedOverlay)) {
                        overlayEditor.syncOverlayOrder();
                    }
                }
                return true;
            }
        });

        scaleDetector = new ScaleDetector(requireContext(), new ScaleGestureDetector.OnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                // Scaling needs onScaleBegin to have claimed the gesture from idle and an overlay
                // to be selected.
                if (gestureState == GESTURE_STATE_SCALING && selectedOverlay != null) {
                    float scale = detector.getScaleFactor();
                    // Slightly amplify each scale step.
                    scale = scale < 1 ? (scale / 1.0008f) : (scale * 1.0008f);
                    if (isBottomBarVisible()) {
                        hideBottomBar(250);
                    }

                    overlayEditor.scaleOverlay(selectedOverlay, scale);
                    return true;
                }

                return false;
            }

            @Override
            public boolean onScaleBegin(ScaleGestureDetector detector) {
                // Refuses to start while dragging, so a scroll that began first keeps control.
                if (gestureState == GESTURE_STATE_IDLE) {
                    gestureState = GESTURE_STATE_SCALING;
                    return true;
                }

                return false;
            }

            @Override
            public void onScaleEnd(ScaleGestureDetector detector) {
                // Returns to idle only if scaling owned the state, leaving a drag state untouched.
                if (gestureState == GESTURE_STATE_SCALING) {
                    gestureState = GESTURE_STATE_IDLE;
                }
            }
        });
        // Turns off quick scale, the double-tap-and-drag scale gesture, so only two-finger pinches
        // scale.
        scaleDetector.setQuickScaleEnabled(false);

        rotateDetector = new RotationGestureDetector(new RotationGestureDetector.OnRotateListener() {
            @Override
            public void onRotate(RotationGestureDetector detector) {
                // Rotation depends only on a selected overlay, not on gestureState, so it runs
                // alongside scaling during the same pinch.
                if (selectedOverlay != null) {
                    if (isBottomBarVisible()) {
                        hideBottomBar(250);
                    }
                    // rotateOverlay negates its value, so the sticker turns to the rotation captured
                    // at pinch start minus the detector angle. Example: start 30 and angle 10 give 20.
                    overlayEditor.rotateOverlay(selectedOverlay, -startRotation + detector.getAngle());
                }
            }
        });
    }

    /**
     * The deadline lies kAnimationTime ms ahead; after it, isInBarState stops blocking even if the
     * fade is still running.
     */
    private void setBarState(int state) {
        barState = state;
        stateExpiry = SystemClock.elapsedRealtime() + kAnimationTime;
    }

    /**
     * Example: a hide at time T sets state 2 until T+10 ms; a second hide at T+5 returns early,
     * while one at T+20 restarts the fade from the current alpha.
     */
    private boolean isInBarState(int state) {
        return barState == state && SystemClock.elapsedRealtime() < stateExpiry;
    }

    /**
     * The Boolean is not inspected; the first value removes the observer, builds the animation,
     * and posts the bounds update so it runs after this callback rather than during it.
     */
    private void onFramesReady(Boolean ready) {
        editorViewModel.getFramesLoaded().removeObservers(getViewLifecycleOwner());
        rebuildGif();
        imageView.post(new Runnable() {
            @Override
            public void run() {
                updateEditorBounds();
            }
        });
    }


    /**
     * The sticker button is enabled only while the model is not busy; a null value would throw
     * when unboxed.
     */
    private void onBusyChanged(Boolean busy) {
        final boolean ready = !busy;
        stickersButton.setEnabled(ready);
    }

    /**
     * Skips if a fade-in started within the last kAnimationTime ms; a zero duration shows the bar
     * at once and leaves barState at 0.
     */
    private void showBottomBar(long duration) {
        if (isInBarState(1)) {
            return;
        }

        resetBottomBarAnimation();
        if (duration > 0) {
            setBarState(1);
            bottomBar.setVisibility(View.VISIBLE);
            bottomBar.animate().alpha(1).setDuration(duration)
                    .setListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            // Clears the guard so later show or hide calls proceed.
                            barState = 0;
                            stateExpiry = 0;
                        }
                    });
        } else {
            bottomBar.setAlpha(1);
            bottomBar.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Stops any previous animation, then builds a looping drawable with one bitmap frame per URI
     * in list order.
     */
    private void rebuildGif() {
        final long start = SystemClock.elapsedRealtime();

        if (animationDrawable != null && animationDrawable.isRunning()) {
            animationDrawable.stop();
        }
        animationDrawable = new AnimationDrawable();
        animationDrawable.setOneShot(false);

        final List<Uri> frames = editorViewModel.getFrameUris();
        // Integer division: 12 fps gives 83 ms per frame, a rate above 1000 gives 0, and a rate of
        // 0 throws ArithmeticException.
        final int frameTiming = 1000 / editorViewModel.getFrameRate();
        for (Uri frameUri : frames) {
            // Each bitmap loads synchronously on the main thread, where LiveData delivers this
            // callback, before playback starts.
            final Bitmap bitmap = editorViewModel.getBitmapLoader().loadBitmap(frameUri);
            BitmapDrawable drawable = new BitmapDrawable(getResources(), bitmap);
            animationDrawable.addFrame(drawable, frameTiming);
        }
        imageView.setImageDrawable(animationDrawable);
        animationDrawable.start();
        // Clearing busy re-enables the sticker button through onBusyChanged.
        editorViewModel.setBusy(false);

        final long duration = SystemClock.elapsedRealtime() - start;
        RtLogger.debug("AnimationEditor", "Encoding GIF finished in " + duration + "ms");
    }

    /**
     * Also runs once; it shows a still bitmap until rebuildGif replaces it with the animation, and
     * re-reads the image size from the model.
     */
    private void showPreview(Bitmap previewBitmap) {
        editorViewModel.getPreviewBitmap().removeObservers(getViewLifecycleOwner());
        aspectRatioLayout.setAspectRatioWidth(editorViewModel.getImageSize().getWidth());
        aspectRatioLayout.setAspectRatioHeight(editorViewModel.getImageSize().getHeight());
        imageView.setImageBitmap(previewBitmap);
    }

    /**
     * Removing all callbacks cancels the delayed selection, and nulling the handler marks that
     * none is pending; each copy is recycled before the list is emptied.
     */
    private void clearPendingEvents() {
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
            handler = null;
        }
        if (pendingEvents != null) {
            for (MotionEvent pendingEvent : pendingEvents) {
                pendingEvent.recycle();
            }

            pendingEvents.clear();
        }
    }

    /**
     * true sends events to the scale and rotation detectors, false to the tap and scroll detector
     * alone; buffered events are replayed in arrival order, then released.
     */
    private void dispatchPendingEvents(boolean selectOverlay) {
        gestureState = GESTURE_STATE_IDLE;
        if (selectOverlay) {
            activeTouchHandler = scaleDetector;
            secondaryTouchHandler = rotateDetector;
        } else {
            activeTouchHandler = gestureDetector;
            secondaryTouchHandler = null;
        }

        for (MotionEvent motionEvent : pendingEvents) {
            switch (motionEvent.getActionMasked()) {
                case MotionEvent.ACTION_MOVE:
                    // Fallthrough
                default:
                    activeTouchHandler.onTouchEvent(motionEvent);
                    if (secondaryTouchHandler != null) {
                        secondaryTouchHandler.onTouchEvent(motionEvent);
                    }
                    break;
            }
        }
        clearPendingEvents();
    }

    /**
     * The runnable picks the overlay at the down position captured now, not at the latest pointer
     * position; Handler() binds to the calling thread's looper.
     */
    private void scheduleLongPress(final MotionEvent event) {
        pendingEvents.clear();
        final int downRawX = (int) event.getRawX();
        final int downRawY = (int) event.getRawY();
        handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                selectOverlayAt(downRawX, downRawY);
                dispatchPendingEvents(false);
            }
        }, 70);
    }

    /**
     * Converts pointers 0 and 1 from view to screen coordinates, the space of raw event values.
     * Example: a view at screen position (0, 200) and a pointer at (100, 50) give (100, 250).
     */
    private void selectOverlayAtPointers(View view, MotionEvent event) {
        final int[] location = new int[] {0, 0};
        view.getLocationOnScreen(location);
        int x0 = (int)event.getX(0) + location[0];
        int y0 = (int)event.getY(0) + location[1];
        int x1 = (int)event.getX(1) + location[0];
        int y1 = (int)event.getY(1) + location[1];

        this.selectedOverlay = overlayEditor.findOverlayInRect(x0, y0, x1, y1);
        this.startRotation = (this.selectedOverlay != null ? this.selectedOverlay.getRotation() : 0);
    }

    /**
     * Mirrors showBottomBar: after a timed fade to alpha 0 the bar becomes INVISIBLE, so it keeps
     * its layout space.
     */
    private void hideBottomBar(long duration) {
        if (isInBarState(2)) {
            return;
        }

        resetBottomBarAnimation();
        if (duration > 0) {
            setBarState(2);
            bottomBar.animate().alpha(0).setDuration(duration)
                    .setListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            barState = 0;
                            bottomBar.setVisibility(View.INVISIBLE);
                            stateExpiry = 0;
                        }
                    });
        } else {
            bottomBar.setVisibility(View.INVISIBLE);
            bottomBar.setAlpha(0);
        }
    }

    /**
     * Hit-tests raw screen coordinates, stores the found overlay's rotation as the pinch base, and
     * reports whether anything was hit.
     */
    private boolean selectOverlayAt(int x, int y) {
        this.selectedOverlay = overlayEditor.findOverlayAt(x, y);
        this.startRotation = (this.selectedOverlay != null ? this.selectedOverlay.getRotation() : 0);
        return this.selectedOverlay != null;
    }

    private static final int GESTURE_STATE_IDLE = 0;
    private static final int GESTURE_STATE_DRAGGING = 1;
    private static final int GESTURE_STATE_SCALING = 3;
    private static final long kAnimationTime = 10; // 0.010 sec
}
