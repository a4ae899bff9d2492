package com.gallavio.sapi.net

import com.gallavio.sapi.BaseApiWrapper
import com.gallavio.sapi.ErrorWrapper
import com.gallavio.sapi.SAPIException
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.reflect.TypeToken
import java.io.Serializable
import okhttp3.ResponseBody

/**
 * Extension methods on response wrapper objects.
 */
fun <T : Serializable> BaseApiWrapper<T>.throwIfSAPIError(): BaseApiWrapper<T> {
    // Returns the same wrapper unchanged when it holds no error, so calls can be chained.
    if (isErrorResponse) throw SAPIException(error)
    return this
}

/**
 * Extension method group on raw response body objects.
 */
fun ResponseBody.throwIfSapiError(): ResponseBody {
    // An empty body has nothing to parse and passes through as it is.
    if (this.contentLength() != 0L) {
        val errorWrapper = parseErrorWrapper(this)
        errorWrapper?.let {
            throw SAPIException(it.code, it.message, it.data)
        }
    }
    return this
}

private fun parseErrorWrapper(response: ResponseBody): ErrorWrapper? {
    val type = object : TypeToken<BaseApiWrapper<*>>() {}.type
    // The body is read through a peek, so after a successful check the returned body can still be
    // read. An empty body of unknown length parses to null and holds no error.
    val errorWrapper = Gson().fromJson<BaseApiWrapper<*>>(response.source().peek().readUtf8(), type)
    return errorWrapper?.error
}

/**
 * Extension methods for json parsing
 */

@JvmOverloads
fun JsonObject.optString(what: String, default: String = ""): String =
        if (has(what)) this.getAsJsonPrimitive(what).asString else default

/**
 * A missing key gives the default, which may be null; a present key that is not a primitive
 * throws.
 */
fun JsonObject.optLong(what: String, default: Long?): Long? =
        if (has(what)) this.getAsJsonPrimitive(what).asLong else default
