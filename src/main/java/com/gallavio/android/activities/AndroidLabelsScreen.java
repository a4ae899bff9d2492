package com.gallavio.android.activities;

import android.os.Bundle;

import com.gallavio.client.controller.Controller;

/**
 * The labels of a source, such as the albums of the gallery or the playlists of the music. The
 * source and how the labels are listed come as extras, which the labels page reads.
 */
public class AndroidLabelsScreen extends ScreenBasicFragmentActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        showUpButton();

        Bundle arguments = getIntent().getExtras() != null ? new Bundle(getIntent().getExtras()) : new Bundle();
        int sourceId = arguments.getInt("REFRESHABLE_PLUGIN_ID_PARAM", 2048);
        arguments.putInt("REFRESHABLE_PLUGIN_ID_PARAM", sourceId);
        setTitle(Controller.getInstance().getContentStore().getSourceById(sourceId).getName());

        if (savedInstanceState == null) {
            LabelsFragment labelsFragment = new LabelsFragment();
            labelsFragment.setArguments(arguments);
            replaceFragment(android.R.id.content, labelsFragment);
        }
    }

    @Override
    public Controller.ScreenID getScreenId() {
        return Controller.ScreenID.LABELS_SCREEN;
    }
}
