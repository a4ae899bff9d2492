/*
 * Wraps a FileInputStream and supports mark and reset by saving and restoring the file channel's
 * position rather than buffering data. Reads pass straight through to the wrapped stream. Because
 * a mark is only a saved position, the readLimit is ignored, and a mark stays valid however much
 * is read after it.
 */
package com.gallavio.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * A file input stream with support for mark()/reset(), implemented using the position of the file channel
 */
class ResettableFileInputStream extends InputStream {

    private FileInputStream s;
    private long mark;

    ResettableFileInputStream(File f) throws FileNotFoundException {
        s = new FileInputStream(f);
        // Starts at 0, so a reset before any mark returns to the start of the file.
        mark = 0;
    }

    @Override
    public synchronized void mark(int readLimit) {
        try {
            mark = s.getChannel().position();
        } catch (IOException e) {
            // -1 makes the next reset fail with an IOException.
            mark = -1;
        }
    }

    @Override
    public int read() throws IOException {
        return s.read();
    }

    @Override
    public synchronized void reset() throws IOException {
        if (mark < 0) {
            throw new IOException("Stream has to be marked before it can be reset!");
        }
        s.getChannel().position(mark);
    }

    @Override
    public long skip(long byteCount) throws IOException {
        // Reports the full requested count without checking the file length. Setting the channel
        // position past the end is allowed, and later reads then return end of stream.
        if (byteCount <= 0) {
            return 0;
        }
        // moves forward relative to the current position
        s.getChannel().position(s.getChannel().position() + byteCount);
        return byteCount;
    }

    @Override
    public int read(byte[] buffer) throws IOException {
        return s.read(buffer);
    }

    @Override
    public int read(byte[] buffer, int byteOffset, int byteCount) throws IOException {
        return s.read(buffer, byteOffset, byteCount);
    }

    @Override
    public boolean markSupported() {
        return true;
    }

    @Override
    public void close() throws IOException {
        s.close();
    }
}
