/*
 * Pairs one CellState with a scale factor, turns the cell's bounds into a rectangle, and writes or
 * reads both in a fixed binary order with the scale first.
 */
package com.altarel.IMP.stickeredphotoeditor;

import android.graphics.RectF;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

/**
 * Describes the cropping state.
 */
public final class CropState {
    private float scale;
    private CellState cell;

    public CropState(float scale) {
        this.scale = scale;
        this.cell = new CellState();
    }

    public CropState(CellState cell, float scale) {
        this.scale = scale;
        this.cell = cell;
    }

    /**
     * The copy refers to the same CellState object as the source, so changes made through one show
     * in the other.
     */
    public CropState(CropState copy) {
        this.cell = copy.cell;
        this.scale = copy.scale;
    }

    public float getScale() {
        return scale;
    }

    public CellState getCell() {
        return cell;
    }


    public void setScale(float scale) {
        this.scale = scale;
    }

    /**
     * Fills the given rect, or a new one when null, from the cell bounds, subtracting right and
     * bottom from 1; e.g. left 0.1 and right 0.2 give a span from 0.1 to 0.8.
     */
    public RectF fillRect(RectF rect) {
        if (rect == null) {
            rect = new RectF();
        }
        rect.left = (float) cell.left;
        rect.top = (float) cell.top;
        rect.right = (float) (1.0 - cell.right);
        rect.bottom = (float) (1.0 - cell.bottom);
        return rect;
    }

    void writeTo(ObjectOutput out) throws IOException {
        out.writeFloat(scale);
        cell.writeTo(out);
    }

    CropState(ObjectInput in) throws IOException {
        scale = in.readFloat();
        cell = new CellState(in);
    }
}
