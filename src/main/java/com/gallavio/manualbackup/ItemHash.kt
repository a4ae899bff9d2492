package com.gallavio.manualbackup

/**
 * Implementation of a hash that can be used for correlating items between MediaStore and Cloud
 */
class ItemHash private constructor(private val value: String?) {

    /**
     * The name and number are joined without a separator, so "a1" with 23 and "a12" with 3 both
     * give "a123".
     */
    companion object Factory {
        /**
         * Build a new instance of a hash object from the item name followed by the given number
         */
        fun create(name: String, suffix: Long) =
            ItemHash("$name$suffix")
    }

    /**
     * Two hashes with null values compare equal here; create always builds a non-null value.
     */
    override fun equals(other: Any?) =
        when {
            // Identity check first avoids comparing values when both references are the same
            // instance.
            this === other -> true
            other !is ItemHash -> false
            else -> value == other.value
        }

    override fun hashCode() =
        value?.hashCode() ?: 0

    override fun toString() =
        "ItemHash(hash=$value)"
}
