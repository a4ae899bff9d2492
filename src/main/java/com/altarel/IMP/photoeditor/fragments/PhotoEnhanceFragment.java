/*
 * Previews an adjustable tone-curve enhancement on a scaled-down copy of the editor's bitmap and
 * applies it to the full bitmap on confirm. A seek bar sets the enhancement strength, and each
 * change queues a render on a single background thread. Rendered bitmaps reach the image view
 * through one reused updater runnable posted on the UI thread. The preview is built in applyBitmap
 * once the image view has been laid out, and is rendered immediately at the current strength.
 * Holding the image shows the unenhanced preview, confirm enhances the full-size source on its own
 * thread, and onDetach cancels rendering and drops the shared references.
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

import com.altarel.IMP.photoeditor.filters.ToneCurveFilter;
import com.altarel.util.FloatRange;
import com.altarel.widget.FadingProgressBar;

import app.curation.BitmapPixels;
import app.curation.BitmapUtils;
import app.curation.DefaultCuration;
import app.curation.TransformFactory;
import app.editor.EditorHost;
import app.editor.PhotoEditorFragment;
import bd.com.robi.mydrive.R;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public class PhotoEnhanceFragment
        extends PhotoEditorFragment
        implements SeekBar.OnSeekBarChangeListener, ViewTreeObserver.OnGlobalLayoutListener
{

    private ImageView imageView;
    private View progressFrame;
    private FadingProgressBar progressView;
    private SeekBar intensitySeekBar;
    private TextView valueText;
    private View originalIndicator;

    /**
     * Set by onGlobalLayout and cleared in onPause. While it is false, applyBitmap only records
     * the source bitmap.
     */
    private boolean layoutReady;
    /**
     * Strength in strengthRange, 0 to 0.4. Both preview renders and the confirm pass read it when
     * they run.
     */
    private float enhanceStrength;

    private Bitmap sourceBitmap;
    private Bitmap previewBitmap;
    private int previewWidth;

    // Background rendering pool
    private ExecutorService executor;
    private Future<?> renderFuture;
    private BitmapUpdater bitmapUpdater;
    private Runnable renderTask;

    /**
     * Three ranges relate the internal strength, the seek bar's 0 to 100 progress and the number
     * shown in the value text, converting through remap.
     */
    final private FloatRange strengthRange = new FloatRange( 0f, 0.4f );
    final private FloatRange seekRange = new FloatRange( 0f, 100f );
    final private FloatRange displayRange = new FloatRange( 0f, 100f );

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate( R.layout.photo_editor_auto_enhance, container, false );

        view.setClickable( true );

        progressFrame = view.findViewById( R.id.progress_frame );
        progressView = (FadingProgressBar) view.findViewById( R.id.progress_view );

        TextView title = (TextView) view.findViewById( R.id.editor_title_view );
        title.setText( R.string.rt_photo_editor_autoenhance );

        view.findViewById( R.id.cancel_button ).setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                photoEditor.onEditResultCancel();
            }
        } );

        hideButtonsExceptConfirm( view );

        view.findViewById( R.id.confirm_button ).setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setProgressVisible( true );

                // Disabling the button keeps repeated taps from starting more enhancement threads.
                v.setEnabled( false );
                new Thread( new Runnable() {
                    @Override
                    public void run() {

                        Bitmap b = null;
                        Exception e = null;

                        try {
                            // Enhancement runs on the full-size source. A thrown exception is
                            // forwarded to onEditResult with a null bitmap instead of crashing the
                            // thread.
                            b = enhance( sourceBitmap );

                        } catch (Exception e1) {
                            e = e1;

                        }

                        if (photoEditor != null) {
                            final Bitmap result = b;
                            final Exception resultError = e;
                            photoEditor.postOnUI( new Runnable() {
                                @Override
                                public void run() {
                                    if (photoEditor != null) {
                                        photoEditor.onEditResult( result, resultError );
                                    }
                                }
                            } );

                        }
                    }
                } ).start();
            }
        } );

        imageView = (ImageView) view.findViewById( R.id.imageView );

        originalIndicator = view.findViewById( R.id.originalPhotoIndicator );

        imageView.setOnTouchListener( new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                switch ( event.getAction() ) {
                    case MotionEvent.ACTION_DOWN: {
                        // Show original bitmap
                        imageView.setImageBitmap( previewBitmap );
                        originalIndicator.setVisibility( View.VISIBLE );
                        return true;
                    }

                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_POINTER_UP:
                    case MotionEvent.ACTION_CANCEL: {
                        // Show previews bitmap(s) again
                        originalIndicator.setVisibility( View.GONE );
                        // Releasing the image re-renders at the current strength to replace the
                        // unenhanced preview.
                        scheduleRender();
                        return true;
                    }

                }

                return false;
            }
        } );

        setupSlider( view );

        setProgressVisible( true );
        // If the view is created again, the earlier executor is shut down before a new one
        // replaces it.
        if (executor != null) {
            executor.shutdown();
        }
        executor = Executors.newSingleThreadExecutor();
        bitmapUpdater = new BitmapUpdater( PhotoEnhanceFragment.this );

        // Create a runnable only once it will set the bitmap rather than a new per item runnable
        renderTask = new Runnable() {
            @Override
            public void run() {
                // check if we're still alive before scheduling something on the main queue
                Thread currentThread = Thread.currentThread();
                Bitmap b = enhance( previewBitmap );

                // A render cancelled through scheduleRender or onDetach still finishes enhance,
                // but it skips posting once the thread's interrupt flag is set.
                if (currentThread.isInterrupted())
                    return;

                EditorHost editorHost = photoEditor;
                if (editorHost != null) {
                    // The single updater keeps only the newest bitmap, so several renders
                    // finishing before the UI runs it show just the last one.
                    bitmapUpdater.setBitmap( b );
                    editorHost.postOnUI( bitmapUpdater );
                }
            }
        };

        return view;
    }

    @Override
    public void onDetach() {
        super.onDetach();

        // first cancel any pending or running work
        if (renderFuture != null) {
            renderFuture.cancel( true );
            renderFuture = null;
        }

        // then get rid of the executor service
        if (executor != null) {
            executor.shutdown();
            executor = null;
        }

        // clear out references
        if (bitmapUpdater != null) {
            bitmapUpdater.clear();
            bitmapUpdater = null;
        }

        renderTask = null;

        if (intensitySeekBar != null) {
            // Dropping the listener keeps late seek bar events from calling into the fragment
            // after detach.
            intensitySeekBar.setOnSeekBarChangeListener( null );
        }

    }

    @Override
    public void onGlobalLayout() {
        // Each layout pass sets this and posts applyBitmap. applyBitmap then removes this
        // listener, so the preview is built once per resume.
        layoutReady = true;

        if (photoEditor != null) {
            photoEditor.postOnUI( new Runnable() {
                @Override
                public void run() {
                    if (photoEditor != null) {
                        applyBitmap( photoEditor.getBitmap() );
                    }
                }
            } );

        }

    }

    @Override
    public void onPause() {
        super.onPause();

        // Removing the listener while paused stops layout passes from rebuilding the preview.
        // onResume registers it again.
        imageView.getViewTreeObserver().removeOnGlobalLayoutListener( this );
        layoutReady = false;
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

        // Only user drags on this seek bar react. Programmatic setProgress calls from updateValue
        // report fromUser false, so they do not loop back here.
        if (fromUser && seekBar == intensitySeekBar) {
            // The slider is not moved back, since the user is already dragging it; only the text
            // updates before the new strength is rendered.
            updateValue( seekRange.remap( progress, strengthRange ), false );
            setEnhanceStrength( seekRange.remap( progress, strengthRange ) );

        }

    }

    @Override
    public void onResume() {
        super.onResume();

        imageView.getViewTreeObserver().addOnGlobalLayoutListener( this );

    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void showBitmap(Bitmap bitmap, boolean animate) {
        applyBitmap( bitmap );
    }

    // Private methods ------------------------------------------------------------------------------------------------------------------------------

    private void applyBitmap(Bitmap bitmap) {
        if (bitmap == null) {
            return;

        }

        // The source is kept even before layout, so the later post from onGlobalLayout reads the
        // host's bitmap and builds the preview then.
        sourceBitmap = bitmap;

        if (!layoutReady)
            return;

        imageView.getViewTreeObserver().removeOnGlobalLayoutListener( PhotoEnhanceFragment.this );

        // The preview fits a box at 70% of the view. A 1000x800 view, for example, gives a 700x560
        // target box.
        final float PREVIEW_SIZE_SCALE = 0.7f;
        final int previewWidth = (int) (imageView.getWidth() * PREVIEW_SIZE_SCALE);
        final int previewHeight = (int) (imageView.getHeight() * PREVIEW_SIZE_SCALE);

        previewBitmap = BitmapUtils.scaleToFit( sourceBitmap, previewWidth, previewHeight );

        // The default curation is run over the preview's pixels before it is shown.
        BitmapPixels myPixels = new BitmapPixels( previewBitmap );
        new DefaultCuration( TransformFactory.create() ).build(myPixels);

        PhotoEnhanceFragment.this.previewWidth = previewBitmap.getWidth();
        final int previewHeight1 = previewBitmap.getHeight();
        final int[] previewPixels = new int[PhotoEnhanceFragment.this.previewWidth * previewHeight1];

        imageView.setImageBitmap( previewBitmap );

        // The first enhanced preview is requested right away at the slider's current strength.
        scheduleRender();

        setProgressVisible( false );
    }

    private void displayRendered(Bitmap bitmap) {
        // Output arriving after detach, or a null bitmap, is ignored.
        if (!isDetached() && imageView != null) {
            if (bitmap != null) {
                imageView.setImageBitmap( bitmap );
            }

        }

    }

    private Bitmap enhance(Bitmap bitmap) {
        // A new filter is built on every call, so each render and the confirm pass use whatever
        // enhanceStrength holds at that moment.
        ToneCurveFilter filter  = new ToneCurveFilter( enhanceStrength );
        return filter.process( bitmap, getActivity() );
    }

    private void scheduleRender() {

        // Cancel any queued work
        if (renderFuture != null) {
            // Cancelling with interruption drops a queued render and makes a running one skip its
            // post, so rapid slider moves end with the latest strength on screen.
            renderFuture.cancel( true );
        }

        renderFuture = executor.submit( renderTask );

    }

    private void setEnhanceStrength(float strength) {
        enhanceStrength = strength;
        scheduleRender();
    }

    private void setProgressVisible(boolean visible) {
        progressFrame.setVisibility( visible ? View.VISIBLE : View.GONE );

        if (visible) {
            progressView.show();

        } else {
            progressView.hide();

        }

    }

    private void setupSlider(View view) {
        View intensityViewGroup = view.findViewById( R.id.intensity_slider );
        intensitySeekBar = (SeekBar) intensityViewGroup.findViewById( R.id.seek_bar );
        intensityViewGroup.findViewById( R.id.type_text ).setVisibility( View.GONE );
        intensitySeekBar.setOnSeekBarChangeListener( this );
        valueText = (TextView) intensityViewGroup.findViewById( R.id.value_text );

        // The default strength is 60% of the range, which is 0 + 0.4 × 0.6 = 0.24.
        enhanceStrength = strengthRange.min + ( (strengthRange.max - strengthRange.min) * 0.6f );

        // The slider is positioned here without a render, since the first render comes from
        // applyBitmap once layout is ready.
        updateValue( enhanceStrength, true );
    }

    private void updateValue(float value, boolean updateSlider) {
        // The text shows the strength remapped to the display range and truncated to an int.
        valueText.setText( String.valueOf( (int) strengthRange.remap( value, displayRange ) ) );
        if (updateSlider) {
            intensitySeekBar.setProgress( (int) strengthRange.remap( value, seekRange ) );
        }

    }

    // Nested classes --------------------------------------------------------------------------------------------------------------------------------

    /*
    Used to update the image view with the new bitmap on the UI thread.
     */
    private static class BitmapUpdater
            implements Runnable
    {

        private Bitmap bitmap;
        private PhotoEnhanceFragment owner;

        public BitmapUpdater(PhotoEnhanceFragment u) {
            owner = u;
        }

        /**
         * Overwritten by each render before this runnable is posted, so only the newest bitmap is
         * held.
         */
        public void setBitmap(Bitmap b) {
            bitmap = b;
        }

        @Override
        public void run() {
            if (owner != null && bitmap != null) {
                owner.displayRendered( bitmap );
            }

        }

        /**
         * Called from onDetach, so an updater already posted to the UI queue finds no owner and
         * does nothing.
         */
        public void clear() {
            owner = null;
            bitmap = null;
        }

    }

}
