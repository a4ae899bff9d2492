/*
 * Empties the trash by calling the Retrofit trash service and failing the Completable when the
 * response body reports an error. The body is checked first and then discarded, so callers see
 * only success or failure.
 */
package com.gallavio.trash.sapi

import com.gallavio.sapi.client.ServiceFactory
import com.gallavio.sapi.net.throwIfSapiError
import io.reactivex.Completable
import io.reactivex.functions.Function
import okhttp3.ResponseBody

internal class TrashRepositoryImpl(authenticatedRestProvider: ServiceFactory) : TrashRepository {

    /**
     * The service is created once, when the repository is constructed, and reused for every call.
     */
    private val trashSapi = authenticatedRestProvider.createService(TrashSapi::class.java)

    override fun emptyTrash(): Completable {
        // If the check throws inside map, RxJava turns the exception into the stream's error.
        // ignoreElement then drops the body on success.
        return trashSapi.emptyTrash()
            .map(EmptyTrashResponseChecker)
            .ignoreElement()
    }

    // Passes the body through, failing the stream if it reports a SAPI error.
    private object EmptyTrashResponseChecker : Function<ResponseBody, ResponseBody> {

        override fun apply(t: ResponseBody): ResponseBody {
            // This is the same as calling checkResponse(t).
            return t.run { checkResponse(this) }
        }

        private fun checkResponse(responseBody: ResponseBody): ResponseBody {
            responseBody.throwIfSapiError()
            return responseBody
        }
    }
}
