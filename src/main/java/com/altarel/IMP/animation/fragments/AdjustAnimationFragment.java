/*
 * Shows the loaded frames as a repeating preview and lets the user change playback speed and pick
 * loop or bounce repetition. All state lives in the activity-scoped AnimationEditorViewModel,
 * which this fragment shares with the other editor fragments. Its busy flag decides whether the
 * buttons and slider are enabled, and its repetition type decides which button looks selected. On
 * start the fragment asks the view model to load frames and shows the first preview bitmap, then
 * builds an AnimationDrawable from the frame URIs once loading reports done. Each speed or
 * repetition change stores the new value, sets busy, and rebuilds the drawable, and the rebuild
 * clears busy again.
 */
package com.altarel.IMP.animation.fragments;

import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;

import com.altarel.IMP.animation.AnimationEditorOptions;
import com.altarel.IMP.animation.AnimationRepetitionType;
import com.altarel.IMP.animation.AnimationEditorViewModel;
import com.altarel.IMP.stickeredphotoeditor.StickeredPhotoOverlayEditorView;
import com.altarel.IMP.ui.view.FixedAspectRatioLayout;
import com.altarel.util.RtLogger;

import bd.com.robi.mydrive.R;

import java.util.List;

/**
 * The fragment is its own seek-bar listener, and only the end of a drag acts on the value.
 */
public class AdjustAnimationFragment extends Fragment implements SeekBar.OnSeekBarChangeListener
{
    /**
     * Drawable currently shown in imageView; each rebuild creates a new one rather than reusing
     * it, stopping the old one first if it is still running.
     */
    private AnimationDrawable animationDrawable;
    private AnimationEditorViewModel viewModel;
    private Button loopButton;
    private SeekBar speedSeekBar;
    private Button bounceButton;
    private ImageView imageView;
    private StickeredPhotoOverlayEditorView overlayEditor;
    private FixedAspectRatioLayout aspectRatioLayout;

    public static final String ANIMATION_EDITOR_BUNDLE = "AnimationEditorBundle";
    public static final String ANIMATION_EDITOR_OPTIONS = "AnimationEditorOptions";

    public static AdjustAnimationFragment newInstance()
    {
        return new AdjustAnimationFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.fragment_adjust_animation, container, false);
        // Scoped to the activity, so every editor fragment reads and writes the same frames, frame
        // rate, busy flag and filter state.
        viewModel = new ViewModelProvider(requireActivity()).get(AnimationEditorViewModel.class);
        // Controls start out disabled; the first rebuild clears the flag.
        viewModel.setBusy(true);

        imageView = (ImageView)view.findViewById(R.id.image_view);

        aspectRatioLayout = (FixedAspectRatioLayout)view.findViewById(R.id.fixed_aspect_ratio_container);
        // The container keeps the width-to-height ratio of the source images, so the overlay
        // editor lines up with the frames.
        aspectRatioLayout.setAspectRatioWidth(viewModel.getImageSize().getWidth());
        aspectRatioLayout.setAspectRatioHeight(viewModel.getImageSize().getHeight());

        overlayEditor = (StickeredPhotoOverlayEditorView)view.findViewById(R.id.overlay_editor);
        overlayEditor.setLayout(viewModel.getEditorLayout());

        bounceButton = (Button)view.findViewById(R.id.button_bounce);
        loopButton = (Button)view.findViewById(R.id.button_loop);

        // The observer passes the busy value straight through and setControlsEnabled inverts it,
        // so true disables every control.
        viewModel.getBusy().observe(getViewLifecycleOwner(), isBusy -> AdjustAnimationFragment.this.setControlsEnabled(isBusy));
        viewModel.getRepetitionType().observe(getViewLifecycleOwner(), type -> AdjustAnimationFragment.this.updateRepetitionButtons(type));

        View speedSliderView = view.findViewById(R.id.animation_speed_slider);
        speedSeekBar = (SeekBar)speedSliderView.findViewById(R.id.seek_bar);
        // The slider is zero-based: progress 0 stands for MIN_FRAMERATE. If the minimum were 5, a
        // stored rate of 12 would show as progress 7.
        speedSeekBar.setProgress(viewModel.getFrameRate() - AnimationEditorOptions.MIN_FRAMERATE);
        speedSeekBar.setOnSeekBarChangeListener(this);
        // The range covers every rate from MIN_FRAMERATE to MAX_FRAMERATE inclusive.
        speedSeekBar.setMax(AnimationEditorOptions.MAX_FRAMERATE - AnimationEditorOptions.MIN_FRAMERATE);
        TextView speedTextView = (TextView)speedSliderView.findViewById(R.id.type_text);
        speedTextView.setText(R.string.rt_animation_editor_speed);

        loopButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                // Storing the type notifies the repetition observer, which updates the button
                // selection; the rebuild then restarts the preview from the view model's current
                // state.
                viewModel.setRepetitionType(AnimationRepetitionType.LOOP);
                refreshAnimation();
            }
        });

        bounceButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                viewModel.setRepetitionType(AnimationRepetitionType.BOUNCE);
                refreshAnimation();
            }
        });

        return view;
    }

    @Override
    public void onDetach()
    {
        super.onDetach();

        // Clearing the listener means the seek bar no longer holds a reference to this fragment
        // after it detaches.
        if(speedSeekBar != null)
            speedSeekBar.setOnSeekBarChangeListener(null);
    }

    @Override
    public void onStart()
    {
        super.onStart();

        // Frames are requested on every start, and the two observers below are registered again
        // each time; each removes itself after its first value.
        viewModel.loadFrames();

        viewModel.getPreviewBitmap().observe(getViewLifecycleOwner(), bitmap -> AdjustAnimationFragment.this.showPreviewBitmap(bitmap));
        viewModel.getFramesLoaded().observe(getViewLifecycleOwner(), aBoolean -> AdjustAnimationFragment.this.onFramesLoaded(aBoolean));
    }

    /**
     * Intermediate positions are ignored, so the rebuild, which loads every frame bitmap, runs
     * once per drag instead of on every step.
     */
    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
    {

    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar)
    {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar)
    {
        // Converts the slider position back to a rate. With a minimum of 5, progress 7 gives 12
        // frames per second.
        viewModel.setFrameRate(seekBar.getProgress() + AnimationEditorOptions.MIN_FRAMERATE);
        refreshAnimation();
    }

    private void setControlsEnabled(Boolean isBusy)
    {
        // The argument is the busy flag, so controls are enabled only when the editor is idle.
        boolean enable = !isBusy;
        loopButton.setEnabled(enable);
        bounceButton.setEnabled(enable);
        speedSeekBar.setEnabled(enable);
    }

    private void onFramesLoaded(Boolean aBoolean)
    {
        // Removed after the first notification so that a later value does not rebuild the
        // animation again.
        viewModel.getFramesLoaded().removeObservers(getViewLifecycleOwner());
        rebuildAnimation();
        // Posted so the bounds are read after the image view has been laid out; read right away,
        // they could still be stale or zero.
        imageView.post(() -> AdjustAnimationFragment.this.updateOverlayBounds());
    }

    private void refreshAnimation()
    {
        // Set before rebuilding so the observers disable the controls; rebuildAnimation clears it
        // when done.
        viewModel.setBusy(true);
        rebuildAnimation();
    }

    private void updateOverlayBounds()
    {
        overlayEditor.setEditorBounds(imageView.getLeft(),
            imageView.getTop(),
            imageView.getRight(),
            imageView.getBottom());
    }

    private void updateRepetitionButtons(AnimationRepetitionType type)
    {
        switch(type)
        {
        case LOOP:
            loopButton.setSelected(true);
            bounceButton.setSelected(false);
            break;

        case BOUNCE:
            loopButton.setSelected(false);
            bounceButton.setSelected(true);
            break;

        // Any other type leaves both selection states unchanged.
        default:
            break;
        }
    }

    private void showPreviewBitmap(Bitmap bitmap)
    {
        // Only the first preview bitmap is shown, and the animation replaces it once the frames
        // are loaded.
        viewModel.getPreviewBitmap().removeObservers(getViewLifecycleOwner());
        imageView.setImageBitmap(bitmap);
    }

    /**
     * Loads each frame in turn through the view model's bitmap loader, so the cost grows with the
     * frame count; the log line records the elapsed time.
     */
    private void rebuildAnimation()
    {
        long starTime = SystemClock.elapsedRealtime();

        // Stops the old drawable's frame scheduling before the drawable is dropped.
        if(animationDrawable != null && animationDrawable.isRunning())
            animationDrawable.stop();

        animationDrawable  = new AnimationDrawable();
        // Not one-shot, so the frames repeat until the drawable is stopped.
        animationDrawable.setOneShot(false);

        List<Uri> uris = viewModel.getFrameUris();
        // Whole milliseconds per frame: 10 fps gives 100 ms, and 12 fps gives 83 ms after
        // truncation. The rate must be non-zero.
        int duration = 1000 / viewModel.getFrameRate();

        for(Uri uri : uris)
        {
            Bitmap bitmap = viewModel.getBitmapLoader().loadBitmap(uri);
            BitmapDrawable frame = new BitmapDrawable(getResources(), bitmap);
            animationDrawable.addFrame(frame, duration);
        }

        imageView.setImageDrawable(animationDrawable);
        animationDrawable.start();

        // Cleared only after the new drawable has started, which re-enables the controls through
        // the busy observer.
        viewModel.setBusy(false);

        RtLogger.debug("AnimationEditor",
            "Encoding GIF finished in " + (SystemClock.elapsedRealtime() - starTime) + "ms");
    }
}
