package com.gallavio.android.fragments;

import com.gallavio.android.activities.LabelsFragment;

/**
 * The highlights of the gallery: the labels the service creates (flashbacks), shown as a grid of
 * cards. The main screen gives the origins, the source and the layout in the arguments.
 */
public class HighlightsFragment extends LabelsFragment {
}
