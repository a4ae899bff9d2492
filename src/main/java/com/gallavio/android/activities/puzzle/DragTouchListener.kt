/*
 * Turns a touch-down on a piece view into a drag-and-drop and reports each drop as a swap of two
 * cell indices. One instance acts as both touch and drag listener for every attached view. The
 * dragged view travels as the drag's local state, and each view's tag must hold an Int.
 */
package com.gallavio.android.activities.puzzle

import android.content.ClipData
import android.os.Build
import android.view.DragEvent
import android.view.MotionEvent
import android.view.View

class DragTouchListener(private val listener: OnPieceSwapListener) : View.OnTouchListener, View.OnDragListener {

    interface OnPieceSwapListener {
        fun onPiecesSwapped(sourceCellIndex: Int, targetCellIndex: Int)
    }

    fun attachListeners(view: View) {
        view.setOnTouchListener(this)
        view.setOnDragListener(this)
    }

    fun detachListeners(view: View) {
        view.setOnTouchListener(null)
        view.setOnDragListener(null)
    }

    override fun onDrag(view: View, dragEvent: DragEvent): Boolean {
        when (dragEvent.action) {
            DragEvent.ACTION_DRAG_ENDED -> view.alpha = 1f
            DragEvent.ACTION_DROP -> {
                // The local state is the view the drag began on, so it supplies the source index
                // and the receiving view supplies the target; a drop with any other local state is
                // ignored.
                val target = dragEvent.localState as? View ?: return true
                val sourceCellIndex = target.tag as Int
                val targetCellIndex = view.tag as Int
                view.alpha = 1f
                target.alpha = 1f
                listener.onPiecesSwapped(sourceCellIndex, targetCellIndex)
            }
            else -> { /* no-op */ }
        }
        // Returning true for ACTION_DRAG_STARTED keeps this view receiving the later drop and end
        // events.
        return true
    }

    override fun onTouch(view: View, motionEvent: MotionEvent): Boolean {
        if (motionEvent.action == MotionEvent.ACTION_DOWN) {
            val data = ClipData.newPlainText("", "")
            val shadowBuilder = View.DragShadowBuilder(view)
            if (Build.VERSION.SDK_INT < 24) {
                @Suppress("DEPRECATION")
                view.startDrag(data, shadowBuilder, view, 0)
            } else {
                view.startDragAndDrop(data, shadowBuilder, view, 0)
            }
            // Hides the source piece while it is dragged; ACTION_DRAG_ENDED shows it again even
            // when the drop lands outside any piece.
            view.alpha = 0f
            return true
        }
        return false
    }
}
