/*
 * Display details for a transferred item; any of its fields may be null.
 */
package com.gallavio.transfer

data class TransferItemInfo(
    val name: String?,
    val size: Long?,
    val mediaType: String?,
    val thumbnailPath: String?
) : ItemInfo
