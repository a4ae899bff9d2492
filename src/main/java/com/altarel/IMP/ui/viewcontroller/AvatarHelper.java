/*
 * Supplies an avatar placeholder bitmap that is decoded once and then reused from a static field,
 * and tests a media entity's share-state bit flags.
 */
package com.altarel.IMP.ui.viewcontroller;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.altarel.IMP.medialibrary.MediaEntity;
import com.altarel.IMP.ui.application.AppSession;

import bd.com.robi.mydrive.R;

public final class AvatarHelper {

    private static Bitmap placeholder;

    public static Bitmap getPlaceholder() {
        if (placeholder == null) {
            Resources resources = AppSession.getInstance().getResources();
            placeholder = BitmapFactory.decodeResource(resources, R.drawable.icn_avatar_placeholder);
        }
        return placeholder;
    }

    /**
     * True only when bit 4 is set and bit 1 is clear: a state of 4 or 6 gives true, while 5 or 0
     * gives false.
     */
    public static boolean isShared(MediaEntity entity) {
        int shareState = entity.getShareState();
        return ((shareState & 4) != 0) &&
            ((shareState & 1) == 0);
    }
}
