/*
 * These are the connectivity states that ConnectivityViewModel derives for display.
 */
package com.gallavio.client.ui.connectivity

enum class ConnectivityViewState {
    CONNECTED,
    DISCONNECTED,
    SERVER_NOT_REACHABLE,
    ROAMING,
    ROAMING_BLOCKED,
}
