package com.gallavio.android.castdialog;

import android.graphics.Bitmap;

class ArtLoadTask extends CastControllerDialogHelper.BitmapLoadTask {
    final CastControllerDialogHelper helper;

    ArtLoadTask(CastControllerDialogHelper helper) {
        helper.super();
        this.helper = helper;
    }

    @Override
    protected void onPostExecute(Bitmap bitmap) {
        CastControllerDialogHelper.runOnUiThread(helper, new SetArtRunnable(this, bitmap));
        // Clears the field only when it still points at this task, so a newer task is never
        // dropped.
        if (this == helper.artTask)
            helper.artTask = null;
    }
}
