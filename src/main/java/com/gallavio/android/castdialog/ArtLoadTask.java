/*
 * Background art loader whose bitmap is shown on the helper's icon view through the UI thread.
 */
package com.gallavio.android.castdialog;

import android.app.Dialog;
import android.graphics.Bitmap;

class ArtLoadTask<T extends Dialog & CastDialogHost> extends CastControllerDialogHelper<T>.BitmapLoadTask {
    final CastControllerDialogHelper<T> helper;

    ArtLoadTask(CastControllerDialogHelper<T> helper) {
        helper.super();
        this.helper = helper;
    }

    @Override
    protected void onPostExecute(Bitmap bitmap) {
        CastControllerDialogHelper.runOnUiThread(helper, new SetArtRunnable(this, bitmap));
        // Clear the field only if no newer task from updateArt has replaced this one.
        if (this == helper.artTask)
            helper.artTask = null;
    }
}
