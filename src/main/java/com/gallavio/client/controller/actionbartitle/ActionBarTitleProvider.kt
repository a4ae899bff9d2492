package com.gallavio.client.controller.actionbartitle

/**
 * Computes the title of the main activity's action bar.
 * The rule is:
 * 1. A specific filter is set -> Use the ViewFilter title
 * 2. Multi-select mode is active -> Use the selection title
 * 3. Default -> Use the app name
 *
 * This also applies to the plugin source views. If no filter is set, render the plugin name
 * instead of the app name.
 */

interface ActionBarTitleProvider {
    /**
     * Null is allowed by the contract, though the shown providers always return a string.
     */
    fun getTitle(): String?
}
