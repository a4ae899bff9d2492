/*
 * Adapts a lambda to a crouton click handler; onClick forwards the screen and throws
 * NullPointerException when it is null.
 */
package com.gallavio.android.widget.connectivity

import com.gallavio.client.ui.CroutonContent
import com.gallavio.client.ui.ScreenContext

internal class DismissCallback(private val dismiss: (ScreenContext) -> Boolean) :
    CroutonContent.CroutonClickHandler {

    override fun onClick(screen: ScreenContext?): Boolean {
        return dismiss(screen!!)
    }
}
