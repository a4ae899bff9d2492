/*
 * Holds the placement and view state of one photo cell: its bounds, rotation angle, zoom, pan
 * position, media item and thumbnail. Copying, equality and hashing cover the item and the eight
 * numeric fields. The binary form written by writeTo and read back by the ObjectInput constructor
 * carries only the eight numbers, so a restored cell has no item or thumbnail.
 */
package com.altarel.IMP.stickeredphotoeditor;

import android.graphics.Bitmap;

import com.altarel.IMP.medialibrary.MediaItem;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

public final class CellState {
    /**
     * Bounds are package-private and set together through setBounds; CropState.fillRect reads left
     * and top as they are and treats right and bottom as distances from the far edges of a unit
     * range.
     */
    double left;
    double top;
    double right;
    double bottom;
    public float angle;
    public float zoom = 1;
    public float panX = 0.5f;
    public float panY = 0.5f;
    public MediaItem item;
    public Bitmap thumbnail;

    public CellState() {
    }

    public void setBounds(double left, double top, double right, double bottom) {
        this.left = left;
        this.top = top;
        this.right = right;
        this.bottom = bottom;
    }

    @Override
    public boolean equals(Object other) {
        if ((other instanceof CellState)) {
            CellState cell = (CellState) other;

            // The item is compared by reference and the thumbnail is left out, so two cells with
            // the same item but different thumbnails are equal.
            return ((cell.item == item) && (cell.angle == angle) && (cell.zoom == zoom) && (cell.panX == panX) &&
                    (cell.panY == panY) && (cell.left == left) && (cell.top == top) && (cell.right == right) && (cell.bottom == bottom));
        }
        return false;
    }

    @Override
    public int hashCode() {
        // Each term is truncated to int; pan values are multiplied by 1000 first so that small pan
        // changes still alter the hash, e.g. panX 0.5 adds 500.
        return ((item != null) ? item.hashCode() : 0) + ((int) zoom) + ((int) angle) +
                ((int) (panX * 1000)) + ((int) (panY * 1000)) +
                ((int) (left * 15)) + ((int) (top * 17)) + ((int) (right * 5)) + ((int) (bottom * 31));
    }

    public CellState(CellState other) {
        copyFrom(other);
    }

    public void copyFrom(CellState other) {
        this.item = other.item;
        this.thumbnail = other.thumbnail;
        this.angle = other.angle;
        this.zoom = other.zoom;
        this.panX = other.panX;
        this.panY = other.panY;
        this.left = other.left;
        this.top = other.top;
        this.right = other.right;
        this.bottom = other.bottom;
    }

    /**
     * Reads the fields in exactly the order writeTo writes them; item and thumbnail stay null.
     */
    CellState(ObjectInput in) throws IOException {
        left = in.readDouble();
        top = in.readDouble();
        right = in.readDouble();
        bottom = in.readDouble();
        angle = in.readFloat();
        zoom = in.readFloat();
        panX = in.readFloat();
        panY = in.readFloat();
    }

    void writeTo(ObjectOutput out) throws IOException {
        out.writeDouble(left);
        out.writeDouble(top);
        out.writeDouble(right);
        out.writeDouble(bottom);
        out.writeFloat(angle);
        out.writeFloat(zoom);
        out.writeFloat(panX);
        out.writeFloat(panY);
    }
}
