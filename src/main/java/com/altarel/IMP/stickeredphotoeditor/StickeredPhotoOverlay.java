/*
 * Base for a photo overlay placed by position, per-axis scale and rotation, starting at scale 1.
 * Subclasses report their Type. writeState and the ObjectInput constructor share one five-float
 * order (x, y, scaleX, scaleY, rotation), so a written state reads back field for field.
 */
package com.altarel.IMP.stickeredphotoeditor;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

public abstract class StickeredPhotoOverlay {
    private float scaleX;
    private float scaleY;
    private float x;

    public abstract Type getType();

    private float y;
    private float rotation;


    public StickeredPhotoOverlay() {
        scaleX = 1.0F;
        scaleY = 1.0F;
    }

    public final float getX() {
        return x;
    }

    public final float getY() {
        return y;
    }

    public final float getRotation() {
        return rotation;
    }

    public final float getScaleX() {
        return scaleX;
    }

    public final void setScaleX(float scaleX) {
        this.scaleX = scaleX;
    }

    public final void setScaleY(float scaleY) {
        this.scaleY = scaleY;
    }

    public final void setX(float x) {
        this.x = x;
    }

    public final void setY(float y) {
        this.y = y;
    }

    public final void setRotation(float rotation) {
        this.rotation = rotation;
    }

    /**
     * Uniform scaling sets both axes to the same value.
     */
    public final void setScale(float scale) {
        scaleX = scale;
        scaleY = scale;
    }

    public final float getScaleY() {
        return scaleY;
    }

    void writeState(ObjectOutput out) throws IOException {
        out.writeFloat(x);
        out.writeFloat(y);
        out.writeFloat(scaleX);
        out.writeFloat(scaleY);
        out.writeFloat(rotation);
    }

    StickeredPhotoOverlay(ObjectInput in) throws IOException {
        x = in.readFloat();
        y = in.readFloat();
        scaleX = in.readFloat();
        scaleY = in.readFloat();
        rotation = in.readFloat();
    }

    public enum Type {
        STICKER;

        /**
         * Maps the stored name back to its type; any other name gives null, and a null name
         * throws.
         */
        public static Type fromName(String value) {
            if (value.equals("sticker")) {
                return STICKER;
            }
            return null;
        }

        @Override
        public String toString() {
            // Gives the lower-case name that fromName accepts.
            switch (this) {
                case STICKER:
                    return "sticker";
            }
            throw new AssertionError();
        }
    }
}
