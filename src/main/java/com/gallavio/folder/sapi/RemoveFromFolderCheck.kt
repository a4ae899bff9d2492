/*
 * Runs throwIfSapiError on the raw remove-from-folder response body inside an Rx map, returning
 * the same body.
 */
package com.gallavio.folder.sapi

import com.gallavio.sapi.net.throwIfSapiError
import io.reactivex.functions.Function
import okhttp3.ResponseBody

internal object RemoveFromFolderCheck : Function<ResponseBody, ResponseBody> {
    override fun apply(response: ResponseBody): ResponseBody {
        return response.apply {
            throwIfSapiError()
        }
    }
}
