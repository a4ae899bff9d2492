package com.gallavio.folders

import java.io.Serializable

/**
 * Entries run from the root towards the current folder, which is last; startsFromRoot is carried
 * unchanged into every derived path.
 */
data class FolderPath(
        val entries: List<FolderPathEntry>,
        val startsFromRoot: Boolean
) : Serializable {

    /**
     * Deep copy: entries are mutable, so sharing them would let renamed() or shared() on the copy
     * alter this path.
     */
    fun copy() = FolderPath(
            entries.map { it.copy() }.toList(),
            startsFromRoot
    )

    /**
     * Throws NoSuchElementException on an empty path such as EMPTY, as do isShared and name().
     */
    fun guid() = entries.last().guid

    /**
     * A single entry has no parent; [a, b] has one.
     */
    fun hasParent(): Boolean = entries.size > 1

    val isEmpty: Boolean
        get() = entries.isEmpty()

    /**
     * True for a one-entry path, and also for EMPTY, when the path starts from root.
     */
    val isRootFolder: Boolean
        get() = hasParent().not() && startsFromRoot

    val isShared: Boolean
        get() = entries.last().isShared

    fun name(): String = entries.last().name

    /**
     * Appends the child at the end of the list, so [a] plus b gives [a, b].
     */
    fun pathToChildFolder(entry: FolderPathEntry) = FolderPath(entries + entry, startsFromRoot)

    /**
     * Drops the last entry; on an empty path the result stays empty.
     */
    fun pathToParent(): FolderPath = FolderPath(entries.dropLast(1), startsFromRoot)

    /**
     * Keeps entries up to and including entry, compared by data-class equality.
     */
    fun pathToParent(entry: FolderPathEntry): FolderPath {
        // If entry is absent this is -1, the range 0..-1 is empty, and the result has no entries.
        val indexOfParent = entries.indexOf(entry)
        return FolderPath(entries.slice(0..indexOfParent), startsFromRoot)
    }

    /**
     * Mutates the last entry in place and returns this same path, so every path sharing that
     * entry sees the new name.
     */
    fun renamed(name: String): FolderPath {
        entries.last().name = name
        return this
    }

    /**
     * Same in-place mutation as renamed(), here on the shared flag.
     */
    fun shared(shared: Boolean): FolderPath {
        entries.last().isShared = shared
        return this
    }

    companion object {
        fun fromEntry(entry: FolderPathEntry, startsFromRoot: Boolean = true): FolderPath =
                FolderPath(listOf(entry), startsFromRoot)

        /**
         * Shared singleton with no entries; calling guid(), name() or isShared on it throws.
         */
        val EMPTY = FolderPath(emptyList(), true)
    }


}
