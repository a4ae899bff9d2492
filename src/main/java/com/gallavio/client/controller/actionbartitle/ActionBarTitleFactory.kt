/*
 * Chooses the title provider for a full source view from its selection id: ids 256 and 512 both
 * get a PluginActionBarTitle, and every other id gets a DefaultActionBarTitle wired to a
 * MultiSelectTitleComputer built on the same controller and localization.
 */
package com.gallavio.client.controller.actionbartitle

import app.messages.MessageResolver
import com.gallavio.client.controller.FullSourceViewController

object ActionBarTitleFactory {
    @JvmStatic
    fun create(
        controller: FullSourceViewController,
        localization: MessageResolver
    ): ActionBarTitleProvider {
        return with(controller) {
            when (selectionData.id) {
                256 ->
                    PluginActionBarTitle(this, localization)
                512 ->
                    PluginActionBarTitle(this, localization)
                else -> DefaultActionBarTitle(
                    controller,
                    localization,
                    MultiSelectTitleComputer(
                        controller,
                        localization
                    )
                )
            }
        }
    }
}
