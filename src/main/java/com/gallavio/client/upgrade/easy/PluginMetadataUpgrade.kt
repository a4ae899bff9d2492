/*
 * Runs the media_type cleanup on each source context, by default the controller's active sources,
 * which are read when the object is built.
 */
package com.gallavio.client.upgrade.easy

import app.db.SourceContext
import com.gallavio.client.controller.Controller

class PluginMetadataUpgrade(
    private val plugins: List<SourceContext> = Controller.getInstance().refreshablePluginManager.activeSources
) : Upgrader {

    override fun upgrade(): Boolean {
        // The try wraps the whole loop, so the first failure skips the remaining plugins.
        try {
            plugins.forEach {
                cleanPlugin(it)
            }
        } catch (e: Exception) {
            // a failed cleanup does not stop the upgrade
        }
        return true
    }
}
