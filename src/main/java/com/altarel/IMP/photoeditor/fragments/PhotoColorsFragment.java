/*
 * Runs a colour-adjustment editor screen. Once layout is done, the host's bitmap is scaled to 70%
 * of the image view, optionally given an auto tone curve, and kept as the preview base. Each
 * slider move, filter pick or auto toggle updates a field and resubmits one shared preview task to
 * a single-thread executor, cancelling the previous submission. That task adjusts colours,
 * sharpens by blurring and blending, and posts the result to the UI through one reusable updater.
 * Confirm repeats these steps on the full-size source in a new thread and hands the result or
 * error to the host.
 */
package com.altarel.IMP.photoeditor.fragments;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.altarel.IMP.eventtracker.PhotoEditorEvent;
import com.altarel.IMP.photoeditor.filters.BlendFilter;
import com.altarel.IMP.photoeditor.filters.BlurFilter;
import com.altarel.IMP.photoeditor.filters.ColorFilterAdapter;
import com.altarel.IMP.photoeditor.filters.ColorFilterUtils;
import com.altarel.IMP.photoeditor.filters.OnColorFilterSelectedListener;
import com.altarel.realtimes.photoutils.PhotoUtils;
import com.altarel.util.FloatRange;
import com.altarel.widget.FadingProgressBar;

import app.curation.BitmapPixels;
import app.curation.BitmapUtils;
import app.curation.DefaultCuration;
import app.curation.ResultCallback2;
import app.curation.SnapSeekBar;
import app.curation.ToneCurveBuilder;
import app.curation.TransformFactory;
import app.editor.EditorHost;
import app.editor.PhotoEditorFragment;
import bd.com.robi.mydrive.R;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * The 'Colors' editor fragment for the photo editor
 */
public class PhotoColorsFragment extends PhotoEditorFragment implements ViewTreeObserver.OnGlobalLayoutListener, SeekBar.OnSeekBarChangeListener, OnColorFilterSelectedListener {
    // UI
    private View progressFrame;
    private FadingProgressBar progressView;
    private ImageView photoView;
    private View originalIndicator;
    private SnapSeekBar contrastSlider;
    private SeekBar sharpnessBar;
    private SnapSeekBar gammaSlider;
    private RecyclerView filterList;
    private Button autoAdjustButton;

    // Photo
    private Bitmap sourceBitmap; // The original image
    private Bitmap scaledBitmap; // Scaled to 70% of the image view
    /**
     * Base image the preview task starts from: the same object as scaledBitmap when auto adjust is
     * off, or a copy of it with the auto curve baked in when auto adjust is on.
     */
    private Bitmap previewBitmap;

    // Auto adjust filters
    private List<?> autoFilters;

    // Slider ranges and values
    private final FloatRange contrastRange = new FloatRange(0.6f, 1.5f, 1.0f);
    /**
     * Current slider values are read by background tasks at the moment they run, so each task uses
     * whatever values are set at that point.
     */
    private float contrast;
    private final FloatRange sharpnessRange = new FloatRange(0.0f, 1.0f);
    private float sharpness;
    private final FloatRange gammaRange = new FloatRange(0.5f, 2.0f, 1.0f);
    private float gamma;

    /**
     * Converts between the integer progress of the sharpness seek bar and the sharpness value, in
     * both directions.
     */
    private final FloatRange sharpnessBarRange = new FloatRange(0.0f, 100.0f);
    private final FloatRange brightnessBarRange = new FloatRange(-100.0f, 100.0f);

    // State
    private boolean layoutReady;
    /**
     * Stays NONE until a filter is picked from the list, and is reset to NONE on every auto-adjust
     * toggle.
     */
    private ColorFilterUtils.ColorFilterOption colorOption = ColorFilterUtils.ColorFilterOption.NONE;

    // Background thread for image processing
    private ExecutorService executor;
    /**
     * Built once in onCreateView and submitted again for every change; pendingPreview is the last
     * submission, so only the newest settings get a chance to finish.
     */
    private Runnable previewTask;
    private Future<?> pendingPreview;
    /**
     * One instance serves every result, so if a newer bitmap is set before an earlier post runs,
     * the UI shows the newer one.
     */
    private PreviewUpdater previewUpdater;

    private ColorFilterAdapter filterAdapter;

    // Analytics
    public PhotoEditorEvent.AdjustCounts eventTracker = new PhotoEditorEvent.AdjustCounts();

    /**
     * Static, holding the fragment explicitly so clear() can cut the link; after clear(),
     * runnables already posted do nothing.
     */
    private static class PreviewUpdater implements Runnable {
        private PhotoColorsFragment fragment;
        private Bitmap bitmap;

        public PreviewUpdater(PhotoColorsFragment fragment) {
            this.fragment = fragment;
        }

        /**
         * Called from the executor thread; run() shows whatever bitmap was set last when it
         * finally executes on the UI thread.
         */
        public void setBitmap(Bitmap bitmap) {
            this.bitmap = bitmap;
        }

        @Override
        public void run() {
            if (fragment != null && bitmap != null) {
                fragment.showPreview(bitmap);
            }
        }

        public void clear() {
            fragment = null;
            bitmap = null;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Builds the views and wires the listeners. The loading overlay stays up until
        // setSourceBitmap gets a laid-out view and calls setLoading(false).
        View rootView = inflater.inflate(R.layout.photo_colors_view, container, false);
        rootView.setClickable(true);

        progressFrame = rootView.findViewById(R.id.progress_frame);
        progressView = rootView.findViewById(R.id.progress_view);

        ((TextView) rootView.findViewById(R.id.editor_title_view)).setText(R.string.colors_editor_title);

        View cancelButton = rootView.findViewById(R.id.cancel_button);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                photoEditor.onEditResultCancel();
            }
        });

        hideButtonsExceptConfirm(rootView);

        View confirmButton = rootView.findViewById(R.id.confirm_button);
        autoAdjustButton = rootView.findViewById(R.id.auto_adjust_colors);
        autoAdjustButton.setVisibility(View.VISIBLE);
        autoAdjustButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.icn_auto_adjustment, 0, 0, 0);
        autoAdjustButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleAutoAdjust();
            }
        });
        // Disabling the button keeps this from starting twice; the source is recycled during the
        // first run.
        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setLoading(true);
                v.setEnabled(false);

                // Full-resolution work runs on its own thread, apart from the preview executor.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        Bitmap result = null;
                        Exception error = null;
                        Bitmap adjustedMap = null;

                        try {
                            BitmapPixels pixels = new BitmapPixels(sourceBitmap);
                            applyAdjustments(pixels);
                            adjustedMap = pixels.toBitmap();

                            // Apply sharpening by blurring and blending the image
                            int blurRadius = computeSharpenRadius(adjustedMap);
                            BlurFilter blurFilter = new BlurFilter(blurRadius);
                            // The blur is taken from the adjusted image, as in the preview.
                            // The source is recycled right after, so this listener can run only
                            // once per source bitmap.
                            Bitmap blurred = blurFilter.process(adjustedMap, getContext());
                            sourceBitmap.recycle();
                            sourceBitmap = null;

                            // Blends the adjusted image with its blurred copy, weighted by the
                            // sharpness value.
                            BlendFilter blend = new BlendFilter(blurred, sharpness);
                            result = blend.process(adjustedMap, getContext());

                            adjustedMap.recycle();
                            blurred.recycle();
                        } catch (Exception e) {
                            // On failure the adjusted bitmap, or null if adjustment itself failed,
                            // is passed on together with the error.
                            error = e;
                            result = adjustedMap;
                        }

                        // If the host is gone, no result is delivered at all.
                        if (photoEditor != null) {
                            eventTracker.setColor(colorOption);
                            photoEditor.getBroadcastEvent().addAdjustCounts(eventTracker);

                            final Bitmap finalBitmap = result;
                            final Exception finalError = error;
                            // The result is handed over on the UI thread, and the host is checked
                            // again there because it may have detached in the meantime.
                            photoEditor.postOnUI(new Runnable() {
                                @Override
                                public void run() {
                                    if (photoEditor != null) {
                                        photoEditor.onEditResult(finalBitmap, finalError);
                                    }
                                }
                            });
                        }
                    }
                }).start();
            }
        });

        photoView = rootView.findViewById(R.id.imageView);
        originalIndicator = rootView.findViewById(R.id.originalPhotoIndicator);
        // Pressing shows scaledBitmap, the photo without the auto curve or any adjustment.
        // Releasing recomputes the preview, because the earlier result is not kept.
        photoView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        photoView.setImageBitmap(scaledBitmap);
                        originalIndicator.setVisibility(View.VISIBLE);
                        return true;

                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                    case MotionEvent.ACTION_POINTER_UP:
                        originalIndicator.setVisibility(View.GONE);
                        schedulePreview();
                        return true;
                }
                // Other actions, such as moves, are not consumed.
                return false;
            }
        });

        setupSliders(rootView);
        setupFilterList(rootView);

        setLoading(true);

        // One thread, so previews run one at a time in submission order.
        executor = Executors.newSingleThreadExecutor();
        previewUpdater = new PreviewUpdater(this);

        previewTask = new Runnable() {
            @Override
            public void run() {
                // cancel(true) in schedulePreview interrupts this thread. The only check is after
                // the colour step, so a cancelled task stops before the blur but otherwise runs to
                // the end.
                final Thread thread = Thread.currentThread();

                final BitmapPixels pixels = new BitmapPixels(previewBitmap);
                PhotoUtils utils = new PhotoUtils(previewBitmap);
                // Brightness is passed as 0; only contrast, gamma and the colour option vary.
                utils.adjustColors(pixels.getPixels(), contrast, 0, gamma, colorOption);
                if (thread.isInterrupted())
                    return;

                final Bitmap adjustMap = pixels.toBitmap();

                int blurRadius = computeSharpenRadius(adjustMap);

                BlurFilter blurFilter = new BlurFilter(blurRadius);
                Bitmap blurred = blurFilter.process(adjustMap, getContext());
                BlendFilter blend = new BlendFilter(blurred, sharpness);
                Bitmap result = blend.process(adjustMap, getContext());

                // The intermediate bitmaps are recycled; the blended result is kept for display.
                adjustMap.recycle();
                blurred.recycle();

                // Local copy, so the null check and the call see the same host.
                EditorHost editor = photoEditor;
                if (editor != null) {
                    previewUpdater.setBitmap(result);
                    editor.postOnUI(previewUpdater);
                }
            }
        };

        return rootView;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        if (pendingPreview != null) {
            pendingPreview.cancel(true);
            pendingPreview = null;
        }
        if (executor != null) {
            executor.shutdown();
            executor = null;
        }
        if (previewUpdater != null) {
            previewUpdater.clear();
            previewUpdater = null;
        }
        previewTask = null;
        if (contrastSlider != null) {
            contrastSlider.setListener(null);
        }
        if (sharpnessBar != null) {
            sharpnessBar.setOnSeekBarChangeListener((SeekBar.OnSeekBarChangeListener) null);
        }
        if (gammaSlider != null) {
            gammaSlider.setListener(null);
        }
        if (filterAdapter != null) {
            filterAdapter.setListener((OnColorFilterSelectedListener) null);
        }
    }

    @Override
    public void onGlobalLayout() {
        // Marks view sizes as known, then loads the host's bitmap on the UI thread.
        // setSourceBitmap removes this listener, so the load runs only once per resume.
        layoutReady = true;
        final EditorHost editor = photoEditor;
        if (editor != null) {
            editor.postOnUI(new Runnable() {
                @Override
                public void run() {
                    if (photoEditor != null) {
                        setSourceBitmap(photoEditor.getBitmap());
                    }
                }
            });
        }
    }

    @Override
    public void onPause() {
        // Removes the listener and clears the ready flag, so after onResume the fragment waits for
        // a new layout pass.
        super.onPause();
        ViewTreeObserver observer = photoView.getViewTreeObserver();
        observer.removeOnGlobalLayoutListener(this);
        layoutReady = false;
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        if (fromUser) {
            if (seekBar == sharpnessBar) {
                eventTracker.incrementSharpenCount();
                setSharpness(sharpnessBarRange.remap(progress, sharpnessRange));
            }
        } else {
            if (seekBar == sharpnessBar)
                sharpness = sharpnessBarRange.remap(progress, sharpnessRange);
        }
    }

    @Override
    public void onResume() {
        // Registers for layout; onGlobalLayout then brings in the bitmap.
        super.onResume();
        ViewTreeObserver observer = photoView.getViewTreeObserver();
        observer.addOnGlobalLayoutListener(this);
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        setLoading(true);
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        setLoading(false);
    }

    @Override
    public void showBitmap(Bitmap bitmap, boolean wasCropped) {
        setSourceBitmap(bitmap);
    }

    private void setupFilterList(View rootView) {
        filterList = rootView.findViewById(R.id.recyclerView);
        // Horizontal, non-reversed strip of filter choices.
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(rootView.getContext(), RecyclerView.HORIZONTAL, false);
        filterList.setLayoutManager(linearLayoutManager);

        filterAdapter = new ColorFilterAdapter();
        filterAdapter.setListener(this);
        filterList.setAdapter(filterAdapter);
    }

    /**
     * All three slider roots share one layout with seek_bar and type_text; contrast and gamma are
     * wrapped in SnapSeekBar, while sharpness uses the raw bar with this fragment as listener.
     */
    private void setupSliders(View rootView) {
        View contrastSliderRoot = rootView.findViewById(R.id.contrast_slider);
        View sharpnessSliderRoot = rootView.findViewById(R.id.sharpness_slider);
        View gammaSliderRoot = rootView.findViewById(R.id.light_slider);

        SeekBar seekBar = contrastSliderRoot.findViewById(R.id.seek_bar);
        contrastSlider = new SnapSeekBar(seekBar, contrastRange);
        contrastSlider.setListener(new SnapSeekBar.SeekListener() {
            @Override
            public void onValueChanged(float value, boolean fromUser, boolean snapped) {
                // User changes are counted, written back to the slider and previewed; programmatic
                // changes are only stored.
                if (fromUser) {
                    eventTracker.incrementContrastCount();
                    contrastSlider.setValue(value);
                    setContrast(value);
                } else {
                    contrast = value;
                    contrastSlider.setValue(value);
                }
            }

            @Override
            public void onTrackingStarted() {
                setLoading(true);
            }

            @Override
            public void onTrackingStopped() {
                setLoading(false);
            }
        });
        sharpnessBar = sharpnessSliderRoot.findViewById(R.id.seek_bar);
        sharpnessBar.setOnSeekBarChangeListener(this);

        seekBar = gammaSliderRoot.findViewById(R.id.seek_bar);
        gammaSlider = new SnapSeekBar(seekBar, gammaRange);
        gammaSlider.setListener(new SnapSeekBar.SeekListener() {
            @Override
            public void onValueChanged(float value, boolean fromUser, boolean snapped) {
                // Same pattern as contrast, counting light-correction changes instead.
                if (fromUser) {
                    eventTracker.incrementLightCorrectionCount();
                    gammaSlider.setValue(value);
                    setGamma(value);
                } else {
                    gamma = value;
                    gammaSlider.setValue(value);
                }
            }

            @Override
            public void onTrackingStarted() {
                setLoading(true);
            }

            @Override
            public void onTrackingStopped() {
                setLoading(false);
            }
        });

        TextView typeView = contrastSliderRoot.findViewById(R.id.type_text);
        typeView.setText(R.string.rpc_contrast);
        typeView = sharpnessSliderRoot.findViewById(R.id.type_text);
        typeView.setText(R.string.rt_photo_editor_sharpness);
        typeView = gammaSliderRoot.findViewById(R.id.type_text);
        typeView.setText(R.string.rt_photo_editor_gamma);

        // Starting values are set straight into the fields, with no preview scheduled since no
        // image is loaded yet.
        contrast = contrastRange.getMid();
        contrastSlider.setValue(contrast);
        sharpness = sharpnessRange.min;
        setSharpnessProgress(sharpness);
        gamma = gammaRange.getMid();
        gammaSlider.setValue(gammaRange.getMid());
    }

    private void setSharpnessProgress(float sharpness) {
        // The remapped value is truncated to int; setting the progress fires onProgressChanged
        // with fromUser false, which stores the field again.
        int progress = (int) sharpnessRange.remap(sharpness, sharpnessBarRange);
        sharpnessBar.setProgress(progress);
    }

    /**
     * Example: a longer edge of 2000 px gives 2000/500×3 = 12; 5000 px gives 30, clamped to 25;
     * 300 px gives 1.8, rounded to 2, raised to 3. A null bitmap gives 10.
     */
    private int computeSharpenRadius(Bitmap bitmap) {
        if (bitmap != null) {
            int maxEdge = Math.max(bitmap.getWidth(), bitmap.getHeight());

            // Blur radius grows with the longer edge, clamped to 3..25
            int radius = Math.round((maxEdge / 500.f) * 3);
            radius = Math.max(3, Math.min(radius, 25));
            return radius;
        } else
            return 10;
    }

    private void applyAdjustments(BitmapPixels pixels) {

        PhotoUtils utils = new PhotoUtils(pixels.getBitmap());

        // Only the curve of the first auto filter is applied
        if (autoFilters != null && autoFilters.size() > 0) {
            // The first element is the DefaultCuration added in toggleAutoAdjust; the second
            // element is not read here.
            ToneCurveBuilder builder = (DefaultCuration) autoFilters.get(0);
            utils.autoenhance(pixels.getPixels(), builder.curve, 1.2f);
        }

        utils.adjustColors(pixels.getPixels(), contrast, 0, gamma, colorOption);
    }

    /**
     * Requires autoFilters to be non-null with at least one element; callers check for null first.
     */
    private void applyAutoCurve(BitmapPixels pixels) {
        PhotoUtils utils = new PhotoUtils(pixels.getBitmap());
        ToneCurveBuilder builder = (DefaultCuration) autoFilters.get(0);
        utils.autoenhance(pixels.getPixels(), builder.curve, 1.2f);
    }

    /**
     * A null bitmap is ignored. Before layout the bitmap is only stored. After layout the listener
     * is removed, the preview base is built, the unadjusted scaled image is shown, and a preview
     * is scheduled.
     */
    private void setSourceBitmap(Bitmap bitmap) {
        if (bitmap == null)
            return;

        sourceBitmap = bitmap;

        if (!layoutReady)
            return;

        ViewTreeObserver observer = photoView.getViewTreeObserver();
        observer.removeOnGlobalLayoutListener(this);

        // Example: a 1000×800 view gives a 700×560 box, with fractions truncated.
        int width = (int) (photoView.getWidth() * 0.7f);
        int height = (int) (photoView.getHeight() * 0.7f);

        scaledBitmap = BitmapUtils.scaleToFit(sourceBitmap, width, height);

        if (autoFilters != null) {
            BitmapPixels autoPixels = new BitmapPixels(scaledBitmap);
            applyAutoCurve(autoPixels);
            previewBitmap = autoPixels.toBitmap();
        } else {
            previewBitmap = scaledBitmap;
        }
        photoView.setImageBitmap(scaledBitmap);

        setLoading(false);
        schedulePreview();
    }

    private void setContrast(float value) {
        contrast = value;
        schedulePreview();
    }

    @Override
    public void onColorFilterSelected(ColorFilterUtils.ColorFilterOption filter) {
        colorOption = filter;
        schedulePreview();
    }

    private void setGamma(float value) {
        gamma = value;
        schedulePreview();
    }

    private void setSharpness(float value) {
        sharpness = value;
        schedulePreview();
    }

    private void schedulePreview() {
        // Cancelling also drops a task still waiting in the queue, so stale settings never reach
        // the screen once a newer task is submitted.
        if (pendingPreview != null)
            pendingPreview.cancel(true);

        pendingPreview = executor.submit(previewTask);
    }

    private void showPreview(Bitmap bitmap) {
        // Runs on the UI thread through PreviewUpdater; it skips the update once the fragment is
        // detached.
        if (isDetached())
            return;

        if (photoView != null && bitmap != null) {
            photoView.setImageBitmap(bitmap);
        }
    }

    private void setLoading(boolean loading) {
        // The frame and the bar are shown or hidden together.
        progressFrame.setVisibility(loading ? View.VISIBLE : View.GONE);
        if (loading)
            progressView.show();
        else
            progressView.hide();
    }

    @SuppressWarnings("unchecked")
    private void toggleAutoAdjust() {
        int selectedId = R.drawable.icn_auto_adjustment;
        if (autoFilters == null) {
            autoFilters = new ArrayList<Object>(2);
            // Needs scaledBitmap, so the source must already be loaded and laid out.
            BitmapPixels autoPixels = new BitmapPixels(scaledBitmap);
            ToneCurveBuilder autoOld = new DefaultCuration(TransformFactory.create());
            // Builds the curve from these pixels; the same pixels then receive the curve just
            // below.
            autoOld.build(autoPixels);
            ((List<Object>) autoFilters).add(autoOld);
            ResultCallback2 resultCallback = new ResultCallback2();
            resultCallback.onResult(autoPixels);
            ((List<Object>) autoFilters).add(resultCallback);

            // The auto preview holds only the auto curve. The adjustments are reset just below.
            applyAutoCurve(autoPixels);
            previewBitmap = autoPixels.toBitmap();

            selectedId = R.drawable.icn_auto_adjustment_selected;
        } else {
            autoFilters = null;
            previewBitmap = scaledBitmap;
        }

        photoView.setImageBitmap(previewBitmap);
        colorOption = ColorFilterUtils.ColorFilterOption.NONE;
        filterAdapter.setSelectedOption(colorOption);
        contrast = contrastRange.mid;
        sharpness = sharpnessRange.min;
        gamma = gammaRange.mid;
        contrastSlider.setValue(contrast);
        setSharpnessProgress(sharpness);
        gammaSlider.setValue(gammaRange.mid);
        // The icon reflects the new state: selected after enabling, plain after disabling.
        autoAdjustButton.setCompoundDrawablesWithIntrinsicBounds(selectedId, 0, 0, 0);

        // Counted on every toggle, in both directions.
        eventTracker.incrementMagicWandCount();
    }
}
