package com.altarel.IMP.ui.application;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.altarel.realtimes.photoutils.editor.PhotoEditor;
import com.altarel.realtimes.photoutils.editor.PhotoEditorOptions;

import java.io.File;

/**
 * This class allows launching photo editor
 */
public class PhotoEditorLauncher {

    /**
     *
     * Creates intent to launch photo editor activity
     *
     * @param context activity's context from which it should be launched
     * @param imagePath image URI
     * @param saveDir path to the directory where edited images will be stored
     * @param photoEditorOptions editing options. If it is null it will launch photo editor with default option
     * @param origin origin value passed on to the editor
     * @return intent for photo editor activity
     */
    public static Intent createEditorIntent(Context context, String imagePath, File saveDir, PhotoEditorOptions photoEditorOptions, String origin) {
        // All arguments go into one nested bundle under "PhotoEditorBundle"; the editor must read
        // them from there.
        Intent intent = new Intent(context, PhotoEditor.class);
        if (photoEditorOptions == null) {
            // A null options argument is replaced with default options, so the extra is never
            // null.
            photoEditorOptions = new PhotoEditorOptions(); // creates default options
        }
        Bundle extra = new Bundle();
        extra.putParcelable("PhotoEditorOptions", photoEditorOptions);
        extra.putString("params_image_uri", imagePath);
        // The directory is stored as a Serializable File, not as a path string.
        extra.putSerializable("params_save_dir", saveDir);
        extra.putString("params_origin", origin);
        intent.putExtra("PhotoEditorBundle", extra);

        return intent;
    }
}
