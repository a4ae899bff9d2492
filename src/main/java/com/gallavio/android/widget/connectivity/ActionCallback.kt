/*
 * Adapts a Kotlin lambda to a crouton filter; accept passes the screen on with !!, so a null
 * screen throws.
 */
package com.gallavio.android.widget.connectivity

import com.gallavio.client.ui.CroutonContent
import com.gallavio.client.ui.ScreenContext

internal class ActionCallback(private val action: (ScreenContext) -> Boolean) :
    CroutonContent.CroutonFilter {

    override fun accept(screen: ScreenContext?): Boolean {
        return action(screen!!)
    }
}
