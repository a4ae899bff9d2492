/*
 * Runnable posted on the UI thread that shows a loaded art bitmap in the helper's icon view.
 */
package com.gallavio.android.castdialog;

import android.graphics.Bitmap;

class SetArtRunnable implements Runnable {
    final ArtLoadTask task;
    final Bitmap bitmap;


    SetArtRunnable(ArtLoadTask task, Bitmap bitmap) {
        this.task = task;
        this.bitmap = bitmap;
    }

    @Override
    public void run() {
        task.helper.iconView.setImageBitmap(bitmap);
    }
}
