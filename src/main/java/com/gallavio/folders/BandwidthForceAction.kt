package com.gallavio.folders

/**
 * Event toggling whether transfers are forced regardless of bandwidth.
 */
class BandwidthForceAction(
    val enabled: Boolean
) : FolderEvent()
