/*
 * A collection file-item preview screen: CollectionPreviewActivity does the work, and this class
 * only supplies its screen id and the actcollectionfileitem layout.
 */
package com.gallavio.android.activities;

import android.os.Bundle;

import bd.com.robi.mydrive.R;

import com.gallavio.client.controller.Controller;

public class AndroidCollectionFileItemPreview extends CollectionPreviewActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public Controller.ScreenID getScreenId() {
        return Controller.ScreenID.COLLECTION_FILE_ITEM_PREVIEW_SCREEN_ID;
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.actcollectionfileitem;
    }
}
