/*
 * Base adapter for browsing media metadata. It maps the media-type text at each position to a
 * view-type code, builds holders from a thumbnail row chosen by type, and resolves item ids to
 * storage records for section headers and thumbnail binding. Record lookup goes through the
 * overridable findItemTuple, which reads the table given to setTable; findItemInfo and
 * createLoadTask both depend on it. Subclasses choose which slot of a row to use. Failures in
 * lookup, section creation or binding are logged and yield null.
 */
package com.gallavio.android.activities.browse;

import android.view.ViewGroup;

import com.gallavio.client.source.media.MediaMetadataUtils;
import com.gallavio.client.source.StorageRecord;
import com.gallavio.client.storage.Table;
import com.gallavio.client.ui.view.ThumbnailLoader;
import com.gallavio.client.ui.view.ThumbnailSlots;
import com.gallavio.client.ui.view.ThumbnailSlotsFactory;
import com.gallavio.client.ui.view.ThumbnailView;
import com.gallavio.util.AppLogger;

import io.reactivex.disposables.Disposable;

import java.util.HashMap;
import java.util.Map;

public abstract class MediaMetadataAdapter extends AsyncThumbnailAdapter {

    /**
     * Media type names and their view-type codes. The same map drives getViewTypes,
     * getItemViewType and the reverse lookup in onCreateViewHolder, so the codes must stay unique.
     */
    protected static final Map<String, Integer> typeCodes = new HashMap<>();

    static {
        typeCodes.put("picture", 1);
        typeCodes.put("video", 2);
        typeCodes.put("audio", 3);
        typeCodes.put("file", 4);
    }

    /**
     * Stays null until setTable is called; while it is null, the default findItemTuple finds
     * nothing.
     */
    private Table table = null;
    private final ThumbnailSlotsFactory viewFactory;
    private final ThumbnailLoader thumbnailBinder;
    private SectionProvider sectionProvider;

    public MediaMetadataAdapter(ThumbnailSlotsFactory viewFactory,
                                ThumbnailLoader thumbnailBinder,
                                SectionProvider sectionProvider,
                                boolean thumbnailsEnabled) {
        super(null,
              thumbnailsEnabled);
        this.viewFactory = viewFactory;
        this.thumbnailBinder = thumbnailBinder;
        this.sectionProvider = sectionProvider;
    }

    /**
     * Set the storage table to be browsed
     *
     * @param table    the metadata table
     */
    public void setTable(Table table) {
        this.table = table;
    }

    @Override
    public SectionSource.ItemInfo findItemInfo(int i) {
        // Returns null when no provider is set, when the record is missing, or when creating the
        // section throws.
        SectionSource.ItemInfo section = null;
        if (sectionProvider != null) {
            try {
                StorageRecord itemTuple =
                        findItemTuple(getItemId(i));
                if (itemTuple != null) {
                    section = sectionProvider.createSection(itemTuple);
                }
            } catch (Exception ex) {
                AppLogger.error("MediaMetadataRVAdapter",
                                "Failed to create section for item at position: " + i,
                                ex);
            }
        }
        return section;
    }

    @Override
    public CompositeAdapter.ViewTypeSet getViewTypes() {
        return new CompositeAdapter.ViewTypeSet(typeCodes);
    }

    @Override
    public final int getItemViewType(int position) {
        // Falls back to the default type if the lookup fails. For example, an unknown type string
        // such as "document" makes typeCodes.get return null, and unboxing that null throws; the
        // exception is caught and logged.
        int result = defaultViewType;
        try {
            String type = getTextAt(position);
            result = typeCodes.get(type);
        } catch (Exception ex) {
            AppLogger.error("MediaMetadataRVAdapter",
                            () -> "Issue in getItemViewType at position " + position,
                            ex);
        }
        return result;
    }

    public void setSectionProvider(SectionProvider sectionProvider) {
        this.sectionProvider = sectionProvider;
    }

    @Override
    public AsyncThumbnailAdapter.ThumbnailViewHolder onCreateViewHolder(ViewGroup viewGroup,
                                                                        int itemType) {
        String type = null;
        // Reverse lookup from code to type name; for example, 2 gives "video". An unknown code
        // leaves the type null, and the holder then gets a null view.
        for (Object o : typeCodes.entrySet()) {
            Map.Entry<String, Integer> entry = (Map.Entry) o;
            if (entry.getValue() == itemType) {
                type = entry.getKey();
                break;
            }
        }
        ThumbnailView view = null;
        if (type != null) {
            ThumbnailSlots viewRow = viewFactory.getThumbnailRow(type);
            view = pickThumbnail(viewRow);
        }

        return new AsyncThumbnailAdapter.ThumbnailViewHolder(view);
    }

    @Override
    protected Disposable createLoadTask(ThumbnailView view,
                                        Long id,
                                        ThumbnailView.ThumbnailToken cb,
                                        Object lm) {
        // Returns null, so no load runs, when the record cannot be found or when binding throws.
        Disposable task = null;
        try {
            StorageRecord itemTuple =
                    findItemTuple(id);
            if (itemTuple != null) {
                task = thumbnailBinder.bindThumbnail(view, itemTuple, cb);
            }
        } catch (Exception ex) {
            AppLogger.error("MediaMetadataRVAdapter", "Failed to bind metadata", ex);
        }
        return task;
    }

    /**
     * Chooses which slot of the fetched row becomes the item's view.
     */
    protected abstract ThumbnailView pickThumbnail(ThumbnailSlots row);

    public StorageRecord findItemTuple(Long id) {
        StorageRecord result = null;
        if (table != null) {
            result = MediaMetadataUtils.findItem(id, table);
        }
        return result;
    }

    public interface SectionProvider {

        SectionSource.ItemInfo createSection(StorageRecord tuple);
    }
}
