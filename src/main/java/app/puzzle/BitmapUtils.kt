package app.puzzle

import android.graphics.Bitmap

/**
 * Ratio of the longer side to the shorter one.
 */
internal fun Bitmap.getAspectRatio(): Double {
    // Always at least 1.0; a square bitmap counts as portrait and gives 1.0.
    return if (isLandscape()) width.toDouble() / height else height.toDouble() / width
}

/**
 * Strictly wider than tall; a square is not landscape.
 */
internal fun Bitmap.isLandscape(): Boolean {
    return width > height
}
