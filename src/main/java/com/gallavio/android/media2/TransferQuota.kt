/*
 * Answers whether a transfer of some bytes may proceed: UnlimitedQuota always allows it, and
 * CountedQuota deducts every request, refused ones included, allowing while the remainder stays
 * non-negative.
 */
package com.gallavio.android.media2

internal interface TransferQuota {

    fun consume(bytes: Long): Boolean

    class UnlimitedQuota : TransferQuota {
        override fun consume(bytes: Long): Boolean = true
    }

    class CountedQuota(private var remaining: Long) : TransferQuota {
        override fun consume(bytes: Long): Boolean {
            remaining -= bytes
            return remaining >= 0
        }
    }
}
