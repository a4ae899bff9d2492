/*
 * Size conversion and key hashing helpers used by the disk cache.
 */
@file:JvmName("DiskCacheKt")

package com.gallavio.util

import java.security.MessageDigest

internal fun megabytesToBytes(megabytes: Long) = megabytes * 1024 * 1024

/**
 * Yields 32 lowercase hex characters, two for each digest byte.
 */
fun String.md5() = MessageDigest.getInstance("MD5")
    .digest(this.toByteArray())
    .joinToString("") { "%02x".format(it) }
