/*
 * Plays the puzzle screen's one-shot effects: a fade-out and fade-in of the whole puzzle followed
 * by a particle burst, and short alpha flashes of a piece's solved or help border. The celebration
 * posts a runnable on the puzzle view, which fires the burst and then posts the completion
 * callback on the confetti view. Callers learn that the celebration has ended only through
 * onCompleted.
 */
package com.gallavio.android.activities.puzzle

import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.graphics.Color
import android.view.View
import bd.com.robi.mydrive.R
import nl.dionsegijn.konfetti.KonfettiView
import nl.dionsegijn.konfetti.models.Shape
import nl.dionsegijn.konfetti.models.Size

/**
 * Handles celebration and border-pulse animations for the puzzle screen.
 * All methods are stateless and require only the relevant [View] references.
 */
class PuzzleAnimations {
    companion object {

        fun playCelebration(puzzleView: View, celebratingView: KonfettiView, onCompleted: () -> Unit) {
            val animatorSet = AnimatorSet()
            animatorSet.playSequentially(
                ObjectAnimator.ofFloat(puzzleView, View.ALPHA, 1f, 0f)
                    .setDuration(1500),
                ObjectAnimator.ofFloat(puzzleView, View.ALPHA, 0f, 1f)
                    .setDuration(300)
            )
            animatorSet.start()

            // Posted with the same 1500 ms as the fade-out, so the burst starts just as the puzzle
            // reaches alpha 0 and plays while the 300 ms fade-in runs; onCompleted then fires
            // about 3500 ms after this call.
            puzzleView.postDelayed(CelebrationRunnable(celebratingView, onCompleted), 1500)
        }

        fun pulseSolvedBorder(pieceView: View) {
            // If a piece layout lacks this border view, the call does nothing.
            val border = pieceView.findViewById<View>(R.id.puzzle_piece_border_solved)
            if (border != null) {
                val animatorSet = AnimatorSet()
                // A 200 ms fade-in followed by a 200 ms fade-out gives one 400 ms flash that
                // leaves the border hidden.
                animatorSet.playSequentially(
                    ObjectAnimator.ofFloat(border, View.ALPHA, 0f, 1f)
                        .setDuration(200),
                    ObjectAnimator.ofFloat(border, View.ALPHA, 1f, 0f)
                        .setDuration(200)
                )
                animatorSet.start()
            }
        }

        fun pulseHelpBorder(pieceView: View) {
            val border = pieceView.findViewById<View>(R.id.puzzle_piece_border_help)
            if (border != null) {
                val animatorSet = AnimatorSet()
                // Two such flashes, 800 ms in all, which also end with the border at alpha 0.
                animatorSet.playSequentially(
                    ObjectAnimator.ofFloat(border, View.ALPHA, 0f, 1f)
                        .setDuration(200),
                    ObjectAnimator.ofFloat(border, View.ALPHA, 1f, 0f)
                        .setDuration(200),
                    ObjectAnimator.ofFloat(border, View.ALPHA, 0f, 1f)
                        .setDuration(200),
                    ObjectAnimator.ofFloat(border, View.ALPHA, 1f, 0f)
                        .setDuration(200)
                )
                animatorSet.start()
            }
        }
    }

    /**
     * Runs on the puzzle view's handler once the fade-out is over, so the confetti is configured
     * and started only at that moment.
     */
    private class CelebrationRunnable(val celebratingView: KonfettiView, val onCompleted: () -> Unit) : Runnable {
        override fun run() {
            celebratingView.build()
                .apply {
                    addColors(
                        Color.parseColor("#D4AF37"),
                        Color.parseColor("#C0C0C0"),
                        Color.parseColor("#FFFFFF")
                    )
                    // The 0 to 359 degree range sends particles out in every direction from the
                    // burst point.
                    setDirection(0.0, 359.0)
                    setSpeed(1f, 5f)
                    setFadeOutEnabled(true)
                    setTimeToLive(2000L)
                    addShapes(Shape.RECT, Shape.CIRCLE)
                    addSizes(Size(12), Size(16, 6f))
                    // x and y are relative to the parent, and the integer halving truncates: a
                    // 1081 px wide view at x 0 gives 540. The burst sits one third of the way down
                    // the view.
                    setPosition(celebratingView.x + celebratingView.width / 2, celebratingView.y + celebratingView.height / 3)
                    burst(100)
                }
            // The 2000 ms delay equals the time to live, so onCompleted fires after
            // that span.
            celebratingView.postDelayed(object : Runnable {
                override fun run() {
                    onCompleted.invoke()
                }
            }, 2000)
        }
    }
}
