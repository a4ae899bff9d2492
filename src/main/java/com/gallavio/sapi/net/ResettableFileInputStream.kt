/*
 * An InputStream that forwards reads to a FileInputStream and implements mark and reset by saving
 * and restoring the file channel's position. The read limit passed to mark is ignored.
 */
package com.gallavio.sapi.net

import java.io.FileInputStream
import java.io.IOException
import java.io.InputStream

/**
 * Resettable file input stream. Implements mark/reset by
 * repositioning the channel of the underlying file stream.
 */
class ResettableFileInputStream(private val stream: FileInputStream) : InputStream() {

    /**
     * Starts at 0, so a reset before any mark returns to the start of the file; -1 records a mark
     * that failed.
     */
    private var position: Long = 0

    @Synchronized
    override fun mark(readlimit: Int) {
        position = try {
            stream.channel.position()
        } catch (e: IOException) {
            -1
        }
    }

    override fun read(): Int = stream.read()

    @Synchronized
    @Throws(IOException::class)
    override fun reset() {
        if (position < 0) {
            throw IOException("Stream has to be marked before it can be reset!")
        }
        stream.channel.position(position)
    }

    @Throws(IOException::class)
    override fun skip(n: Long): Long {
        // Sets the absolute channel position to n instead of moving ahead from the current
        // position, then reports n bytes as skipped.
        stream.channel.position(n)
        return n
    }

    @Throws(IOException::class)
    override fun read(b: ByteArray): Int = stream.read(b)

    @Throws(IOException::class)
    override fun read(b: ByteArray, off: Int, len: Int): Int = stream.read(b, off, len)

    override fun markSupported(): Boolean = true
}
