package com.gallavio.folder.sapi

import com.gallavio.sapi.net.throwIfSapiError
import io.reactivex.functions.Function
import okhttp3.b0

/**
 * Raises a SAPI error found in the raw response, otherwise returns the same response.
 */
internal object RemoveFromFolderCheck : Function<b0, b0> {
    override fun apply(response: b0): b0 {
        return response.apply {
            throwIfSapiError()
        }
    }
}
