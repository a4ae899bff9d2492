/*
 * Builds the albums screen on top of LabelsFragment: the static factory packs fixed arguments, and
 * the overridden hooks supply a row adapter, a collaborative labels controller, a vertical list
 * layout with row dividers, and empty options-menu callbacks. Both albums of the default origin
 * and shared ones are requested, in a detailed list layout.
 */
package com.gallavio.android.activities;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;

import bd.com.robi.mydrive.R;

import com.gallavio.android.activities.browse.DefaultThumbnailRecyclerAdapter;
import com.gallavio.android.activities.browse.LabelRowAdapter;
import com.gallavio.android.source.media.gallery.DividerDecoration;
import com.gallavio.client.controller.CollaborativeLabelsViewController;
import com.gallavio.client.controller.LabelsViewController;
import com.gallavio.client.source.Labels;
import com.gallavio.client.ui.ScreenContext;

import app.montage.MontagePlayer;

public class AlbumsFragment extends LabelsFragment {

    /**
     * Every call returns a new fragment carrying the same fixed argument bundle; no caller input
     * changes it.
     */
    public static AlbumsFragment createActionModeCallback() {
        Bundle extras = new Bundle();
        extras.putInt("REFRESHABLE_PLUGIN_ID_PARAM", 2048);
        // Origins are stored as their string names, so the reader must parse them back into
        // Labels.Origin values.
        extras.putStringArray("EXTRA_LABELS_VIEW_ORIGINS", new String[]{Labels.Origin.DEFAULT.toString(), Labels.Origin.SHARED.toString()});
        extras.putString("EXTRA_LABELS_PROVIDER_TYPE", "ALBUMS_DETAILED");
        extras.putString("EXTRA_LAYOUT_TYPE", "LIST");

        // This stores the dimension resource id, not a pixel size; the reader has to resolve it
        // through resources.
        extras.putInt("EXTRA_LAYOUT_MIN_CELL_SIZE", R.dimen.common_preview_pixel_width);

        AlbumsFragment fragment = new AlbumsFragment();
        fragment.setArguments(extras);
        return fragment;
    }

    @Override
    protected DefaultThumbnailRecyclerAdapter createLabelsAdapter() {
        // Rows are bound through the inherited labelsController and the screen context cast from
        // the fragment payload.
        return new LabelRowAdapter((ScreenContext)getPayload(), labelsController);
    }

    @Override
    protected LabelsViewController createLabelsController() {
        CollaborativeLabelsViewController controller = CollaborativeLabelsViewController.create(this,
                (ScreenContext)getPayload(), "name", true, MontagePlayer.createForFragment(this));
        controller.setCount(R.drawable.shared_links_empty_placeholder);
        return controller;
    }

    @Override
    protected void setupRecyclerView(View view) {
        // The parent setup runs first; the list then gets a divider between rows and a vertical
        // LinearLayoutManager in place of whatever layout manager it had.
        super.setupRecyclerView(view);
        DividerDecoration divider = new DividerDecoration(getActivity());
        recyclerView.addItemDecoration(divider);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
    }

    // Left empty: this screen adds no options menu items.
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
    }

    // Left empty: this screen adds no options menu items.
    @Override
    public void onPrepareOptionsMenu(Menu menu) {
    }
}
