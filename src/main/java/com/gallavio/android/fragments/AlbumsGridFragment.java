package com.gallavio.android.fragments;

import android.content.Context;
import android.os.Bundle;

import bd.com.robi.mydrive.R;

import com.gallavio.android.activities.LabelsFragment;
import com.gallavio.client.source.Labels;

/**
 * The albums of the gallery, own and shared, as a grid of album covers.
 */
public class AlbumsGridFragment extends LabelsFragment {

    /**
     * The keys below are read by the labels screen; the cells are at least as wide as a preview.
     */
    public static AlbumsGridFragment newInstance(Context context) {
        Bundle arguments = new Bundle();
        arguments.putInt("REFRESHABLE_PLUGIN_ID_PARAM", 2048);
        arguments.putStringArray("EXTRA_LABELS_VIEW_ORIGINS", new String[]{
                Labels.Origin.DEFAULT.toString(), Labels.Origin.SHARED.toString()});
        arguments.putString("EXTRA_LABELS_PROVIDER_TYPE", "ALBUMS_DETAILED");
        arguments.putString("EXTRA_LAYOUT_TYPE", "GRID");
        arguments.putInt("EXTRA_LAYOUT_MIN_CELL_SIZE",
                context.getResources().getDimensionPixelSize(R.dimen.common_preview_pixel_width));

        AlbumsGridFragment fragment = new AlbumsGridFragment();
        fragment.setArguments(arguments);
        return fragment;
    }
}
