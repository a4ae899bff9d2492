package com.altarel.realtimes;

import android.content.Intent;

import com.altarel.realtimes.sdksupport.MediaItemProxy;

import java.util.ArrayList;
import java.util.List;

/**
 * A PhotoCollageViewerResponse holds the result of the collage activity
 * started via the {@link PhotoCollageViewer} class.
 *
 */
public class PhotoCollageViewerResponse {
    private List<MediaItem> savedPhotos;

    /**
     * Throws NullPointerException on null result data. The caller turns that into the error passed
     * to the handler.
     */
    PhotoCollageViewerResponse(Intent resultData) throws RealTimesException {

        ArrayList<MediaItemProxy> items = (ArrayList<MediaItemProxy>)resultData.getSerializableExtra("SavedPhotos");
        if (items != null) {
            this.savedPhotos = new ArrayList<>();
            // Items keep the order of the returned list. A missing extra leaves savedPhotos null,
            // not empty.
            for (MediaItemProxy itemProxy: items) {
                MediaItem item = MediaItem.fromProxy(itemProxy);
                savedPhotos.add(item);
            }
        } // else - saved photos list will remain null
    }

    /**
     * Gets the list of photo items included in the resultant collage that
     * were saved.
     *
     * @return The list of photo items in the collage saved, not null.
     */
    public List<MediaItem> getSavedCollagePhotoItems() {
        // Returns a copy, so callers can modify the list without affecting this response, and
        // never returns null.
        List<MediaItem> list = null;
        if (this.savedPhotos != null) {
            list = new ArrayList<>(this.savedPhotos);
        } else {
            list = new ArrayList<>(0);
        }
        return list;
    }
}
