/*
 * Keeps the overlays of a photo collage in one ordered list, where the order is also the drawing
 * order: the view builds one renderer per overlay in list order and draws them in that order, so a
 * later overlay is drawn on top of an earlier one. Instances are built empty, from a list, by
 * copying another list, or from a stream. The stream form matches writeOverlays: an int count,
 * then for each overlay a UTF type name followed by that overlay's own state.
 */
package com.altarel.IMP.activity.photocollageeditor;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.ArrayList;
import java.util.List;

public final class OverlayList {
    private List<PhotoCollageOverlay> overlays;

    public OverlayList() {
        overlays = new ArrayList<PhotoCollageOverlay>();
    }

    public OverlayList(List<PhotoCollageOverlay> overlays) {
        this.overlays = new ArrayList<PhotoCollageOverlay>(overlays);
    }

    /**
     * Copies only the list. The new list holds the same overlay objects, so a change to an overlay
     * shows in both lists, while adding, removing or reordering affects just one.
     */
    public OverlayList(OverlayList other) {
        List<PhotoCollageOverlay> overlays = other.getOverlays();
        int count = overlays.size();

        this.overlays = new ArrayList<PhotoCollageOverlay>(count);

        for (PhotoCollageOverlay overlay : overlays) {
            this.overlays.add(overlay);
        }

    }

    /**
     * Reads the format that writeOverlays produces. The count sizes the list up front, and each
     * entry's type name picks the class that reads the rest of that entry.
     */
    OverlayList(ObjectInput objectInput) throws IOException {
        int count = objectInput.readInt();

        overlays = new ArrayList<PhotoCollageOverlay>(count);

        for (int i = 0; i < count; i++) {
            PhotoCollageOverlay.Type type =
                    PhotoCollageOverlay.Type.fromName(objectInput.readUTF());

            if (type == null) {
                // skip unknown overlay types
                continue;
            }

            // Only STICKER entries are rebuilt, by passing the stream to the StickerOverlay
            // constructor; any other type that fromName recognises ends in AssertionError.
            switch (type) {
                case STICKER:
                    overlays.add(new StickerOverlay(objectInput));
                    break;

                default:
                    throw new AssertionError();
            }
        }
    }

    public List<PhotoCollageOverlay> getOverlays() {
        return overlays;
    }

    /**
     * Moves the overlay to the end of the list so that it is drawn last, and returns false if it
     * is already last. The list must not be empty, because get(size - 1) throws. An overlay that
     * is not in the list is simply appended.
     */
    public boolean bringToFront(PhotoCollageOverlay overlay) {
        if (overlays.get(overlays.size() - 1) != overlay) {
            overlays.remove(overlay);
            overlays.add(overlay);

            return true;
        }

        return false;
    }

    /**
     * Removes the specified {@code overlay} from the list of composition overlays.
     * @param overlay The overlay to remove from the list.
     */
    public void removeOverlay(PhotoCollageOverlay overlay) {
        overlays.remove(overlay);
    }

    /**
     * Adds the specified {@code overlay} to the end of the list of composition overlays.
     * @param overlay The overlay to add to the list.
     */
    public void addOverlay(PhotoCollageOverlay overlay) {
        overlays.add(overlay);
    }

    /**
     * Writes the type through toString() so that Type.fromName in the stream constructor can map
     * it back, then lets the overlay write its own state right after it.
     */
    void writeOverlays(ObjectOutput objectOutput) throws IOException {
        int count = overlays.size();

        objectOutput.writeInt(count);

        for (int i = 0; i < count; i++) {
            PhotoCollageOverlay overlay = overlays.get(i);

            objectOutput.writeUTF(overlay.getType().toString());
            overlay.writeState(objectOutput);
        }
    }
}
