/*
 * A bus message that carries a list of new highlight labels. Its equality is based on the list
 * contents, so two messages with equal lists are equal and hash alike.
 */
package com.gallavio.client.controller

import com.gallavio.client.source.Label
import com.gallavio.util.bus.BusMessage

class NewHighlightsBusMessage(val newHighlights: List<Label>) : BusMessage() {

    override fun equals(other: Any?): Boolean {
        return when {
            this === other -> true
            other !is NewHighlightsBusMessage -> false
            // List equality compares the elements in order, using `Label.equals`.
            newHighlights != other.newHighlights -> false
            else -> true
        }
    }

    override fun hashCode(): Int = newHighlights.hashCode()

    override fun toString(): String {
        return "NewHighlightsBusMessage(newHighlights=$newHighlights)"
    }
}
