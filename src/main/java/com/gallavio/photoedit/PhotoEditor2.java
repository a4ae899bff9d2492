/*
 * Declares a photo editor's contract: report availability, launch for a Uri from a Fragment, and
 * resolve a path from an Intent.
 */
package com.gallavio.photoedit;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import androidx.fragment.app.Fragment;

import app.photoeditor.PackageUpdater;

public interface PhotoEditor2 {
    String resolvePath(Intent data, Context context);

    void launchEditor(Uri uri, Fragment fragment, Context context, PackageUpdater listener);

    boolean isAvailable();
}
