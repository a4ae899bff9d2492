package com.gallavio.android.cast.chromecast;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;

import androidx.mediarouter.app.MediaRouteControllerDialog;
import androidx.mediarouter.app.MediaRouteControllerDialogFragment;

/**
 * A fragment for creating the Cast controller dialog
 */
public class ChromecastDialogFactory extends MediaRouteControllerDialogFragment {

    private ChromecastCastingDialog dialog;

    @Override
    public MediaRouteControllerDialog onCreateControllerDialog(Context context,
            Bundle savedInstanceState) {
        dialog = new ChromecastCastingDialog(context);
        // Configures the created dialog before it is handed to the fragment.
        dialog.setVolumeControlEnabled(true);
        return dialog;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Hide the dialog before the configuration change and show it afterwards

        dialog.hide();
        super.onConfigurationChanged(newConfig);
        dialog.show();
    }

}
