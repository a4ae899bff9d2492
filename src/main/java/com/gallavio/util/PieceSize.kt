package com.gallavio.util

/**
 * The width and height, in pixels, of one piece of a picture cut into a grid.
 */
data class PieceSize(val width: Int, val height: Int)
