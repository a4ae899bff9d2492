/*
 * Represents a photo collage as a Story whose cell layout and border overlays persist together in
 * one blob property under themeProperty. The layout and overlay list are kept in memory and loaded
 * lazily: getLayout decodes the blob (versions 1 to 3, where version 3 also refills overlayList)
 * or else builds a layout from up to nine photos, and getOverlayList depends on that load having
 * run. Changes through setLayout or resetLayoutState clear the blob, and prepareForSave writes a
 * fresh version 3 blob only while it is empty. Cells refer to items by global persistent ID,
 * re-resolved against the collage's items on each read.
 */
package com.altarel.IMP.activity.photocollageeditor;

import android.util.Base64;

import com.altarel.IMP.configuration.AppConfig;
import com.altarel.IMP.device.DeviceManager;
import com.altarel.IMP.imagemanager.ImageManager;
import com.altarel.IMP.medialibrary.MediaEntity;
import com.altarel.IMP.medialibrary.MediaItem;
import com.altarel.IMP.medialibrary.MediaItemGroup;
import com.altarel.IMP.medialibrary.MediaProperty;
import com.altarel.IMP.medialibrary.PropertyMap;
import com.altarel.IMP.medialibrary.PropertySet;
import com.altarel.IMP.medialibrary.Story;
import com.altarel.IMP.medialibrary.VirtualMediaItem;
import com.altarel.util.RtLogger;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

public final class PhotoCollage extends Story {
    private PhotoCollageLayout layout;
    private OverlayList overlayList;

    /**
     * Blob property holding the serialized layout and overlays; a null value means the in-memory
     * layout has not been written out since it last changed.
     */
    public static final MediaProperty themeProperty = new MediaProperty("THEME", 1L);

    public PhotoCollage(List<MediaItem> items) {
        // Builds the layout from the first nine distinct photos in the list and uses subtype 16
        // with no flags.
        this(items, createLayoutFromItems(items), 16, 0);
    }

    /**
     * Constructs photo collage from the photos among the given items.
     */
    public PhotoCollage(List<MediaItem> items, PhotoCollageLayout layout, int subtype, int flags) {
        super(null, null, false);

        // Only subtypes 2 and 16 are accepted; any other throws IllegalArgumentException before
        // any state is set.
        switch (subtype) {
            case 2:
            case 16:
                break;
            default:
                throw new IllegalArgumentException();
        }

        setGroupType(16);
        setGroupSubtype(subtype);

        // media items

        for (MediaItem item : items) {
            // Items that are not photos are dropped, so the collage can hold fewer items than were
            // passed in.
            if (item.isPhoto()) {
                addMediaItem(item);
            }
        }

        // collage layout

        this.layout = new PhotoCollageLayout(layout);
        // Clears the blob and sets the scene count to the layout's cell count, so a 4-cell layout
        // gives 4 scenes.
        resetLayoutState();

        // decorations

        overlayList = new OverlayList();
        clearLayoutBlob();

        Date now = new Date();
        setReleaseDate(now);
        setLastModificationDate(now);

        setDeviceID(DeviceManager.getInstance().findDeviceByFlags(1).getKey());

        setFlags(flags);

        String globalID;
        switch (subtype) {
            case 2:
                // Flag bit 0x800 picks a trip ID over an event ID; both end in the group's start
                // date number, read after the photos were added above.
                boolean isTrip = (flags & 0x800) != 0;
                long date = MediaItemGroup.getGroupStartDateNumber(this);
                globalID = (isTrip ? "coll://trip/" : "coll://event/") + date;
                break;
            case 16:
                // Ad hoc collages get the current time in milliseconds as their suffix.
                globalID = "coll://adhoc/" + System.currentTimeMillis();
                break;
            default:
                throw new AssertionError();
        }
        // The same string serves as both the local and the global persistent ID.
        setPersistentID(globalID);
        setGlobalPersistentID(globalID);

        // The thumbnail URL takes the same timestamp used for the release and modification dates.
        setArtworkURL(ImageManager.storyThumbnailUrl(this, now.getTime()));
    }

    /**
     * Collects up to nine distinct photos in list order and lets CollageLayouts pick a matching
     * collage; for example, twelve photos with one repeated yield the first nine unique ones.
     */
    private static PhotoCollageLayout createLayoutFromItems(List<MediaItem> items) {
        final int maximumLayoutItems = 9;
        ArrayList<MediaItem> elements = new ArrayList<MediaItem>(maximumLayoutItems);

        for (MediaItem item : items) {
            if (item.isPhoto() && !elements.contains(item)) {
                elements.add(item);
            }

            // Checked after each item, so the loop stops as soon as the ninth distinct photo is
            // in.
            if (elements.size() >= maximumLayoutItems) {
                break;
            }
        }

        return CollageLayouts.getInstance().createCollage(elements);
    }

    public PhotoCollage(PhotoCollage other) {
        // Copies items and properties, then takes its own copies of the other collage's layout and
        // overlays; calling other.getLayout may first decode or rebuild that collage's layout.
        super(other.getItems(), other.getAllProperties(), true);

        setGroupType(16);
        setGroupSubtype(other.getGroupSubtype());

        PhotoCollageLayout otherLayout = other.getLayout();
        layout = new PhotoCollageLayout(otherLayout);
        overlayList = new OverlayList(other.getOverlayList());
    }

    public PhotoCollageLayout getLayout() {
        if (layout == null) {
            byte[] data = getValueForBlobProperty(themeProperty);

            if (data != null) {
                try {
                    layout = deserializeLayout(data);
                } catch (Exception x) {
                    RtLogger.errorWithThrowable("RP-Collage", "corrupted layout", x);

                    // Clearing the unreadable blob makes the next call rebuild from the items
                    // instead of failing on the same data again.
                    setValueForBlobProperty(themeProperty, null);
                }
            }
        }

        // Reached when there is no blob or decoding failed; the rebuilt layout is only written to
        // the blob by prepareForSave.
        if (layout == null) {
            layout = createLayoutFromItems(getItems());
        }

        return layout;
    }

    /**
     * Copies the layout, then empties each cell whose item is not among this collage's items,
     * resetting its centre to 0,0 and zoom to 1.
     */
    public void setLayout(PhotoCollageLayout layout) {
        this.layout = new PhotoCollageLayout(layout);
        int n = this.layout.getCellCount();

        for (int i = 0; i < n; i++) {
            PhotoCollageCell cell = this.layout.getCell(i);

            MediaEntity item = cell.item;
            if (item == null) {
                continue;
            }

            if (findItemByGlobalId(item.getGlobalPersistentID()) == null) {
                cell.item = null;
                cell.centerX = 0;
                cell.centerY = 0;
                cell.zoom = 1.0f;
            }
        }

        // Clearing the blob makes the next save serialize the new layout.
        resetLayoutState();
    }

    public OverlayList getOverlayList() {
        // Reading the layout blob can set overlayList, so it is loaded first when neither has
        // been read yet.
        if (overlayList == null && layout == null) {
            getLayout();
        }

        if (overlayList == null) {
            overlayList = new OverlayList();
        }

        return overlayList;
    }

    /**
     * Requires layout to be set; it clears the stored blob and keeps the scene count equal to the
     * cell count.
     */
    public void resetLayoutState() {
        setValueForBlobProperty(themeProperty, null);
        setSceneCount(layout.getCellCount());
    }

    public void clearLayoutBlob() {
        setValueForBlobProperty(themeProperty, null);
    }

    /**
     * Linear search by global persistent ID; returns the first match, or null when none matches.
     */
    public MediaItem findItemByGlobalId(String globalId) {
        for (MediaItem item : getItems()) {
            if (item.getGlobalPersistentID().equals(globalId)) {
                return item;
            }
        }

        return null;
    }

    /**
     * Clears the list returned by getItems and refills it from a snapshot, putting each virtual
     * item's on-device copy, or its secondary item when there is none, in that item's place so
     * order is kept.
     */
    public void replaceVirtualItems() {
        List<MediaItem> items = getItems();
        List<MediaItem> all = new ArrayList<MediaItem>(items);
        items.clear();

        for (MediaItem item : all) {
            if (item.isVirtual()) {
                MediaItem local = ((VirtualMediaItem) item).getOnDevice();

                if (local != null) {
                    items.add(local);
                } else {
                    items.add(((VirtualMediaItem) item).getSecondaryItem());
                }
            } else {
                items.add(item);
            }
        }
    }

    /**
     * Hashes the serialized layout and overlays with MD5 and returns the 16-byte digest as 24
     * characters of URL-safe Base64 with padding and no line breaks; returns an empty string if
     * serializing or hashing fails. Because the data includes cell item IDs, reassigning a photo
     * changes the signature.
     */
    public String getSignature() {
        byte[] data = null;

        try {
            data = serializeLayout(getLayout(), getOverlayList());
        } catch (IOException x) {
            x.printStackTrace();
        }

        if (data != null) {
            try {
                MessageDigest md = MessageDigest.getInstance("MD5");
                md.update(data);

                return Base64.encodeToString(md.digest(), Base64.URL_SAFE | Base64.NO_WRAP);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return "";
    }

    @Override
    public void prepareForSave() {
        super.prepareForSave();

        // The owner ID is set to the subscriber ID on every save.
        setOwnerID(AppConfig.getSubscriberId());

        if (layout != null) {
            byte[] data = getValueForBlobProperty(themeProperty);

            // A blob that is already present is kept as is; only a missing or empty one is
            // rewritten from the in-memory layout.
            if (data == null || data.length == 0) {
                try {
                    data = serializeLayout(layout, getOverlayList());
                    setValueForBlobProperty(themeProperty, data);
                } catch (Exception x) {
                    RtLogger.errorWithThrowable("RP-Collage", "unable to save layout", x);
                }
            }
        }
    }

    /**
     * Writes version 3: the int 3, the overlays, the layout, the cell count, then each cell's
     * index and its item's global ID, or an empty string for an empty cell. For example, a 2-cell
     * layout with cell 1 empty ends with 2, 0, the ID, 1, "".
     */
    private byte[] serializeLayout(PhotoCollageLayout layout, OverlayList overlays) throws IOException {
        ObjectOutputStream os = null;

        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            os = new ObjectOutputStream(bytes);

            final int eCurrentVersion = 3;
            os.writeInt(eCurrentVersion);

            // overlay settings

            overlays.writeOverlays(os);

            // layout as configured by the user

            layout.writeTo(os);

            // store global identity of items since the cell to item mapping is restored from it when reading

            int n = layout.getCellCount();
            os.writeInt(n);

            for (int i = 0; i < n; i++) {
                PhotoCollageCell cell = layout.getCell(i);
                MediaEntity item = cell.item;
                String globalId = item != null ? item.getGlobalPersistentID() : "";

                os.writeInt(i);
                os.writeUTF(globalId);
            }

            // Closing flushes the object stream's internal buffer, which has to happen before the
            // byte array is read; the second close in finally does nothing further.
            os.close();

            return bytes.toByteArray();
        } finally {
            if (os != null) {
                try {
                    os.close();
                } catch (IOException ignored) {
                }
            }
        }
    }

    /**
     * Dispatches on the leading version int because each version orders its fields differently; an
     * unknown version throws IOException, which getLayout handles as a corrupted blob.
     */
    private PhotoCollageLayout deserializeLayout(byte[] data) throws IOException, ClassNotFoundException {
        ObjectInputStream is = null;

        try {
            is = new ObjectInputStream(new ByteArrayInputStream(data));

            final int version = is.readInt();

            switch (version) {
                case 1:
                    return readLayoutV1(is);

                case 2:
                    return readLayoutV2(is);

                case 3:
                    return readLayoutV3(is);

                default:
                    throw new IOException("unknown collage version: " + version);
            }
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException ignored) {
                }
            }
        }
    }

    /**
     * Version 1 stores the cell-to-item mapping before the layout and has no overlays.
     */
    private PhotoCollageLayout readLayoutV1(ObjectInputStream is) throws IOException {
        // read mapping between cell ids and media items

        int n = is.readInt();
        String[] cellToItemMapping = new String[n];

        for (int i = 0; i < n; i++) {
            // The index read from the stream chooses the slot, so pairs may arrive in any order,
            // and slots never written stay null.
            cellToItemMapping[is.readInt()] = is.readUTF();
        }

        PhotoCollageLayout layout = new PhotoCollageLayout(is);

        return restoreItemMapping(layout, cellToItemMapping);
    }

    /**
     * Version 2 stores the layout first, then the mapping, and has no overlays.
     */
    private PhotoCollageLayout readLayoutV2(ObjectInputStream is) throws IOException {
        PhotoCollageLayout layout = new PhotoCollageLayout(is);

        // read mapping between cell ids and media items

        int n = is.readInt();
        String[] cellToItemMapping = new String[n];

        for (int i = 0; i < n; i++) {
            cellToItemMapping[is.readInt()] = is.readUTF();
        }

        return restoreItemMapping(layout, cellToItemMapping);
    }

    private PhotoCollageLayout readLayoutV3(ObjectInputStream is) throws IOException {
        // Version 3 blobs also carry the border settings, so reading one replaces this collage's
        // overlayList as a side effect of getLayout.
        overlayList = new OverlayList(is);

        PhotoCollageLayout layout = new PhotoCollageLayout(is);

        // read mapping between cell ids and media items

        int n = is.readInt();
        String[] cellToItemMapping = new String[n];

        for (int i = 0; i < n; i++) {
            cellToItemMapping[is.readInt()] = is.readUTF();
        }

        return restoreItemMapping(layout, cellToItemMapping);
    }

    /**
     * Puts each stored item back in its cell, filling cells whose item is gone from a pool of
     * items no cell named. For example, cells storing A, B, C where B was removed and D is spare
     * become A, D, C. When the pool runs out, assignment stops, and for more than one cell the
     * collage is rebuilt from the items that still resolve, or from the default single-cell layout
     * if none do.
     */
    private PhotoCollageLayout restoreItemMapping(PhotoCollageLayout layout, String[] cellToItemMapping) {
        boolean restoreStateFailure = false;

        // We must be able to resolve global IDs contained in the cell to item mapping.

        List<MediaItem> items = getItems();

        HashMap<String, MediaItem> lookup = new HashMap<String, MediaItem>(items.size());

        for (MediaItem item : items) {
            lookup.put(item.getGlobalPersistentID(), item);
        }

        // identify the items that are unassigned since these will be used to fill any empty cells

        for (String id : cellToItemMapping) {
            // Removing every stored ID leaves only the items no cell referred to; removing an ID
            // that is not present, including an empty one, changes nothing.
            lookup.remove(id);
        }

        // assign items to layout cells

        for (int i = 0; i < cellToItemMapping.length; i++) {
            MediaItem item = findItemByGlobalId(cellToItemMapping[i]);
            if (item == null) {
                // the item that was previously stored in this cell is unavailable so assign the next unassigned
                // item if possible
                if (lookup.isEmpty()) {
                    restoreStateFailure = true;
                    break;
                }

                // HashMap iteration order is unspecified, so which spare item fills the cell
                // cannot be predicted.
                item = lookup.values().iterator().next();
                lookup.remove(item.getGlobalPersistentID());
            }

            PhotoCollageCell cell = layout.getCell(i);
            cell.item = item;
        }

        // A single-cell mapping keeps the partly restored layout instead of being rebuilt.
        if (restoreStateFailure && cellToItemMapping.length > 1) {
            ArrayList<MediaItem> items1 = new ArrayList<MediaItem>(cellToItemMapping.length);

            for (String id : cellToItemMapping) {
                MediaItem item = findItemByGlobalId(id);

                if (item != null) {
                    items1.add(item);
                }
            }

            if (items1.isEmpty()) {
                layout = createDefaultLayout();
            } else {
                layout = CollageLayouts.getInstance().createCollage(items1);
            }
        }

        return layout;
    }

    /**
     * Uses the first single-cell template, copying its aspect, name and border, and its scale as
     * the corner radius.
     */
    private PhotoCollageLayout createDefaultLayout() {
        // fall back to the first single-cell template

        List<CollageTemplate> templates = CollageLayouts.getInstance().getTemplates(1);

        CollageTemplate template = templates.get(0);

        PhotoCollageLayout layout = new PhotoCollageLayout(1, template.getAspect());

        layout.setName(template.getName());
        layout.setBorder(template.getBorder());
        layout.setCornerRadius(template.getScale());

        return layout;
    }

    @Override
    public boolean isPhotoCollage() {
        return true;
    }

    @Override
    public boolean isPlayable() {
        return true;
    }

    /**
     * Constructs photo collage from the given properties.
     */
    public PhotoCollage(PropertyMap properties, boolean copyMetaData) {
        // Layout and overlays start null here and are loaded from the blob property on first use.
        super(null, properties, copyMetaData);
    }

    public PhotoCollage(long objectId, boolean isFault, PropertyMap values, PropertySet prefetchedProperties) {
        // As above, layout and overlays are loaded lazily from the stored properties.
        super(objectId, isFault, values, prefetchedProperties);

        setGroupType(16);
    }
}
