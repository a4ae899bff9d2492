/*
 * Provides email helpers for the invitation view: validation that ignores surrounding whitespace,
 * and bolding of the address inside the main text.
 */
package com.gallavio.ui.emailinvitation

import android.graphics.Typeface
import android.text.style.StyleSpan

import com.gallavio.util.StringUtils

fun String.isValidEmail() = isValidTrimmedEmail(this)

private fun isValidTrimmedEmail(str: String) =
    StringUtils.isValidEmail(str.trim())

fun highlightText(mainText: String, emailAddress: String) = boldMatch(mainText, emailAddress)

/**
 * Returns text unchanged when substring is empty or absent, for example an empty emailAddress.
 * Otherwise StringUtils applies a bold StyleSpan.
 */
private fun boldMatch(text: String, substring: String): CharSequence {
    if (substring.isNotEmpty() && text.contains(substring)) {
        return StringUtils.highlightSubstring(text, substring, StyleSpan(Typeface.BOLD))
    }
    return text
}
