/*
 * Maps the FAVORITE, VIDEO and SHARED selection types to their drawable resources and returns -1
 * for any other type.
 */
package com.gallavio.android.controller;

import bd.com.robi.mydrive.R;

import com.gallavio.client.controller.TypeSelectionViewController;

public class IconTypeSelectionViewController extends TypeSelectionViewController {
    @Override
    protected int getTypeIcon(Type type) {
        switch (type) {
            case FAVORITE: {
                return R.drawable.ic_favorite;
            }
            case VIDEO: {
                return R.drawable.ic_video;
            }
            case SHARED: {
                return R.drawable.ic_shared;
            }
        }
        return -1;
    }
}
