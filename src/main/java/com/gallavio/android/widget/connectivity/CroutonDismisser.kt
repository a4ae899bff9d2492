package com.gallavio.android.widget.connectivity

import com.gallavio.functional.Optional

/**
 * Calls p() on each present crouton that comes from show.
 */
internal object CroutonDismisser : Optional.PresentConsumer<h.a.a.a.a.b> {
    override fun apply(crouton: h.a.a.a.a.b) {
        crouton.p()
    }
}
