/*
 * Supplies log text for a connectivity state, formatting the state only when get is called.
 */
package com.gallavio.android.widget.connectivity

import com.gallavio.client.ui.connectivity.ConnectivityViewState
import com.gallavio.functional.ValueSupplier

internal class StateMessage(private val state: ConnectivityViewState) : ValueSupplier<String> {

    override fun get(): String {
        return String.format("got new connectivity state: %s", state)
    }
}
