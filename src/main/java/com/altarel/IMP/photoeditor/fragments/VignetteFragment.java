/*
 * Lets the user set a vignette strength with a slider and see it on a reduced preview before it is
 * applied to the full image. The source image comes from the editor host, either through
 * showBitmap or from the host's current bitmap after a layout pass that follows onResume. Once the
 * view has been measured, setSourceBitmap builds a preview at 70% of the image view's size. Slider
 * changes go through scheduleRender, which cancels any queued render and submits a new one to a
 * single-thread executor; the result reaches the UI thread through a reusable PreviewUpdater.
 * Confirm renders the full-size source on a separate thread and reports the bitmap or the
 * exception to the host.
 */
package com.altarel.IMP.photoeditor.fragments;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import app.curation.BitmapUtils;
import app.curation.SnapSeekBar;
import app.editor.EditorHost;
import app.editor.PhotoEditorFragment;

import com.altarel.IMP.photoeditor.filters.ColorFilterUtils;
import com.altarel.util.FloatRange;
import com.altarel.widget.FadingProgressBar;

import bd.com.robi.mydrive.R;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public class VignetteFragment extends PhotoEditorFragment implements ViewTreeObserver.OnGlobalLayoutListener {

    /**
     * Single worker thread for preview renders, so at most one render runs at a time; created in
     * onCreateView and shut down in onDetach.
     */
    private ExecutorService executor;
    /**
     * Handle to the most recently submitted render, kept so the next scheduleRender or onDetach
     * can cancel it.
     */
    private Future<?> pendingTask;
    /**
     * Built once in onCreateView; it reads vignetteAmount and previewBitmap when it runs, not when
     * it is submitted, so a queued render always uses the latest slider value.
     */
    private Runnable renderTask;

    private View originalPhotoIndicator;
    private ImageView imageView;
    private View progressFrame;
    private FadingProgressBar progressView;
    private SnapSeekBar vignetteSlider;

    /**
     * Slider range from -255 to 255; on confirm the sign of the amount picks the vignette color
     * label that is recorded: positive gives Black, negative gives White, zero gives N/A.
     */
    private final FloatRange sliderRange;
    private Bitmap sourceBitmap;
    /**
     * Source scaled to fit 70% of the image view; every preview render and the press-to-compare
     * view use this unfiltered copy.
     */
    private Bitmap previewBitmap;
    /**
     * Current slider value; written on the UI thread and read by the preview render and the
     * confirm thread.
     */
    private float vignetteAmount;
    /**
     * True only between a global layout callback and the next onPause; until it is set,
     * setSourceBitmap only stores the bitmap, because building the preview needs the image view's
     * measured size.
     */
    private boolean layoutReady;

    private PreviewUpdater previewUpdater;


    //=====================================================================
    // ctor
    //=====================================================================

    public VignetteFragment() {
        sliderRange = new FloatRange(-255.0f, 255.0f);
    }


    //=====================================================================
    // Lifecycle
    //=====================================================================

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.rt_photo_vignette_view, container, false);

        // Makes the root consume clicks so they don't fall through to views underneath.
        view.setClickable(true);

        progressFrame = view.findViewById(R.id.progress_frame);
        progressView = (FadingProgressBar) view.findViewById(R.id.progress_view);

        ((TextView) view.findViewById(R.id.editor_title_view)).setText(R.string.rt_photo_editor_vignette_title);

        view.findViewById(R.id.cancel_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                photoEditor.onEditResultCancel();
            }
        });

        hideButtonsExceptConfirm(view);

        view.findViewById(R.id.confirm_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setProgressVisible(true);

                // Disables the confirm button so a second tap can't start another full-size render
                // while this one runs.
                view.setEnabled(false);

                // The full-size render runs on its own thread rather than the preview executor, so
                // scheduleRender's cancel can't interrupt it.
                final Thread thread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        final Bitmap bitmap;
                        final Exception e;

                        try {
                            bitmap = ColorFilterUtils.createVignette(sourceBitmap, vignetteAmount);
                            e = null;
                        }
                        catch (Exception ex) {
                            // On failure the color label is still recorded, and the exception is
                            // passed to the host with a null bitmap.
                            if (photoEditor != null) {
                                if (vignetteAmount > 0) {
                                    photoEditor.getBroadcastEvent().setVignetteColor("Black");
                                } else if (vignetteAmount < 0) {
                                    photoEditor.getBroadcastEvent().setVignetteColor("White");
                                } else {
                                    photoEditor.getBroadcastEvent().setVignetteColor("N/A");
                                }
                                photoEditor.postOnUI(new Runnable() {
                                    @Override
                                    public void run() {
                                        // photoEditor is read again when the posted runnable runs,
                                        // and nothing is reported if it is null by then.
                                        final EditorHost host = photoEditor;

                                        if (host != null) {
                                            host.onEditResult(null, ex);
                                        }
                                    }
                                });
                            }

                            return;
                        }

                        if (photoEditor != null) {
                            if (vignetteAmount > 0) {
                                photoEditor.getBroadcastEvent().setVignetteColor("Black");
                            } else if (vignetteAmount < 0) {
                                photoEditor.getBroadcastEvent().setVignetteColor("White");
                            } else {
                                photoEditor.getBroadcastEvent().setVignetteColor("N/A");
                            }

                            photoEditor.postOnUI(new Runnable() {
                                @Override
                                public void run() {
                                    final EditorHost host = photoEditor;

                                    if (host != null) {
                                        host.onEditResult(bitmap, e);
                                    }
                                }
                            });
                        }
                    }
                });

                thread.start();
            }
        });

        imageView = (ImageView) view.findViewById(R.id.imageView);

        originalPhotoIndicator = view.findViewById(R.id.originalPhotoIndicator);

        // while pressed, show the preview without the vignette applied
        imageView.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                // ACTION_DOWN shows the unfiltered preview for comparison; returning true claims
                // the gesture so the release events also arrive here.
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        imageView.setImageBitmap(previewBitmap);
                        originalPhotoIndicator.setVisibility(View.VISIBLE);
                        return true;
                    case MotionEvent.ACTION_CANCEL:
                    case MotionEvent.ACTION_POINTER_UP:
                    // On release the vignette is rendered again from the current amount, and the
                    // result replaces the unfiltered image once the render finishes.
                    case MotionEvent.ACTION_UP:
                        originalPhotoIndicator.setVisibility(View.GONE);
                        scheduleRender();
                        return true;
                    default:
                        break;
                }

                return false;
            }
        });

        setupVignetteSlider(view);

        // The spinner stays up until setSourceBitmap has a measured view and a preview to show.
        setProgressVisible(true);

        executor = Executors.newSingleThreadExecutor();
        previewUpdater = new PreviewUpdater(this);

        // The rendered bitmap is stored in the shared PreviewUpdater, which is then posted; if two
        // renders finish before the UI thread runs it, both runs show the later bitmap.
        renderTask = new Runnable() {
            @Override
            public void run() {
                final Bitmap bitmap = ColorFilterUtils.createVignette(previewBitmap, vignetteAmount);

                final EditorHost host = photoEditor;

                if (host != null) {
                    previewUpdater.setBitmap(bitmap);
                    host.postOnUI(previewUpdater);
                }
            }
        };

        return view;
    }

    @Override
    public void onDetach() {
        super.onDetach();

        // Cancelling, shutting down and releasing here keeps renders from reaching a detached
        // fragment: release clears the updater's owner, so an update that was already posted does
        // nothing.
        if (pendingTask != null) {
            pendingTask.cancel(true);

            pendingTask = null;
        }

        if (executor != null) {
            executor.shutdown();

            executor = null;
        }

        if (previewUpdater != null) {
            previewUpdater.release();

            previewUpdater = null;
        }

        renderTask = null;

        if (vignetteSlider != null) {
            // Drops the listener so later slider callbacks can't call into this fragment.
            vignetteSlider.setListener(null);
        }
    }

    // ViewTreeObserver.OnGlobalLayoutListener

    @Override
    public void onGlobalLayout() {
        // Set before posting so the posted setSourceBitmap passes its layout check; posting also
        // moves the preview work out of the layout callback.
        layoutReady = true;

        final EditorHost host = photoEditor;

        if (host != null) {
            host.postOnUI(new Runnable() {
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
        super.onPause();

        // Removing the listener and clearing the flag means the next onResume waits for a fresh
        // layout pass before the preview is rebuilt.
        imageView.getViewTreeObserver().removeOnGlobalLayoutListener(this);

        // clear state
        layoutReady = false;
    }

    @Override
    public void onResume() {
        super.onResume();

        imageView.getViewTreeObserver().addOnGlobalLayoutListener(this);
    }


    //=====================================================================
    // Private
    //=====================================================================

    private void setProgressVisible(boolean visible) {
        progressFrame.setVisibility(visible ? View.VISIBLE : View.GONE);

        if (visible) {
            progressView.show();
        }
        else {
            progressView.hide();
        }
    }

    @Override
    public void showBitmap(Bitmap bitmap, boolean isThumbnail) {
        // A bitmap pushed by the host is handled the same way as one fetched after layout; the
        // thumbnail flag is not used.
        setSourceBitmap(bitmap);
    }

    private void showPreview(Bitmap bitmap) {
        // Checks for detachment because it runs from a posted updater that may arrive after
        // onDetach.
        if (!isDetached() && (imageView != null) && (bitmap != null)) {
            imageView.setImageBitmap(bitmap);
        }
    }

    private void setSourceBitmap(Bitmap bitmap) {
        if (bitmap == null) {
            return;
        }

        sourceBitmap = bitmap;

        // if called too early, it is OK since it will be called again when layout pass is detected
        if (!layoutReady) {
            return;
        }

        // Stops listening once the preview is built so later layout passes don't rebuild it;
        // onResume adds the listener again.
        imageView.getViewTreeObserver().removeOnGlobalLayoutListener(this);

        // The preview fits a box at 70% of the view: a 1000x800 view gives a 700x560 box, so
        // preview renders work on fewer pixels than the full source.
        final int w = (int) (imageView.getWidth() * 0.7f);
        final int h = (int) (imageView.getHeight() * 0.7f);

        previewBitmap = BitmapUtils.scaleToFit(sourceBitmap, w, h);

        imageView.setImageBitmap(previewBitmap);

        setProgressVisible(false);

        // Renders the current amount so the preview shows the vignette rather than the plain
        // image.
        scheduleRender();
    }

    private void setupVignetteSlider(View view) {
        View sliderView = view.findViewById(R.id.vignette_slider);
        SeekBar seekBar = (SeekBar) sliderView.findViewById(R.id.seek_bar);

        vignetteSlider = new SnapSeekBar(seekBar, sliderRange);
        vignetteSlider.setListener(new SnapSeekBar.SeekListener() {
            @Override
            public void onValueChanged(float value, boolean fromUser, boolean stopTracking) {
                // Only user drags start a render; values set from code, such as the initial
                // setValue below, just update the stored amount.
                if (fromUser) {
                    applyVignette(value);
                }
                else {
                    vignetteAmount = value;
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

        TextView textView = (TextView) sliderView.findViewById(R.id.type_text);
        textView.setText(R.string.rt_photo_editor_vignette);

        // Starts at the midpoint of the range before the slider is positioned.
        vignetteAmount = sliderRange.getMid();

        vignetteSlider.setValue(vignetteAmount);
    }

    private void applyVignette(final float intensity) {
        vignetteAmount = intensity;

        scheduleRender();
    }

    private void scheduleRender() {
        // cancel(true) drops a render that has not started and interrupts one that is running,
        // since only the latest value needs to be shown.
        if (pendingTask != null) {
            pendingTask.cancel(true);
        }

        pendingTask = executor.submit(renderTask);
    }


    /**
     * Reusable UI-thread runnable carrying the latest preview bitmap; it is static with an
     * explicit owner so release can cut its link to the fragment.
     */
    private static class PreviewUpdater implements Runnable {

        private VignetteFragment owner;
        private Bitmap bitmap;

        public PreviewUpdater(VignetteFragment owner) {
            this.owner = owner;
        }

        public void setBitmap(Bitmap bitmap) {
            this.bitmap = bitmap;
        }

        public void run() {
            if ((owner != null) && (bitmap != null)) {
                owner.showPreview(bitmap);
            }
        }

        /**
         * After release, any run still queued does nothing because owner is null.
         */
        public void release() {
            owner = null;
            bitmap = null;
        }
    }

}
