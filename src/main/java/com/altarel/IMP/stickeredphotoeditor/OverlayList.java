/*
 * Keeps the ordered list of overlays, where later entries are drawn above earlier ones by
 * OverlayLayer. It writes the list to a binary stream, or rebuilds it from one, as a count
 * followed by a type name and state for each overlay.
 */
package com.altarel.IMP.stickeredphotoeditor;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.ArrayList;
import java.util.List;

public final class OverlayList {
    private List<StickeredPhotoOverlay> overlays;

    public OverlayList() {
        this.overlays = new ArrayList<StickeredPhotoOverlay>();
    }

    public OverlayList(List<StickeredPhotoOverlay> list) {
        // Copies the given list, so later changes to that list do not affect this one; the overlay
        // objects themselves are shared.
        overlays = new ArrayList<StickeredPhotoOverlay>(list);
    }

    public OverlayList(OverlayList layout) {
        List<StickeredPhotoOverlay> overlays = layout.getOverlays();
        int count = overlays.size();

        this.overlays = new ArrayList<StickeredPhotoOverlay>(count);

        for (StickeredPhotoOverlay overlay : overlays) {
            this.overlays.add(overlay);
        }
    }

    /**
     * Returns the live list, so a caller's changes alter this OverlayList directly.
     */
    public List<StickeredPhotoOverlay> getOverlays() {
        return overlays;
    }

    /**
     * Moves the overlay to the end, the topmost position, and returns false without any change
     * when it is already last.
     */
    public boolean bringToFront(StickeredPhotoOverlay overlay) {
        boolean success = false;

        if (overlays.get(overlays.size() - 1) != overlay) {
            overlays.remove(overlay);
            overlays.add(overlay);

            success = true;
        }

        return success;
    }

    public void remove(StickeredPhotoOverlay overlay) {
        overlays.remove(overlay);
    }

    public void add(StickeredPhotoOverlay overlay) {
        overlays.add(overlay);
    }

    void writeTo(ObjectOutput out) throws IOException {
        int count = overlays.size();

        out.writeInt(count);

        for (int i = 0; i < count; i++) {
            StickeredPhotoOverlay overlay = overlays.get(i);

            // The type name goes first so the reader can pick the matching class before reading
            // that overlay's state.
            out.writeUTF((overlay.getType().toString()));

            overlay.writeState(out);
        }
    }

    OverlayList(ObjectInput in) throws IOException {
        StickeredPhotoOverlay.Type type;

        int count = in.readInt();

        overlays = new ArrayList<StickeredPhotoOverlay>(count);

        for (int i = 0; i < count; i++) {
            type = StickeredPhotoOverlay.Type.fromName(in.readUTF());

            if (type == null) {
                continue;
            }

            // Only STICKER is read back; any other type that fromName recognises raises
            // AssertionError.
            switch (type) {
                case STICKER:
                    overlays.add(new StickerOverlay(in));
                    break;
                default:
                    throw new AssertionError();
            }
        }
    }
}
