/*
 * Fragment that lets the user turn, flip and finely rotate a photo, previewing on a small copy and
 * rendering the full-size copy on confirm. Two ImageTransform values are kept in step:
 * previewTransform for the scaled preview and outputTransform for the full source, and every turn,
 * flip or slider move updates both. Each change calls applyRotation, which cancels any running
 * preview render and submits renderTask to a single-thread executor. renderTask applies the
 * transform, then the fine rotation, and hands the result to a PreviewUpdater posted to the UI
 * thread. The first preview waits for a global layout pass (listener added in onResume) so the
 * ImageView has a size.
 */
package com.altarel.IMP.photoeditor.fragments;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.curation.BitmapUtils;
import app.curation.SnapSeekBar;
import app.editor.EditorHost;
import app.editor.PhotoEditorFragment;

import com.altarel.IMP.eventtracker.PhotoEditorEvent;
import com.altarel.IMP.photoeditor.rotation.EditorRotationOption;
import com.altarel.IMP.photoeditor.rotation.ImageTransform;
import com.altarel.IMP.photoeditor.rotation.RotationOptionAdapter;
import com.altarel.IMP.photoeditor.rotation.RotationOptionListener;
import com.altarel.util.FloatRange;
import com.altarel.widget.FadingProgressBar;

import bd.com.robi.mydrive.R;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * Photo editor screen for rotating and flipping the image.
 */
public class RotationFragment extends PhotoEditorFragment implements ViewTreeObserver.OnGlobalLayoutListener, RotationOptionListener {
    /**
     * Slider bounds in degrees, -15 to 15 with 0 as the midpoint; rotateBitmap rejects angles
     * beyond ±90.
     */
    private final FloatRange rotationRange;

    private View progressFrame;
    private FadingProgressBar progressBar;

    private ImageView imageView;
    /**
     * Full-size image last passed to showPreview; the confirm button renders from it.
     */
    private Bitmap sourceBitmap;
    /**
     * Copy of sourceBitmap scaled to 70% of the ImageView; background renders start from this.
     */
    private Bitmap previewBitmap;
    private ImageTransform previewTransform;
    private ImageTransform outputTransform;

    private RotationOptionAdapter optionAdapter;
    private ExecutorService executor;
    /**
     * Last submitted render, kept so the next change or onDetach can interrupt it.
     */
    private Future<?> pendingTask;
    private Runnable renderTask;
    private PreviewUpdater imageUpdater;

    private SnapSeekBar rotationSlider;
    /**
     * Counts of turns and flips made in this fragment, added to the host's broadcast event only
     * when the user confirms.
     */
    private PhotoEditorEvent.RotateFlipCounts eventLog;

    /**
     * True only between a global layout callback and the next onPause; showPreview stores the
     * bitmap but does not render until it is set.
     */
    private boolean layoutReady;

    public RotationFragment() {
        super();

        rotationRange = new FloatRange(-15, 15, 0);

        eventLog = new PhotoEditorEvent.RotateFlipCounts();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.photo_rotation_view, container, false);

        view.setClickable(true);

        progressFrame = view.findViewById(R.id.progress_frame);
        progressBar = view.findViewById(R.id.progress_view);

        TextView titleView = view.findViewById(R.id.editor_title_view);
        titleView.setText(R.string.editor_rotation_title);

        View cancelButton = view.findViewById(R.id.cancel_button);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                photoEditor.onEditResultCancel();
            }
        });


        hideButtonsExceptConfirm(view);

        View commitButton = view.findViewById(R.id.confirm_button);
        commitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View button) {
                setProgressVisible(true);
                // Disabling the button stops a second tap from starting another full-size render
                // while this one runs.
                button.setEnabled(false);

                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // Render the full resolution output.
                        Bitmap result = null;
                        Bitmap renderedTemp = null;
                        Exception error = null;

                        try {
                            // Reading the field once gives both steps the same transform even if
                            // the user changes it meanwhile.
                            ImageTransform transform = outputTransform;
                            renderedTemp = renderTransformed(sourceBitmap, transform);
                            result = rotateBitmap(renderedTemp, transform.getFineRotation());
                        } catch (Exception e) {
                            error = e;
                        } finally {
                            // The intermediate bitmap is recycled in finally, so it is freed
                            // whether the second step succeeds or throws.
                            if (renderedTemp != null) {
                                renderedTemp.recycle();
                            }
                        }

                        // On failure result stays null and error holds the exception; both go to
                        // onEditResult so the host sees either outcome.
                        if (photoEditor != null) {
                            photoEditor.getBroadcastEvent().addRotateFlipCounts(eventLog);

                            final Bitmap finalResult = result;
                            final Exception finalError = error;

                            photoEditor.postOnUI(new Runnable() {
                                @Override
                                public void run() {
                                    if (photoEditor != null) {
                                        photoEditor.onEditResult(finalResult, finalError);
                                    }
                                }
                            });
                        }
                    }
                }).start();
            }
        });

        // Placeholder transforms exist before the slider and list are wired up, so their listeners
        // never find a null transform; showPreview replaces them with sized ones.
        previewTransform = new ImageTransform(1, 1);
        outputTransform = new ImageTransform(1, 1);

        imageView = view.findViewById(R.id.imageView);

        setupRotationSlider(view);
        setupRecyclerView(view);
        setProgressVisible(true);

        // One worker thread means renders run one at a time, in the order they were submitted.
        executor = Executors.newSingleThreadExecutor();
        imageUpdater = new PreviewUpdater(this);

        renderTask = new Runnable() {
            @Override
            public void run() {
                final Thread self = Thread.currentThread();

                // Captured locally so a newer transform assigned on the UI thread cannot change
                // this render halfway through.
                ImageTransform transform = previewTransform;
                Bitmap renderedPreviewTemp = renderTransformed(previewBitmap, transform);

                // applyRotation cancels with interruption, so a superseded render stops here
                // instead of posting a stale preview.
                if (self.isInterrupted()) {
                    return;
                }

                final Bitmap renderedPreview = rotateBitmap(renderedPreviewTemp, transform.getFineRotation());
                renderedPreviewTemp.recycle();

                if (self.isInterrupted()) {
                    return;
                }

                final EditorHost host = photoEditor;
                if (host != null) {
                    // The same PreviewUpdater is reused; if two renders post before the UI runs,
                    // both runs show the latest bitmap set.
                    imageUpdater.setPendingBitmap(renderedPreview);
                    host.postOnUI(imageUpdater);
                }
            }
        };

        return view;
    }

    @Override
    public void onDetach() {
        super.onDetach();

        // Teardown order: interrupt the current render, stop the executor, then cut the updater's
        // link to the fragment so queued UI posts do nothing.
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }

        if (executor != null) {
            executor.shutdown();
            executor = null;
        }

        if (imageUpdater != null) {
            imageUpdater.release();
            imageUpdater = null;
        }

        renderTask = null;

        if (optionAdapter != null){
            optionAdapter.setListener(null);
        }

        if (rotationSlider != null) {
            rotationSlider.setListener(null);
        }
    }

    /*
     * Monitors layout to set initial preview.
     */

    @Override
    public void onGlobalLayout() {
        // Posting to the UI thread defers showPreview until the layout pass has finished, when the
        // ImageView's width and height are final.
        layoutReady = true;

        final EditorHost host = photoEditor;
        if (host != null) {
            host.postOnUI(new Runnable() {
                @Override
                public void run() {
                    if (photoEditor != null) {
                        showPreview(photoEditor.getBitmap());
                    }
                }
            });
        }
    }

    /*
     * Fragment lifecycle
     */

    @Override
    public void onPause() {
        super.onPause();

        // Without the listener and with layoutReady cleared, a bitmap delivered while paused is
        // stored but not rendered until the next layout after onResume.
        imageView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
        layoutReady = false;
    }

    @Override
    public void onResume() {
        super.onResume();

        imageView.getViewTreeObserver().addOnGlobalLayoutListener(this);
    }

    /*
     * UI events
     */

    private void setProgressVisible(boolean visible) {
        progressFrame.setVisibility(visible ? View.VISIBLE : View.GONE);

        if (visible) {
            progressBar.show();
        } else {
            progressBar.hide();
        }
    }

    /*
     * Bitmap transform
     */

    @Override
    public void showBitmap(Bitmap bitmap, boolean rotated) {
        showPreview(bitmap);
    }

    private static Bitmap rotateBitmap(Bitmap bitmap, float deg) {
        // Beyond ±90 degrees cos and sin no longer describe the rotated frame, so the fit
        // calculation below would be wrong.
        if (StrictMath.abs(deg) > 90) {
            throw new IllegalArgumentException("Rotate angle must be between -90° and 90°");
        }

        double a = deg / 180.0 * Math.PI;

        double cosp = StrictMath.abs(Math.cos(a));
        double sinp = StrictMath.abs(Math.sin(a));

        double inW = bitmap.getWidth() * sinp;
        double inH = bitmap.getHeight() * cosp;
        double outH = inW + inH;

        double inH2 = bitmap.getHeight() * sinp;
        double inW2 = bitmap.getWidth() * cosp;
        double outW = inH2 + inW2;

        // Scale so that the rotated image fits inside the original bounds.
        double outScale = 1.0 / (((double) bitmap.getWidth() / (double) bitmap.getHeight()) > 1
                ? (cosp + (((double) bitmap.getWidth() / (double) bitmap.getHeight()) * sinp))
                : (cosp + (((double) bitmap.getHeight() / (double) bitmap.getWidth()) * sinp)));

        // The output keeps the source's aspect ratio and is scaled to the largest rectangle lying
        // inside the rotated image. Example: 1000x500 at 10 degrees gives cos 0.985, sin 0.174,
        // ratio 2, scale 1/(0.985+0.347) = 0.751, output 751x375. Each side is at least 1 so
        // createBitmap never gets zero.
        outW = Math.max(bitmap.getWidth() * outScale, 1);
        outH = Math.max(bitmap.getHeight() * outScale, 1);

        Bitmap result = Bitmap.createBitmap((int) outW, (int) outH, bitmap.getConfig());
        Canvas canvas = new Canvas(result);

        Matrix m = new Matrix();

        float centerW = (int) (outW / 2.0);
        float centerH = (int) (outH / 2.0);

        // The translation centres the source on the smaller output (for 1000x500 into 751x375,
        // offset -124.5, -62.5); the rotation then pivots on the output's centre, so the crop
        // stays centred.
        m.setTranslate((float) (outW - bitmap.getWidth() ) / 2.0f, (float) (outH - bitmap.getHeight()) / 2.0f);
        m.postRotate(deg, centerW, centerH);

        canvas.drawBitmap(bitmap, m, new Paint());

        return result;
    }

    /*
     * Rotation slider
     */

    private void setupRotationSlider(View fragmentView) {
        View rotateSliderView = fragmentView.findViewById(R.id.rotation_slider);

        SeekBar rotationSeekBar = rotateSliderView.findViewById(R.id.seek_bar);

        rotationSlider = new SnapSeekBar(rotationSeekBar, rotationRange);

        rotationSlider.setListener(new SnapSeekBar.SeekListener() {
            @Override
            public void onValueChanged(float userValue, boolean fromUser, boolean tracking) {
                // Only user moves trigger a re-render; programmatic changes just update both
                // transforms and wait for the next render to pick them up.
                if (fromUser) {
                    previewTransform = previewTransform.withFineRotation(userValue);
                    outputTransform = outputTransform.withFineRotation(userValue);
                    applyRotation(EditorRotationOption.NONE);
                } else {
                    previewTransform = previewTransform.withFineRotation(userValue);
                    outputTransform = outputTransform.withFineRotation(userValue);
                }
            }

            @Override
            public void onTrackingStarted() {
                setProgressVisible(true);
            }

            @Override
            public void onTrackingStopped() {
                setProgressVisible(false);
            }
        });

        TextView titleText = rotateSliderView.findViewById(R.id.type_text);
        titleText.setText(R.string.editor_rotation_slider_title);

        // Starts the slider at the range midpoint, 0 degrees.
        rotationSlider.setValue(rotationRange.getMid());
    }

    private Bitmap renderTransformed(Bitmap source, ImageTransform transform) {
        // The output size comes from the transform, not the source, so a transform that swaps
        // width and height gives a bitmap with its sides swapped.
        Bitmap result = Bitmap.createBitmap(transform.getWidth(), transform.getHeight(), source.getConfig());
        Canvas canvas = new Canvas(result);

        Matrix m = transform.getMatrix();
        canvas.drawBitmap(source, m, new Paint());

        return result;
    }

    private void showPreview(Bitmap bitmap) {
        // A null bitmap leaves the current source and preview untouched.
        if (bitmap == null){
            return;
        }

        Bitmap previousSource = sourceBitmap;
        sourceBitmap = bitmap;

        // Before layout the source is only stored. When layout later calls this with the same
        // bitmap, the null previewBitmap still forces the preview to be built.
        if (!layoutReady){
            return;
        }

        // The preview is built once per resume; later layout passes do not rebuild it.
        imageView.getViewTreeObserver().removeOnGlobalLayoutListener(this);

        // The preview and transforms are kept when the same source is shown again, so applied
        // turns and flips survive a new layout pass.
        if (previewBitmap == null || previousSource != sourceBitmap) {
            // Example: a 1000x800 ImageView gives a 700x560 limit for the scaled preview.
            float paddingRatio = 0.7f;
            int maxWidth = (int) (imageView.getWidth() * paddingRatio);
            int maxHeight = (int) (imageView.getHeight() * paddingRatio);
            previewBitmap = BitmapUtils.scaleToFit(sourceBitmap, maxWidth, maxHeight);

            // Retain the current fine rotation if a transform already exists.
            float fineRotation = 0;
            ImageTransform prevTransform = previewTransform;
            if (prevTransform != null){
                // Only the fine angle carries over; the new transforms start with no turns or
                // flips.
                fineRotation = prevTransform.getFineRotation();
            }

            // Create new transform objects for the previewBitmap and the full size sourceBitmap.
            previewTransform = new ImageTransform(previewBitmap.getWidth(), previewBitmap.getHeight(), fineRotation);
            outputTransform = new ImageTransform(sourceBitmap.getWidth(), sourceBitmap.getHeight(), fineRotation);
        }

        // Set the image preview and remove progress.
        imageView.setImageBitmap(previewBitmap);
        setProgressVisible(false);

        // Run the initial canvas transform.
        applyRotation(EditorRotationOption.NONE);
    }

    /*
     * Rotation option list
     */

    private void setupRecyclerView(View fragmentView) {
        RecyclerView recyclerView = fragmentView.findViewById(R.id.recyclerView);

        LinearLayoutManager layoutManager = new LinearLayoutManager(fragmentView.getContext(), LinearLayoutManager.HORIZONTAL, false);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setHasFixedSize(true);

        optionAdapter = new RotationOptionAdapter();
        recyclerView.setAdapter(optionAdapter);
        optionAdapter.setListener(this);
    }

    private void applyRotation(EditorRotationOption option) {
        // Cancelling first means only the newest change reaches the screen; an interrupted render
        // exits at its next isInterrupted check.
        if (pendingTask != null) {
            pendingTask.cancel(true);
        }

        // NONE matches no case and only triggers the re-render below; each turn or flip updates
        // both transforms and one event counter.
        switch (option) {
            case ROTATE_LEFT:
                previewTransform = previewTransform.rotateLeft();
                outputTransform = outputTransform.rotateLeft();
                eventLog.incrementRotateLeftCount();
                break;
            case ROTATE_RIGHT:
                previewTransform = previewTransform.rotateRight();
                outputTransform = outputTransform.rotateRight();
                eventLog.incrementRotateRightCount();
                break;
            case FLIP_VERTICAL:
                previewTransform = previewTransform.flipVertical();
                outputTransform = outputTransform.flipVertical();
                eventLog.incrementFlipVerticalCount();
                break;
            case FLIP_HORIZONTAL:
                previewTransform = previewTransform.flipHorizontal();
                outputTransform = outputTransform.flipHorizontal();
                eventLog.incrementFlipHorizontalCount();
                break;
        }

        // Render the preview transform on the background executor.
        pendingTask = executor.submit(renderTask);
    }

    @Override
    public void onOptionSelected(EditorRotationOption option) {
        applyRotation(option);
    }

    private void displayRenderedBitmap(Bitmap bitmap) {
        // Guards against a post that arrives after the fragment has detached or its views are
        // gone.
        if (!isDetached() && imageView != null && bitmap != null) {
            imageView.setImageBitmap(bitmap);
        }
    }


    /**
     * Static so it holds the fragment only through a field that release can clear; the worker
     * thread sets pendingBitmap and the UI thread reads it.
     */
    private static class PreviewUpdater implements Runnable {
        private RotationFragment fragment;
        private Bitmap pendingBitmap;

        public PreviewUpdater(RotationFragment fragment) {
            this.fragment = fragment;
        }

        public void setPendingBitmap(Bitmap bitmap) {
            pendingBitmap = bitmap;
        }

        @Override
        public void run() {
            if (fragment != null && pendingBitmap != null) {
                fragment.displayRenderedBitmap(pendingBitmap);
            }
        }

        public void release() {
            fragment = null;
            pendingBitmap = null;
        }
    }

}
