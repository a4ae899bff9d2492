/*
 * Builds the multi-select title from the controller's current selected count: a count above zero,
 * e.g. 3, is passed with the actionbar_items_selected key to getMessageForVariant, while zero or
 * less yields the actionbar_select_items message.
 */
package com.gallavio.client.controller.actionbartitle

import app.messages.MessageResolver
import com.gallavio.client.controller.FullSourceViewController

class MultiSelectTitleComputer(
    private val controller: FullSourceViewController,
    private val localization: MessageResolver
) : ActionBarTitleProvider {

    override fun getTitle(): String {
        return with(controller) {
            val selectedCount = getSelectedCount()
            if (selectedCount > 0) localization.getMessageForVariant(
                "actionbar_items_selected",
                selectedCount
            ) else localization.lookup("actionbar_select_items")
        }
    }
}
