package com.gallavio.folders

/**
 * Carries whether the network is connected.
 */
class ConnectivityChanged(
    val connected: Boolean
) : FolderEvent()
