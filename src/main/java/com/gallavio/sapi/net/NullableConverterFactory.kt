/*
 * Wraps the next Retrofit body converter so that a response body with zero content length converts
 * to null instead of reaching it.
 */
package com.gallavio.sapi.net

import java.lang.reflect.Type
import okhttp3.ResponseBody
import retrofit2.Converter
import retrofit2.Retrofit

/**
 * Retrofit converter factory that understands if the response
 * will not contain a body.
 */
class NullableConverterFactory : Converter.Factory() {

    private class NullSafeResponseConverter(private val converter: Converter<ResponseBody, Any>
    ) : Converter<ResponseBody, Any?> {

        override fun convert(value: ResponseBody): Any? {
            // Only a length of exactly 0 yields null; an unknown length of -1 still goes to the
            // delegate.
            return if (value.contentLength() == 0L) null else converter.convert(value)
        }
    }

    companion object {
        fun create(): NullableConverterFactory {
            return NullableConverterFactory()
        }
    }

    override fun responseBodyConverter(type: Type, annotations: Array<out Annotation>, retrofit: Retrofit):
            Converter<ResponseBody, Any?> {
        // Passing this factory as the one to skip makes Retrofit use a converter registered after
        // it.
        val delegate = retrofit.nextResponseBodyConverter<Any>(this, type, annotations)
        return NullSafeResponseConverter(delegate)
    }
}
