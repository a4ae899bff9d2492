/*
 * Immutable state for a full-source list screen: a cursor of items, loading and searching flags,
 * and a message, with value equality so identical states compare equal.
 */
package app.viewstate

import android.database.Cursor

class FullSourceViewState(
    val itemsCursor: Cursor? = null,
    private val loading: Boolean = false,
    private val searching: Boolean = false,
    val message: String? = null
) {

    /**
     * Each factory sets at most one field; none sets message.
     */
    companion object {
        @JvmStatic
        fun empty() = FullSourceViewState()
        @JvmStatic
        fun loading() = FullSourceViewState(loading = true)
        @JvmStatic
        fun searching() = FullSourceViewState(searching = true)
        @JvmStatic
        fun fromCursor(cursor: Cursor?) = FullSourceViewState(itemsCursor = cursor)
    }

    /**
     * Loading has no accessor; only searching is exposed.
     */
    fun isSearching() = searching

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is FullSourceViewState) return false
        return itemsCursor == other.itemsCursor &&
                loading == other.loading &&
                searching == other.searching &&
                message == other.message
    }

    /**
     * Uses the same fields as equals; for loading(): 0, then 31*0+1=1, 31*1+0=31, 31*31+0=961.
     */
    override fun hashCode(): Int {
        var result = itemsCursor?.hashCode() ?: 0
        result = 31 * result + (if (loading) 1 else 0)
        result = 31 * result + (if (searching) 1 else 0)
        result = 31 * result + (message?.hashCode() ?: 0)
        return result
    }

    override fun toString(): String {
        return "FullSourceViewState(itemsCursor=$itemsCursor, loading=$loading, searching=$searching, message=$message)"
    }
}
