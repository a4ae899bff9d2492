/*
 * Routes RecyclerView holder creation and binding to per-view-type delegates: creation picks the
 * delegate by the given view type, binding by the type getItemViewType reports for the position,
 * and each delegate casts between its own holder type and the adapter's.
 */
package com.gallavio.util.adapter

import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView

abstract class BaseDelegateAdapter<T : RecyclerView.ViewHolder> : RecyclerView.Adapter<T>() {

    /**
     * Keys must cover every value getItemViewType can return, because both lookups use !! and
     * throw on a missing key.
     */
    abstract val delegates: Map<Int, ItemDelegate<*, T>>

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): T {
        return delegates[viewType]!!.createViewHolder(parent)
    }

    override fun onBindViewHolder(holder: T, position: Int) {
        return delegates[getItemViewType(position)]!!.bindViewHolder(holder, position)
    }

    /**
     * Handles one view type: [T] is the delegate's own holder type,
     * [V] the holder type the adapter works with.
     */
    abstract class ItemDelegate<T, V> {

        abstract fun inflateView(parent: ViewGroup): T

        abstract fun bindItem(item: T, position: Int)

        @Suppress("UNCHECKED_CAST")
        fun createViewHolder(parent: ViewGroup): V {
            return inflateView(parent) as V
        }

        fun bindViewHolder(holder: V, position: Int) {
            @Suppress("UNCHECKED_CAST")
            holder as T
            bindItem(holder, position)
        }
    }
}
