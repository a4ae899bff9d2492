/*
 * Supplies a single configuration page entry to whoever asks for it.
 */
package app.backup

import com.gallavio.client.controller.ConfigurationPageEntry

interface ConfigPageProvider {
    fun getPageEntry(): ConfigurationPageEntry
}
