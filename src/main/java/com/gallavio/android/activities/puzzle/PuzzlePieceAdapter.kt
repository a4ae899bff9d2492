/*
 * Binds the pieces of a Puzzle to grid cells, showing each bitmap, playing one-shot pulse
 * animations, and allowing drags only on pieces not yet in place. PuzzleActivity swaps in a new
 * puzzle and calls notifyDataSetChanged, so every bind reads the current puzzle. Cell size comes
 * from the puzzle layout and the container.
 */
package com.gallavio.android.activities.puzzle

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import app.puzzle.Puzzle
import bd.com.robi.mydrive.R

class PuzzlePieceAdapter(
    var puzzle: Puzzle,
    private val container: ViewGroup,
    private val dragAndDropListener: DragTouchListener.OnPieceSwapListener,
    private val context: Context
) : RecyclerView.Adapter<PuzzlePieceAdapter.PuzzlePieceViewHolder>() {

    override fun getItemCount() = puzzle.getPieceCount()

    override fun onBindViewHolder(holder: PuzzlePieceViewHolder, position: Int) {
        holder.itemView.apply {
            val piece = puzzle.getPiece(position)
            findViewById<ImageView>(R.id.puzzle_piece_image).setImageBitmap(piece.bitmap)

            // Flags live on the piece and are cleared after playing, so a later full rebind does
            // not replay the pulse.
            if (piece.pendingHelpAnimation) {
                PuzzleAnimations.pulseHelpBorder(this)
                piece.pendingHelpAnimation = false
            }

            // Pieces already in place lose their drag listeners and so can no longer be swapped.
            if (piece.isInPlace) {
                if (piece.pendingAnimation) {
                    PuzzleAnimations.pulseSolvedBorder(this)
                    piece.pendingAnimation = false
                }
                DragTouchListener(dragAndDropListener).detachListeners(this)
            } else {
                DragTouchListener(dragAndDropListener).attachListeners(this)
            }

            // Set on every bind because recycled views move between positions.
            tag = position
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PuzzlePieceViewHolder =
        PuzzlePieceViewHolder(
            LayoutInflater.from(context)
                .inflate(R.layout.vw_puzzle_piece, parent, false)
                .apply {
                    // Applied once per created view; recycled holders keep these params.
                    layoutParams = puzzle.layout.layoutParamsFor(container)
                }
        )

    inner class PuzzlePieceViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)
}
