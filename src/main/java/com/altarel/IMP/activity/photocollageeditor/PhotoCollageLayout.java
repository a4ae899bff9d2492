/*
 * Describes one collage arrangement as cells placed by inset ratios, with settings for spacing,
 * corner radius and border. computeCellRect maps a cell's ratios into the area inside the border.
 * The margin getters derive limits from the smallest and largest cells, and indexOfItem finds the
 * cell showing an item. Copying duplicates the cells and the border, and writeTo and the
 * ObjectInput constructor share one stream format.
 */
package com.altarel.IMP.activity.photocollageeditor;

import android.graphics.RectF;

import com.altarel.IMP.medialibrary.MediaEntity;
import com.altarel.IMP.medialibrary.MediaItem;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.List;

/**
 * Holds a fixed array of cells whose bounds are given as fractions of the collage, plus name,
 * spacing, corner radius and border.
 */
public final class PhotoCollageLayout {
    private PhotoCollageCell[] cells;
    private String name = "";
    private PhotoCollageBorder border = new PhotoCollageBorder();
    private float cornerRadius;
    private float spacing;

    public PhotoCollageLayout(int cellCount, float spacing) {
        this.spacing = spacing;

        // Every slot gets an empty cell, so getCell never returns null for a new layout.
        cells = new PhotoCollageCell[cellCount];
        for (int i = 0; i < cellCount; ++i) {
            cells[i] = new PhotoCollageCell();
        }
    }

    public void setName(String name) {
        this.name = (name != null ? name : "");
    }

    public PhotoCollageBorder getBorder() {
        return border;
    }

    public int getCellCount() {
        return cells.length;
    }

    public float getCornerRadius() {
        return cornerRadius;
    }

    public float getMinimumMargin() {
        // Starting at 1.0 means an empty layout returns 0.33; a smallest cell 0.25 wide gives 0.33
        // × 0.25 = 0.0825.
        double minWidth = 1.0;
        double minHeight = 1.0;

        for (int i = 0; i < cells.length; ++i) {
            PhotoCollageCell cell = cells[i];

            double cellWidth = 1.0 - cell.leftRatio - cell.rightRatio;
            double cellHeight = 1.0 - cell.topRatio - cell.bottomRatio;

            if (cellWidth < minWidth) {
                minWidth = cellWidth;
            }

            if (cellHeight < minHeight) {
                minHeight = cellHeight;
            }
        }

        return (float) (0.33 * Math.min(minWidth, minHeight));
    }

    public float getMaximumMargin() {
        // Starting at 0 means an empty layout returns 0; a widest cell 1.0 with a tallest cell 0.5
        // gives 0.5 × 0.5 = 0.25.
        double maxWidth = 0;
        double maxHeight = 0;

        for (int i = 0; i < cells.length; ++i) {
            PhotoCollageCell cell = cells[i];

            double cellWidth = 1.0 - cell.leftRatio - cell.rightRatio;
            double cellHeight = 1.0 - cell.topRatio - cell.bottomRatio;

            if (cellWidth > maxWidth) {
                maxWidth = cellWidth;
            }

            if (cellHeight > maxHeight) {
                maxHeight = cellHeight;
            }
        }

        return (float) (0.50 * Math.min(maxWidth, maxHeight));
    }

    public String getName() {
        return name;
    }

    public float getSpacing() {
        return spacing;
    }

    public void setBorder(PhotoCollageBorder border) {
        this.border = border;
    }

    public void setCornerRadius(float cornerRadius) {
        // Keeps the corner radius within the range 0 to 1.
        this.cornerRadius = Math.max(Math.min(cornerRadius, 1), 0);
    }

    public PhotoCollageCell getCell(int index) {
        return cells[index];
    }

    public int indexOfItem(MediaItem item) {
        for (int i = 0; i < cells.length; ++i) {
            MediaEntity itemInCell = cells[i].item;
            // A reference match is tried first, then the global persistent ID, so a different
            // MediaItem object for the same media is still found; -1 means no cell matched.
            if (itemInCell == item) {
                return i;
            }

            if (itemInCell != null) {
                if (itemInCell.getGlobalPersistentID().equals(item.getGlobalPersistentID())) {
                    return i;
                }
            }
        }

        return -1;
    }

    public PhotoCollageLayout(List<PhotoCollageCell> cellList, float spacing) {
        this.spacing = spacing;

        int cellCount = cellList.size();
        cells = new PhotoCollageCell[cellCount];
        for (int i = 0; i < cellCount; ++i) {
            // Each cell is copied, so later changes to the list's cells leave the layout
            // unchanged.
            cells[i] = new PhotoCollageCell(cellList.get(i));
        }
    }

    public RectF computeCellRect(int cellIndex, RectF rect) {
        // A rect passed in is filled and returned so callers can reuse one instance; the values
        // are fractions of the collage.
        if (rect==null) {
            rect = new RectF();
        }

        // NOTE: the corner radius is not used here

        double borderWidth = border.getWidth();

        // Example: border 0.1 leaves bounds 0.9, so leftRatio 0.5 gives left 0.1 + 0.45 = 0.55 and
        // rightRatio 0 gives right 0.9.
        double boundsWidth = 1.0 - borderWidth;
        double boundsHeight = 1.0 - borderWidth;

        PhotoCollageCell cell = cells[cellIndex];

        // A border wider than 1 would make the bounds negative; clamping to 0 collapses every cell
        // instead.
        boundsWidth = Math.max(boundsWidth, 0);
        boundsHeight = Math.max(boundsHeight, 0);

        rect.left = (float) (borderWidth + (boundsWidth * cell.leftRatio));
        rect.top = (float) (borderWidth + (boundsHeight * cell.topRatio));
        rect.right = (float) (1.0 - (boundsWidth * cell.rightRatio) - borderWidth);
        rect.bottom = (float) (1.0 - (boundsHeight * cell.bottomRatio) - borderWidth);

        return rect;
    }

    public PhotoCollageLayout(PhotoCollageLayout src) {
        int cellCount = src.cells.length;

        name = src.name;
        cells = new PhotoCollageCell[cellCount];
        spacing = src.spacing;
        // The border and cells are copied, so editing the copy leaves the source unchanged.
        border = new PhotoCollageBorder(src.border);
        cornerRadius = src.cornerRadius;

        for (int i = 0; i < cellCount; ++i) {
            cells[i] = new PhotoCollageCell(src.cells[i]);
        }
    }

    /*
    ** Serialization support
    */

    void writeTo(ObjectOutput output) throws IOException {
        output.writeUTF(name);
        output.writeFloat(spacing);
        output.writeFloat(cornerRadius);
        border.write(output);

        // The cell count is followed by index and cell pairs; the reader uses each index to place
        // its cell, so both sides must keep this format.
        output.writeInt(cells.length);

        for (int i = 0; i < cells.length; ++i) {
            PhotoCollageCell cell = cells[i];

            output.writeInt(i);
            cell.writeTo(output);
        }
    }

    PhotoCollageLayout(ObjectInput input) throws IOException {
        name = input.readUTF();
        spacing = input.readFloat();
        cornerRadius = input.readFloat();
        border = new PhotoCollageBorder(input);

        int cellCount = input.readInt();
        cells = new PhotoCollageCell[cellCount];
        for (int i = 0; i < cellCount; ++i) {
            // Each cell lands at its written index; a slot never named in the stream stays null.
            int cellIndex = input.readInt();
            cells[cellIndex] = new PhotoCollageCell(input);
        }
    }
}
