/*
 * Grid shape and image orientation, used to size one piece view from its container.
 */
package app.puzzle

import android.view.ViewGroup

data class PuzzleLayout(
		val rowsCount: Int,
		val columnsCount: Int,
		val aspectRatio: Double,
		val landscape: Boolean
) {

	// Size of a single piece inside the given container
	fun layoutParamsFor(container: ViewGroup): ViewGroup.LayoutParams =
			if (container.width > container.height) {
				// For a wide container, the height is split by rows, and the two computed values
				// are passed to LayoutParams swapped.
				val width = container.height / rowsCount
				val height = if (landscape) width * aspectRatio else width / aspectRatio
				ViewGroup.LayoutParams(height.toInt(), width)
			} else {
				// Example: width 900, 3 columns, aspectRatio 1.5, not landscape gives a 300 by 450
				// piece.
				val width = container.width / columnsCount
				val height = if (landscape) width / aspectRatio else width * aspectRatio
				ViewGroup.LayoutParams(width, height.toInt())
			}
}
