/*
 * Writes a list with one sticker overlay, reads it back while no "heart" sticker is registered,
 * and writes it again. The loaded overlay's sticker is null. The test then reads the second write
 * field by field: a count, the "sticker" tag, five floats, and then the sticker's name. The name
 * "heart" must still be there.
 */
package com.altarel.IMP.stickeredphotoeditor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.altarel.realtimes.Sticker;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import org.junit.Test;

/** A stickered photo's overlays are saved again after a sticker they name has left the sticker registry. */
public class OverlayListTest {

    /**
     * Closing the stream flushes its buffer, so toByteArray returns everything written.
     */
    private static byte[] write(OverlayList overlays) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            overlays.writeTo(out);
        }
        return bytes.toByteArray();
    }

    @Test
    public void keepsTheNameOfAStickerThatIsNoLongerRegistered() throws Exception {
        OverlayList saved = new OverlayList();
        saved.add(new StickerOverlay(new Sticker(1, "heart", "love", "/stickers/heart.png")));

        // read back while the registry has no "heart", then saved again
        OverlayList loaded = new OverlayList(new ObjectInputStream(new ByteArrayInputStream(write(saved))));
        // The name could not be matched to a registered sticker when reading, so the overlay holds
        // no sticker.
        assertNull(((StickerOverlay) loaded.getOverlays().get(0)).getSticker());
        ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(write(loaded)));

        // The layout read back: an int count of 1, the overlay's kind, then five float fields that
        // are skipped.
        assertEquals(1, in.readInt());
        assertEquals("sticker", in.readUTF());
        for (int i = 0; i < 5; i++) {
            in.readFloat();
        }
        // The name is written again even though the overlay holds no sticker object.
        assertEquals("heart", in.readUTF());
    }
}
