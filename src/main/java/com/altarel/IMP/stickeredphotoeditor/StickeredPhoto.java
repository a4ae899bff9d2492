/*
 * A story built around one media item, whose crop layout and overlay list are stored as a
 * versioned byte blob in the THEME blob property. The layout is decoded lazily on the first
 * getLayout or getState call. Decoding also fills the overlay list as a side effect, so getState
 * triggers getLayout when neither exists yet. prepareForSave encodes the layout and overlays back
 * into THEME only when that property is null or empty. On decode, the saved item IDs are matched
 * against the story's current items, with a spare item substituted or a default layout built when
 * a saved item is gone.
 */
package com.altarel.IMP.stickeredphotoeditor;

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
import com.altarel.util.RtLogger;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

public class StickeredPhoto extends Story {

    /**
     * Holds the serialized layout blob; setting it to null makes the next prepareForSave write a
     * fresh encoding.
     */
    public static final MediaProperty THEME = new MediaProperty("THEME", 1L);

    // Fields
    private CropState layout;
    private OverlayList state;


    public StickeredPhoto(MediaItem mediaItem) {
        // Builds a one-cell layout from the single item and delegates with subtype 16 and no
        // flags, which yields an ad hoc persistent ID.
        this(mediaItem, createLayout(Arrays.asList(mediaItem)), 16, 0);
    }

    private static CropState createLayout(final List<MediaItem> items) {
        CropState layout = new CropState(1.0f);
        CellState cell = layout.getCell();
        // The cell takes the first list entry; an empty list makes get(0) throw
        // IndexOutOfBoundsException.
        cell.item = items.get(0);
        cell.setBounds(0.0, 0.0, 0.0, 0.0);
        return layout;
    }

    private CropState createEmptyLayout() {
        return new CropState(1.0f);
    }

    @Override
    public final boolean isPlayable() {
        return true;
    }

    public OverlayList getState() {
        // Both null means the blob has not been decoded yet; decoding through readLayout assigns
        // state, so this must run before the empty fallback below.
        if (state == null && layout == null) {
            getLayout(); // firing layout instantiation and sub-products decoding
        }

        // Reached when there was no blob, decoding failed, or the layout was built from items.
        if (state == null) {
            state = new OverlayList();
        }

        return state;
    }

    public void resetScenes() {
        setValueForBlobProperty(THEME, null);
        setSceneCount(1);
    }

    public void clearThemeValue() {
        setValueForBlobProperty(THEME, null);
    }

    @Override
    public final boolean isStickeredPhoto() {
        return true;
    }

    @Override
    public void prepareForSave() {
        setOwnerID(AppConfig.getSubscriberId());

        // Crop state
        if (layout != null) {
            MediaProperty property = THEME;
            byte[] bytes = getValueForBlobProperty(property);

            // A non-empty blob is kept as is, so a changed layout is only written after THEME has
            // been cleared, as resetScenes and clearThemeValue do.
            if (bytes == null || bytes.length == 0) {
                try {
                    setValueForBlobProperty(property, writeLayout(layout, getState()));
                } catch (Exception e) {
                    // The error is logged and swallowed, so saving continues with THEME left
                    // unset.
                    RtLogger.errorWithThrowable("RP-Collage", "unable to save layout", e);
                }
            }
        }
    }

    protected StickeredPhoto(final MediaItem mediaItem, final CropState lt,
                                    final int subtype, final int flags) {
        super(null, null, false);

        // Only subtypes 16 and 2 are accepted; any other throws before any state is set.
        switch (subtype) {
            case 16:
            case 2:
                break;
            default:
                throw new IllegalArgumentException();
        }

        setGroupType(32);
        setGroupSubtype(subtype);
        addMediaItem(mediaItem);

        layout = new CropState(lt);

        // resetScenes clears THEME and sets one scene, then the overlay list starts empty.
        resetScenes();

        state = new OverlayList();
        clearThemeValue();

        Date currentDate = new Date();
        setReleaseDate(currentDate);
        setLastModificationDate(currentDate);
        setDeviceID(DeviceManager.getInstance().findDeviceByFlags(1).getKey());
        setFlags(flags);

        String persistentID = null;
        switch (subtype) {
            case 16:
                // Ad hoc IDs use the current time in milliseconds after the prefix.
                persistentID = "stickp://adhoc/" + System.currentTimeMillis();

                break;
            case 2:
                boolean tripFlag = (flags & 0x800) != 0;
                long startDateNumber = MediaItemGroup.getGroupStartDateNumber(this);
                persistentID = (tripFlag ? "stickp://trip/" : "stickp://event/") + startDateNumber;

                break;
            default:
                throw new AssertionError();
        }

        setPersistentID(persistentID);
        setGlobalPersistentID(persistentID);

        // The thumbnail URL is keyed by the same creation time as the release and modification
        // dates.
        setArtworkURL(ImageManager.storyThumbnailUrl(this, currentDate.getTime()));

    }

    public CropState getLayout() {
        // On a decode failure the blob is cleared, so the next prepareForSave writes a new one.
        if (layout == null) {
            byte[] bytes = getValueForBlobProperty(THEME);

            if (bytes != null) {
                try {
                    layout = readLayout(bytes);
                } catch (Exception e) {
                    RtLogger.errorWithThrowable("RP-Collage", "corrupted layout", e);
                    setValueForBlobProperty(THEME, null);
                }
            }
        }

        // With no blob or a corrupt one, a one-cell layout of the first item is built; a story
        // with no items throws here.
        if (layout == null) {
            layout = createLayout(getItems());
        }

        return layout;
    }

    private CropState readLayout(final byte[] data) throws IOException, ClassNotFoundException {
        ObjectInputStream input = null;

        try {
            input = new ObjectInputStream(new ByteArrayInputStream(data));

            // The stream starts with a format version, and only version 1 is understood.
            int version = input.readInt();

            switch (version) {
                case 1:
                    return readLayout(input);
                default:
                    throw new IOException("unknown photo stickered: " + version);
            }
        } finally {
            // Closing in finally releases the stream on both success and failure; close errors are
            // ignored.
            if (input != null) {
                try {
                    input.close();
                } catch (IOException ignored) {
                }
            }
        }
    }

    /**
     * Creates a copy of "source" story's layout.
     */
    public StickeredPhoto(final StickeredPhoto source) {
        // Items and properties come from the source; the layout and overlays are then taken from
        // the source's getters, which decode the source's blob if needed.
        super(source.getItems(), source.getAllProperties(), true);

        setGroupType(32);
        setGroupSubtype(source.getGroupSubtype());

        layout = new CropState(source.getLayout());
        state = new OverlayList(source.getState());
    }

    public StickeredPhoto(PropertyMap properties, boolean copyMetaData) {
        super(null, properties, copyMetaData);
    }

    public StickeredPhoto(final long objectId, final boolean isFault,
                                 final PropertyMap values, final PropertySet prefetchedProperties) {
        // The layout stays null until the first getLayout call.
        super(objectId, isFault, values, prefetchedProperties);

        setGroupType(32);
    }

    public MediaItem findItem(final String globalPersistentID) {
        for (MediaItem item : getItems()) {
            // Linear scan where the first match wins; null is returned when no item has that ID.
            if (item.getGlobalPersistentID().equals(globalPersistentID)) {
                return item;
            }
        }

        return null;
    }

    private CropState readLayout(final ObjectInputStream input) throws IOException {
        // The read order must match writeLayout: overlays, layout, then the ID table. Assigning
        // the field here is the side effect getState relies on.
        state = new OverlayList(input);
        CropState layout = new CropState(input);

        int itemCount = input.readInt();
        String[] idTable = new String[itemCount];

        for (int i = 0; i < itemCount; ++i) {
            int index = input.readInt();
            String id = input.readUTF();


            // Each entry carries its own slot index. An index outside 0..itemCount-1 throws
            // ArrayIndexOutOfBoundsException, which getLayout treats as a corrupt layout.
            idTable[index] = id;

        }

        return resolveLayout(layout, idTable);
    }

    private CropState resolveLayout(CropState layout, final String[] idTable) {
        List<MediaItem> items = getItems();
        HashMap<String, MediaItem> itemsTable = new HashMap<>(items.size());
        boolean rebuild = false;

        for (MediaItem item : items) {
            itemsTable.put(item.getGlobalPersistentID(), item);
        }

        // delete all items, referenced by idTable from the table
        for (int i = 0; i < idTable.length; ++i) {
            // Afterwards the table holds only items that no saved ID refers to, forming the pool
            // of spare items for substitution.
            itemsTable.remove(idTable[i]);
        }

        // map saved cells to actual media items
        for (int i = 0; i < idTable.length; ++i) {
            String globalPersistentID = idTable[i];
            // Example: saved IDs [A] with story items [B]. A is not found, the pool holds B, so
            // the cell gets B and B leaves the pool. If the pool is empty, rebuild is set and the
            // loop stops.
            MediaItem mediaItem = findItem(globalPersistentID);
            if (mediaItem == null) {
                if (itemsTable.isEmpty()) {
                    rebuild = true;
                    break;
                }

                // take any other item

                mediaItem = itemsTable.values().iterator().next();
                itemsTable.remove(mediaItem.getGlobalPersistentID());
            }
            // Every resolved item goes into the single cell, so the last table entry wins.
            layout.getCell().item = mediaItem;
        }

        // A rebuild happens only for more than one saved ID; a single-entry table returns the
        // layout as is, even if its item was left unresolved.
        if (!rebuild || idTable.length <= 1) {
            return layout;
        }

        // cleanup collage list
        List<MediaItem> filteredItems = new ArrayList<>(idTable.length);

        for (int i = 0; i < idTable.length; ++i) {
            MediaItem item = findItem(idTable[i]);
            if (item != null) {
                filteredItems.add(item);
            }
        }

        // if we were unable to bind single item in collage - create default one
        if (filteredItems.isEmpty()) {
            // No saved ID matched any item, so the layout's cell has no item.
            layout = createEmptyLayout();
        } else {
            layout = createLayout(items);
        }

        return layout;
    }

    private byte[] writeLayout(CropState layout, OverlayList overlays) throws IOException {
        ObjectOutputStream output = null;

        final int version = 1;

        try {
            ByteArrayOutputStream os = new ByteArrayOutputStream();
            output = new ObjectOutputStream(os);
            // Written in the same order that readLayout reads back.
            output.writeInt(version);

            overlays.writeTo(output);
            layout.writeTo(output);

            // serialize id table to the output

            int itemCount = 1;
            // Exactly one entry is written, matching the layout's single cell.
            output.writeInt(itemCount);

            for (int i = 0; i < itemCount; ++i) {
                MediaEntity item = layout.getCell().item;
                String globalPersistentID = null;

                if (item != null) {
                    globalPersistentID = item.getGlobalPersistentID();
                } else {
                    // writeUTF cannot take null, so a cell without an item is saved as an empty
                    // ID, which later finds no item on read.
                    globalPersistentID = "";
                }

                output.writeInt(i);
                output.writeUTF(globalPersistentID);
            }

            // Closing flushes the object stream's buffer into os before toByteArray is called.
            output.close();

            return os.toByteArray();
        } finally {
            if (output != null) {
                try {
                    output.close();
                } catch (IOException ex) {
                }
            }
        }
    }
}
