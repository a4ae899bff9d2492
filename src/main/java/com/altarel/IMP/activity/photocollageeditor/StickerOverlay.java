package com.altarel.IMP.activity.photocollageeditor;

import com.altarel.realtimes.Sticker;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

/**
 * A collage overlay that wraps a sticker.
 */
public final class StickerOverlay extends PhotoCollageOverlay {

    private Sticker sticker;

    private String stickerName = "";

    // Both flags start out true until the bounds are first computed.
    private transient boolean inBoundsY = true;
    private transient boolean inBoundsX = true;

    /**
     * Creates a new sticker overlay for the given sticker.
     *
     * @param sticker The sticker.
     */
    public StickerOverlay(Sticker sticker) {
        this.sticker = sticker;
    }

    // Updates the in the bounds X and Y properties.
    private void updateBounds() {
        // Each flag holds when the overlay's position on its axis is within half the scale outside
        // the 0 to 1 range, e.g. scale 0.4 allows -0.2 to 1.2.
        float d = getScaleY() / 2;
        float y = getPositionY();

        inBoundsY = ((y >= -d) && (y <= (d + 1)));

        d = getScaleX() / 2;
        y = getPositionX();

        inBoundsX = ((y >= -d) && (y <= (d + 1)));
    }

    @Override
    protected void onScaleChanged(float scaleX, float scaleY) {
        updateBounds();
    }

    @Override
    protected void onPositionXChanged(float position) {
        updateBounds();
    }

    @Override
    protected void onPositionYChanged(float position) {
        updateBounds();
    }

    @Override
    public Type getType() {
        return Type.STICKER;
    }

    @Override
    public boolean isInBounds() {
        return inBoundsX && inBoundsY;
    }

    @Override
    public boolean isInBoundsY() {
        return inBoundsY;
    }

    // Returns the sticker wrapped by this overlay.
    public Sticker getSticker() {
        return sticker;
    }

    @Override
    void writeState(ObjectOutput out) throws IOException {
        super.writeState(out);

        // Only the sticker's name is written; reading looks it up in StickerRegistry, so a name
        // not found there yields a null sticker.
        out.writeUTF(sticker != null ? sticker.getName() : stickerName);
    }


    StickerOverlay(ObjectInput in) throws IOException {
        super(in);

        stickerName = in.readUTF();
        sticker = StickerRegistry.findSticker(stickerName);
    }
}
