/*
 * Read-only preview of the animation: it shows the first preview bitmap, then plays every frame in
 * a repeating AnimationDrawable once the shared view model reports the frames as loaded. The
 * overlay editor sits over the image at the same aspect ratio, with its trash icon hidden. The
 * frame rate and frame list come from the activity-scoped view model, so the preview plays
 * whatever the other editor fragments last set.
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
import android.widget.ImageView;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;

import com.altarel.IMP.animation.AnimationEditorViewModel;
import com.altarel.IMP.stickeredphotoeditor.StickeredPhotoOverlayEditorView;
import com.altarel.IMP.ui.view.FixedAspectRatioLayout;
import com.altarel.util.RtLogger;

import bd.com.robi.mydrive.R;

import java.util.List;

public class AnimationPreviewFragment extends Fragment
{
    private AnimationDrawable animationDrawable;
    private AnimationEditorViewModel viewModel;
    private ImageView imageView;
    private StickeredPhotoOverlayEditorView overlayEditor;
    private FixedAspectRatioLayout aspectRatioLayout;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.rt_fragment_animation_preview, container, false);
        viewModel = new ViewModelProvider(requireActivity()).get(AnimationEditorViewModel.class);
        // Busy stays set until the first rebuild finishes.
        viewModel.setBusy(true);

        imageView = (ImageView)view.findViewById(R.id.image_view);

        aspectRatioLayout = (FixedAspectRatioLayout)view.findViewById(R.id.fixed_aspect_ratio_container);
        aspectRatioLayout.setAspectRatioWidth(viewModel.getImageSize().getWidth());
        aspectRatioLayout.setAspectRatioHeight(viewModel.getImageSize().getHeight());

        overlayEditor = (StickeredPhotoOverlayEditorView)view.findViewById(R.id.overlay_editor);
        overlayEditor.setLayout(viewModel.getEditorLayout());
        // With the trash icon hidden, the overlay cannot be used to discard stickers on this
        // screen.
        overlayEditor.setTrashIconHidden(true);

        return view;
    }

    @Override
    public void onStart()
    {
        super.onStart();

        // Frames are requested again on each start; each observer below removes itself after its
        // first value.
        viewModel.loadFrames();

        viewModel.getPreviewBitmap().observe(getViewLifecycleOwner(), bitmap -> AnimationPreviewFragment.this.showPreviewBitmap(bitmap));
        viewModel.getFramesLoaded().observe(getViewLifecycleOwner(), aBoolean -> AnimationPreviewFragment.this.onFramesLoaded(aBoolean));
    }

    private void showPreviewBitmap(Bitmap bitmap)
    {
        // Only the first preview bitmap is taken, as a placeholder until the animation is built.
        viewModel.getPreviewBitmap().removeObservers(getViewLifecycleOwner());
        imageView.setImageBitmap(bitmap);
    }

    private void onFramesLoaded(Boolean aBoolean)
    {
        // Dropped after the first notification so that later values do not trigger another full
        // rebuild.
        viewModel.getFramesLoaded().removeObservers(getViewLifecycleOwner());
        rebuildAnimation();
        // Posted so the image view's bounds are read after layout, which keeps the overlay aligned
        // with the displayed frames.
        imageView.post(() -> AnimationPreviewFragment.this.updateOverlayBounds());
    }

    private void updateOverlayBounds()
    {
        overlayEditor.setEditorBounds(imageView.getLeft(),
            imageView.getTop(),
            imageView.getRight(),
            imageView.getBottom()
        );
    }

    /**
     * Stops any running drawable, builds a new one from every frame URI, starts it, and clears
     * busy.
     */
    private void rebuildAnimation()
    {
        long starTime = SystemClock.elapsedRealtime();

        if(animationDrawable != null && animationDrawable.isRunning())
            animationDrawable.stop();

        animationDrawable  = new AnimationDrawable();
        animationDrawable.setOneShot(false);

        List<Uri> uris = viewModel.getFrameUris();
        // Integer milliseconds per frame: 15 fps gives 66 ms. The rate must be non-zero.
        int duration = 1000 / viewModel.getFrameRate();

        for(Uri uri : uris)
        {
            Bitmap bitmap = viewModel.getBitmapLoader().loadBitmap(uri);
            BitmapDrawable frame = new BitmapDrawable(getResources(), bitmap);
            animationDrawable.addFrame(frame, duration);
        }

        imageView.setImageDrawable(animationDrawable);
        animationDrawable.start();

        // Clearing busy lets any other fragment observing the flag re-enable its controls.
        viewModel.setBusy(false);

        RtLogger.debug("AnimationEditor",
            "Encoding GIF finished in " + (SystemClock.elapsedRealtime() - starTime) + "ms");
    }

    public static AnimationPreviewFragment newInstance()
    {
        return new AnimationPreviewFragment();
    }
}
