/*
 * Static helpers for fragment transactions and typed view lookups.
 */
package app.media2

import android.view.View
import androidx.annotation.IdRes
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager

class FragmentUtils {

    companion object {
        /**
         * Adds the fragment to the container in one transaction; commit is asynchronous, so the
         * fragment is attached later.
         */
        fun replaceFragment(fragmentManager: FragmentManager, fragment: Fragment, containerId: Int) {
            ensureNotNull(fragmentManager)
            ensureNotNull(fragment)
            val transaction = fragmentManager.beginTransaction()
            transaction.add(containerId, fragment)
            transaction.commit()
        }

        /**
         * Runs action only when both view and the lookup result are non-null.
         */
        inline fun <reified T : View> applyToView(view: View?, @IdRes id: Int, action: T.() -> Unit) {
            view?.findViewById<T>(id)?.let(action)
        }

        // Throws a NullPointerException when the value is null
        private fun <T> ensureNotNull(value: T): T = value!!
    }
}
