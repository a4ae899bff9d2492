/*
 * Keeps a crop rectangle at a fixed width-to-height ratio while the user drags its edges or
 * corners. onInit first fits a rect of that ratio, centred, into the canvas. When the bitmap's own
 * ratio differs, it runs a background smart crop whose bitmap-space result is later mapped onto
 * the display area and passed to the listener. onMove folds each drag into one signed amount and
 * hands it to one resize method per edge or corner. Each resize method works out a growth limit
 * inside imageBounds or a shrink limit from minWidth and minHeight, moves the edges, and snaps to
 * that limit when it is crossed.
 */
package com.altarel.IMP.photoeditor.crop;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.AsyncTask;

import com.altarel.realtimes.photoutils.PhotoUtils;
import com.altarel.util.RtLogger;

/**
 * Selection behavior to be used when a constant aspect ratio crop is applied.
 *
 */
class AspectCropSelection extends CropStrategy {

    /**
     * Width divided by height: onInit builds the rect as height * aspectRatio wide, and every
     * resize keeps that proportion.
     */
    private final float aspectRatio;
    /**
     * Smallest rect of this ratio, derived in the constructor; a shrinking drag snaps to it.
     */
    private final int minWidth;
    private final int minHeight;
    /**
     * Pending smart-crop task, or null when none is running; startSmartCrop replaces it, release
     * cancels it, and it is cleared once a result is applied.
     */
    AsyncTask<Bitmap, Void, Rect> cropTask;

    /**
     * Scratch limit edges written at the start of each resize call and read only within that same
     * call; no other method reads them.
     */
    private float cropLeft;
    private float cropTop;
    private float cropRight;
    private float cropBottom;

    /**
     * Construct aspect ratio crop selection behavior.
     *
     * @param minSize minimum width or height of the crop selection
     * @param ratio aspect ratio to maintain for all crop selections
     */
    public AspectCropSelection(int minSize, float ratio) {
        super(minSize);

        aspectRatio = ratio;

        // The longer side gets the minimum size: ratio 0.5 with a minimum of 100 gives minWidth 50
        // and minHeight 100, while ratio 2 gives minHeight 50 and minWidth 100.
        if (ratio < 1f) {
            minWidth = (int) (ratio * minSize);
            minHeight = this.minSize;
        } else {
            minHeight = (int) (this.minSize / ratio);
            // minWidth comes from the truncated minHeight, so it can fall short of the minimum:
            // ratio 3 with 100 gives minHeight 33 and minWidth 99.
            minWidth = (int) (minHeight * ratio);
        }
    }

    @Override
    public void release() {
        // Cancelling with interruption stops a smart crop that is still running, so its result is
        // never applied to cropRect after release.
        super.release();
        if (cropTask != null) {
            cropTask.cancel(true);
        }
        cropTask = null;
    }

    /**
     * Starts smart crop task that will center crop rect to a smart location.
     *
     * @param rect The area the bitmap is shown in.
     * @param bitmap The bitmap to smart crop.
     */
    private void startSmartCrop(final Rect rect, final Bitmap bitmap) {
        // Only the most recent request may apply a result, so an earlier task that is still
        // running is cancelled first.
        if (cropTask != null) {
            cropTask.cancel(true);
        }

        cropTask = new AsyncTask<Bitmap, Void, Rect>() {
            @Override
            protected Rect doInBackground(Bitmap... params) {
                Bitmap bitmap = params[0];

                // Runs the smart crop on the background thread and returns its rect in bitmap
                // pixels. A recycled bitmap is only logged, and both the cancelled and the
                // recycled cases return null.
                if (!bitmap.isRecycled() && !isCancelled()) {
                    try {
                        return new PhotoUtils(bitmap).smartCrop(aspectRatio, true);
                    } catch (RuntimeException e) {
                        // An exception thrown after cancellation is swallowed and the task returns
                        // null; any other failure is rethrown.
                        if (!isCancelled()) {
                            throw e;
                        }
                    }
                } else if (bitmap.isRecycled() && !isCancelled()) {
                    RtLogger.error("RT-PhotoEditor", "Error: Cropping recycled bitmap!");
                }

                return null;
            }

            @Override
            protected void onPostExecute(Rect result) {
                // onPostExecute runs on the UI thread. Skipping cancelled tasks keeps a released
                // or superseded strategy from touching cropRect. result is null when the task was
                // cancelled or the bitmap was recycled, and then nothing is applied.
                if (!isCancelled() && result != null) {
                    // Map the rect from bitmap coordinates to the area the bitmap is shown in.
                    float screenWidth = rect.width();
                    float screenHeight = rect.height();
                    float bitmapWidth = bitmap.getWidth();
                    float bitmapHeight = bitmap.getHeight();

                    // Fit-centre mapping: a 2000x1000 bitmap in a 1000x800 area at the origin
                    // gives scale min(0.5, 0.8) = 0.5. The image then fills 1000x500, with x
                    // offset 0 and y offset 150, so a result left of 200 lands at 100 and a top of
                    // 0 lands at 150.
                    float scale = Math.min(screenWidth / bitmapWidth, screenHeight / bitmapHeight);
                    float cropXOffset = (screenWidth - scale * bitmapWidth) / 2f + rect.left;
                    float cropYOffset = (screenHeight - scale * bitmapHeight) / 2f + rect.top;

                    cropRect.left = scale * result.left + cropXOffset;
                    cropRect.right = scale * result.right + cropXOffset;
                    cropRect.top = scale * result.top + cropYOffset;
                    cropRect.bottom = scale * result.bottom + cropYOffset;

                    ready = true;

                    if (listener != null) {
                        listener.onCropRectChanged(cropRect);
                    }

                    // Clearing the field marks that no task is pending.
                    cropTask = null;
                }
            }
        };

        cropTask.execute(bitmap);
    }

    @Override
    public void onInit(Rect rect, Rect canvasRect, Bitmap bitmap) {
        // Starts from a rect of the target ratio sized by rect's height, then scales it to the
        // largest size that fits canvasRect, so only that first rect's shape matters. Example: a
        // 1000x800 canvas at ratio 1.5 gives scale min(1000 / 1.5h, 800 / h), so the rect becomes
        // 1000 by about 666.7 with a top offset of about 66.7.
        float width = rect.height() * aspectRatio;
        float height = rect.height();

        float canvasWidth = canvasRect.width();
        float canvasHeight = canvasRect.height();

        float scaleX = canvasWidth / width;
        float scaleY = canvasHeight / height;
        float scale = Math.min(scaleX, scaleY);

        width *= scale;
        height *= scale;

        float left = canvasRect.left + (canvasWidth - width) / 2f;
        float top = canvasRect.top + (canvasHeight - height) / 2f;

        cropRect.left = left;
        cropRect.top = top;
        // right and bottom are truncated to whole values while left and top keep their fractions,
        // so the rect can end up to one unit smaller than computed.
        cropRect.right = (int) (left + width);
        cropRect.bottom = (int) (top + height);

        // Exact float comparison: only a bitmap whose width/height equals aspectRatio to the last
        // bit skips the smart crop.
        float bitmapSourceAspectRatio = (float) bitmap.getWidth() / (float) bitmap.getHeight();
        float sourceAspectRatio = aspectRatio;

        if (sourceAspectRatio != bitmapSourceAspectRatio) {
            // Until the task finishes, cropRect holds the centred placement, and this branch
            // neither sets ready nor notifies the listener.
            startSmartCrop(canvasRect, bitmap);
        } else {
            ready = true;

            // release() cancels any smart crop left over from an earlier onInit, so it cannot
            // later overwrite this placement.
            release();

            if (listener != null) {
                listener.onCropRectChanged(cropRect);
            }

            cropTask = null;
        }
    }

    @Override
    public void onMove(CropSelectionView.HitEdge edge, float imageX, float imageY, float dx, float dy) {
        // Deltas follow screen axes, with y growing downward. A straight edge grows when dragged
        // outward. Corners first fold dx and dy into one signed amount, which is negative for
        // growth at the top corners and positive at the bottom corners.
        switch (edge) {
            case TOP: {
                boolean grow = dy < 0;
                resizeTop(dy, grow);
                break;
            }
            case BOTTOM: {
                boolean grow = dy > 0;
                resizeBottom(dy, grow);
                break;
            }
            case LEFT: {
                boolean grow = dx < 0;
                resizeLeft(dx, grow);
                break;
            }
            case RIGHT: {
                boolean grow = dx > 0;
                resizeRight(dx, grow);
                break;
            }
            case TOP_LEFT: {
                // Averages both axes: dragging the top-left corner by (-10, -6) gives -8, which
                // counts as growth.
                dx = (dx + dy) / 2f;
                boolean grow = dx < 0;
                resizeTopLeft(dx, grow);
                break;
            }
            case TOP_RIGHT: {
                // Right is outward for this corner, so dx is subtracted: a drag of (+10, -6) gives
                // (-6 - 10) / 2 = -8, which counts as growth.
                dx = (dy - dx) / 2f;
                boolean grow = dx < 0;
                resizeTopRight(dx, grow);
                break;
            }
            case BOTTOM_LEFT: {
                // Left and down are outward here: a drag of (-4, +12) gives (12 + 4) / 2 = 8,
                // which counts as growth.
                dx = (dy - dx) / 2f;
                boolean grow = dx > 0;
                resizeBottomLeft(dx, grow);
                break;
            }
            case BOTTOM_RIGHT: {
                dx = (dy + dx) / 2f;
                boolean grow = dx > 0;
                resizeBottomRight(dx, grow);
                break;
            }
            // Any other edge, including CENTER, leaves the rect unchanged here.
            default:
                // nop
        }
    }

    @Override
    protected void updateBounds() {
        move(CropSelectionView.HitEdge.CENTER, 0, 0, 0, 0);
    }

    /**
     * Resizes with the bottom-right corner fixed. When growing, the limit is the largest rect of
     * the current shape that fits between that corner and the image's top-left. When shrinking,
     * the limit is the minimum rect anchored at that corner.
     */
    private void resizeTopLeft(float deltaX, boolean grow) {
        // top moves by deltaX and left by deltaX * aspectRatio, so height and width change in the
        // rect's own proportion.
        float deltaY = deltaX * aspectRatio;

        if (grow) {
            float maxWidth;
            float maxHeight;

            cropBottom = cropRect.bottom;
            cropRight = cropRect.right;
            cropLeft = imageBounds.left;
            cropTop = imageBounds.top;

            maxWidth = cropRight - cropLeft;
            maxHeight = cropBottom - cropTop;

            float actualWidth = cropRect.width();
            float actualHeight = cropRect.height();

            // Largest uniform scale that still fits: a 200x100 rect ending at (500, 400), with the
            // image starting at (0, 0), gives min(500/200, 400/100) = 2.5, so the limit is a
            // 500x250 rect with left 0 and top 150.
            float scale = Math.min(maxWidth / actualWidth, maxHeight / actualHeight);

            actualWidth *= scale;
            actualHeight *= scale;

            cropLeft = cropRight - actualWidth;
            cropTop = cropBottom - actualHeight;

            cropRect.top += deltaX;
            cropRect.left += deltaY;

            // Crossing either limit snaps both edges to the limit pair, and because that pair came
            // from scaling the current rect, the ratio holds.
            if (cropRect.left < cropLeft || cropRect.top < cropTop) {
                cropRect.left = cropLeft;
                cropRect.top = cropTop;
            }
        } else {
            // Shrinking: the limit is minWidth by minHeight from the fixed corner, and crossing it
            // snaps to exactly that size.
            cropBottom = cropRect.bottom;
            cropRight = cropRect.right;
            cropLeft = cropRight - minWidth;
            cropTop = cropBottom - minHeight;

            cropRect.top += deltaX;
            cropRect.left += deltaY;

            if (cropRect.left > cropLeft || cropRect.top > cropTop) {
                cropRect.left = cropLeft;
                cropRect.top = cropTop;
            }
        }
    }

    /**
     * Same scheme as resizeTopLeft, with the bottom-left corner fixed and the growth limit
     * reaching the image's top-right.
     */
    private void resizeTopRight(float deltaX, boolean grow) {
        float deltaY = deltaX * aspectRatio;

        if (grow) {
            float maxWidth;
            float maxHeight;

            cropBottom = cropRect.bottom;
            cropLeft = cropRect.left;
            cropRight = imageBounds.right;
            cropTop = imageBounds.top;

            maxWidth = cropRight - cropLeft;
            maxHeight = cropBottom - cropTop;

            float actualWidth = cropRect.width();
            float actualHeight = cropRect.height();

            float scale = Math.min(maxWidth / actualWidth, maxHeight / actualHeight);

            actualWidth *= scale;
            actualHeight *= scale;

            cropRight = cropLeft + actualWidth;
            cropTop = cropBottom - actualHeight;

            cropRect.top += deltaX;
            // deltaX is negative when growing, so subtracting deltaY moves right outward.
            cropRect.right -= deltaY;

            if (cropRect.right > cropRight || cropRect.top < cropTop) {
                cropRect.right = cropRight;
                cropRect.top = cropTop;
            }
        } else {
            cropBottom = cropRect.bottom;
            cropLeft = cropRect.left;
            cropRight = cropLeft + minWidth;
            cropTop = cropBottom - minHeight;

            cropRect.top += deltaX;
            cropRect.right -= deltaY;

            if (cropRect.right < cropRight || cropRect.top > cropTop) {
                cropRect.right = cropRight;
                cropRect.top = cropTop;
            }
        }
    }

    /**
     * Same scheme with the top-right corner fixed; deltaX is positive when growing, so bottom
     * moves down and left moves left by deltaY.
     */
    private void resizeBottomLeft(float deltaX, boolean grow) {
        float deltaY = deltaX * aspectRatio;

        if (grow) {
            float maxWidth;
            float maxHeight;

            cropTop = cropRect.top;
            cropRight = cropRect.right;
            cropLeft = imageBounds.left;
            cropBottom = imageBounds.bottom;

            maxWidth = cropRight - cropLeft;
            maxHeight = cropBottom - cropTop;

            float actualWidth = cropRect.width();
            float actualHeight = cropRect.height();

            float scale = Math.min(maxWidth / actualWidth, maxHeight / actualHeight);

            actualWidth *= scale;
            actualHeight *= scale;

            cropLeft = cropRight - actualWidth;
            cropBottom = cropTop + actualHeight;

            cropRect.bottom += deltaX;
            cropRect.left -= deltaY;

            if (cropRect.left < cropLeft || cropRect.bottom > cropBottom) {
                cropRect.left = cropLeft;
                cropRect.bottom = cropBottom;
            }
        } else {
            cropTop = cropRect.top;
            cropRight = cropRect.right;
            cropLeft = cropRight - minWidth;
            cropBottom = cropTop + minHeight;

            cropRect.bottom += deltaX;
            cropRect.left -= deltaY;

            if (cropRect.left > cropLeft || cropRect.bottom < cropBottom) {
                cropRect.left = cropLeft;
                cropRect.bottom = cropBottom;
            }
        }
    }

    /**
     * Same scheme with the top-left corner fixed; a positive deltaX moves both bottom and right
     * outward.
     */
    private void resizeBottomRight(float deltaX, boolean grow) {
        float deltaY = deltaX * aspectRatio;

        if (grow) {
            float maxWidth;
            float maxHeight;

            cropTop = cropRect.top;
            cropLeft = cropRect.left;
            cropRight = imageBounds.right;
            cropBottom = imageBounds.bottom;

            maxWidth = cropRight - cropLeft;
            maxHeight = cropBottom - cropTop;

            float actualWidth = cropRect.width();
            float actualHeight = cropRect.height();

            float scale = Math.min(maxWidth / actualWidth, maxHeight / actualHeight);

            actualWidth *= scale;
            actualHeight *= scale;

            cropRight = cropLeft + actualWidth;
            cropBottom = cropTop + actualHeight;

            cropRect.bottom += deltaX;
            cropRect.right += deltaY;

            if (cropRect.right > cropRight || cropRect.bottom > cropBottom) {
                cropRect.right = cropRight;
                cropRect.bottom = cropBottom;
            }
        } else {
            cropTop = cropRect.top;
            cropLeft = cropRect.left;
            cropRight = cropLeft + minWidth;
            cropBottom = cropTop + minHeight;

            cropRect.bottom += deltaX;
            cropRect.right += deltaY;

            if (cropRect.right < cropRight || cropRect.bottom < cropBottom) {
                cropRect.right = cropRight;
                cropRect.bottom = cropBottom;
            }
        }
    }

    /**
     * Moves the top edge with bottom fixed and changes width by deltaY * aspectRatio so the ratio
     * holds. When growing, the limit is the largest rect of this shape that fits the image,
     * centred on the current centre but shifted to stay inside. When shrinking, the limit is the
     * minimum rect, centred the same way.
     */
    private void resizeTop(float deltaY, boolean grow) {
        float deltaX = deltaY * aspectRatio;
        int centerX;

        if (grow) {
            cropBottom = cropRect.bottom;
            cropLeft = imageBounds.left;
            cropRight = imageBounds.right;
            cropTop = imageBounds.top;

            float maxWidth = cropRight - cropLeft;
            float maxHeight = cropBottom - cropTop;

            float actualWidth = cropRect.width();
            float actualHeight = cropRect.height();

            float scale = Math.min(maxWidth / actualWidth, maxHeight / actualHeight);

            actualHeight *= scale;
            // Width is derived from the scaled height instead of being scaled on its own, so the
            // limit keeps the exact ratio even if the current rect has drifted from it.
            actualWidth = aspectRatio * actualHeight;

            cropTop = cropBottom - actualHeight;
            centerX = (int) cropRect.centerX();
            // The centred limit is pushed right if it starts left of the image, then pushed left
            // if it now ends past the image's right side.
            cropLeft = centerX - (int) (actualWidth * 0.5f);

            if (cropLeft < imageBounds.left) {
                cropLeft = imageBounds.left;
            }

            cropRight = cropLeft + actualWidth;

            if (cropRight > imageBounds.right) {
                cropRight = imageBounds.right;
                cropLeft = imageBounds.right - actualWidth;
            }

            // widthDiff is the horizontal room still left to grow into, and growth is split
            // between the sides by how much of that room lies left of the rect. Example: the rect
            // spans 100..300 and the limit 50..450, so widthDiff is 200 with 50 on the left,
            // giving 25% left and 75% right. A deltaY of -10 at ratio 2 then moves left out by 5
            // and right out by 15.
            float widthDiff = (cropRight - cropLeft) - (cropRect.right - cropRect.left);

            float sX;
            float sY;

            widthDiff = Math.max(0, widthDiff);

            // With no room left, neither side moves and only top changes until the snap below.
            if (widthDiff > 0) {
                float dl = Math.max(0, cropRect.left - cropLeft);
                float percentL = (1f * dl) / widthDiff;
                float percentR = 1f - percentL;

                sX = deltaX * percentL;
                sY = deltaX * percentR;
            } else {
                sX = 0;
                sY = 0;
            }

            cropRect.top += deltaY;
            cropRect.left += sX;
            cropRect.right -= sY;

            // Crossing any limit snaps top, left and right together to the limit rect.
            if (cropRect.top < cropTop || cropRect.left < cropLeft || cropRect.right > cropRight) {
                cropRect.top = cropTop;
                cropRect.left = cropLeft;
                cropRect.right = cropRight;
            }
        } else {
            int widthDiff;

            // Shrinking: the limit is the minimum rect centred on the current centre with bottom
            // fixed. Halves are whole numbers and the remainder goes right, so an odd minWidth
            // such as 99 spans centre - 49 to centre + 50.
            centerX = (int) cropRect.centerX();
            widthDiff = (int) (0.5f * minWidth);

            cropBottom = cropRect.bottom;
            cropTop = cropBottom - minHeight;
            cropLeft = centerX - widthDiff;
            cropRight = centerX + minWidth - widthDiff;

            cropRect.top += deltaY;

            // Width is rebuilt from the new height and re-centred on the same centre, in the same
            // way as the limit.
            int resultWidth = (int) (cropRect.height() * aspectRatio);
            int halfResultWidth = (int) (0.5f * resultWidth);

            cropRect.left = centerX - halfResultWidth;
            cropRect.right = centerX + resultWidth - halfResultWidth;

            // Passing the minimum on any side snaps all three edges to the minimum rect.
            if (cropRect.top > cropTop || cropRect.left > cropLeft || cropRect.right < cropRight) {
                cropRect.top = cropTop;
                cropRect.left = cropLeft;
                cropRect.right = cropRight;
            }
        }
    }

    /**
     * Same scheme as resizeTop turned onto the vertical axis: right stays fixed, left moves by
     * deltaX, and height changes by deltaX / aspectRatio. The height is centred on the current
     * vertical centre and kept inside the image.
     */
    private void resizeLeft(float deltaX, boolean grow) {
        float deltaY = deltaX / aspectRatio;
        int centerY;
        int halfHeight;
        float heightDiff;

        if (grow) {
            cropLeft = imageBounds.left;
            cropTop = imageBounds.top;
            cropBottom = imageBounds.bottom;
            cropRight = cropRect.right;

            float maxWidth = cropRight - cropLeft;
            float maxHeight = cropBottom - cropTop;

            float actualWidth = cropRect.width();
            float actualHeight = cropRect.height();

            float scale = Math.min(maxWidth / actualWidth, maxHeight / actualHeight);

            actualHeight *= scale;
            actualWidth = aspectRatio * actualHeight;

            cropLeft = cropRight - actualWidth;
            centerY = (int) cropRect.centerY();
            cropTop = centerY - (int) (actualHeight * 0.5f);

            if (cropTop < imageBounds.top) {
                cropTop = imageBounds.top;
            }

            cropBottom = cropTop + actualHeight;

            if (cropBottom > imageBounds.bottom) {
                cropBottom = imageBounds.bottom;
                cropTop = imageBounds.bottom - actualHeight;
            }

            // Vertical growth is split by the share of free room above the rect. deltaX is
            // negative when growing, so adding dT raises top and subtracting sY lowers bottom.
            heightDiff = (cropBottom - cropTop) - (cropRect.bottom - cropRect.top);

            float sY;
            float dT;

            heightDiff = Math.max(0, heightDiff);

            if (heightDiff > 0) {
                float dt = Math.max(0, cropRect.top - cropTop);
                float percentT = (1f * dt) / heightDiff;
                float percentB = 1f - percentT;

                dT = deltaY * percentT;
                sY = deltaY * percentB;
            } else {
                dT = 0;
                sY = 0;
            }

            cropRect.left += deltaX;
            cropRect.top += dT;
            cropRect.bottom -= sY;

            if (cropRect.left < cropLeft || cropRect.top < cropTop || cropRect.bottom > cropBottom) {
                cropRect.left = cropLeft;
                cropRect.top = cropTop;
                cropRect.bottom = cropBottom;
            }
        } else {
            // Shrinking: the limit is the minimum rect with right fixed, centred vertically, with
            // the odd unit placed below the centre.
            centerY = (int) cropRect.centerY();
            halfHeight = (int) (0.5f * minHeight);

            cropRight = cropRect.right;
            cropLeft = cropRight - minWidth;
            cropBottom = centerY + minHeight - halfHeight;
            cropTop = centerY - halfHeight;

            cropRect.left += deltaX;

            // Height is rebuilt from the new width and re-centred on the same vertical centre.
            int resultHeight = (int) (cropRect.width() / aspectRatio);
            int halfResultHeight = (int) (0.5f * resultHeight);

            cropRect.top = centerY - halfResultHeight;
            cropRect.bottom = centerY + resultHeight - halfResultHeight;

            if (cropRect.left > cropLeft || cropRect.top > cropTop || cropRect.bottom < cropBottom) {
                cropRect.left = cropLeft;
                cropRect.top = cropTop;
                cropRect.bottom = cropBottom;
            }
        }
    }

    /**
     * Same as resizeLeft but with left fixed and right moving; deltaX is positive when growing.
     */
    private void resizeRight(float deltaX, boolean grow) {
        float deltaY = deltaX / aspectRatio;
        int centerY;
        int halfHeight;
        float heightDiff;

        if (grow) {
            cropLeft = cropRect.left;
            cropTop = imageBounds.top;
            cropBottom = imageBounds.bottom;
            cropRight = imageBounds.right;

            float maxWidth = cropRight - cropLeft;
            float maxHeight = cropBottom - cropTop;

            float actualWidth = cropRect.width();
            float actualHeight = cropRect.height();

            float scale = Math.min(maxWidth / actualWidth, maxHeight / actualHeight);

            actualHeight *= scale;
            actualWidth = aspectRatio * actualHeight;

            cropRight = cropLeft + actualWidth;
            centerY = (int) cropRect.centerY();
            cropTop = centerY - (int) (actualHeight * 0.5f);

            if (cropTop < imageBounds.top) {
                cropTop = imageBounds.top;
            }

            cropBottom = cropTop + actualHeight;

            if (cropBottom > imageBounds.bottom) {
                cropBottom = imageBounds.bottom;
                cropTop = imageBounds.bottom - actualHeight;
            }

            heightDiff = (cropBottom - cropTop) - (cropRect.bottom - cropRect.top);

            float sY;
            float dT;

            heightDiff = Math.max(0, heightDiff);

            if (heightDiff > 0) {
                float dt = Math.max(0, cropRect.top - cropTop);
                float percentT = (1f * dt) / heightDiff;
                float percentB = 1f - percentT;

                dT = deltaY * percentT;
                sY = deltaY * percentB;
            } else {
                dT = 0;
                sY = 0;
            }

            cropRect.right += deltaX;
            // Here dT and sY are positive when growing, so top is decreased and bottom increased
            // to move both outward.
            cropRect.top -= dT;
            cropRect.bottom += sY;

            if (cropRect.right > cropRight || cropRect.top < cropTop || cropRect.bottom > cropBottom) {
                cropRect.right = cropRight;
                cropRect.top = cropTop;
                cropRect.bottom = cropBottom;
            }
        } else {
            centerY = (int) cropRect.centerY();
            halfHeight = (int) (0.5f * minHeight);

            cropLeft = cropRect.left;
            cropRight = cropLeft + minWidth;
            cropBottom = centerY + minHeight - halfHeight;
            cropTop = centerY - halfHeight;

            cropRect.right += deltaX;

            int resultHeight = (int) (cropRect.width() / aspectRatio);
            int halfResultHeight = (int) (0.5f * resultHeight);

            cropRect.top = centerY - halfResultHeight;
            cropRect.bottom = centerY + resultHeight - halfResultHeight;

            if (cropRect.right < cropRight || cropRect.top > cropTop || cropRect.bottom < cropBottom) {
                cropRect.right = cropRight;
                cropRect.top = cropTop;
                cropRect.bottom = cropBottom;
            }
        }
    }

    /**
     * Same scheme as resizeTop with top fixed and bottom moving. deltaY and deltaX are positive
     * when growing, so left is decreased and right increased.
     */
    private void resizeBottom(float deltaY, boolean grow) {
        float deltaX = deltaY * aspectRatio;
        int centerX;

        if (grow) {
            cropTop = cropRect.top;
            cropLeft = imageBounds.left;
            cropBottom = imageBounds.bottom;
            cropRight = imageBounds.right;

            // Equals cropRight - cropLeft, the full image width.
            float maxWidth = imageBounds.right - cropLeft;
            float maxHeight = cropBottom - cropTop;

            float actualWidth = cropRect.width();
            float actualHeight = cropRect.height();

            float scale = Math.min(maxWidth / actualWidth, maxHeight / actualHeight);

            actualHeight *= scale;
            actualWidth = aspectRatio * actualHeight;

            cropBottom = cropTop + actualHeight;
            centerX = (int) cropRect.centerX();
            cropLeft = centerX - (int) (actualWidth * 0.5f);

            if (cropLeft < imageBounds.left) {
                cropLeft = imageBounds.left;
            }

            cropRight = cropLeft + actualWidth;

            if (cropRight > imageBounds.right) {
                cropRight = imageBounds.right;
                cropLeft = imageBounds.right - actualWidth;
            }

            float widthDiff = (cropRight - cropLeft) - (cropRect.right - cropRect.left);

            float sX;
            float sY;

            widthDiff = Math.max(0, widthDiff);

            if (widthDiff > 0) {
                float dl = Math.max(0, cropRect.left - cropLeft);
                float percentL = (1f * dl) / widthDiff;
                float percentR = 1f - percentL;

                sX = deltaX * percentL;
                sY = deltaX * percentR;
            } else {
                sX = 0;
                sY = 0;
            }

            cropRect.bottom += deltaY;
            cropRect.left -= sX;
            cropRect.right += sY;

            if (cropRect.bottom > cropBottom || cropRect.left < cropLeft || cropRect.right > cropRight) {
                cropRect.bottom = cropBottom;
                cropRect.left = cropLeft;
                cropRect.right = cropRight;
            }
        } else {
            int widthDiff;

            // Shrinking: the limit is the minimum rect with top fixed, centred horizontally as in
            // resizeTop.
            centerX = (int) cropRect.centerX();
            widthDiff = (int) (0.5f * minWidth);

            cropTop = cropRect.top;
            cropBottom = cropTop + minHeight;
            cropLeft = centerX - widthDiff;
            cropRight = centerX + minWidth - widthDiff;

            cropRect.bottom += deltaY;

            int resultWidth = (int) (cropRect.height() * aspectRatio);
            int halfResultWidth = (int) (0.5f * resultWidth);

            cropRect.left = centerX - halfResultWidth;
            cropRect.right = centerX + resultWidth - halfResultWidth;

            if (cropRect.bottom < cropBottom || cropRect.left > cropLeft || cropRect.right < cropRight) {
                cropRect.bottom = cropBottom;
                cropRect.left = cropLeft;
                cropRect.right = cropRight;
            }
        }
    }

}
