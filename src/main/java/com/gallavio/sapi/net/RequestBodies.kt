/*
 * Builds an OkHttp request body from an InputStream. contentLength returns the given length, or
 * the stream's available count when that length is negative. writeTo rewinds a stream that
 * supports mark and then copies all of it to the sink.
 */
package com.gallavio.sapi.net

import java.io.IOException
import java.io.InputStream
import okhttp3.MediaType
import okhttp3.RequestBody
import okhttp3.internal.Util
import okio.BufferedSink
import okio.Okio
import okio.Source

class RequestBodies {
    companion object {
        fun create(mediaType: MediaType?, inputStream: InputStream, length: Long): RequestBody {
            return InputStreamRequestBody(mediaType, length, inputStream)
        }

        private class InputStreamRequestBody(private val mediaType: MediaType?,
                                             private val length: Long,
                                             private val stream: InputStream) : RequestBody() {

            override fun contentType(): MediaType? { return mediaType }
            override fun contentLength(): Long {
                // available() only counts bytes readable without blocking, and an IOException
                // gives -1, the value for an unknown length.
                return if (length < 0) {
                    try {
                        stream.available().toLong()
                    } catch (e: IOException) { -1L }
                } else length
            }

            @Throws(IOException::class)
            override fun writeTo(sink: BufferedSink) {
                var source: Source? = null
                try {
                    // Rewinding lets the same body be written more than once, each time from the
                    // last mark; a stream without mark support is written from wherever it
                    // currently stands.
                    if (stream.markSupported()) {
                        stream.reset()
                    }
                    source = Okio.source(stream)
                    sink.writeAll(source)
                } finally {
                    // Closing the Okio source also closes the InputStream it wraps.
                    source?.let { Util.closeQuietly(it) }
                }
            }
        }
    }
}
