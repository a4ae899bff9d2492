package com.gallavio.sapi.net

import java.io.IOException
import okhttp3.MediaType
import okhttp3.RequestBody
import okio.Buffer
import okio.BufferedSink
import okio.ForwardingSink
import okio.Okio
import okio.Sink

/**
 * Simple wrapper of a request body to report progress with.
 *
 * @param delegate The source request body.
 * @param totalBytes Byte count the reported progress starts from.
 * @param listener Progress update listener
 */
class ProgressRequestBody(private val delegate: RequestBody, private val totalBytes: Long, private val listener: (Long) -> Unit) : RequestBody() {

    inner class ProgressSink(delegate: Sink) : ForwardingSink(delegate) {
        /**
         * Counting starts at the offset, so the listener reports progress in the whole upload, not
         * only in this body.
         */
        private var bytesWritten = totalBytes

        override fun write(source: Buffer, byteCount: Long) {
            super.write(source, byteCount)
            // Added only after the delegate write returns, so a failed write is never counted.
            bytesWritten += byteCount
            listener(bytesWritten)
        }
    }

    /**
     * Returns -1 when the delegate cannot tell its size, which OkHttp takes as unknown length.
     */
    override fun contentLength(): Long {
        return try {
            delegate.contentLength()
        } catch (e: IOException) {
            e.printStackTrace()
            -1
        }
    }

    override fun contentType(): MediaType? = delegate.contentType()

    override fun writeTo(sink: BufferedSink) {
        // The buffered wrapper must be flushed, or bytes still in its buffer never reach the sink
        // or the listener.
        val progressSink = Okio.buffer(ProgressSink(sink))
        delegate.writeTo(progressSink)
        progressSink.flush()
    }
}
