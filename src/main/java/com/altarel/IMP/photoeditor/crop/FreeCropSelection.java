/*
 * Lets the user drag any edge or corner of the crop rect by the raw pointer delta, with no ratio
 * kept. Each moved edge is then clamped to imageBounds, or otherwise kept at least minSize from
 * the opposite edge. A corner drag applies the clamps of both of its edges.
 */
package com.altarel.IMP.photoeditor.crop;

/**
 * Selection behavior to be used when the crop is not bound to an aspect ratio.
 *
 */
class FreeCropSelection extends CropStrategy {

    /**
     * Construct free crop selection behavior.
     *
     * @param minSize minimum width or height of the crop selection
     */
    public FreeCropSelection(int minSize) {
        super(minSize);
    }

    @Override
    protected void updateBounds() {
        move(CropSelectionView.HitEdge.CENTER, 0, 0, 0, 0);
    }

    @Override
    public void onMove(CropSelectionView.HitEdge edge, float imageX, float imageY, float dx, float dy) {
        // Only the edges named by the hit move; any other value, including CENTER, changes nothing
        // here.
        switch (edge) {
            case TOP: {
                cropRect.top += dy;
                clampTop();
                break;
            }
            case BOTTOM: {
                cropRect.bottom += dy;
                clampBottom();
                break;
            }
            case LEFT: {
                cropRect.left += dx;
                clampLeft();
                break;
            }
            case RIGHT: {
                cropRect.right += dx;
                clampRight();
                break;
            }
            case TOP_LEFT: {
                cropRect.top += dy;
                cropRect.left += dx;
                // The vertical and horizontal clamps touch different edges, so their order does
                // not change the result.
                clampTop();
                clampLeft();
                break;
            }
            case TOP_RIGHT: {
                cropRect.top += dy;
                cropRect.right += dx;
                clampTop();
                clampRight();
                break;
            }
            case BOTTOM_LEFT: {
                cropRect.bottom += dy;
                cropRect.left += dx;
                clampBottom();
                clampLeft();
                break;
            }
            case BOTTOM_RIGHT: {
                cropRect.bottom += dy;
                cropRect.right += dx;
                clampBottom();
                clampRight();
                break;
            }
            default:
                // nop
        }
    }

    /**
     * The image bound is checked first, and the minimum-size rule runs only when the edge is
     * inside the image, so a single call applies at most one of them.
     */
    private void clampBottom() {
        if (cropRect.bottom > imageBounds.bottom) {
            cropRect.bottom = imageBounds.bottom;
        } else {
            float minBottom = cropRect.top + minSize;
            if (cropRect.bottom < minBottom) {
                cropRect.bottom = minBottom;
            }
        }
    }

    /**
     * Keeps left inside the image, or else at least minSize to the left of right.
     */
    private void clampLeft() {
        if (cropRect.left < imageBounds.left) {
            cropRect.left = imageBounds.left;
        } else {
            float maxLeft = cropRect.right - minSize;
            if (cropRect.left > maxLeft) {
                cropRect.left = maxLeft;
            }
        }
    }

    private void clampRight() {
        if (cropRect.right > imageBounds.right) {
            cropRect.right = imageBounds.right;
        } else {
            float minRight = cropRect.left + minSize;
            if (cropRect.right < minRight) {
                cropRect.right = minRight;
            }
        }
    }

    /**
     * Example: with top 100, bottom 150 and minSize 80, maxTop is 70, so top is pulled up to 70.
     */
    private void clampTop() {
        if (cropRect.top < imageBounds.top) {
            cropRect.top = imageBounds.top;
        } else {
            float maxTop = cropRect.bottom - minSize;
            if (cropRect.top > maxTop) {
                cropRect.top = maxTop;
            }
        }
    }
}
