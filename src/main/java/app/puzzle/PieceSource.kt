/*
 * Contract for a puzzle image: its bitmap and an Intent for it.
 */
package app.puzzle

import android.content.Intent
import android.graphics.Bitmap

interface PieceSource {

    fun getBitmap(): Bitmap

    fun intent(): Intent

}
