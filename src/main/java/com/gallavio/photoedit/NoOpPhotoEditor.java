/*
 * Implements the photo editor interface with no behaviour: it reports itself unavailable, resolves
 * no path and ignores launch requests, so callers can check isAvailable before offering editing.
 */
package com.gallavio.photoedit;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import androidx.fragment.app.Fragment;

import app.photoeditor.PackageUpdater;

/**
 * No-op implementation of {@link PhotoEditor2}.
 */
public class NoOpPhotoEditor implements PhotoEditor2 {

    public static PhotoEditor2 create() {
        return new NoOpPhotoEditor();
    }

    @Override
    public String resolvePath(Intent data, Context context) {
        // Returns null whatever the Intent and Context hold.
        return null;
    }

    @Override
    public void launchEditor(Uri uri, Fragment fragment, Context context, PackageUpdater listener) {
        // Do nothing
    }

    @Override
    public boolean isAvailable() {
        return false;
    }
}
