package app.core.di.ui

import android.view.View
import androidx.annotation.IdRes

object ViewHelper {

    /**
     * Runs the action on the child view with this id. Does nothing if the view is null or has no
     * child with this id.
     */
    fun <T : View> withView(view: View?, @IdRes id: Int, action: (T) -> Unit) {
        view?.findViewById<T>(id)?.let(action)
    }
}
