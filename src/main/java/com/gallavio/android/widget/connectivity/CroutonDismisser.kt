package com.gallavio.android.widget.connectivity

import com.gallavio.functional.OptionalValue
import de.keyboardsurfer.android.widget.crouton.Crouton

/**
 * Calls show() on each present crouton that comes from show.
 */
internal object CroutonDismisser : OptionalValue.PresentConsumer<Crouton> {
    override fun apply(crouton: Crouton) {
        crouton.show()
    }
}
