package com.gallavio.android.activities;

/**
 * Preview page of a photo. While it is shown, the faces in the photo are looked for.
 */
public class PictureSourceHolderFragment extends SourceHolderFragment {

    @Override
    public void onResume() {
        super.onResume();
        getItemController().startFaceDetection();
    }
}
