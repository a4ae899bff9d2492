/*
 * Holds one collage cell: the media item shown, its zoom and center point, and four ratios that
 * inset the cell from each side of the collage. Layouts copy cells with the copy constructor or
 * copyFrom and stream them with writeTo and the ObjectInput constructor. The reader must take the
 * fields in exactly the order writeTo wrote them.
 */
package com.altarel.IMP.activity.photocollageeditor;

import com.altarel.IMP.medialibrary.MediaItem;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

public final class PhotoCollageCell {
    public MediaItem item;

    /**
     * Zoom 1 with center 0.5 and 0.5 is the default.
     */
    public float zoom = 1.0f;
    public float centerX = 0.5f;
    public float centerY = 0.5f;

    // Border ratios relative to the collage bounds

    double leftRatio;
    double topRatio;
    double rightRatio;
    double bottomRatio;

    public Orientation getOrientation() {
        // Example: left 0.5 with the other ratios 0 gives a rect 0.5 wide and 1.0 high.
        double rectWidth = 1.0 - leftRatio - rightRatio;
        double rectHeight = 1.0 - topRatio - bottomRatio;

        return Orientation.fromSize(rectWidth, rectHeight);
    }

    @Override
    public boolean equals(Object obj) {
        if (obj instanceof PhotoCollageCell) {
            PhotoCollageCell cell = (PhotoCollageCell) obj;

            // The item is compared by reference, not with equals.
            return cell.item == item &&
                cell.zoom == zoom &&
                cell.centerX == centerX &&
                cell.centerY == centerY &&
                cell.leftRatio == leftRatio &&
                cell.topRatio == topRatio &&
                cell.rightRatio == rightRatio &&
                cell.bottomRatio == bottomRatio;
        }

        return false;
    }

    @Override
    public int hashCode() {
        // Fractional fields are scaled before truncation so small changes still alter the sum;
        // equal cells share the same item reference and so give the same hash.
        return (item != null ? item.hashCode() : 0) +
            (int) zoom +
            (int) (centerX * 1000) +
            (int) (centerY * 1000) +
            (int) (leftRatio * 15) +
            (int) (topRatio * 17) +
            (int) (rightRatio * 5) +
            (int) (bottomRatio * 31);
    }

    public void setBounds(double left, double top, double right, double bottom) {
        leftRatio = left;
        topRatio = top;
        rightRatio = right;
        bottomRatio = bottom;
    }

    public PhotoCollageCell() {
    }

    public PhotoCollageCell(PhotoCollageCell cellToCopy) {
        copyFrom(cellToCopy);
    }

    public void copyFrom(PhotoCollageCell cell) {
        this.item = cell.item;

        zoom = cell.zoom;
        centerX = cell.centerX;
        centerY = cell.centerY;

        leftRatio = cell.leftRatio;
        topRatio = cell.topRatio;
        rightRatio = cell.rightRatio;
        bottomRatio = cell.bottomRatio;
    }

    /*
    ** Serialization support
    */

    PhotoCollageCell(ObjectInput input) throws IOException {
        // The item is not in the stream, so a read cell has a null item until one is assigned;
        // four doubles are followed by three floats, matching writeTo.
        leftRatio = input.readDouble();
        topRatio = input.readDouble();
        rightRatio = input.readDouble();
        bottomRatio = input.readDouble();
        zoom = input.readFloat();
        centerX = input.readFloat();
        centerY = input.readFloat();
    }

    void writeTo(ObjectOutput output) throws IOException {
        output.writeDouble(leftRatio);
        output.writeDouble(topRatio);
        output.writeDouble(rightRatio);
        output.writeDouble(bottomRatio);

        output.writeFloat(zoom);
        output.writeFloat(centerX);
        output.writeFloat(centerY);
    }
}
