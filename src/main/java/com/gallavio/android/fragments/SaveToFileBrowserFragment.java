package com.gallavio.android.fragments;

import android.os.Bundle;

import com.gallavio.android.controller.AndroidFileBrowserViewController;
import com.gallavio.android.controller.AndroidSaveToFileBrowserViewController;
import com.gallavio.client.controller.Controller;
import com.gallavio.util.AppLogger;

/**
 * This class implements the SaveTo screen as a fragment.
 */
public class SaveToFileBrowserFragment extends FileBrowserFragment {

    @Override
    protected AndroidFileBrowserViewController createController(Controller controller) {
        return new AndroidSaveToFileBrowserViewController(this, controller);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The parent onCreate has already built the controller, which this cast relies on.
        Bundle argument = getArguments();

        // The source to be used has to be passed as parameters
        if (!argument.containsKey("REFRESHABLE_PLUGIN_ID_PARAM")) {
            // Without the id the browser stays at its default folder instead of failing.
            AppLogger.error("AndroidSaveToFileBrowserView", "Source plugin id param not found");
            return;
        }

        // Open the plugin content relative to the plugin id
        int sourceId = argument.getInt("REFRESHABLE_PLUGIN_ID_PARAM");
        ((AndroidSaveToFileBrowserViewController)getController()).openFolderAt(sourceId);
    }
}
