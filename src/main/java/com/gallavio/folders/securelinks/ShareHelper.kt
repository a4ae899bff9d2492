package com.gallavio.folders.securelinks

import android.app.Activity
import androidx.core.app.ShareCompat

class ShareHelper {
    /**
     * Opens the system share chooser with the given link as plain text.
     * Does nothing when no activity is given.
     */
    fun share(activity: Activity?, link: String) {
        // A null activity makes the call a silent no-op.
        activity?.let {
            // The user picks the target app from the chooser each time.
            ShareCompat.IntentBuilder.from(it)
                .setType("text/plain")
                .setText(link)
                .startChooser()
        }
    }
}
