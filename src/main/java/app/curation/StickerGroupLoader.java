/*
 * Loads sticker groups on a background thread. It takes a list of sticker categories, queries the
 * media library with a device-id predicate, files each returned item under the category whose name
 * equals the item's artist id, and returns one StickerGroup per category in ascending category id
 * order. Any exception during loading yields a null result with the failed flag set. The listener
 * is held only weakly and receives the result on the main thread unless the task was cancelled.
 */
package app.curation;

import android.os.AsyncTask;

import com.altarel.IMP.medialibrary.MediaEntity;
import com.altarel.IMP.medialibrary.MediaItem;
import com.altarel.IMP.medialibrary.MediaLibrary;
import com.altarel.IMP.medialibrary.MediaPropertyPredicate;
import com.altarel.IMP.medialibrary.MediaQuery;
import com.altarel.IMP.stickers.model.StickerCategory;
import com.altarel.realtimes.Sticker;
import com.altarel.realtimes.StickerGroup;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class StickerGroupLoader extends AsyncTask<ArrayList<StickerCategory>, Integer, ArrayList<StickerGroup>> {
    private boolean failed;
    /**
     * Weak so a pending task does not keep the listener alive; if it has been collected, the
     * result is dropped.
     */
    private final WeakReference<StickerLoadListener> listener;

    public interface StickerLoadListener {
        void onStickersLoaded(ArrayList<StickerGroup> stickerGroups, boolean failed);
    }

    public StickerGroupLoader(StickerLoadListener l) {
        this.listener = new WeakReference(l);
    }

    protected ArrayList<StickerGroup> doInBackground(ArrayList<StickerCategory>... params) {
        try {
            Map<String, StickerCategory> categoryMap = new HashMap();
            Map<String, ArrayList<Sticker>> stickerMap = new HashMap();
            ArrayList items = params[0];
            if (items == null) {
                return null;
            }
            // Sorts the caller's list in place, which also fixes the order of the returned groups.
            Collections.sort(items,new Comparator<StickerCategory>() {
                @Override
                public int compare(StickerCategory o, StickerCategory o2) {
                    return o.id-o2.id;
                }
            });
            Iterator it = items.iterator();
            while (it.hasNext()) {
                StickerCategory c = (StickerCategory) it.next();
                // Keyed by name, so a later category with the same name replaces an earlier one in
                // the map.
                categoryMap.put(c.name, c);
            }
            MediaLibrary library = MediaLibrary.getInstance();
            MediaPropertyPredicate predicate = new MediaPropertyPredicate("sandbox_rts", MediaEntity.PROPERTY_DEVICE_ID, 0);
            MediaQuery query = new MediaQuery(0);
            query.addPredicate(predicate);
            Iterator<MediaItem> itp = library.executeBlockingQuery(query).iterator();
            while (itp.hasNext()) {
                MediaItem m = itp.next();
                if (categoryMap.get(m.getArtistId()) != null) {
                    String cat = m.getArtistId();
                    ArrayList<Sticker> stickers = stickerMap.get(cat);
                    if (stickers == null) {
                        stickers = new ArrayList();
                        stickerMap.put(cat, stickers);
                    }
                    stickers.add(new Sticker(m.getFlags(), m.getTitle(), cat, m.getAssetURL().getPath()));
                }
            }
            // Cancellation is checked once, after the blocking query, so a cancelled task skips
            // building groups but not the query.
            if (isCancelled()) {
                return null;
            }
            ArrayList<StickerGroup> result = new ArrayList();
            it = items.iterator();
            while (it.hasNext()) {
                StickerCategory c = (StickerCategory) it.next();
                ArrayList<Sticker> stickers = stickerMap.get(c.name);
                // A category with no matching items leaves stickers null here; the exception this
                // raises is caught below, so the whole load reports failure instead of returning
                // an empty group.
                Collections.sort(stickers, new Comparator<Sticker>() {
                    @Override
                    public int compare(Sticker o, Sticker o2) {
                        return o.getId() - o2.getId();
                    }
                });
                // After sorting, the group's resource path comes from its lowest-id sticker.
                result.add(new StickerGroup(c.name, stickers.get(0).getResourcePath(), stickers));
            }
            return result;
        } catch (Exception e) {
            // Every failure, including an empty params array, ends with a null result and failed
            // set for the listener.
            this.failed = true;
            return null;
        }
    }

    @Override
    protected void onPostExecute(ArrayList<StickerGroup> stickerGroups) {
        super.onPostExecute(stickerGroups);
        // When the task was cancelled, no callback is made at all.
        if (!isCancelled()) {
            StickerLoadListener l = this.listener.get();
            if (l != null) {
                l.onStickersLoaded(stickerGroups, this.failed);
            }
        }
    }
}
