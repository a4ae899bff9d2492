/*
 * Summary of pending transfers: the item count, the first item, and flags for problem items among
 * them.
 */
package com.gallavio.transfer

data class TransferPendingInfo<out T : TransferItem>(
    val itemsCount: Int,
    val firstItemInfo: T,
    val hasBlockedItems: Boolean,
    val hasFailedItems: Boolean,
    val hasTermsAndConditionNotAcceptedItems: Boolean,
    val hasMandatoryEmailNotSetItems: Boolean,
)
