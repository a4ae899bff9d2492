package com.gallavio.android.activities.view;

import android.graphics.Bitmap;

import com.gallavio.client.collection.CollectionItem;
import com.gallavio.client.ui.view.ThumbnailView;
import com.gallavio.util.BitmapUtils;
import com.gallavio.util.StringUtils;

/**
 * Contains utility methods to load thumbnails into a {@link ThumbnailBitmapView}.
 */
public class ThumbnailLoader {

    /**
     * Load one thumbnail into the received (generic) view. This method contains some utility
     * logic to provide a fallback in case the first thumbnail is rejected.
     *
     * @param view the view to load the thumbnail into
     * @param mainThumbnailUrl the main thumbnail URL to load
     * @param fallbackUrl if set and the main one is rejected, then this fallback url will be used
     */
    public static void loadThumbnail(ThumbnailBitmapView view, ThumbnailView.ThumbnailToken token,
            String mainThumbnailUrl, String fallbackUrl) {
        Bitmap b;

        // Make sure a main thumbnail has been specified
        if (StringUtils.isBlank(mainThumbnailUrl)) {
            return;
        }

        // An inactive token means the view was rebound, so nothing is loaded.
        if (token != null && !token.isActive()) {
            return;
        }

        b = decodeBitmap(mainThumbnailUrl);
        if (b != null) {
            // The main bitmap is shown before it is checked, so a rejected image stays visible
            // when the fallback is missing or fails to decode.
            view.setBitmap(b, token);

            // Check if the bitmap is approved for use, otherwise try the fallback URL
            if (!view.acceptBitmap(b)) {
                if (StringUtils.isBlank(fallbackUrl)) {
                    return;
                }

                b = decodeBitmap(fallbackUrl);
                if (b != null) {
                    view.setBitmap(b, token);
                }
            }
        }
    }

    public static void loadCollectionThumbnail(ThumbnailBitmapView view,
                                               ThumbnailView.ThumbnailToken token,
                                               CollectionItem item) {
        if (item == null) {
            return;
        }

        if (token != null && !token.isActive()) {
            return;
        }

        view.bindItem(item, token);
    }

    /**
     * Downloads on the calling thread and can return null.
     */
    public static Bitmap decodeBitmap(String url) {
        return BitmapUtils.INSTANCE.downloadBitmap(url);
    }

}
