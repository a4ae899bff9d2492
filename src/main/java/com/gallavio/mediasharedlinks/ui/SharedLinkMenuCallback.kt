package com.gallavio.mediasharedlinks.ui

import com.gallavio.mediasharedlinks.model.MediaSharedLink

/**
 * Actions offered by each shared link's overflow menu.
 */
interface SharedLinkMenuCallback {

    /**
     * @return true if the menu item selection was handled
     */
    fun confirmDelete(sharedLink: MediaSharedLink): Boolean

    /**
     * @return true if the menu item selection was handled
     */
    fun share(sharedLink: MediaSharedLink): Boolean

}
