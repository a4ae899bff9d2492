/*
 * One puzzle tile: its bitmap, its solved and current positions, and pending-animation flags.
 */
package app.puzzle

import android.graphics.Bitmap

data class PuzzlePiece(
		val bitmap: Bitmap,
		val originalPosition: Int,
		var currentPosition: Int,
		var pendingAnimation: Boolean = true,
        var pendingHelpAnimation: Boolean = false
) {

	val isInPlace: Boolean
		get() = originalPosition == currentPosition
}
