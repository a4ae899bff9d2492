/*
 * Lets the user pick one of a fixed list of filters and previews the frames with it as a repeating
 * animation. State lives in the activity-scoped view model. The first preview bitmap seeds the
 * filter adapter, a click asks the view model to apply a filter, and the view model's selection
 * and preview values come back to highlight the chosen item and rebuild the animation. The busy
 * flag blocks clicks and disables the list. Unlike in the other fragments, rebuildAnimation here
 * leaves busy alone, so each caller clears it after rebuilding.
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
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.altarel.IMP.animation.AnimationEditorViewModel;
import com.altarel.IMP.photoeditor.filters.RealTimesFilterAdapter;
import com.altarel.IMP.realtimes.RealTimesFilter;
import com.altarel.IMP.stickeredphotoeditor.StickeredPhotoOverlayEditorView;
import com.altarel.IMP.ui.view.FixedAspectRatioLayout;
import com.altarel.IMP.ui.viewcontroller.PlaceholderCache;
import com.altarel.util.RtLogger;

import bd.com.robi.mydrive.R;

import java.util.ArrayList;
import java.util.List;

public class FiltersFragment extends Fragment
{
    private AnimationDrawable animationDrawable;
    private AnimationEditorViewModel viewModel;
    private ImageView imageView;
    private StickeredPhotoOverlayEditorView overlayEditor;
    private FixedAspectRatioLayout aspectRatioLayout;
    private RecyclerView recyclerView;
    /**
     * The order of this list is the order of items in the horizontal recycler.
     */
    private ArrayList<RealTimesFilter> filters;
    private RealTimesFilterAdapter filterAdapter;

    public static FiltersFragment newInstance()
    {
        return new FiltersFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.rt_fragment_animation_filters, container, false);
        viewModel = new ViewModelProvider(requireActivity()).get(AnimationEditorViewModel.class);
        // Busy stays set until onFramesLoaded has built the first animation.
        viewModel.setBusy(true);

        imageView = (ImageView)view.findViewById(R.id.image_view);

        aspectRatioLayout = (FixedAspectRatioLayout)view.findViewById(R.id.fixed_aspect_ratio_container);
        aspectRatioLayout.setAspectRatioWidth(viewModel.getImageSize().getWidth());
        aspectRatioLayout.setAspectRatioHeight(viewModel.getImageSize().getHeight());

        overlayEditor = (StickeredPhotoOverlayEditorView)view.findViewById(R.id.overlay_editor);
        overlayEditor.setLayout(viewModel.getEditorLayout());

        // Registered before setupFilterList assigns recyclerView, which is why setRecyclerEnabled
        // checks it for null.
        viewModel.getBusy().observe(getViewLifecycleOwner(), isBusy -> FiltersFragment.this.setRecyclerEnabled(isBusy));

        setupFilterList(view);

        return view;
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
    }

    @Override
    public void onDestroyView()
    {
        super.onDestroyView();

        // Clears the adapter's preview cache when the view goes away; the next start builds a
        // fresh adapter from the next preview bitmap.
        if(filterAdapter != null)
            filterAdapter.clearPreviewCache();
    }

    @Override
    public void onStart()
    {
        super.onStart();

        // Frames are requested on each start; the first preview bitmap then rebuilds the adapter
        // and its observers.
        viewModel.loadFrames();

        viewModel.getPreviewBitmap().observe(getViewLifecycleOwner(), bitmap -> FiltersFragment.this.showPreviewBitmap(bitmap));
        viewModel.getFramesLoaded().observe(getViewLifecycleOwner(), aBoolean -> FiltersFragment.this.onFramesLoaded(aBoolean));
    }

    public void onFilterItemClick(RealTimesFilter filter)
    {
        // The busy value must already be set because it is cast and unboxed. Clicks while busy, or
        // on the filter the adapter already has selected, are ignored.
        if(!(Boolean)viewModel.getBusy().getValue() && filterAdapter.getSelectedFilter() != filter)
        {
            // Setting busy before applyFilter disables the list; onFilterPreviewChanged clears it
            // after rebuilding.
            viewModel.setBusy(true);
            viewModel.applyFilter(filter);
        }
    }

    private void setRecyclerEnabled(Boolean isBusy)
    {
        boolean enable = !isBusy;

        // The busy observer is registered before setupFilterList assigns recyclerView, so the view
        // may still be missing here.
        if(recyclerView != null)
            recyclerView.setEnabled(enable);
    }

    private void setupFilterList(View view)
    {
        recyclerView = (RecyclerView)view.findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(view.getContext(), RecyclerView.HORIZONTAL, false));
        filters = new ArrayList<>();
        filters.add(RealTimesFilter.ORIGINAL);
        filters.add(RealTimesFilter.LIVELY_WARM);
        filters.add(RealTimesFilter.LIVELY_FRESH);
        filters.add(RealTimesFilter.INSTANT);
        filters.add(RealTimesFilter.NOSTALGIA);
        filters.add(RealTimesFilter.POSTER);
        filters.add(RealTimesFilter.NOIR);
        filters.add(RealTimesFilter.SEPIA);
        filters.add(RealTimesFilter.AZURE);
        filters.add(RealTimesFilter.SURREAL);
        PlaceholderCache.loadResources(getContext());
    }

    private void onFramesLoaded(Boolean aBoolean)
    {
        // As in the other fragments, observers are removed after the first notification, so the
        // frames that each start loads again do not rebuild once more for every earlier start.
        viewModel.getFramesLoaded().removeObservers(getViewLifecycleOwner());
        rebuildAnimation();
        // Cleared here because this fragment's rebuildAnimation does not touch the busy flag.
        viewModel.setBusy(false);
        imageView.post(() -> FiltersFragment.this.updateOverlayBounds());
    }

    private void updateOverlayBounds()
    {
        overlayEditor.setEditorBounds(imageView.getLeft(),
            imageView.getTop(),
            imageView.getRight(),
            imageView.getBottom()
        );
    }

    private void showPreviewBitmap(Bitmap bitmap)
    {
        // Only the first preview bitmap of each start is taken; the adapter is built from it, and
        // the selection and preview observers replace those of an earlier start.
        viewModel.getPreviewBitmap().removeObservers(getViewLifecycleOwner());
        viewModel.getFilterSelection().removeObservers(getViewLifecycleOwner());
        viewModel.getFilterPreview().removeObservers(getViewLifecycleOwner());
        imageView.setImageBitmap(bitmap);
        // The adapter reports clicks back through onFilterItemClick.
        filterAdapter = new RealTimesFilterAdapter(bitmap, filters, 0, this::onFilterItemClick);
        // Selection changes only move the highlight in the adapter, while preview changes rebuild
        // the whole animation.
        viewModel.getFilterSelection().observe(getViewLifecycleOwner(), filter -> FiltersFragment.this.applyFilterSelection(filter));
        viewModel.getFilterPreview().observe(getViewLifecycleOwner(), filter -> FiltersFragment.this.onFilterPreviewChanged(filter));
        recyclerView.setAdapter(filterAdapter);
    }

    /**
     * Runs each time the view model publishes a filter preview. The filter argument is not read;
     * the rebuild reloads every frame through the bitmap loader.
     */
    private void onFilterPreviewChanged(RealTimesFilter filter)
    {
        // Only rebuild once the frames have been loaded
        Boolean generated = (Boolean)viewModel.getFramesLoaded().getValue();

        // Unboxing needs framesLoaded to hold a value. When it is false, nothing is rebuilt and
        // busy stays set.
        if(generated)
        {
            rebuildAnimation();
            viewModel.setBusy(false);
        }
    }

    private void applyFilterSelection(RealTimesFilter filter)
    {
        // Moves the adapter's highlight to the filter the view model reports as selected.
        filterAdapter.selectFilter(filter);
    }

    /**
     * Same frame rebuild as in the other fragments, except that clearing busy is left to the
     * caller.
     */
    private void rebuildAnimation()
    {
        long starTime = SystemClock.elapsedRealtime();

        if(animationDrawable != null && animationDrawable.isRunning())
            animationDrawable.stop();

        animationDrawable  = new AnimationDrawable();
        animationDrawable.setOneShot(false);

        List<Uri> uris = viewModel.getFrameUris();
        // Whole milliseconds per frame: 8 fps gives 125 ms. The rate must be non-zero.
        int duration = 1000 / viewModel.getFrameRate();

        for(Uri uri : uris)
        {
            Bitmap bitmap = viewModel.getBitmapLoader().loadBitmap(uri);
            BitmapDrawable frame = new BitmapDrawable(getResources(), bitmap);
            animationDrawable.addFrame(frame, duration);
        }

        imageView.setImageDrawable(animationDrawable);
        // Started right away; the drawable is not one-shot, so it keeps cycling until the next
        // rebuild stops it.
        animationDrawable.start();

        RtLogger.debug("RtAnimationEditor",
            "Encoding GIF finished in " + (SystemClock.elapsedRealtime() - starTime) + "ms");
    }
}
