/*
 * Rx map step that returns a new list sorted ascending by modificationdate, leaving the input list
 * unchanged.
 */
package com.gallavio.media.loader

import com.gallavio.media.model.Item
import io.reactivex.functions.Function

internal object ModificationDateSorter : Function<List<Item>, List<Item>> {

    override fun apply(it: List<Item>): List<Item> {
        // sortedWith is stable, so items with equal dates keep their incoming order.
        return it.sortedWith(ModificationDateComparator)
    }

    private object ModificationDateComparator : Comparator<Item> {

        override fun compare(first: Item, second: Item): Int {
            return compareValues(first.modificationdate, second.modificationdate)
        }

    }

}
