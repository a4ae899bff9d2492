/*
 * Hashes a string's bytes with SHA-256 into lowercase hex.
 */
package com.gallavio.util

import java.security.MessageDigest

fun String.sha256(): String {
    val bytes = this.toByteArray()
    val md = MessageDigest.getInstance("SHA-256")
    val digest = md.digest(bytes)
    // Each byte becomes two hex digits, for 64 characters in all.
    return digest.fold("", { str, it -> str + "%02x".format(it) })
}
