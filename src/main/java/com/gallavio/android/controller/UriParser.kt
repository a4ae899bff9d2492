package com.gallavio.android.controller

import android.net.Uri
import io.reactivex.functions.Function

/**
 * Turns each extracted URI string into an android.net.Uri for importUris.
 */
internal class UriParser : Function<String, Uri> {
    override fun apply(t: String): Uri {
        return Uri.parse(t)
    }

    companion object {
        val instance = UriParser()
    }
}
